/*
 * Lists the current school's teaching classes in a paged table split by teach method, chosen with
 * three toggle buttons that set teachMethod and reload from page 0. initialize fills the filter
 * combos, caches course-to-grade and course-to-subject lookups, wires the pagination listener and
 * builds the operations column. loadData rebuilds those lookups, shows a loading dialog and
 * fetches a page of 30 in an FxTask, whose finished or failed callback closes the dialog. The
 * teachClasses list backs classTable, is searched by class id from the row links, and is trimmed
 * after a deletion. The add and edit dialogs reload page 0 on OK.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.core.page.Pager;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.curriculum.BatchAddCurriculumController;
import com.obrira.koala.controller.school.curriculum.BatchAddMonthCurriculumController;
import com.obrira.koala.controller.school.student.ViewCourseStudentsController;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.ClassState;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.entity.meta.TeachClassEnum;
import com.obrira.koala.entity.meta.TeachMethod;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.vo.TeacheClassVo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class TeachClassesController implements Initializable {

    @FXML
    private TextField classNameTextField;

    @FXML
    private TextField courseNameTextField;

    @FXML
    private TextField teacherNameTextField;

    @FXML
    private ComboBox<TeachClassEnum> classTypeQuery;

    @FXML
    private ComboBox<ClassState> classStateQuery; //班级状态

    @FXML
    private CustomPagination pagination;

    @FXML
    private TableView<ClassView> classTable;

    @FXML
    private TableView<TeacheClassVo> teachClassTable;

    /**
     * Raw-typed column whose cell factory treats each cell's Integer value as the row's class id
     * and renders four action links for it.
     */
    @FXML
    private TableColumn operateColumn;

    @FXML
    private ToggleButton teamClass;

    @FXML
    private ToggleButton commonClass;

    @FXML
    private ToggleButton dayClass;

    /**
     * Maps a course id, converted to a string, to the Course that carries grade and section names.
     * It is filled in initialize and again on each loadData; put overwrites entries but none are
     * ever removed. It is read only when teachMethod is 2.
     */
    private Map<String, Course> courseGradeMap = new HashMap<>();
    /**
     * Maps a course id string to its subject names, filled and read the same way as
     * courseGradeMap.
     */
    private Map<String, String> courseSubjectMap = new HashMap<>();

    /**
     * Used as an index into TeachMethod.values() for the teachMethod filter, and passed to
     * AddTeachClassController when adding or editing.
     */
    private Integer teachMethod = 0; //0:小班   1:大班   2:全天班

    /**
     * Row list bound to classTable. The link handlers in the operations column look rows up here
     * by class id, and a successful delete removes the row from it.
     */
    private ObservableList<ClassView> teachClasses = FXCollections.observableArrayList();

    public void initialize(URL location, ResourceBundle resources){
        // Grouping the three teach-method buttons makes them mutually exclusive. The small-class
        // button starts selected to match the initial teachMethod value of 0.
        ToggleGroup toggleGroup = new ToggleGroup();
        teamClass.setToggleGroup(toggleGroup);
        teamClass.setSelected(true);
        commonClass.setToggleGroup(toggleGroup);
        dayClass.setToggleGroup(toggleGroup);

        classTypeQuery.getItems().setAll(TeachClassEnum.values());
        classStateQuery.getItems().setAll(ClassState.values());
        classStateQuery.getItems().remove(1); //去掉禁用班级
        // loadData dereferences the selected state's label, so a selection has to exist before the
        // first load.
        classStateQuery.getSelectionModel().select(0);
        //获取课程代码对应的年级
        List<Course> courses = RestFactory.getInstance().getHttpService().getCourseGradeGroupByCourse();
        for(Course course : courses){
            courseGradeMap.put(course.getCourseId()+"", course);
        }
        //获取课程代码对应的科目
        courses = RestFactory.getInstance().getHttpService().getCourseSubjectGroupByCourse();
        for(Course course : courses){
            courseSubjectMap.put(course.getCourseId()+"", course.getSubjectNames());
        }

        classTable.setItems(teachClasses);

        // Each page-index change reloads the new index with whatever filters and teach method are
        // current.
        pagination.currentPageIndexProperty()
                .addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, final Number newValue) {
                        loadData(newValue.intValue());
                    }
                });

        // The cell value supplies the class id, and every link handler closes over that id rather
        // than over the cell's row index.
        operateColumn.setCellFactory(new Callback<TableColumn<ClassView, Integer>, TableCell<ClassView, Integer>>() {

            @Override
            public TableCell<ClassView, Integer> call(TableColumn<ClassView, Integer> param) {
                TableCell<ClassView, Integer> tableCell = new TableCell<ClassView, Integer>() {
                    @Override
                    protected void updateItem(final Integer classId, boolean empty) {
                        super.updateItem(classId, empty);
                        // Cells are reused across rows, so both text and graphic are cleared for
                        // empty rows and rows without a class id.
                        if (empty || classId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // A fresh HBox with four links is built each time a cell receives a
                            // non-null class id.
                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));


                            Hyperlink curriLink = new Hyperlink("排课");
                            curriLink.getStyleClass().add("orange-button0");
                            KoalaApplication.floatShowTooptip(curriLink);
                            // Finds the row in teachClasses by class id, then opens the monthly or
                            // hourly scheduling dialog according to course type. A course type
                            // other than MONTH or HOUR opens nothing.
                            curriLink.setOnAction(event -> {
                                ClassView classView = teachClasses.stream()
                                        .filter(course -> course.getClassId() == classId)
                                        .findFirst().get();
                                if(classView.getCourseType() == CourseType.MONTH){
                                    BatchAddMonthCurriculumController.showDialog(classView);
                                }
                                if(classView.getCourseType() == CourseType.HOUR){
                                    BatchAddCurriculumController.showDialog(classView);
                                }
                            });

                            Hyperlink consumeLink = new Hyperlink("排课信息");
                            KoalaApplication.floatShowTooptip(consumeLink);
                            // Same lookup as the scheduling link. Monthly courses open
                            // MonthCourseConsumesController and hourly ones
                            // ViewClassCourseConsumesController; other types open nothing.
                            consumeLink.setOnAction(event -> {
                                ClassView classView = teachClasses.stream()
                                        .filter(course -> course.getClassId() == classId)
                                        .findFirst().get();
                                if(classView.getCourseType() == CourseType.MONTH){
                                    MonthCourseConsumesController.showDialog(classView);
                                }
                                if(classView.getCourseType() == CourseType.HOUR){
                                    ViewClassCourseConsumesController.showDialog(classView);
                                }
                            });

                            Hyperlink studentLink = new Hyperlink("查看学员");
                            studentLink.getStyleClass().add("blue-button0");
                            KoalaApplication.floatShowTooptip(studentLink);
                            studentLink.setOnAction(event -> {
                                ClassView classView = teachClasses.stream()
                                        .filter(course -> course.getClassId() == classId)
                                        .findFirst().get();
                                // Differs from the studentLink2 handler below only in the numeric
                                // second argument, 1 here and 4 there.
                                ViewCourseStudentsController.showDialog(classView.getClassId(), 1, classView.getClassName());
                            });

                            Hyperlink studentLink2 = new Hyperlink("查看试听学员");
                            KoalaApplication.floatShowTooptip(studentLink2);
                            studentLink2.setOnAction(event -> {
                                ClassView classView = teachClasses.stream()
                                        .filter(course -> course.getClassId() == classId)
                                        .findFirst().get();
                                ViewCourseStudentsController.showDialog(classView.getClassId(), 4, classView.getClassName());
                            });


                            box.getChildren().addAll(curriLink, consumeLink, studentLink, studentLink2);
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });

        // First load of page 0, run after the toggles, combos, lookups, listener and cell factory
        // are all set up.
        loadData(0);
    }

    public void loadData(int pageIndex){
        // The lookups are fetched again on every load, before the task is submitted, so courses
        // added since startup also get grade and subject names.
        List<Course> courses = RestFactory.getInstance().getHttpService().getCourseGradeGroupByCourse();
        for(Course course : courses){
            courseGradeMap.put(course.getCourseId()+"", course);
        }

        courses = RestFactory.getInstance().getHttpService().getCourseSubjectGroupByCourse();
        for(Course course : courses){
            courseSubjectMap.put(course.getCourseId()+"", course.getSubjectNames());
        }

        // The loading dialog opened here is closed by closeDialog in both finished and failed.
        DialogController.showLoadDialog("正在拼命加载数据，请稍等");
        // Pagination is zero-based and PageRequest one-based, so index 2 asks for page 3 with 30
        // rows.
        final PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        final String className = classNameTextField.getText();
        final String courseName = courseNameTextField.getText();
        final String teacherName = teacherNameTextField.getText();
        // Uses the selected index, not the item. With nothing selected it is -1, and both -1 and 0
        // (the first enum value) skip the classType filter because only positive indices are sent.
        final int classType = classTypeQuery.getSelectionModel().getSelectedIndex();
        final ClassState classState = classStateQuery.getSelectionModel().getSelectedItem();
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<ClassView>>(){
            @Override
            protected PageResult<ClassView> call() {
                // Teach method and school id filters are always applied. teachMethod is read here
                // when call() runs and indexes TeachMethod.values(), so it has to stay within that
                // enum's range.
                pageRequest.addFilter("teachMethod", TeachMethod.values()[teachMethod], "eq");
                pageRequest.addFilter("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");
                if(classType > 0){
                    pageRequest.addFilter("classType", classType, "eq");
                }
                // Text filters use contains matching and are added only when the text is non-blank
                // after trimming; the untrimmed text is what gets sent.
                if(className.trim().length() > 0){
                    pageRequest.addFilter("className", className, "contains");
                }
                if(courseName.trim().length() > 0){
                    pageRequest.addFilter("courseName", courseName, "contains");
                }
                if(teacherName.trim().length() > 0){
                    pageRequest.addFilter("teacherName", teacherName, "contains");
                }
                // A selected state labelled 全部 adds no state filter, so that one combo item means
                // no restriction on state.
                if(!"全部".equals(classState.getLabel())){
                    pageRequest.addFilter("classState", classState, "eq");
                }
                return httpService.pagedClassView(pageRequest);
            }

            @Override
            protected void finished(PageResult<ClassView> classViewPageResult) {
                // closeDialog runs before the null check, so the loading dialog is hidden whether
                // or not a result arrived.
                closeDialog();
                // A null result clears the table but leaves the pagination counts as they were.
                if(classViewPageResult != null){
                    pagination.setCurrentPageCount(classViewPageResult.getPageCount(pageRequest.getPageSize()),
                            classViewPageResult.getTotalElements());
                    List<ClassView> teachClasses = new ArrayList<>();
                    List<ClassView> classViewList = classViewPageResult.getContent();
                    // Grade, section and subject names are filled from the cached lookups only
                    // when teachMethod is 2. Rows under other teach methods keep the names from
                    // the server, and a course missing from a lookup keeps its existing values.
                    if(teachMethod == 2) {
                        for (ClassView classView : classViewList) {
                            if (courseGradeMap.containsKey(classView.getCourseId() + "")) {
                                classView.setGradeName(courseGradeMap.get(classView.getCourseId() + "").getGradeNames());
                                classView.setSectionName(courseGradeMap.get(classView.getCourseId() + "").getSectionName());
                            }
                            if (courseSubjectMap.containsKey(classView.getCourseId() + "")) {
                                classView.setSubjectName(courseSubjectMap.get(classView.getCourseId() + ""));
                            }
                        }
                    }
                    // Qualified with the outer class name because the local list declared above
                    // has the same name as the field.
                    TeachClassesController.this.teachClasses.setAll(classViewList);
                }else{
                    TeachClassesController.this.teachClasses.clear();
                }
            }

            @Override
            protected void failed() {
                closeDialog();
            }
        });
    }

    /**
     * Closes the loading message through KoalaApplication.hideModalMessage. Both task callbacks in
     * loadData call it.
     */
    protected void closeDialog(){
        KoalaApplication.hideModalMessage();
    }

    /**
     * Loads teachClassTable through a Pager built from the index as given, with no +1, filtered
     * only by school id. It reports its page count to the same pagination control used by
     * loadData.
     */
    public void loadDataMyBatis(int pageIndex){
        final Pager page = new Pager(pageIndex, 30);
        final TeacheClassVo param = new TeacheClassVo();

        param.setPager(page);
        param.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());

        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<TeacheClassVo>>(){
            @Override
            protected MybatisPage<TeacheClassVo> call() {
                return httpService.pageTeachClass(param);
            }

            @Override
            protected void finished(MybatisPage<TeacheClassVo> teacheClassPage) {
                pagination.setCurrentPageCount(teacheClassPage.getPageCount(page.getPageSize()), teacheClassPage.getTotalElements());
                teachClassTable.getItems().setAll(teacheClassPage.getContent());
            }
        });
    }

    @FXML
    public void selectDayClassButtonAction(ActionEvent event){
        // The chosen button gets one base colour and the other two share another. teachMethod is
        // set before loadData(0), so the new filter applies to the reload.
        dayClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 2;
        loadData(0);
    }

    @FXML
    public void selectCommonClassButtonAction(ActionEvent event){
        commonClass.setStyle("-fx-base: #FFE5B4;");
        teamClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 1;
        loadData(0);
    }

    @FXML
    public void selectTeamClassButtonAction(ActionEvent event){
        teamClass.setStyle("-fx-base: #FFE5B4;");
        commonClass.setStyle("-fx-base: #E4E4E4;");
        dayClass.setStyle("-fx-base: #E4E4E4;");
        teachMethod = 0;
        loadData(0);
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the page currently shown, keeping both the index and the filters.
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event){
        // Reloads page 0 without resetting the pagination index.
        loadData(0);
    }

    @FXML
    public void handleAddPlaceAction(ActionEvent event) throws IOException {
        ClassView classView = new ClassView();
        // A blank ClassView and the current teach method go to the dialog in add mode. On OK the
        // table reloads from page 0.
        AddTeachClassController.showDialog("add", classView, teachMethod, new DialogActionHandler<ClassView>() {
            @Override
            public void okCallback(ClassView o) {
                loadData(0);
            }
        });
    }

    @FXML
    public void handleEditBtnAction(ActionEvent action) throws IOException {
        ClassView classView = classTable.getSelectionModel().getSelectedItem();
        if(classView != null) {
            // Takes the first TeachClass returned for this id and copies its minimum wage into the
            // selected row. The row object itself is then handed to the edit dialog.
            TeachClass teachClass = RestFactory.getInstance().getHttpService().getTeachClassesByClassId(classView.getClassId()).get(0);
            classView.setMinimumWage(teachClass.getMinimumWage());
            AddTeachClassController.showDialog("edit", classView,teachMethod, new DialogActionHandler<ClassView>() {
                @Override
                public void okCallback(ClassView o) {
                    loadData(0);
                }
            });
        }else{
            // Editing needs a selected row; without one only this warning is shown.
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择需要编辑的班级!")
                    .showWarning();
        }
    }

    @FXML
    public void handleRemoveBtnAction(ActionEvent action) throws IOException {
        ClassView classView = classTable.getSelectionModel().getSelectedItem();
        if(classView != null) {
            // showConfirm returns the clicked action, and deletion runs only when that is this
            // same 确定 instance. The cancel action, or closing the dialog, leaves everything
            // unchanged.
            Action act = new DialogAction("确定");
            Action action1 = Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("确定删除该数据吗？")
                    .actions(act, new DialogAction("取消"))
                    .showConfirm();
            if(act.equals(action1)){
                // The class id is captured before the task runs, so the result handler removes the
                // right row even if the selection changes meanwhile.
                final int classId = classView.getClassId();
                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>(){
                    @Override
                    protected ExecuteResult<Integer> call() {
                        return RestFactory.getInstance().getHttpService().removeTeachClassById(classId);
                    }

                    @Override
                    protected void finished(ExecuteResult<Integer> pageResult) {
                        // On SUCCESS only the deleted row is removed locally, with no reload, so
                        // the pagination counts are not refreshed. FAIL shows an error saying the
                        // class is scheduled or has enrolled students. Any other result code does
                        // nothing.
                        if(pageResult.getResultCode() == ResultCode.SUCCESS) {
                            teachClasses.removeIf(place -> place.getClassId() == classId);
                        }
                        if(pageResult.getResultCode() == ResultCode.FAIL){
                            Dialogs.create()
                                    .styleClass("cross-platform")
                                    .masthead(null)
                                    .title("提示")
                                    .message("该班已排课或已有学生报读过，不能删除！")
                                    .showError();
                        }
                    }
                });
            }
        }
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event){
        // Enter in a query field runs the search from page 0; all other keys are ignored.
        if(event.getCode() == KeyCode.ENTER){
            loadData(0);
        }
    }

}
