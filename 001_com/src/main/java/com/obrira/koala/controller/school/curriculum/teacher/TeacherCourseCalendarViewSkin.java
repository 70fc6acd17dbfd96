/*
 * Lays out a CalendarView in four regions. A toolbar holds the tray toggle, class picker, query
 * button, day/week/month/year switcher, print button and search field. A left tray holds the
 * calendar sources and a month picker, a central stack holds the selected page, and a search
 * results tray sits on the right. The listener on the control's selectedPage property calls
 * changePage, which swaps the central page directly or with a zoom-and-fade animation. The owning
 * control sets the query action, feeds the class list and reads the selected class.
 */
package com.obrira.koala.controller.school.curriculum.teacher;

import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.SearchResultView;
import com.calendarfx.view.SourceView;
import com.calendarfx.view.YearMonthView;
import com.calendarfx.view.print.PrintView;
import com.calendarfx.view.page.DayPage;
import com.calendarfx.view.page.MonthPage;
import com.calendarfx.view.page.PageBase;
import com.calendarfx.view.page.WeekPage;
import com.calendarfx.view.page.YearPage;
import com.obrira.koala.entity.TeachClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.CacheHint;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SkinBase;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.controlsfx.control.MasterDetailPane;
import org.controlsfx.control.SegmentedButton;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;

/**
 * 按照老师查询课程表
 */
public class TeacherCourseCalendarViewSkin extends SkinBase<CalendarView> {
    /**
     * Holds the pages as master and the tray as detail; the tray's visibility follows the
     * control's showSourceTray property.
     */
    private MasterDetailPane leftMasterDetailPane;
    private TrayPane trayPane;
    private ToggleButton trayButton;
    private Button printButton;
    private ComboBox<TeachClass> classComboBox;//班级选择

    private CustomTextField searchField;
    private BorderPane masterPane;
    private SearchResultView searchResultView;
    private StackPane centerPane;

    private DayPage dayPage;
    private WeekPage weekPage;
    private MonthPage monthPage;
    private YearPage yearPage;
    /**
     * Filled day, week, month, year. show turns a page's position here into a CalendarView.Page
     * value, and the animation compares positions to choose the zoom direction, so this order must
     * match that enum's.
     */
    private List<PageBase> pageList = new ArrayList<>();

    /**
     * The last page-change animation; a page change requested while it runs is skipped by
     * animateChangePage.
     */
    private Timeline timeline;
    /**
     * Has no handler until the owning control calls setQueryAction.
     */
    private final Button queryBtn;

    /**
     * Constructs a new skin to be used with the given control.
     *
     * @param view the control to create the skin for
     */
    public TeacherCourseCalendarViewSkin(CalendarView view) {
        // Page fields are filled from the control first, because pageList below uses them.
        super(view);

        dayPage = view.getDayPage();
        weekPage = view.getWeekPage();
        monthPage = view.getMonthPage();
        yearPage = view.getYearPage();

        pageList.add(dayPage);
        pageList.add(weekPage);
        pageList.add(monthPage);
        pageList.add(yearPage);

        leftMasterDetailPane = new MasterDetailPane(Side.LEFT);
        trayPane = new TrayPane();

        trayButton = new ToggleButton("教室导航");
        classComboBox = new ComboBox<>();
        classComboBox.setPromptText("请选择班级");
        classComboBox.setMinWidth(120);
        classComboBox.setOnAction(event -> {
        });

        leftMasterDetailPane.setShowDetailNode(false);
        Bindings.bindBidirectional(view.showSourceTrayProperty(), trayButton.selectedProperty());
        // The toggle button and the left pane's detail visibility are both bound to the control's
        // showSourceTray, so pressing the button opens or closes the tray; selecting it next
        // starts with the tray open.
        Bindings.bindBidirectional(view.showSourceTrayProperty(), leftMasterDetailPane.showDetailNodeProperty());

        trayButton.setSelected(true);


        BorderPane toolbar = new BorderPane();
        toolbar.setId("toolbar");
        toolbar.setStyle("-fx-background-color:#EEEEEE;");


        queryBtn = new Button("查询");
        queryBtn.setGraphic(new ImageView("/com/obrira/koala/application/images/search.png"));

        HBox leftToolBarBox = new HBox();
        leftToolBarBox.setAlignment(Pos.CENTER_LEFT);
        leftToolBarBox.setSpacing(10);
        leftToolBarBox.getChildren().add(trayButton);
        leftToolBarBox.getChildren().add(new Separator(Orientation.VERTICAL));

        leftToolBarBox.getChildren().add(new Label("班级："));
        leftToolBarBox.getChildren().add(classComboBox);

        leftToolBarBox.getChildren().add(queryBtn);
        toolbar.setLeft(leftToolBarBox);


        ToggleButton showDay = new ToggleButton("日");
        ToggleButton showWeek = new ToggleButton("周");
        ToggleButton showMonth = new ToggleButton("月");
        ToggleButton showYear = new ToggleButton("年");
        // Each toggle calls show, which records the page in the control's properties map under a
        // CalendarFX key.
        showDay.setOnAction(event -> show(dayPage));
        showWeek.setOnAction(event -> show(weekPage));
        showMonth.setOnAction(event -> show(monthPage));
        showYear.setOnAction(event -> show(yearPage));
        showMonth.setSelected(true);
        show(monthPage);

        SegmentedButton switcher = new SegmentedButton(showDay, showWeek, showMonth, showYear);
        switcher.setId("switcher");
        showDay.setSelected(true);

        GridPane centerToolBarBox = new GridPane();
        GridPane.setHalignment(switcher, HPos.CENTER);
        GridPane.setValignment(switcher, VPos.CENTER);
        centerToolBarBox.add(switcher, 0, 0);
        centerToolBarBox.setAlignment(Pos.CENTER);
        toolbar.setCenter(centerToolBarBox);


        Label searchIcon = new Label();
        searchIcon.getStyleClass().add("search-icon");
        searchField = (CustomTextField) TextFields.createClearableTextField();
        searchField.setLeft(searchIcon);
        searchField.setId("search-field");
        searchField.setPromptText("查询");


        printButton = new Button("打印");
        // Printing copies the control's calendar sources into the print view and uses the print
        // type of the selected page, with the scene's window as owner.
        printButton.setOnAction(event -> {
            PrintView printView = getSkinnable().getPrintView();
            printView.getCalendarSources().setAll(getSkinnable().getCalendarSources());
            printView.setViewType(getSkinnable().getSelectedPageView().getPrintViewType());
            printView.show(getSkinnable().getScene().getWindow());
        });

        HBox rightToolBarBox = new HBox();
        rightToolBarBox.setSpacing(10);
        rightToolBarBox.getChildren().addAll(printButton, searchField);
        toolbar.setRight(rightToolBarBox);

        masterPane = new BorderPane();
        // The control's header and footer nodes, when set, sit above and below the page stack.
        masterPane.topProperty().bind(view.headerProperty());

        centerPane = new StackPane();
        masterPane.setCenter(centerPane);
        masterPane.bottomProperty().bind(view.footerProperty());

        // Every change of selected page, whether from the switcher or elsewhere, goes through
        // changePage.
        view.selectedPageProperty().addListener(it -> changePage());

        leftMasterDetailPane.setMasterNode(masterPane);
        leftMasterDetailPane.setDetailNode(trayPane);
        leftMasterDetailPane.setId("master-detail-pane");

        MasterDetailPane rightMasterDetailPane = new MasterDetailPane(Side.RIGHT);

        searchResultView = view.getSearchResultView();
        //noinspection NullableProblems
        Objects.requireNonNull(searchResultView, "search result view factory returned NULL");
        // Search results use the same calendar sources as the control and search the text typed in
        // the field; the results tray opens whenever the result list is non-empty.
        Bindings.bindContentBidirectional(searchResultView.getCalendarSources(), view.getCalendarSources());
        searchResultView.zoneIdProperty().bind(view.zoneIdProperty());
        searchResultView.searchTextProperty().bind(searchField.textProperty());
        searchResultView.selectedEntryProperty().addListener(evt -> showSelectedSearchResult());
        view.showSearchResultsTrayProperty().bind(Bindings.not(Bindings.isEmpty(searchResultView.getSearchResults())));

        rightMasterDetailPane.setDetailNode(searchResultView);
        // The right pane nests the left one as its master, so search results appear to the right
        // of both the tray and the pages.
        rightMasterDetailPane.setMasterNode(leftMasterDetailPane);
        rightMasterDetailPane.showDetailNodeProperty().bind(view.showSearchResultsTrayProperty());

        BorderPane borderPane = new BorderPane();
        borderPane.setTop(toolbar);
        borderPane.setCenter(rightMasterDetailPane);
        getChildren().add(borderPane);

        // The page the control has selected is recorded and placed in the center, so the view does
        // not start with an empty stack.
        show(view.getSelectedPageView());
        changePage();
    }

    public void setQueryAction(EventHandler<ActionEvent> eventHandler) {
        queryBtn.setOnAction(eventHandler);
    }

    public void enableQueryBtn(boolean enabled) {
        queryBtn.setDisable(!enabled);
    }

    private void changePage() {
        CalendarView view = getSkinnable();
        // Without tray animation the page is shown at once, with scale and opacity reset because
        // an earlier animation could have changed them.
        if (view.isTraysAnimated()) {
            animateChangePage();
        } else {
            PageBase page = view.getSelectedPageView();
            page.setScaleX(1);
            page.setScaleY(1);
            page.setOpacity(1);
            centerPane.getChildren().setAll(page);
        }
    }

    private void animateChangePage() {
        // A change that arrives while the previous animation is still running is skipped.
        if (timeline == null || !timeline.getStatus().equals(Animation.Status.RUNNING)) {
            //noinspection UnusedAssignment
            PageBase oldPage = null;
            if (!centerPane.getChildren().isEmpty()) {
                oldPage = (PageBase) centerPane.getChildren().get(0);
            }
            boolean zoomIn = false;
            final PageBase newPage = getSkinnable().getSelectedPageView();

            timeline = new Timeline();

            double small = 0.6;
            double large = 1.4;
            Duration duration = Duration.seconds(.2);

            if (oldPage != null) {
                // zoomIn holds when the new page comes earlier in pageList. Month (2) to day (0)
                // gives 0 < 2: the old page fades while growing to 1.4, and the new one grows from
                // 0.6 to 1. Month to year reverses this: the old page shrinks to 0.6 and the new
                // one shrinks from 1.4.
                zoomIn = pageList.indexOf(newPage) < pageList.indexOf(oldPage);

                KeyValue newOpacity = new KeyValue(oldPage.opacityProperty(), 0);
                KeyValue newScaleX = new KeyValue(oldPage.scaleXProperty(), zoomIn ? large : small);
                KeyValue newScaleY = new KeyValue(oldPage.scaleYProperty(), zoomIn ? large : small);

                KeyFrame frame2 = new KeyFrame(duration, newOpacity, newScaleX, newScaleY);

                timeline.getKeyFrames().add(frame2);

                // Pages are cached with a scale hint only during the animation; the finish handler
                // turns caching off.
                oldPage.setCache(true);
                oldPage.setCacheHint(CacheHint.SCALE);

                final PageBase finalOldPage = oldPage;
                // The old page stays in the stack until the animation ends, so both pages overlap
                // for the 0.2 seconds.
                timeline.setOnFinished(event -> {
                    centerPane.getChildren().remove(finalOldPage);
                    finalOldPage.setCache(false);
                    newPage.setCache(false);
                });
            }

            // With no old page, zoomIn stays false, so the first page fades in while shrinking
            // from 1.4 to 1.
            newPage.setOpacity(0);
            newPage.setScaleX(zoomIn ? small : large);
            newPage.setScaleY(zoomIn ? small : large);
            newPage.setCache(true);
            newPage.setCacheHint(CacheHint.SCALE);

            KeyValue newOpacity = new KeyValue(newPage.opacityProperty(), 1);
            KeyValue newScaleX = new KeyValue(newPage.scaleXProperty(), 1);
            KeyValue newScaleY = new KeyValue(newPage.scaleYProperty(), 1);

            // JavaFX refuses the same node twice in one children list, so the page is added only
            // if it is absent.
            if (!centerPane.getChildren().contains(newPage)) {
                centerPane.getChildren().add(newPage);
            }

            KeyFrame frame2 = new KeyFrame(duration, newOpacity, newScaleX, newScaleY);

            timeline.getKeyFrames().add(frame2);

            timeline.play();
        }
    }

    /**
     * Choosing a search result moves the control to the entry's start date and, for entries that
     * are not full-day, also requests its start time.
     */
    private void showSelectedSearchResult() {
        Entry result = searchResultView.getSelectedEntry();
        if (result != null) {
            (getSkinnable()).setDate(result.getStartDate());
            if (!result.isFullDay()) {
                (getSkinnable()).setRequestedTime(result.getStartTime());
            }
        }
    }

    /**
     * Display page.
     *
     * @param page the page to select
     */
    private void show(PageBase page) {
        (getSkinnable()).getProperties().put("com.calendarfx.selectedPage", CalendarView.Page.values()[pageList.indexOf(page)]);
    }

    /**
     * Changes the given list itself by inserting an all-classes item at index 0, then selects that
     * item, so the selection is not null after this call.
     */
    public void setTeachClasses(List<TeachClass> teachClasses) {
        teachClasses.add(0, new TeachClass("所有班级"));
        classComboBox.getItems().setAll(teachClasses);
        classComboBox.getSelectionModel().select(0);
    }

    /**
     * Null until setTeachClasses runs; while it is null, reloadCalender requests nothing.
     */
    public TeachClass getSelectedTeachClass() {
        return classComboBox.getSelectionModel().getSelectedItem();
    }

    /**
     * Side panel.
     */
    class TrayPane extends BorderPane {
        private SourceView sourceView;

        private YearMonthView yearMonthView;

        /**
         * Uses getSkinnable, so it can only be built after super(view) in the outer constructor.
         */
        public TrayPane() {
            sourceView = getSkinnable().getSourceView();

            Objects.requireNonNull(sourceView, "calendar source view factory returned NULL");
            // The source view works on the same calendar sources as the control.
            Bindings.bindContentBidirectional(sourceView.getCalendarSources(), getSkinnable().getCalendarSources());
            yearMonthView = getSkinnable().getYearMonthView();

            Objects.requireNonNull(yearMonthView, "year month view factory returned NULL");
            yearMonthView.setShowToday(false);
            yearMonthView.setShowTodayButton(false);
            yearMonthView.setId("date-picker");
            yearMonthView.setMinSize(200, 200);
            yearMonthView.setSelectionMode(SelectionMode.SINGLE);
            yearMonthView.setClickBehaviour(YearMonthView.ClickBehaviour.PERFORM_SELECTION);

            // Picking a day in the month picker makes it the picker's date. That date is bound
            // both ways to the control's date below, so the main pages move to it.
            yearMonthView.getSelectedDates().addListener((InvalidationListener) evt -> {
                if (yearMonthView.getSelectedDates().size() > 0) {
                    yearMonthView.setDate(yearMonthView.getSelectedDates().iterator().next());
                }
            });


            Bindings.bindBidirectional(yearMonthView.dateProperty(), getSkinnable().dateProperty());

            // The source list scrolls in the center of the tray, with the month picker below it.
            ScrollPane scrollPane = new ScrollPane(sourceView);
            scrollPane.getStyleClass().add("source-view-scroll-pane");

            setCenter(scrollPane);
            setBottom(yearMonthView);
        }
    }

}
