/*
 * Base JavaFX application that keeps, as statics, the state the launchers share: the main stage,
 * the logged-in role, a small-screen flag and a modal layer, plus helpers for toolbars and
 * tooltips. The modal layer is a StackPane placed over the main board. showModalMessage pushes
 * dialogs onto it, hideModalMessage pops them and hideModalMessageAll clears them, each fading the
 * layer's opacity. initModalDimmer must run before any of these, because they dereference the
 * static layer. The small-screen flag, set from the screen width, decides whether floatShowTooptip
 * attaches anything.
 */
package com.obrira.koala;

import com.obrira.koala.entity.AppRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public abstract class KoalaApplication extends Application {
    /**
     * 实体校验css样式
     */
    private static ValidationDecoration cssDecorator = new StyleClassValidationDecoration();

    /**
     * 主窗口
     */
    protected static Stage primaryStage;
    //models
    /**
     * 模态阻断窗口面板
     */
    protected static StackPane modalDimmer;

    /**
     * 当前登陆用户的角色
     */
    protected static AppRole role;

    /**
     * 分辨率大小
     */
    public static boolean isSmallShow = false;


    public static Map<String, Object> controllers = new HashMap<String, Object>();

    public static ValidationDecoration getCssDecorator() {
        return cssDecorator;
    }

    public static AppRole getRole() {
        return role;
    }

    /**
     * Makes a fresh hidden layer on each call and drops any earlier one; clicks that reach it are
     * consumed so they go no further up the scene graph.
     */
    protected void initModalDimmer() {
        modalDimmer = new StackPane();
        modalDimmer.setId("ModalDimmer");
        modalDimmer.setOnMouseClicked(event -> {
            event.consume();
        });
        modalDimmer.setVisible(false);
    }

    /**
     * Each message is added last, so it is drawn on top of earlier ones; the layer fades from 0 to
     * full opacity over half a second and is cached as a bitmap only while it animates.
     */
    public static void showModalMessage(Node message) {
        modalDimmer.getChildren().add(message);
        modalDimmer.setOpacity(0.0);
        modalDimmer.setVisible(true);
        modalDimmer.setCache(true);
        new Timeline(new KeyFrame(Duration.seconds(0.5),
                event -> {
                    modalDimmer.setCache(false);
                }, new KeyValue(modalDimmer.opacityProperty(), 1,
                        Interpolator.EASE_BOTH))).play();
    }

    public static void hideModalMessage() {
        // Pops only the topmost dialog, and the layer fades out only once no dialog remains, so
        // with two stacked dialogs the first call leaves the second one showing.
        deleteOnePane();
        if (modalDimmer.getChildren().size() <= 0) {
            modalDimmer.setCache(true);
            modalDimmer.setPrefSize(0, 0);
            new Timeline(new KeyFrame(Duration.seconds(0.1),
                    event -> {
                        modalDimmer.setCache(false);
                        // A dialog shown during the fade keeps the layer.
                        modalDimmer.setVisible(modalDimmer.getChildren().size() > 0);
                    }, new KeyValue(modalDimmer.opacityProperty(),
                            0, Interpolator.EASE_BOTH))).play();
        }
    }

    /**
     * Unlike hideModalMessage, the children stay on screen during the 0.1 second fade and are
     * removed only when it ends.
     */
    public static void hideModalMessageAll() {
        if (modalDimmer.getChildren().size() > 0) {
            // Only these are cleared: a dialog shown during the fade stays, with the layer.
            List<Node> shown = new ArrayList<>(modalDimmer.getChildren());
            modalDimmer.setCache(true);
            modalDimmer.setPrefSize(0, 0);
            new Timeline(new KeyFrame(Duration.seconds(0.1),
                    event -> {
                        modalDimmer.setCache(false);
                        modalDimmer.getChildren().removeAll(shown);
                        modalDimmer.setVisible(modalDimmer.getChildren().size() > 0);
                    }, new KeyValue(modalDimmer.opacityProperty(),
                            0, Interpolator.EASE_BOTH))).play();
        }
    }

    /**
     * With no children this does nothing; otherwise it removes the last-added node, which is the
     * one drawn on top.
     */
    public static void deleteOnePane() {
        ObservableList<Node> nodeList = modalDimmer.getChildren();
        if (nodeList.size() > 0) {
            nodeList.remove(nodeList.size() - 1);
        }
    }

    public static Stage getPrimaryStage() {
        return primaryStage;
    }


    public static StackPane getModalDimmer() {
        return modalDimmer;
    }

    public static void setModalDimmer(StackPane modalDimmer) {
        KoalaApplication.modalDimmer = modalDimmer;
    }

    /**
     * 根据当前分辨率大小，设置是否开启 小分辨率模式
     *
     * @param width
     * @param height
     */
    public static void setIsSmallShow(double width, double height) {
        // Only the width is compared, and this method only ever sets the flag to true, so a
        // 1600-wide screen turns on the small mode while a 1920-wide one leaves the flag as it
        // was.
        if (width <= 1600.0) {
            isSmallShow = true;
            return;
        }
    }

    /**
     * 主面板 ToolBar 自适应显示 大分辨率下上下布局
     *
     * @param toolBarTop
     * @param toolBarBottom
     */
    public static void mainToolBarControl(ToolBar toolBarTop, ToolBar toolBarBottom) {
        toolBarBottom.setStyle("-fx-background-color: transparent;" +
                "-fx-padding: 10, 5 ,5, 10;" +
                "-fx-background-color: #e8e8e8;");
        //分成两行
        int index = toolBarTop.getItems().size();
        // Moves the second half of the items, rounded up, to the bottom bar in order, then removes
        // them from the top: with 7 items, i runs from 3 to 6, the bottom bar gains 4 and the top
        // keeps the first 3.
        for (int i = index / 2; i <= index - 1; i++) {
            toolBarBottom.getItems().addAll(toolBarTop.getItems().get(i));
        }
        //删除两行以后多出来的部分
        toolBarTop.getItems().remove(index / 2, index);
    }

    /**
     * 主面板 ToolBar 自适应显示 大分辨率下上下布局，从 startIndex 起移到下一行
     *
     * @param toolBarTop
     * @param toolBarBottom
     * @param startIndex
     */
    public static void mainToolBarControl(ToolBar toolBarTop, ToolBar toolBarBottom, int startIndex) {
        toolBarBottom.setStyle("-fx-background-color: transparent;" +
                "-fx-padding: 10, 5 ,5, 10;" +
                "-fx-background-color: #e8e8e8;");
        //分成两行
        int index = toolBarTop.getItems().size();
        // Items from startIndex to the end move down, so startIndex must lie between 0 and the
        // item count, or get or remove throws. With 5 items and startIndex 2, three items move.
        for (int i = startIndex; i <= index - 1; i++) {
            toolBarBottom.getItems().addAll(toolBarTop.getItems().get(i));
        }
        //删除两行以后多出来的部分
        toolBarTop.getItems().remove(startIndex, index);
    }

    /**
     * 将分页ToolBar 中的第一个 Hbox 移动下
     *
     * @param toolBarTop
     * @param toolBarBottom
     */
    public static void pageToolBarControl(ToolBar toolBarTop, ToolBar toolBarBottom) {
        toolBarBottom.setStyle("-fx-background-color: transparent;" +
                "-fx-padding: 5, 5 ,5, 10;" +
                "-fx-background-color: #e8e8e8;");
        int index = toolBarTop.getItems().size();
        // The top bar needs at least one item; its first item moves to the bottom bar.
        toolBarBottom.getItems().addAll(toolBarTop.getItems().get(0));
        toolBarTop.getItems().remove(0);
    }

    /**
     * 悬浮显示提示
     *
     * @param hyperlink
     * @param comment
     */
    public static void floatShowTooptip(Hyperlink hyperlink, String comment) {
        // A tooltip is attached only in small-screen mode; otherwise the link is left unchanged.
        if (isSmallShow) {
            Tooltip tooltip = new Tooltip();
            tooltip.setText(comment);
            tooltip.setWrapText(true);
            tooltip.setMaxWidth(400);
            tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
            hyperlink.setTooltip(tooltip);
        }
    }

    /**
     * 悬浮显示提示
     *
     * @param hyperlink
     */
    public static void floatShowTooptip(Hyperlink hyperlink) {
        // The tooltip uses the link's text as read at call time, so later changes to that text do
        // not reach the tooltip.
        floatShowTooptip(hyperlink, hyperlink.getText());
    }

    /**
     * 设置 RadioButton 显示提示
     *
     * @param radioButton
     * @param comment
     */
    public static void setRadioButtonTooptip(RadioButton radioButton, String comment) {
        Tooltip tooltip = new Tooltip();
        tooltip.setText(comment);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(400);
        tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
        radioButton.setTooltip(tooltip);
    }

    /**
     * 设置 DatePicker 显示提示
     *
     * @param datePicker
     * @param comment
     */
    public static void setDatePickerTooptip(DatePicker datePicker, String comment) {
        Tooltip tooltip = new Tooltip();
        tooltip.setText(comment);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(400);
        tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
        datePicker.setTooltip(tooltip);
    }

    /**
     * 悬浮显示提示(所有分辨率均现实)
     *
     * @param hyperlink
     * @param comment
     */
    public static void floatShowTooptipNormal(Hyperlink hyperlink, String comment) {
        Tooltip tooltip = new Tooltip();
        // Unlike floatShowTooptip, this attaches a tooltip at any screen size, and a null comment
        // falls back to the link's text.
        tooltip.setText(comment == null ? hyperlink.getText() : comment);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(400);
        tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
        hyperlink.setTooltip(tooltip);
    }


}
