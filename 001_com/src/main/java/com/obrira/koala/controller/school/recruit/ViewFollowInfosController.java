/*
 * Shows a paged, filterable table of student follow-up records for the current school, with links
 * to open a student's archive or follow-up history, or to create a study record. loadData reads
 * the name field and filter combos afresh on every query, builds a parameter map, fetches one page
 * of 30 through httpService in an FxTask, and copies the rows into studentFollows and the table.
 * Each page change in the pagination control calls loadData with the new index. Creating a study
 * record chains three tasks: fetch the student, register through KoclaInterfaceUtil.recordERP,
 * then create the archive and reload the page.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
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
import com.obrira.koala.entity.meta.StudentClassEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.util.KoclaInterfaceUtil;
import com.obrira.koala.vo.StudentFollow;
import com.obrira.koala.vo.UserVo;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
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
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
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
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 招生部-查看所有学员的跟进情况
 *
 */
public class ViewFollowInfosController extends DialogController implements Initializable {

    @FXML
    TextField stduentNameQuery;
    @FXML
    ComboBox<StudentClassEnum> studentClassQuery;
    @FXML
    ComboBox<IntentionLevelEnum> intentionLevelQuery;
    @FXML
    ComboBox<FollowModeEnum> followModeQuery;
    @FXML
    ComboBox<FollowResultEnum> followResultQuery;
    @FXML
    ComboBox<UserVo> userQuery;
    /**
     * Holds three fixed entries. loadData sends a not-followed filter for index 0 and a followed
     * filter for index 1, and no filter for any other index, including -1 when nothing is chosen.
     */
    @FXML
    ComboBox<String> isFollowQuery;
    @FXML
    private CustomPagination pagination;

    @FXML
    private TableView<StudentFollow> studentFollowTable;

    /**
     * Rows of the last non-empty page. The operation column's cells search this list by student
     * id, so it must hold the rendered rows before the table is filled.
     */
    private ObservableList<StudentFollow> studentFollows = FXCollections.observableArrayList();

    private Student student;

    /**
     * Raw-typed column whose cell value is taken as a student id; each filled cell shows three
     * action links.
     */
    @FXML
    private TableColumn operateColumn;

    @FXML
    private VBox viewFollowVbox;

    @FXML
    private ToolBar viewFollowToolBarTop;

    /**
     * Fills the filter combos, starts the user-list fetch, wires paging and the action cells, then
     * loads page 0. It runs during FXML loading, before showDialog gets the controller.
     */
    public void initialize(URL location, ResourceBundle resources) {
        this.isFollowQuery.getItems().addAll("未跟进", "已跟进", "全部");
        this.studentClassQuery.getItems().setAll(StudentClassEnum.values());
        this.intentionLevelQuery.getItems().setAll(IntentionLevelEnum.values());
        this.followModeQuery.getItems().setAll(FollowModeEnum.values());
        this.followResultQuery.getItems().setAll(FollowResultEnum.values());
        LoadUsers();
        // Each change of the page index reloads that page, using the filters as they are at that
        // moment.
        this.pagination.currentPageIndexProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> {
            loadData(((Number) newValue).intValue());
        });
        this.operateColumn.setCellFactory(new Callback<TableColumn<Student, Integer>, TableCell<Student, Integer>>() {
            @Override
            public TableCell<Student, Integer> call(TableColumn<Student, Integer> param) {
                TableCell<Student,Integer> tableCell = new TableCell<Student,Integer>(){
                    @Override
                    protected void updateItem(Integer studentId, boolean b) {
                        super.updateItem(studentId, b);
                        // Empty rows and rows without an id get no text or graphic, so a reused
                        // cell does not keep links from an earlier row.
                        if(b || studentId == null){
                            this.setText(null);
                            this.setGraphic(null);
                        }else{
                            if(studentId!=null){
                                HBox box = new HBox();
                                box.setAlignment(Pos.CENTER);
                                box.setSpacing(10);
                                box.setPadding(new Insets(0, 8, 0, 8));
                                Hyperlink studyLink = new Hyperlink("学员档案");
                                KoalaApplication.floatShowTooptip(studyLink);
                                // Takes the first loaded record with this id. findFirst().get()
                                // throws when studentFollows lacks it, so this relies on
                                // finished() setting studentFollows before the table items.
                                StudentFollow studentFollow = studentFollows.stream().filter(course -> studentId.equals(course.getStudentId())).findFirst().get();
                                studyLink.setOnAction(event -> {
                                    // Passing a non-empty page source makes the archive dialog
                                    // hide its add-class button.
                                    ViewStudentArchivesController.showDialog(new Student(studentFollow.getStudentId()),"ViewFollowInfos");
                                });
                                Hyperlink studyLink1 = new Hyperlink("查看跟进详情");
                                KoalaApplication.floatShowTooptip(studyLink1);
                                studyLink1.setOnAction(event -> {
                                    ViewFollowStudentController.showDialog(studentId);
                                });
                                Hyperlink studyLink3 = new Hyperlink("建学籍");
                                KoalaApplication.floatShowTooptip(studyLink3);

                                studyLink3.setOnAction(event -> {
                                    createStudentRecord(studentId);
                                });
                                box.getChildren().addAll(studyLink,studyLink1,studyLink3);
                                setGraphic(box);
                            }
                        }

                    }
                };
                return tableCell;
            }
        });
        // In small-screen mode a second toolbar is built, passed with the top one to
        // KoalaApplication.mainToolBarControl, and appended at the end of the VBox.
        if(KoalaApplication.isSmallShow){
            ToolBar viewFollowToolBarBottom = new ToolBar();
            KoalaApplication.mainToolBarControl(viewFollowToolBarTop,viewFollowToolBarBottom);
            viewFollowVbox.getChildren().add(viewFollowToolBarBottom);
        }
        // No combo has a selection yet, so every index is -1. The query therefore carries only the
        // pager, the school id and the name text.
        loadData(0);
    }

    /**
     * 建学籍
     * @param studentId
     */
    private void createStudentRecord(Integer studentId){
        // Fetches the full student first, because the account and guardian phone used below come
        // from that record and not from the table row.
        ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
            @Override
            protected Student call() {
                return httpService.getStudenByStudentId(studentId);
            }

            @Override
            protected void finished(Student studentResult) {
                // Only a student with a non-empty account can get a study record. A null or empty
                // account goes to the warning dialog instead.
                if(null != studentResult.getKoclaAccount() && !"".equals(studentResult.getKoclaAccount())){
                    Action act = new DialogAction("确定");
                    Action action = Dialogs.create()
                            .styleClass("cross-platform")
                            .masthead(null)
                            .title("提示")
                            .message("是否要给"+studentResult.getStudentName()+"建立学籍?")
                            .actions(act,new DialogAction("取消"))
                            .showConfirm();
                    // showConfirm returns the chosen action, so equality with act means the user
                    // confirmed. Cancelling or closing the dialog does nothing further.
                    if(( act).equals(action)){
                        // The loading dialog stays open through both remote calls, and every
                        // outcome path below calls closeDialogAll to dismiss it.
                        showLoadDialog("正在创建学籍请稍后");
                        Map<String, String> params = new HashMap<>();
                        params.put("userName",studentResult.getKoclaAccount());
                        params.put("phone",studentResult.getGuardContact1());
                        params.put("classesId","8a2100d14f6abd15014f6e0d5cdc0e21");// 固定的班级id
                        params.put("modifyTime", CalendarUtils.formatDateTime(new Date()));
                        // Registration with the remote service runs in its own task, and its JSON
                        // reply decides whether the local archive is created.
                        ExecutorsUtils.getInstance().execute(new FxTask<JSONObject>() {
                            @Override
                            protected JSONObject call() {
                                return KoclaInterfaceUtil.recordERP(params);
                            }

                            @Override
                            protected void finished(JSONObject json) {
                        try {
                            String code = json.getString("code");
                            // Code "0" means success, and any other code is reported with the
                            // reply's msg text. A missing code or msg makes getString throw, which
                            // ends in the JSONException branch.
                            switch (code){
                                case "0":
                                    // The archive is created locally only after the remote
                                    // registration succeeds. The inner finished parameter shadows
                                    // the outer studentResult and holds the create call's result.
                                    ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>() {
                                        @Override
                                        protected ExecuteResult<Student> call() {
                                            return httpService.createStudentArchives(studentResult);
                                        }

                                        @Override
                                        protected void finished(ExecuteResult<Student> studentResult) {
                                            closeDialogAll();
                                            showMessage(studentResult.getResultCode(),"建学籍");
                                            // Reloads the current page with the same filters, so
                                            // the list shows the state after the new record.
                                            loadData(pagination.getCurrentPageIndex());
                                        }
                                    });
                                    break;
                                default:
                                    closeDialogAll();
                                    Notifications.create()
                                            .title("提示").text("创建学籍失败："+json.getString("msg"))
                                            .hideAfter(Duration.seconds(3))
                                            .position(Pos.TOP_RIGHT)
                                            .onAction((ActionEvent event)->{
                                            })
                                            .showInformation();
                                    break;
                            }
                        } catch (JSONException e) {
                            closeDialogAll();
                            Notifications.create()
                                    .title("提示").text("处理失败，请稍后再试！")
                                    .hideAfter(Duration.seconds(3))
                                    .position(Pos.TOP_RIGHT)
                                    .onAction((ActionEvent event)->{
                                    })
                                    .showInformation();
                        }
                            }
                        });

                    }
                }else{
                    // Shown instead of the confirm dialog when the fetched student has no account.
                    Dialogs.create()
                            .styleClass( "cross-platform" )
                            .masthead( null )
                            .title( "提示" )
                            .message( "建学籍前，请先给该学员注册或绑定考拉网账号!" )
                            .showWarning();
                }
            }
        });
    }

    /**
     * Loads the school's users into userQuery in a task. The popup list cells are given a custom
     * label per user.
     */
    private void LoadUsers(){
        ExecutorsUtils.getInstance().execute(new FxTask<List<UserVo>>() {
            @Override
            protected List<UserVo> call() {
                return httpService.findAllBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
            }

            @Override
            protected void finished(List<UserVo> users) {
                // Inserts a synthetic entry with id 0 at index 0. loadData filters by user only
                // when the selected index is above 0, so this entry means no user filter. The
                // returned list must be mutable for this insert.
                users.add(0,new UserVo(0,"全部"));
                userQuery.getItems().setAll(users);
                userQuery.setCellFactory(new Callback<ListView<UserVo>, ListCell<UserVo>>() {
                    @Override
                    public ListCell<UserVo> call(ListView<UserVo> list) {
                        return new ListCell<UserVo>(){
                            @Override
                            protected void updateItem(UserVo user, boolean b) {
                                super.updateItem(user, b);
                                Label rect = new Label();
                                if (user != null) {
                                    // The synthetic entry shows its name alone, and other users
                                    // show realName(roleName); for example, name X with role Y
                                    // shows "X(Y)".
                                    if("全部".equals(user.getRealName())){
                                        rect.setText(user.getRealName());
                                        setGraphic(rect);
                                    }else{
                                        rect.setText(user.getRealName() +"("+user.getRoleName()+")");
                                        setGraphic(rect);
                                    }
                                }
                            }
                        };
                    }
                });
            }
        });
    }


    /**
     * Rebuilds the query from the current filter controls and fetches one page of 30 rows. Callers
     * pass a zero-based page index.
     */
    public void loadData(int pageIndex) {
        // Clears the table at once so stale rows do not linger while the request runs. If the
        // reply is empty, the table stays empty.
        studentFollowTable.setItems(FXCollections.observableArrayList());
        // Builds two page objects. PageRequest is one-based and only supplies the page size used
        // below; Pager is zero-based and goes into the query. For index 2, PageRequest gets page 3
        // and Pager gets page 2, both with size 30.
        PageRequest pageRequest = new PageRequest(pageIndex + 1, 30);
        Pager pager = new Pager(pageIndex, 30);
        Map<String, Object> param = new HashMap<>();
        param.put("pager", pager);
        // The name text is sent whenever it is not null, so an empty field still adds an empty
        // studentName.
        if(null!= stduentNameQuery.getText()){
            param.put("studentName", stduentNameQuery.getText());
        }
        // For each combo, index 0 and -1 (no selection) add no filter. The class filter sends the
        // selected index itself, the other enum filters send the item's key, and the user filter
        // sends the user id.
        if(studentClassQuery.getSelectionModel().getSelectedIndex()>0){
            param.put("studentClass", studentClassQuery.getSelectionModel().getSelectedIndex());
        }
        if(intentionLevelQuery.getSelectionModel().getSelectedIndex()>0){
            param.put("intentionLevel", intentionLevelQuery.getSelectionModel().getSelectedItem().getKey());
        }
        if(followModeQuery.getSelectionModel().getSelectedIndex()>0){
            param.put("followMode", followModeQuery.getSelectionModel().getSelectedItem().getKey());
        }
        if(followResultQuery.getSelectionModel().getSelectedIndex()>0){
            param.put("followResult", followResultQuery.getSelectionModel().getSelectedItem().getKey());
        }
        if(userQuery.getSelectionModel().getSelectedIndex()>0){
            param.put("userId", userQuery.getSelectionModel().getSelectedItem().getUserId());
        }
        int isFollow  = isFollowQuery.getSelectionModel().getSelectedIndex();
        switch (isFollow){
            case 0:
                param.put("isFollow", "isNull");
                break;
            case 1:
                param.put("isFollow", "isNotNull");
                break;
        }
        // The school id is always added, which limits results to the current school.
        param.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
        ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<StudentFollow>>() {
            @Override
            protected MybatisPage<StudentFollow> call() {
                MybatisPage<StudentFollow> list = httpService.queryStudentFollowList(param);
                return list;
            }

            @Override
            protected void finished(MybatisPage<StudentFollow> studentPageResult) {
                // The page count uses the same size of 30 as the request, and the total element
                // count also goes to the pagination control.
                pagination.setCurrentPageCount(studentPageResult.getPageCount(pageRequest.getPageSize()), studentPageResult.getTotalElements());
                List<StudentFollow> list = studentPageResult.getContent();
                // Rows are copied only for a non-null, non-empty page. studentFollows is set first
                // so the action cells can find each row by id.
                if(null!=list && list.size()>0){
                    studentFollows.setAll(list);
                    studentFollowTable.getItems().setAll(studentFollows);
                }
            }
        });
    }

    /**
     * Opens the add-archive dialog with no preset values; when it confirms, the list returns to
     * page 0.
     */
    @FXML
    public void handleAddBtnAction(ActionEvent action) throws IOException {
        AddStudentArchivesController.showDialog(null, null, null, new DialogActionHandler<Student>() {
            @Override
            public void okCallback(Student o) {
                loadData(0);
            }
        });
    }

    /**
     * Loads the FXML, loads page 0 and shows the view modally. A load error is printed and no
     * dialog appears.
     */
    public static  void showDialog(Student student, String pageSource) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewFollowInfosController.class.getResource("ViewFollowInfos.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewFollowInfosController controller = fxmlLoader.getController();
            // initialize has already requested page 0 during loading, so this call sends the same
            // query a second time.
            controller.loadData(0);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Refresh keeps the current page index and filters.
     */
    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        loadData(pagination.getCurrentPageIndex());
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        loadData(0);
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
       // Pressing Enter in a query field runs a new query from page 0, as the query button does.
       if(event.getCode()== KeyCode.ENTER){
           loadData(0);
        }
    }
}
