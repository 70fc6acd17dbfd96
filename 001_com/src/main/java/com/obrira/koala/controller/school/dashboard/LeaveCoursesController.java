/*
 * Dialog controller for one scheduled course that lists the classes with leave for that course
 * date and, for the chosen class, the students whose leave hours are still open. Loading runs in
 * two stages on background tasks. The class list is fetched once the course is known, and
 * selecting a class, or the automatic selection of the first one, fetches its students. Three
 * actions work on the checked students: the buke dialog, postponing ("YiLiu") and consuming the
 * hours. The last two ask for confirmation, call the server with the students' scc ids and reload
 * the students on success.
 */
package com.obrira.koala.controller.school.dashboard;

import com.obrira.core.page.PageRequest;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.meta.StudentCurriculumState;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.vo.BukeCourse;
import com.obrira.koala.vo.ClassLeave;
import com.obrira.koala.vo.CurriculumCourse;
import com.obrira.koala.vo.StudentLeave;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class LeaveCoursesController extends DialogController implements Initializable {
    /**
     * Set by the opener after FXMLLoader.load; the deferred class load, the student reloads and
     * CancelButtonAction all read it, so it must be set before the runLater in initialize fires.
     */
    private CurriculumCourse curriculumCourse;
    /**
     * Backs classLeaveTable; each load replaces its whole content with setAll.
     */
    private ObservableList<ClassLeave> classLeaveView = FXCollections.observableArrayList();
    /**
     * Backs studentLeaveTable; the checked flag on these rows is the only input that the three
     * action handlers read.
     */
    private ObservableList<StudentLeave> studentLeaveView = FXCollections.observableArrayList();

    public void setCurriculumCourse(CurriculumCourse curriculumCourse) {
        this.curriculumCourse = curriculumCourse;
    }

    @FXML
    private TableView<ClassLeave> classLeaveTable;
    @FXML
    private TableView<StudentLeave> studentLeaveTable;
    @FXML
    private TableColumn<StudentLeave, Boolean> checkedColumn;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        classLeaveTable.setItems(classLeaveView);
        // Every selection change, including a change to null, calls reloadStudents; that method
        // ignores a null selection.
        classLeaveTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> reloadStudents());
        studentLeaveTable.setItems(studentLeaveView);
        // Shows the Boolean checked value of each StudentLeave as a check box instead of text.
        checkedColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkedColumn));

        // Started once the caller has set the course after loading (see setCurriculumCourse).
        Platform.runLater(() -> ExecutorsUtils.getInstance().execute(new FxTask<List<ClassLeave>>() {
            @Override
            protected List<ClassLeave> call() {
                // The course date is turned into the string form the server call takes, with the
                // same formatter that reloadStudents uses.
                String curriculumDate = CalendarUtils.formatDate(LeaveCoursesController.this.curriculumCourse.getCurriculumDate());
                int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                return httpService.getClassLeaveByCourseId(LeaveCoursesController.this.curriculumCourse.getCourseId(), curriculumDate, schoolId);
            }

            @Override
            protected void finished(List<ClassLeave> classViews) {
                LeaveCoursesController.this.classLeaveView.setAll(classViews);
                // Selecting the first row fires the selection listener, so the students of that
                // class load with no click; an empty or null result leaves the student table as it
                // was.
                if (classViews != null && classViews.size() > 0) {
                    LeaveCoursesController.this.classLeaveTable.getSelectionModel().selectFirst();
                }
            }
        }));
    }

    /**
     * Fetches the students with leave for the selected class, using its class id, its curc id and
     * the course date. It runs on selection changes and after a successful buke, postpone or
     * consume, so the table shows the server's current state.
     */
    private void reloadStudents() {
        ClassLeave selectedClassLeave = classLeaveTable.getSelectionModel().getSelectedItem();
        if (selectedClassLeave != null) {
            PageRequest pageRequest = new PageRequest(1, 30);
            ExecutorsUtils.getInstance().execute(new FxTask<List<StudentLeave>>() {
                @Override
                protected List<StudentLeave> call() {
                    String curriculumDate = CalendarUtils.formatDate(LeaveCoursesController.this.curriculumCourse.getCurriculumDate());
                    return httpService.getStudentLeaveByClassId(selectedClassLeave.getClassId(), selectedClassLeave.getCurcId(), curriculumDate);
                }

                @Override
                protected void finished(List<StudentLeave> students) {
                    // Drops a stale result. If the user picks class A and then class B before A's
                    // request returns, A's students arrive while B is selected and are discarded,
                    // so they never overwrite B's list.
                    if (LeaveCoursesController.this.classLeaveTable.getSelectionModel().getSelectedItem() != selectedClassLeave) {
                        return;
                    }
                    LeaveCoursesController.this.studentLeaveView.setAll(students);
                    if (students != null && students.size() > 0) {
                        LeaveCoursesController.this.studentLeaveTable.getSelectionModel().selectFirst();
                    }
                }
            });
        }
    }

    public void handleBukeAction(ActionEvent event) {
        // Only rows whose checked flag is true are passed on; with none checked, a warning is
        // shown and nothing is sent.
        List<StudentLeave> studentLeaveList = studentLeaveView.stream().filter(StudentLeave::getChecked).collect(Collectors.toList());
        if (studentLeaveList.size() > 0) {
            ClassLeave classLeave = classLeaveTable.getSelectionModel().getSelectedItem();
            // Marks the selected ClassLeave object itself as "buke" before it is handed to the
            // buke dialog, so the object in this table carries that type too.
            classLeave.setType("buke");
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(BukeConsumesController.class.getResource("BukeConsumes.fxml"));
                BorderPane vBox = fxmlLoader.load();
                BukeConsumesController controller = fxmlLoader.getController();
                controller.setClassLeave(classLeave);
                controller.setStudentLeaveList(studentLeaveList);
                // When the buke dialog reports success, the student list is fetched again for the
                // class that is still selected.
                controller.setDialogActionHandler(new DialogActionHandler<BukeCourse>() {
                    @Override
                    public void okCallback(BukeCourse bukeCourse) {
                        reloadStudents();//补课之后，再次加载学员数据
                    }
                });
                KoalaApplication.showModalMessage(vBox);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择要补课的数据!")
                    .showWarning();
        }
    }

    public void handleYiLiuAction(ActionEvent event) {
        List<StudentLeave> studentLeaveList = studentLeaveView.stream().filter(StudentLeave::getChecked).collect(Collectors.toList());
        if (studentLeaveList.size() > 0) {
            ClassLeave classLeave = classLeaveTable.getSelectionModel().getSelectedItem();
            Action action1 = new DialogAction("确认");
            Action action2 = new DialogAction("取消");
            Action action = Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("你确认要顺延掉这些遗留课时？")
                    .actions(action1, action2)
                    .showConfirm();
            // showConfirm returns the action that was pressed; only the confirm action goes on,
            // and cancel or closing the dialog sends nothing.
            if (action.equals(action1)) {
                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                    @Override
                    protected ExecuteResult<Integer> call() {
                        // Collects the scc id of each checked student in list order; with two
                        // checked rows the array has length 2.
                        int[] sccIds = new int[studentLeaveList.size()];
                        for (int i = 0; i < studentLeaveList.size(); i++) {
                            sccIds[i] = studentLeaveList.get(i).getSccId();
                        }
                        // The students are postponed within the class that was selected when the
                        // button was pressed, which was captured before the confirmation.
                        return httpService.addPostCurriculumList(sccIds, classLeave.getClassId());
                    }

                    @Override
                    protected void finished(ExecuteResult<Integer> pageResult) {
                        // Both branches pass the result code and texts to showMessage; only a
                        // SUCCESS code reloads the students.
                        if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                            showMessage(pageResult.getResultCode(), "不符合课时顺延条件，顺延失败", "学员课时顺延成功");
                            reloadStudents();//顺延之后，再次加载学员数据
                        } else	{
                            showMessage(pageResult.getResultCode(), "不符合课时顺延条件，顺延失败", "学员课时顺延失败");
                        }
                    }
                });
            }
        } else {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择要顺延的数据!")
                    .showWarning();
        }
    }

    public void handleConsumeAction(ActionEvent event) {
        List<StudentLeave> studentLeaveList = studentLeaveView.stream().filter(StudentLeave::getChecked).collect(Collectors.toList());
        if (studentLeaveList.size() > 0) {
            Action action1 = new DialogAction("确认");
            Action action2 = new DialogAction("取消");
            Action action = Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("你确认要消耗掉这个遗留课时？")
                    .actions(action1, action2)
                    .showConfirm();
            if (action.equals(action1)) {
                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                    @Override
                    protected ExecuteResult<Integer> call() {
                        // Same id collection as the postpone action, one scc id for each checked
                        // student.
                        int[] sccIds = new int[studentLeaveList.size()];
                        for (int i = 0; i < studentLeaveList.size(); i++) {
                            sccIds[i] = studentLeaveList.get(i).getSccId();
                        }
                        // Consumes the hours with state NORMAL; no class id is sent here, only the
                        // scc ids.
                        return httpService.normalConsume(sccIds, StudentCurriculumState.NORMAL);
                    }

                    @Override
                    protected void finished(ExecuteResult<Integer> pageResult) {
                        // The message depends only on the result code, and the list is reloaded
                        // only on SUCCESS.
                        showMessage(pageResult.getResultCode());
                        if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                            reloadStudents();//消耗之后，再次加载学员数据
                        }
                    }
                });
            }
        } else {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择要消耗的数据!")
                    .showWarning();
        }
    }

    /**
     * Even the cancel path calls okCallback with the course before the modal is hidden, so the
     * opener is told on every close and can refresh.
     */
    public void CancelButtonAction(ActionEvent event) {
        dialogActionHandler.okCallback(curriculumCourse);
        KoalaApplication.hideModalMessage();
    }

    @FXML
    public void handleCheckAction(ActionEvent event) {
        // The header check box sets the same flag on every loaded student row, so the actions then
        // apply to all of them; rows loaded later keep their own values.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (StudentLeave studentLeave : studentLeaveView) {
            studentLeave.setChecked(checked);
        }
    }

}
