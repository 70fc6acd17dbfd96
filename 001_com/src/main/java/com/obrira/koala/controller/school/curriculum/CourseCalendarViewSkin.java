/*
 * Builds the skin of a CalendarFX CalendarView that shows school course timetables: a toolbar sits
 * above nested master-detail panes. The toolbar holds a tray toggle, class and teacher pickers, a
 * query button, day/week/month/year switches, a print button and a search field. The outer pane
 * shows search results on the right. The inner pane shows the tray (calendar sources and a month
 * date picker) on the left and a centre stack pane with the current page. Whenever the view's
 * selected page changes, a listener swaps the centre page, animated or not. The query button's
 * action and the class and teacher lists come from outside through the public methods.
 */
package com.obrira.koala.controller.school.curriculum;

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
import com.obrira.koala.entity.Teacher;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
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

public class CourseCalendarViewSkin extends SkinBase<CalendarView> {

    private MasterDetailPane leftMasterDetailPane;
    /**
     * Left-hand tray, shown as the inner pane's detail; it is built after super() because its
     * constructor reads views from getSkinnable().
     */
    private TrayPane trayPane;

    private ToggleButton trayButton;
    private Button printButton;
    private ComboBox<TeachClass> classComboBox;
    private ComboBox<Teacher> teacherComboBox;
    private CustomTextField searchField;

    private BorderPane masterPane;
    private SearchResultView searchResultView;

    private StackPane centerPane;

    private DayPage dayPage;
    private WeekPage weekPage;
    private MonthPage monthPage;
    private YearPage yearPage;

    /**
     * The order here must follow the order of the CalendarView.Page values: show() turns a page's
     * index in this list into that enum, and animateChangePage compares indices to choose the zoom
     * direction.
     */
    private List<PageBase> pageList = new ArrayList<>();
    /**
     * Transition of the latest animated page change, kept so that a new one is not started while
     * it is still running.
     */
    private Timeline timeline;

    /**
     * Its action is left unset here; the owner supplies it through setQueryAction.
     */
    private final Button queryBtn;

    public CourseCalendarViewSkin(CalendarView calendarView) {
        super(calendarView);

        dayPage = calendarView.getDayPage();
        weekPage = calendarView.getWeekPage();
        monthPage = calendarView.getMonthPage();
        yearPage = calendarView.getYearPage();

        pageList.add(dayPage);
        pageList.add(weekPage);
        pageList.add(monthPage);
        pageList.add(yearPage);

        leftMasterDetailPane = new MasterDetailPane(Side.LEFT);

        trayPane = new TrayPane();

        trayButton = new ToggleButton("教室导航");
        trayButton.getStyleClass().add("orange-button");

        classComboBox = new ComboBox<>();
        classComboBox.setPromptText("请选择班级");
        classComboBox.getStyleClass().add("white-button");
        classComboBox.setMinWidth(120);
        classComboBox.setOnAction(event -> {
        });

        teacherComboBox = new ComboBox<>();
        teacherComboBox.setPromptText("所有老师");
        teacherComboBox.getStyleClass().add("white-button");
        teacherComboBox.setMinWidth(120);

        leftMasterDetailPane.setShowDetailNode(true);
        // The tray button, the left pane's detail visibility and the view's showSourceTray flag
        // are tied together both ways, so changing any one of them updates the other two.
        Bindings.bindBidirectional(calendarView.showSourceTrayProperty(), trayButton.selectedProperty());
        Bindings.bindBidirectional(calendarView.showSourceTrayProperty(), leftMasterDetailPane.showDetailNodeProperty());

        // Selecting only after the bindings exist pushes true into the view property and so opens
        // the tray at startup.
        trayButton.setSelected(true);

        queryBtn = new Button("查询");
        queryBtn.getStyleClass().add("blue-button");

        BorderPane toolbar = new BorderPane();
        toolbar.setId("toolbar");
        toolbar.setStyle("-fx-background-color:#fff;");

        HBox leftToolBarBox = new HBox();
        leftToolBarBox.setAlignment(Pos.CENTER_LEFT);
        leftToolBarBox.setSpacing(10);
        leftToolBarBox.getChildren().add(trayButton);
        leftToolBarBox.getStyleClass().add("background");
        leftToolBarBox.getChildren().add(new Separator(Orientation.VERTICAL));
        leftToolBarBox.getChildren().add(new Label("班级："));
        leftToolBarBox.getChildren().add(classComboBox);
        leftToolBarBox.getChildren().add(new Label("教师："));
        leftToolBarBox.getChildren().add(teacherComboBox);
        leftToolBarBox.getChildren().add(queryBtn);
        toolbar.setLeft(leftToolBarBox);

        ToggleButton showDay = new ToggleButton("日");
        showDay.setStyle("-fx-background-color: #ff8a65;-fx-text-fill: #fff;  -fx-padding:5 15; -fx-spacing: 10");
        ToggleButton showWeek = new ToggleButton("周");
        showWeek.setStyle("-fx-background-color: #1485e5;-fx-text-fill: #fff;  -fx-padding:5 15; -fx-spacing: 10");
        ToggleButton showMonth = new ToggleButton("月");
        showMonth.setStyle("-fx-background-color: #00a26b;-fx-text-fill: #fff;  -fx-padding:5 15; -fx-spacing: 10");
        ToggleButton showYear = new ToggleButton("年");
        showYear.setStyle("-fx-background-color: #00bc42;-fx-text-fill: #fff;  -fx-padding:5 15; -fx-spacing: 10");

        // Each switch only calls show(), which records the page in the view's properties map and
        // does not touch the centre pane itself.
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
        printButton.getStyleClass().add("blue-button");
        // Copies the live calendar sources into the print view and matches its layout to the page
        // now shown before opening it over this window; getScene() must be non-null, so printing
        // needs the control to be in a scene.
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

        // Header and footer follow whatever nodes the view exposes, while the centre stack pane
        // holds the page placed by changePage.
        masterPane.topProperty().bind(calendarView.headerProperty());

        masterPane.setCenter(centerPane = new StackPane());

        masterPane.bottomProperty().bind(calendarView.footerProperty());
        // Every selected-page change goes through changePage, which picks the animated or the
        // plain swap.
        calendarView.selectedPageProperty().addListener((Observable dvt) -> changePage());

        leftMasterDetailPane.setMasterNode(masterPane);
        leftMasterDetailPane.setDetailNode(trayPane);
        leftMasterDetailPane.setId("master-detail-pane");

        MasterDetailPane rightMasterDetailPane = new MasterDetailPane(Side.RIGHT);

        searchResultView = calendarView.getSearchResultView();
        Objects.requireNonNull(searchResultView, "search result view factory returned NULL");
        // Search results see the same sources as the view, and the text typed in the search field
        // drives the search directly.
        Bindings.bindContentBidirectional(searchResultView.getCalendarSources(), calendarView.getCalendarSources());
        searchResultView.zoneIdProperty().bind(calendarView.zoneIdProperty());
        searchResultView.searchTextProperty().bind(searchField.textProperty());
        searchResultView.selectedEntryProperty().addListener((InvalidationListener) evt -> showSelectedSearchResult());
        // The results tray is shown exactly while the results list is non-empty, and the right
        // pane's detail visibility follows the same flag.
        calendarView.showSearchResultsTrayProperty().bind(Bindings.not(Bindings.isEmpty(searchResultView.getSearchResults())));

        rightMasterDetailPane.setDetailNode(searchResultView);
        // The right pane wraps the left one, so the search results sit beside both the tray and
        // the pages.
        rightMasterDetailPane.setMasterNode(leftMasterDetailPane);
        rightMasterDetailPane.showDetailNodeProperty().bind(calendarView.showSearchResultsTrayProperty());

        BorderPane borderPane = new BorderPane();

        borderPane.setTop(toolbar);
        borderPane.setCenter(rightMasterDetailPane);
        getChildren().add(borderPane);

        // Records the view's current page and then places it once, since the listener only fires
        // on later changes.
        show(calendarView.getSelectedPageView());

        changePage();
    }


    /**
     * Replaces any earlier handler; the button has none until this is called.
     */
    public void setQueryAction(EventHandler<ActionEvent> eventHandler) {
        queryBtn.setOnAction(eventHandler);
    }

    /**
     * Inverts the flag because JavaFX controls expose disable rather than enable.
     */
    public void enableQueryBtn(boolean enabled) {
        queryBtn.setDisable(!enabled);
    }

    /**
     * Swaps the centre content to the view's selected page. Without animation the page's scale and
     * opacity are reset to 1, since an earlier animated change may have left it at opacity 0 or
     * scale 0.6 or 1.4; setAll also drops any other page.
     */
    private void changePage() {
        CalendarView calendarView = getSkinnable();
        if (calendarView.isTraysAnimated()) {
            animateChangePage();
        } else {
            PageBase page = calendarView.getSelectedPageView();
            page.setScaleX(1);
            page.setScaleY(1);
            page.setOpacity(1.0);
            centerPane.getChildren().setAll(page);
        }
    }

    @SuppressWarnings("unchecked")
    private void animateChangePage() {
        // A change that arrives while a transition is running is skipped here rather than queued.
        if (timeline == null || !timeline.getStatus().equals(Animation.Status.RUNNING)) {

            PageBase oldPage = null;

            if (!centerPane.getChildren().isEmpty()) {
                oldPage = (PageBase) centerPane.getChildren().get(0);
            }

            boolean zoomIn = false;

            PageBase newPage = getSkinnable().getSelectedPageView();

            timeline = new Timeline();

            double small = 0.6;
            double large = 1.4;
            Duration duration = Duration.seconds(0.2);

            if (oldPage != null) {

                // Direction comes from list positions. Month (2) to day (0) gives zoomIn true: the
                // old page grows to 1.4 and fades while the new one grows from 0.6 to 1. Day (0)
                // to week (1) gives false: the old page shrinks to 0.6 and the new one shrinks
                // from 1.4 to 1.
                zoomIn = pageList.indexOf(newPage) < pageList.indexOf(oldPage);

                KeyValue newOpacity = new KeyValue(oldPage.opacityProperty(), 0);
                KeyValue newScaleX = new KeyValue(oldPage.scaleXProperty(), zoomIn ? large : small);
                KeyValue newScaleY = new KeyValue(oldPage.scaleYProperty(), zoomIn ? large : small);

                KeyFrame frame2 = new KeyFrame(duration, newOpacity, newScaleX, newScaleY);

                timeline.getKeyFrames().add(frame2);

                // Scale caching lets the renderer reuse a bitmap during the 0.2 s zoom; it is
                // switched off again when the timeline finishes.
                oldPage.setCache(true);
                oldPage.setCacheHint(CacheHint.SCALE);

                PageBase finalOldPage = oldPage;
                // The old page leaves the stack only after its fade ends, so both pages are
                // visible during the transition.
                timeline.setOnFinished(evt -> {
                    centerPane.getChildren().remove(finalOldPage);
                    finalOldPage.setCache(false);
                    newPage.setCache(false);
                });
            }

            // With no old page, as on the first change, zoomIn stays false, so the page enters
            // scaled from 1.4 down to 1.
            newPage.setOpacity(0);
            newPage.setScaleX(zoomIn ? small : large);
            newPage.setScaleY(zoomIn ? small : large);

            newPage.setCache(true);
            newPage.setCacheHint(CacheHint.SCALE);

            KeyValue newOpacity = new KeyValue(newPage.opacityProperty(), 1);
            KeyValue newScaleX = new KeyValue(newPage.scaleXProperty(), 1);
            KeyValue newScaleY = new KeyValue(newPage.scaleYProperty(), 1);

            // A node may appear only once among a parent's children, so the page is added only if
            // it is not already there.
            if (!centerPane.getChildren().contains(newPage)) {
                centerPane.getChildren().add(newPage);
            }

            KeyFrame frame2 = new KeyFrame(duration, newOpacity, newScaleX, newScaleY);

            timeline.getKeyFrames().add(frame2);

            timeline.play();
        }
    }

    /**
     * Full-day entries only move the date; timed entries also set the requested time to their
     * start.
     */
    private void showSelectedSearchResult() {
        Entry<?> result = searchResultView.getSelectedEntry();
        if (result != null) {
            getSkinnable().setDate(result.getStartDate());
            if (!result.isFullDay()) {
                getSkinnable().setRequestedTime(result.getStartTime());
            }
        }
    }

    // The selected page is handed to the calendar view through its properties map
    private void show(PageBase page) {
        // Converts the list position to CalendarView.Page; a page missing from pageList gives
        // index -1, and the array access throws.
        getSkinnable().getProperties().put("com.calendarfx.selectedPage", CalendarView.Page.values()[pageList.indexOf(page)]);
    }



    /**
     * Inserts an all-classes item at index 0 of the caller's own list, so that list must be
     * modifiable and the caller sees the extra item; selecting index 0 makes this item the
     * default.
     */
    public void setTeachClasses(List<TeachClass> teachClasses) {
        teachClasses.add(0, new TeachClass("所有班级"));
        classComboBox.getItems().setAll(teachClasses);
        classComboBox.getSelectionModel().select(0);
    }

    /**
     * Null until setTeachClasses has filled and selected the box.
     */
    public TeachClass getSelectedTeachClass() {
        return classComboBox.getSelectionModel().getSelectedItem();
    }

    /**
     * Same scheme as setTeachClasses: the caller's list gains an all-teachers item at index 0, and
     * that item is selected.
     */
    public void setTeachers(List<Teacher> teachers) {
        teachers.add(0, new Teacher("所有老师"));
        teacherComboBox.getItems().setAll(teachers);
        teacherComboBox.getSelectionModel().select(0);
    }

    public Teacher getSelectedTeacher() {
        return teacherComboBox.getSelectionModel().getSelectedItem();
    }

    /**
     * Inner, non-static class so it can reach getSkinnable(); the source list sits in a scroll
     * pane in the centre, with the month date picker below it.
     */
    class TrayPane extends BorderPane {

        private SourceView sourceView;
        private YearMonthView yearMonthView;

        public TrayPane() {
            sourceView = getSkinnable().getSourceView();
            Objects.requireNonNull(sourceView, "calendar source view factory returned NULL");
            Bindings.bindContentBidirectional(sourceView.getCalendarSources(), getSkinnable().getCalendarSources());

            yearMonthView = getSkinnable().getYearMonthView();
            Objects.requireNonNull(yearMonthView, "year month view factory returned NULL");

            yearMonthView.setShowToday(false);
            yearMonthView.setShowTodayButton(false);
            yearMonthView.setId("date-picker");
            yearMonthView.setMinSize(200, 200);
            yearMonthView.setSelectionMode(SelectionMode.SINGLE);
            yearMonthView.setClickBehaviour(YearMonthView.ClickBehaviour.PERFORM_SELECTION);
            // With single selection, picking a day sets the picker's date, which the two-way
            // binding below passes on to the calendar view's date.
            yearMonthView.getSelectedDates().addListener((InvalidationListener) evt -> {
                if (yearMonthView.getSelectedDates().size() > 0) {
                    yearMonthView.setDate(yearMonthView.getSelectedDates().iterator().next());
                }
            });

            // Two-way, so navigating the calendar also moves the picker.
            Bindings.bindBidirectional(yearMonthView.dateProperty(), getSkinnable().dateProperty());

            ScrollPane scrollPane = new ScrollPane(sourceView);
            scrollPane.getStyleClass().add("source-view-scroll-pane");
            setCenter(scrollPane);
            setBottom(yearMonthView);
        }

    }
}
