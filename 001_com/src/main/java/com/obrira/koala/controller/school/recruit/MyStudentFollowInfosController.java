/*
 * Lists a school's student follow-up records in a paged table with filter controls, and gives each
 * row links to open the student archive, record a new follow-up, or view the follow-up history.
 * initialize fills the filter combo boxes and ties page changes to loadData. It then installs the
 * operate-column cell factory and loads the first page. loadData builds a parameter map from the
 * filters and from the logged-in user, role and school, and runs the query in a background FxTask.
 * Its finished step updates the pager and the shared studentFollows list, which the row cells
 * search by student id. Dialogs opened from rows or from the add button reload the table through
 * their OK callbacks.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.Pager;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.meta.FollowModeEnum;
import com.obrira.koala.entity.meta.FollowResultEnum;
import com.obrira.koala.entity.meta.IntentionLevelEnum;
import com.obrira.koala.entity.meta.StudentSourseEum;
import com.obrira.koala.util.Constant;
import com.obrira.koala.vo.StudentFollow;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class MyStudentFollowInfosController extends DialogController implements Initializable {

    @FXML
    TextField stduentNameQuery;

    @FXML
    ComboBox<StudentSourseEum> sourseQuery;

    @FXML
    ComboBox<IntentionLevelEnum> intentionLevelQuery;

    @FXML
    ComboBox<FollowModeEnum> followModeQuery;

    @FXML
    ComboBox<FollowResultEnum> followResultQuery;

    @FXML
    private CustomPagination pagination;

    @FXML
    private TableView<StudentFollow> studentFollowTable;
    /**
     * Holds the most recently fetched non-empty page; operate cells find their row's StudentFollow
     * here, so finished must fill it before it sets the table items.
     */
    private ObservableList<StudentFollow> studentFollows = FXCollections.observableArrayList();

    private Student student;

    @FXML
    private TableColumn operateColumn;

    @FXML
    private VBox myStudentFollowInfoVbox;

    @FXML
    private ToolBar myStudentFollowInfoToolBarTop;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        sourseQuery.getItems().setAll(StudentSourseEum.values());

        intentionLevelQuery.getItems().setAll(IntentionLevelEnum.values());

        followModeQuery.getItems().setAll(FollowModeEnum.values());

        followResultQuery.getItems().setAll(FollowResultEnum.values());

        // Every change of the pager's zero-based page index, whether from a click or from
        // setCurrentPageCount, reloads that page.
        pagination.currentPageIndexProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> loadData(((Number) newValue).intValue()));

        // The operate column's cell value is a student id; each non-empty cell builds its own box
        // of three links for that id.
        operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student,
                Integer>>() {
            @Override
            public TableCell<Student, Integer> call(
                    TableColumn<Student, Integer> param) {
                TableCell<Student, Integer> tableCell = new TableCell<Student,
                        Integer>() {
                    @Override
                    protected void updateItem(Integer studentId, boolean empty) {
                        super.updateItem(studentId, empty);
                        // Clearing both text and graphic keeps a reused cell from showing links
                        // left over from a row it displayed before.
                        if (empty || studentId == null) {
                            setText(null);
                            setGraphic(null);
                        } else if (studentId != null) {

                            HBox box = new HBox();
                            box.setAlignment(Pos.CENTER);
                            box.setSpacing(10);
                            box.setPadding(new Insets(0, 8, 0, 8));

                            // The follow-up record is looked up by student id in studentFollows
                            // rather than taken from the row, so the link states reflect whatever
                            // that list holds for the id.
                            final StudentFollow studentFollow = studentFollows.stream().filter(follow -> follow.getStudentId() == studentId).findFirst().get();
                            // The dialogs receive a Student that carries only the id.
                            final Student studentParam = new Student(studentId.intValue());
                            Hyperlink studyLink1 = new Hyperlink("跟进");

                            studyLink1.getStyleClass().add("orange-button0");
                            KoalaApplication.floatShowTooptip(studyLink1);

                            // The result is compared as text through string concatenation, so a
                            // null follow result becomes "null" and leaves the link enabled.
                            if("6".equals(studentFollow.getFollowResult()+"")){
                                studyLink1.setDisable(true);
                            }
                            studyLink1.setOnAction(event -> {
                                AddFollowInfoController.showDialog(studentParam, new DialogActionHandler<StudentFollow>() {
                                    @Override
                                    public void okCallback(StudentFollow students) {
                                        // Reloading the current page after a follow-up is saved
                                        // refreshes this row's link states.
                                        loadData(pagination.getCurrentPageIndex());
                                    }
                                });
                            });

                            Hyperlink studyLink2 = new Hyperlink("跟进记录");
                            KoalaApplication.floatShowTooptip(studyLink2);
                            studyLink2.setOnAction(event -> {
                                ViewFollowStudentController.showDialog(studentId);
                            });
                            // The history link is enabled only when the record's isFollow flag is
                            // true.
                            studyLink2.setDisable(!studentFollow.getIsFollow());
                            Hyperlink studyLink =new Hyperlink("学员档案");
                            KoalaApplication.floatShowTooptip(studyLink);
                            studyLink.setOnAction(event -> {
                                ViewStudentArchivesController.showDialog(studentParam,"MyStudentFollowInfos");
                            });
                            box.getChildren().addAll(studyLink,studyLink1,studyLink2);
                            setGraphic(box);


                        }
                    }
                };
                return tableCell;
            }
        });

        // In small-screen mode a second toolbar is created, handed to mainToolBarControl with the
        // top one, and appended below the table box.
        if (KoalaApplication.isSmallShow) {
            ToolBar myStudentFollowInfoToolBarBottom = new ToolBar();
            KoalaApplication.mainToolBarControl(myStudentFollowInfoToolBarTop, myStudentFollowInfoToolBarBottom);
            myStudentFollowInfoVbox.getChildren().add(myStudentFollowInfoToolBarBottom);
        }
        loadData(0);
    }

    /**
     * pageIndex is zero-based, as the pager reports it.
     */
    public void loadData(final int pageIndex) {
        // Emptying the table first means stale rows disappear while the query runs, and the table
        // stays empty if the query returns no rows.
        studentFollowTable.setItems(FXCollections.observableArrayList());

        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        // The page size of 30 is read back from this pager in finished to compute the page count.
        final Pager pager = new Pager(pageIndex, 30);

        // Only filters that are in effect add a key, so an absent key leaves that field
        // unfiltered.
        final Map<String, Object> param = new HashMap<String, Object>();
        //执行分页操作
        param.put("pager", pager);
        //根据角色获取不同数据
        if (!Constant.APP_ROLE_MANAGER.equals(SchoolLauncher.getRole().getRoleCode())) {
            //只能查找自己的客户
            param.put("userId", SchoolLauncher.getInstance().getUser().getUserId());
        }

        //添加学校查询条件
        param.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());

        //学员名称查询
        param.put("studentName", stduentNameQuery.getText());

        // An index above 0 is required, so both "nothing selected" (-1) and the first enum entry
        // (0) act as no filter.
        if (intentionLevelQuery.getSelectionModel().getSelectedIndex() > 0) {
            param.put("intentionLevel", intentionLevelQuery.getSelectionModel().getSelectedItem().getKey());
        }
        if (followModeQuery.getSelectionModel().getSelectedIndex() > 0) {
            param.put("followMode", followModeQuery.getSelectionModel().getSelectedIndex());
        }
        if (followResultQuery.getSelectionModel().getSelectedIndex() > 0) {
            param.put("followResult", followResultQuery.getSelectionModel().getSelectedItem().getKey());
        }

        // The source filter is skipped when nothing is selected or when the selected entry's key
        // is "0".
        StudentSourseEum sourseEum = sourseQuery.getSelectionModel().getSelectedItem();
        if (null != sourseEum && !"0".equals(sourseEum.getKey())) {
            param.put("source", sourseEum.getKey());
        }

        // call performs the remote query; finished receives its page and applies it to the pager
        // and the lists.
        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<StudentFollow>>() {

            @Override
            protected MybatisPage<StudentFollow> call() {
                MybatisPage<StudentFollow> list = httpService.queryStudentFollowList(param);
                return list;
            }

            @Override
            protected void finished(MybatisPage<StudentFollow> studentPageResult) {
                // The page count is computed from the total element count and the page size of 30.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pager.getPageSize()), studentPageResult.getTotalElements());
                List<StudentFollow> list = studentPageResult.getContent();
                // A null or empty content list leaves studentFollows untouched and the already
                // cleared table empty.
                if (null != list && list.size() > 0) {
                    studentFollows.setAll(list);
                    studentFollowTable.getItems().setAll(studentFollows);
                }
            }
        });
    }

    @FXML
    public void handleAddBtnAction(ActionEvent action) throws IOException {
        // Opens the student-archive dialog with no preset values; after an OK it returns to the
        // first page so the new entry is reloaded.
        AddStudentArchivesController.showDialog(null, null, null, new DialogActionHandler<Student>() {
            @Override
            public void okCallback(Student o) {
                loadData(0);
            }
        });
    }

    /**
     * Loading the FXML runs initialize, which already loads page 0, before this method loads it
     * again and shows the view modally; any failure is printed and no dialog is shown.
     */
    public static void showDialog(Student student, String pageSource) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(MyStudentFollowInfosController.class.getResource("MyStudentFollowInfos.fxml"));

            BorderPane vBox = fxmlLoader.load();

            MyStudentFollowInfosController controller = fxmlLoader.getController();
            controller.loadData(0);
            KoalaApplication.showModalMessage(vBox);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A refresh keeps the current page and the current filters.
     */
    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadData(pagination.getCurrentPageIndex());
    }

    /**
     * A new query starts from the first page because changed filters can shrink the page count.
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Pressing Enter in a filter field runs the same first-page query as the query button.
        if (event.getCode() == KeyCode.ENTER) {
            loadData(0);
        }
    }
}
