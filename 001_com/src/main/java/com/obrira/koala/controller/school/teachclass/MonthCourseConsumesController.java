/*
 * Shows a modal dialog with one class's lessons for a chosen year and month, with single-row and
 * batch deletion. showDialog loads the FXML and hands the class to setClassView, which sets the
 * title and triggers the first fetch. Every fetch goes through reloadStudentCourses, which
 * replaces the shared monthCurriculums list that the table shows. Edits reload the month after
 * their dialog is confirmed. Deletions run as background requests, and on success they remove the
 * affected rows from the local list by mccId instead of fetching again. For the teacher role, the
 * operate column, the select-all box and the batch delete button are hidden.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.curriculum.EditMonthCourseController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.ClassView;

import java.net.URL;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class MonthCourseConsumesController extends DialogController implements Initializable {
    @FXML
    private Label dialogTitle;

    @FXML
    private Spinner<Integer> year;

    @FXML
    private Spinner<Integer> month;

    @FXML
    private TableView<MonthCurriculum> courseTable;


    /**
     * Backing list of the table; reloads replace it as a whole, and successful deletes remove rows
     * from it by mccId.
     */
    private ObservableList<MonthCurriculum> monthCurriculums = FXCollections.observableArrayList();

    /**
     * Rows that were checked when batch delete was last clicked; the list is rebuilt on every
     * click.
     */
    private List<MonthCurriculum> checkMonthCurriculums;

    @FXML
    private TableColumn checkBoxColumn;

    /**
     * Set by setClassView; its class id picks the lessons that reloadStudentCourses fetches, so no
     * fetch can run before it is set.
     */
    private ClassView classView;

    @FXML

    private CheckBox checkAll;

    @FXML
    private TableColumn operateColumn;

    @FXML
    private Button batchDeleteBtn;

    @FXML
    private TableColumn tName;

    /**
     * 查询数据
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent actionEvent) {
        reloadStudentCourses();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Each non-null text is shown in a centred label, 300 wide, with a wrapping tooltip up to
        // 400 wide, so long text cut off in the cell can still be read in full.
        tName.setCellFactory(new Callback<TableColumn<ChargeRecord, String>, TableCell<ChargeRecord, String>>() {
            @Override
            public TableCell<ChargeRecord, String> call(TableColumn<ChargeRecord, String> param) {
                TableCell<ChargeRecord, String> tableCell = new TableCell<ChargeRecord, String>() {
                    @Override
                    protected void updateItem(String remarkText, boolean empty) {
                        super.updateItem(remarkText, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (remarkText != null) {
                                Label textField = new Label(remarkText);
                                Tooltip tooltip = new Tooltip();
                                tooltip.setText(remarkText);
                                tooltip.setWrapText(true);
                                tooltip.setMaxWidth(400);
                                tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
                                textField.setTooltip(tooltip);
                                textField.setAlignment(Pos.CENTER);
                                textField.setTextAlignment(TextAlignment.CENTER);
                                textField.setPrefWidth(300);
                                setGraphic(textField);
                            } else {
                                setGraphic(null);
                            }
                        }

                    }
                };
                return tableCell;
            }
        });
        /// 如果是TEACHER，管理选项不可见
        if (Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())) {
            operateColumn.setVisible(false);
            checkAll.setVisible(false);
            batchDeleteBtn.setVisible(false);
        }
        LocalDate localDate = LocalDate.now();
        // The year can go from 2014 to 2050 and the month from 1 to 12; both start at today's
        // values. Changing them does not fetch anything until the query button is pressed.
        year.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                2014, 2050, localDate.getYear()));

        month.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(
                1, 12, localDate.getMonth().getValue()));

        courseTable.setItems(monthCurriculums);
        // Check boxes follow each row's checked value, which the select-all handler and batch
        // delete read.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        operateColumn.setCellFactory(new Callback<TableColumn<MonthCurriculum, String>, TableCell<MonthCurriculum, String>>() {
            @Override
            public TableCell<MonthCurriculum, String> call(TableColumn<MonthCurriculum, String> param) {
                TableCell<MonthCurriculum, String> tableCell = new TableCell<MonthCurriculum, String>() {

                    @Override
                    protected void updateItem(String mccId, boolean empty) {
                        super.updateItem(mccId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (mccId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10);
                                box.setAlignment(Pos.CENTER);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                // Finds the cell's row by comparing mccId strings with equals.
                                MonthCurriculum monthCurriculum = monthCurriculums.stream().filter(course -> course.getMccId().equals(mccId)).findFirst().get();

                                Hyperlink editLink = new Hyperlink("修改");

                                Hyperlink deleteLink = new Hyperlink("删除");
                                //动态赋值  修改！ 删除！
                                Date endTime = monthCurriculum.getStartTime();
                                Date nowDate = new Date();
                                // A lesson that is consumed, or whose start time is already past,
                                // gets both links disabled; for example, a lesson that started an
                                // hour ago can no longer be edited or deleted.
                                if (monthCurriculum.isConsumed() || endTime.before(nowDate)) {
                                    deleteLink.setDisable(true);
                                    editLink.setDisable(true);
                                }
                                editLink.setOnAction(event -> {
                                    // Opens the edit dialog for this row; confirming it reloads
                                    // the whole month.
                                    EditMonthCourseController.showDialog(new DialogActionHandler() {
                                        @Override
                                        public void okCallback(Object data) {
                                            reloadStudentCourses();
                                        }
                                    }, monthCurriculum);

                                });

                                box.getChildren().addAll(editLink);

                                deleteLink.setOnAction(event -> {

                                    // Consumption is checked again at click time; a consumed row
                                    // does nothing.
                                    if (!monthCurriculum.isConsumed()) {

                                        deleteLink.setDisable(false);
                                        Action act = new DialogAction("确定");
                                        Action action = Dialogs.create()
                                                .styleClass("cross-platform")
                                                .masthead(null)
                                                .title("提示")
                                                .message("确定删除该课次及学生选读的该课次吗？")
                                                .actions(act, new DialogAction("取消"))
                                                .showConfirm();
                                        // Any answer other than the confirm action, including
                                        // closing the dialog, cancels the delete.
                                        if (!act.equals(action)) {
                                            return;
                                        }


                                        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {

                                            @Override
                                            protected ExecuteResult<Integer> call() {
                                                // The request carries the lesson id and the current
                                                // user's id.
                                                return RestFactory.getInstance().getHttpService().removeMonthCurriculumById(mccId, SchoolLauncher.getInstance().getUser().getUserId());
                                            }

                                            @Override
                                            protected void finished(ExecuteResult<Integer> pageResult) {
                                                if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                                                    // Removes every row with this mccId from the local
                                                    // list on success, without fetching again from the
                                                    // server.
                                                    monthCurriculums.removeIf(place -> Objects.equals(place.getMccId(), mccId));
                                                }
                                                // Only FAIL shows a message; any other result code
                                                // neither removes the row nor reports anything.
                                                if (pageResult.getResultCode() == ResultCode.FAIL) {
                                                    showMessage(pageResult.getResultCode(), "课时表删除失败！", "删除失败");
                                                }

                                            }
                                        });
                                    }
                                });
                                box.getChildren().addAll(deleteLink);

                                setGraphic(box);
                            }
                        }
                    }
                };

                return tableCell;
            }
        });


    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {
        }
    }

    @FXML
    public void handleCheckAllAction(ActionEvent event) {
        // Rows end up matching the box. When it is checked, each row is set false, found false and
        // set true; when it is unchecked, each row is set true, found true and set false.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (MonthCurriculum s : monthCurriculums) {
            s.setChecked(!checked);
            if (s.getChecked()) {
                s.setChecked(false);
            } else {
                s.setChecked(true);
            }
        }

    }

    public void handleDeleteAction(ActionEvent action) {
        // Kept in a field; the background task uses its own copy so its finished callback removes
        // exactly the rows that were sent for deletion.
        checkMonthCurriculums = monthCurriculums.stream().filter(MonthCurriculum::getChecked).collect(Collectors.toList());
        // With nothing checked, this warns and clears the select-all box so that it does not
        // suggest a selection, and it stops there.
        if (null == checkMonthCurriculums || checkMonthCurriculums.size() == 0) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择至少一行再操作!")
                    .showWarning();
            checkAll.setSelected(false);
            return;
        }
        Action act = new DialogAction("确定");
        Action actionAll = Dialogs.create()
                .styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("确定批量删除班级课次及学生选读的该批课次吗？")
                .actions(act, new DialogAction("取消"))
                .showConfirm();
        if (!act.equals(actionAll)) {
            return;
        }

        // A single consumed row among the checked ones stops the whole batch before any request is
        // sent, so nothing is partly deleted.
        for (MonthCurriculum bean : checkMonthCurriculums) {
            if (bean.isConsumed()) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("提示")
                        .message("已消耗的课时不能删除!")
                        .showWarning();
                return;
            }
        }
        // The task keeps this list reference, so a later click that rebuilds the field does not
        // change which rows this task removes.
        final List<MonthCurriculum> toDelete = checkMonthCurriculums;
        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {

            @Override
            protected ExecuteResult<Integer> call() {
                return RestFactory.getInstance().getHttpService().removeMonthCurriculums(toDelete, SchoolLauncher.getInstance().getUser().getUserId());
            }

            @Override
            protected void finished(ExecuteResult<Integer> pageResult) {
                if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                    // Each row that was sent is removed from the table by its mccId once the batch
                    // succeeds.
                    for (MonthCurriculum tmp : toDelete) {
                        monthCurriculums.removeIf(place -> Objects.equals(place.getMccId(), tmp.getMccId()));
                    }

                }
                // On FAIL no rows are removed; other non-success codes leave the table unchanged
                // and show nothing.
                if (pageResult.getResultCode() == ResultCode.FAIL) {
                    showMessage(pageResult.getResultCode(), "课时表删除失败或已有学生选读该课次！", "删除失败");
                }

            }
        });
    }


    // 重新加载学生课表
    private void reloadStudentCourses() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<MonthCurriculum>>() {

            @Override
            protected List<MonthCurriculum> call() {

                int yearValue = year.getValue();
                // The spinner month runs from 1 to 12 and is sent one lower, so March, 3, is
                // passed as 2.
                int monthValue = month.getValue() - 1;

                return httpService.getMCourseViewsByClassId(classView.getClassId(), yearValue, monthValue, 0);
            }

            @Override
            protected void finished(List<MonthCurriculum> classViews) {
                // The fetched list replaces the table content, so rows that were checked before a
                // reload lose their selection only if the new objects are unchecked.
                monthCurriculums.setAll(classViews);
            }
        });
    }

    /**
     * Needs FXML injection to have finished, because it writes to dialogTitle; it also starts the
     * first fetch, which initialize does not do.
     */
    private void setClassView(ClassView classView) {
        this.classView = classView;
        dialogTitle.setText("排课信息（" + classView.getClassName() + "）");
        reloadStudentCourses();
    }

    /**
     * Loads the FXML next to this class, binds the class to its controller and shows the result as
     * a modal message. If loading fails, the stack trace is printed and no dialog is shown.
     */
    public static void showDialog(ClassView classView) {

        try {
            FXMLLoader fxmlLoader = new FXMLLoader(MonthCourseConsumesController.class.getResource("MonthCourseConsumes.fxml"));

            BorderPane vBox = fxmlLoader.load();

            MonthCourseConsumesController controller = fxmlLoader.getController();
            controller.setClassView(classView);

            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
