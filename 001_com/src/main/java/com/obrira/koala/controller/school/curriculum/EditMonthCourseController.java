/*
 * Edits one month curriculum entry in a modal dialog. showDialog loads the FXML and passes the
 * entry to setMonthCurriculum, which fills the date, time, teaching-type and class fields and
 * starts background loads of classrooms, assistant teachers and the subject-teacher rows. Each row
 * in the teacherId box holds one subject combo and one or more teacher slots, and users can add or
 * remove rows and slots while the dialog is open. Node ids tie each slot to its row. On save,
 * getMonthTeacherSubject reads the rows back into MonthTeacherSubject records and rebuilds the
 * teacher id lists. handleSaveButtonAction then joins those ids and the room ids into
 * '、'-separated strings and sends the updated entry. roomIdList, teacherIdList, teacherUserIdList
 * and subjectList are shared by the setup tasks, the row builders and the save path.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.MonthTeacherSubject;
import com.obrira.koala.entity.Subject;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.vo.TeacherSubjectVo;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

public class EditMonthCourseController extends DialogController implements Initializable {
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML private Label teachClass;
    @FXML private DatePicker curriculumDate;
    @FXML private TimeField startTime;
    @FXML private TimeField endTime;
    @FXML private TextArea remark;

    @FXML private ComboBox<Teacher> assistTeacher;
    @FXML private RadioButton face;
    @FXML private RadioButton video;
    @FXML private CheckBox assistCalculate;
    @FXML private Button saveBtn;

    /**
     * The entry being edited. Its id, class time and teach class are copied unchanged into the
     * record sent on save. Its stored start and end fix the lesson length that the start-time
     * listener keeps.
     */
    private MonthCurriculum monthCurriculum;

    /**
     * Class id of the edited entry's teach class, used as a filter in every teacher and subject
     * query below.
     */
    private int teachClassId;

    /**
     * Filled by the classroom task with one checkbox per room; each checkbox id is the room id as
     * text.
     */
    @FXML HBox roomId;

    /**
     * Holds one HBox per teaching batch; getMonthTeacherSubject reads its children in order.
     */
    @FXML VBox teacherId;

    /**
     * Starts with the room ids parsed from the entry's '、'-separated roomId and is then changed by
     * the classroom checkboxes; save joins it back into the same form.
     */
    private List<Integer> roomIdList = new ArrayList<>();
    /**
     * Teacher ids and user ids of every filled teacher slot, replaced on each call to
     * getMonthTeacherSubject; the user ids feed the assistant duplicate check and the saved
     * record.
     */
    private List<Integer> teacherIdList = new ArrayList<>();
    private List<Integer> teacherUserIdList = new ArrayList<>();

    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private List<Teacher> teacherList;

    /**
     * Set from the TeacherSubjectVo result; every row's subject combo is filled from it, so rows
     * are built only after it is set.
     */
    private List<Subject> subjectList;
    /**
     * Saves only when validation passes and the user picks the confirm action, which is compared
     * by identity with act. Any other result, including closing the confirm dialog, leaves the
     * entry as it was.
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {

        if (!validationSupport.isInvalid()) {
            Action act=new DialogAction("确定");
            Action action = Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("确定修改该课程计划吗？")
                    .actions(act, new DialogAction("取消"))
                    .showConfirm();

            if (act.equals(action)) {
                MonthCurriculum view = new MonthCurriculum();
                // getMonthTeacherSubject runs first because it refreshes teacherUserIdList, which
                // the duplicate check reads. It returns null after showing its own warning.
                view.setMts(getMonthTeacherSubject());
                //任课教师不能与助教教师重复
                for (int id : teacherUserIdList) {
                    // A slot teacher whose user id equals the chosen assistant's user id stops the
                    // save with a warning.
                    if (assistTeacher.getValue() != null && id == assistTeacher.getValue().getUserId()) {
                        Dialogs.create()
                                .styleClass("cross-platform")
                                .masthead(null)
                                .title("提示")
                                .message("任课老师不能和助教老师重复！")
                                .showWarning();
                        return;
                    }
                }
                // A null set means a warning was already shown, so the save just stops here.
                if (view.getMts() == null) return;
                for (MonthTeacherSubject mts : view.getMts()) {
                    if (mts == null) return;
                }
                view.setMccId(monthCurriculum.getMccId());
                LocalDate localDate = curriculumDate.getValue();
                view.setCurriculumDate(CalendarUtils.localDateToDate(localDate));
                // The placeholder with teacher id 0 stands for no assistant, so assistTeacher
                // stays unset on the record in that case.
                if (assistTeacher.getSelectionModel().getSelectedItem() != null && assistTeacher.getSelectionModel().getSelectedItem().getTeacherId() != 0) {
                    view.setAssistTeacher(assistTeacher.getSelectionModel().getSelectedItem());
                }
                // The face radio maps to teaching type 0 and anything else to 1. Both radios are
                // disabled in setMonthCurriculum, so the stored type is sent back.
                if (face.isSelected()) {
                    view.setTeachingType(0);
                } else {
                    view.setTeachingType(1);
                }
                if (assistCalculate.isSelected()) {
                    view.setAssistCalculate(true);
                } else {
                    view.setAssistCalculate(false);
                }

                // Both times are joined with the chosen date, so changing the date moves the whole
                // lesson to that day.
                LocalDateTime startLdt = LocalDateTime.of(localDate, startTime.getValue());
                LocalDateTime endLdt = LocalDateTime.of(localDate, endTime.getValue());
                //设置开始时间和结束时间
                view.setStartTime(CalendarUtils.localDateTimeToDate(startLdt));
                view.setEndTime(CalendarUtils.localDateTimeToDate(endLdt));
                // Class time and teach class are not edited in this dialog and come from the
                // stored entry.
                view.setClassTime(monthCurriculum.getClassTime());

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Replaces the date set above with a parse of the date's ISO text, which gives
                    // midnight in the default time zone. If parsing throws, the earlier value is
                    // kept.
                    view.setCurriculumDate(sdf.parse(localDate.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Both id lists are non-empty here, because getMonthTeacherSubject returns null
                // otherwise. Cutting the last character only drops the trailing separator: ids 4
                // and 9 become '4、9'.
                String AllTeacherIds = "";
                for (int teacherId : teacherIdList) {
                    AllTeacherIds += teacherId + "、";
                }
                view.setTeacherId(AllTeacherIds.substring(0, AllTeacherIds.length()-1));
                view.setTeacherUserIdList(teacherUserIdList);
                String AllRoomIds = "";
                for (int roomId : roomIdList) {
                    AllRoomIds += roomId + "、";
                }
                view.setRoomId(AllRoomIds.substring(0, AllRoomIds.length()-1));
                view.setTeachClass(monthCurriculum.getTeachClass());

                // Stays disabled while the request runs so another click cannot send the update
                // again; it is enabled again when the server answers with a non-success code.
                saveBtn.setDisable(true);

                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<MonthCurriculum>>() {
                    @Override
                    protected ExecuteResult<MonthCurriculum> call() {
                        // Sends the record together with the logged-in user's id; the task is
                        // handed to the ExecutorsUtils executor rather than run inside the click
                        // handler.
                        return httpService.updateMonthCurriculum(view, SchoolLauncher.getInstance().getUser().getUserId());
                    }

                    @Override
                    protected void finished(ExecuteResult<MonthCurriculum> courseViewExecuteResult) {
                        showMessage(courseViewExecuteResult.getResultCode(), courseViewExecuteResult.getMessage());
                        // On success the updated record from the server goes to the handler given
                        // to showDialog, and then the dialog closes.
                        if (courseViewExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                            dialogActionHandler.okCallback(courseViewExecuteResult.getResult());
                            closeDialog();
                        } else {
                            saveBtn.setDisable(false);
                        }
                    }

                    @Override
                    protected void failed() {
                        this.getException().printStackTrace();
                        Dialogs.create()
                                .styleClass("cross-platform")
                                .masthead(null)
                                .title("提示")
                                .message("操作失败，资源被占用！")
                                .showError();
                    }
                });
            }
        }
    }

    /**
     * Builds one record per filled teacher slot; all slots of a row share that row's subject and
     * batch id. It returns null after a warning if a row has no subject, a slot has no teacher, no
     * room is chosen or no teacher was collected. The id lists are filled as it goes, so they can
     * be partly filled on a null return.
     */
    private Set<MonthTeacherSubject> getMonthTeacherSubject() {
        Set<MonthTeacherSubject> mts = new HashSet<>();

        // Fresh lists rather than cleared ones, so each save sees only the slots present now.
        teacherIdList = new ArrayList<>();
        teacherUserIdList = new ArrayList<>();

        ObservableList<Node> chis = teacherId.getChildren();

        int i = 1;
        //一个科目下 有多个老师的情况
        for (Node node : chis) {
            // Each child is one row, counted from 1 in child order as i. The same i
            // becomes the batchId of every teacher in that row.
            HBox hb = (HBox) node;
            //一个科目的信息
            ComboBox<Subject> cmb = (ComboBox<Subject>)hb.lookup("#" + hb.getId() + Constant.SUBJECT_COMBOX);
            // cmb came from lookup with a '#' id selector, matching the id addHbox gave the row's
            // subject combo.
            Subject subject = cmb.getSelectionModel().getSelectedItem();
            if (subject == null) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null).title("提示")
                        .message("请选择学科")
                        .showWarning() ;
                return null;
            }
            for (Node tn : hb.getChildren()) {
                // Only children whose id starts with the row id plus TEACHER_COMBOX count as
                // teacher slots; labels and buttons are skipped. A slot removed by its button is
                // no longer a child and is not saved.
                if (tn.getId() == null || !tn.getId().startsWith(hb.getId() + Constant.TEACHER_COMBOX)) continue;
                MonthTeacherSubject mt = new MonthTeacherSubject();
                //每一个老师的信息 相同subject对象
                mt.setSubject(subject);
                //老师信息
                ComboBox<Teacher> cmb2 = (ComboBox<Teacher>) tn;
                //如果老师信息存在，则设置老师信息的所有信息，否则只设置科目信息和batchId
                if (cmb2 != null) {
                    Teacher teacher = cmb2.getSelectionModel().getSelectedItem();
                    if (teacher == null){
                        Dialogs.create()
                                .styleClass("cross-platform")
                                .masthead(null).title("提示")
                                .message("老师不能为空")
                                .showWarning() ;
                        return null;
                    }
                    teacherIdList.add(teacher.getTeacherId());
                    teacherUserIdList.add(teacher.getUserId());
                    mt.setTeacherId(teacher);
                }
                //每一个老师的信息 相同分批教学id
                mt.setTeacherRatio(100.0);
                // The creator is the logged-in user, and each teacher gets a ratio of 100.0
                // however many share the row.
                mt.setCreater(SchoolLauncher.getInstance().getUser().getUserId());
                // Batch ids follow current row positions: after the second of three rows is
                // removed, the former third row is saved with batch id 2.
                mt.setBatchId(i);
                mts.add(mt);
            }
            i++;
        }

        // Room and teacher checks come after the row loop, so a missing subject or teacher is
        // reported first.
        if (roomIdList.size() == 0) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null).title("提示")
                    .message("请选择教室！")
                    .showWarning() ;
            return null;
        }
        if (teacherIdList.size() == 0) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null).title("提示")
                    .message("请选择老师！")
                    .showWarning() ;
            return null;
        }

        return mts;
    }

    /**
     * FXMLLoader calls this during load, before setMonthCurriculum. It only sets the validation
     * decorator and text wrapping.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        validationSupport.setValidationDecorator(KoalaApplication.getCssDecorator());
        remark.setWrapText(true);
    }

    /**
     * Choosing the placeholder assistant (teacher id 0) unticks assist-calculate, and choosing a
     * real teacher ticks it.
     */
    @FXML
    public void handleAssistBtnAction(ActionEvent action){
        if(assistTeacher.getSelectionModel().getSelectedItem().getTeacherId()== 0){
            assistCalculate.setSelected(false);
        }else{
            assistCalculate.setSelected(true);
        }
    }

    /**
     * Keeps assist-calculate unticked while the placeholder assistant is chosen; with a real
     * assistant the user's tick stands.
     */
    @FXML
    public void handleAssistCalBtnAction(ActionEvent action){
        if(assistTeacher.getSelectionModel().getSelectedItem().getTeacherId()== 0){
            assistCalculate.setSelected(false);
        }
    }

    private void setMonthCurriculum(MonthCurriculum monthCurriculum) {
        this.monthCurriculum = monthCurriculum;
        teachClassId = monthCurriculum.getTeachClass().getClassId();

        // The listener is added before the start time is first set, so the initial setValue below
        // also fires it. The end time is then set again from the stored value.
        startTime.valueProperty().addListener((ChangeListener<LocalTime>) (observable, oldValue, newValue) -> {
            // 改变startTime的值时，改变endTime的值
            long minutes = (monthCurriculum.getEndTime().getTime() - monthCurriculum.getStartTime().getTime()) / 1000 / 60;
            // Keeps the stored lesson length: a stored 09:00 to 10:30 gives 90 minutes, so moving
            // the start to 14:00 sets the end to 15:30.
            LocalTime localTime = newValue.plusMinutes(minutes);
            endTime.setValue(localTime);
        });

        //显示课程基本信息
        teachClass.setText(monthCurriculum.getClassName());
        curriculumDate.setValue(CalendarUtils.dateToLocalDate(monthCurriculum.getCurriculumDate()));
        startTime.setValue(CalendarUtils.timeToLocalTime(monthCurriculum.getStartTime()));
        endTime.setValue(CalendarUtils.timeToLocalTime(monthCurriculum.getEndTime()));

        if (monthCurriculum.getTeachingType() == 0) {
            face.setSelected(true);
        } else {
            video.setSelected(true);
        }
        // Teaching type is locked. The teacher queries in the row builders pick their endpoint by
        // the face radio.
        face.setDisable(true);
        video.setDisable(true);
        // The stored roomId is '、'-separated, so '3、7' gives ids 3 and 7. A part that is not a
        // number throws NumberFormatException from new Integer.
        final String[] roomIds = monthCurriculum.getRoomId().split("、");
        for (int i = 0 ; i < roomIds.length ; i++) {
            roomIdList.add(new Integer(roomIds[i]));
        }

        // Read once here and used by all three tasks below.
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();

        ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
            @Override
            protected List<Classroom> call() {
                return httpService.getEnabledClassroomsBySchoolId(schoolId);
            }

            @Override
            protected void finished(List<Classroom> classrooms) {
                // Adds one checkbox per enabled classroom, ticked when its id text equals one of
                // the stored room ids. An empty result leaves the room row empty.
                if (classrooms.size() > 0) {
                    for (Classroom bean : classrooms) {
                        HBox hBox = new HBox();
                        CheckBox button = new CheckBox();
                        button.setText(bean.getRoomName() + "");
                        button.setId(bean.getRoomId() + "");
                        for (int i = 0 ; i < roomIds.length ; i++) {
                            if (button.getId().equals(roomIds[i])) {
                                button.setSelected(true);
                            }
                        }
                        // Ticking adds the room id to roomIdList. Unticking removes one matching
                        // Integer value, so save sends the ids of the ticked rooms.
                        button.setOnAction((event) -> {
                            if (button.isSelected() && !roomIdList.contains(button.getId())){
                                roomIdList.add(new Integer(button.getId()));
                            }
                            if (!button.isSelected() && !roomIdList.contains(button.getId())) {
                                roomIdList.remove(new Integer(button.getId()));
                            }
                        });
                        hBox.getChildren().add(button);
                        roomId.setAlignment(Pos.CENTER_LEFT);
                        roomId.getChildren().add(hBox);
                    }
                }
            }
        });

        ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher> >() {
            @Override
            protected List<Teacher> call() {
                return httpService.getMonTeachersBySchoolIdAndClassId(schoolId, teachClassId);
            }

            @Override
            protected void finished(List<Teacher> teachers) {
                // Inserts a placeholder with teacher id 0 at the front. Choosing it means no
                // assistant, and the save and checkbox handlers test for that id.
                Teacher assistT = new Teacher();
                assistT.setTeacherId(0);
                assistT.setTeacherName("无");
                teachers.add(0, assistT);

                assistTeacher.getItems().addAll(teachers);
                // The stored assistant is matched by teacher id. With none stored, the placeholder
                // at index 0 is chosen.
                if (monthCurriculum.getAssistTeacher() != null) {
                    Optional<Teacher> selectAssiss = teachers.stream().filter(p -> p.getTeacherId() == monthCurriculum.getAssistTeacher().getTeacherId()).findFirst();
                    if (selectAssiss.isPresent()) assistTeacher.getSelectionModel().select(selectAssiss.get());
                } else {
                    assistTeacher.getSelectionModel().select(0);
                }
                if (monthCurriculum.isAssistCalculate()){
                    assistCalculate.setSelected(true);
                }else {
                    assistCalculate.setSelected(false);
                }
            }
        });



        ExecutorsUtils.getInstance().execute(new FxTask<TeacherSubjectVo>() {
            @Override
            protected TeacherSubjectVo call() {
                return httpService.getTeacherSubjects(schoolId, teachClassId);
            }

            @Override
            protected void finished(TeacherSubjectVo tsv) {
                if (tsv != null) {
                    subjectList = tsv.getSubjects();
                    // Runs inside the subject task so that subjectList is set before addHbox fills
                    // each row's subject combo from it.
                    ExecutorsUtils.getInstance().execute(new FxTask<List<MonthTeacherSubject>>() {
                        @Override
                        protected List<MonthTeacherSubject> call() {
                            return httpService.getMonthTeacherSubjectList(monthCurriculum.getMccId());
                        }

                        @Override
                        protected void finished(List<MonthTeacherSubject> list) {
                            // Groups consecutive entries with the same batch id into one row:
                            // batch ids 1, 1, 2 give row hbox1 with two teachers and row hbox2
                            // with one. Only the first row, built when i is 0, has its remove
                            // button disabled.
                            int batchId = -1;
                            HBox h = new HBox();
                            for (int i = 0 ; i < list.size() ; i++) {
                                MonthTeacherSubject subject = list.get(i);
                                if (batchId != -1 && batchId == subject.getBatchId()) {
                                    //同一批次的数据 追加教师信息
                                    addHBoxTeacher(h, subject, null);
                                } else {
                                    batchId = subject.getBatchId();
                                    h = addHbox(i == 0, subject);
                                    teacherId.getChildren().addAll(h);
                                }
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Loads EditMonthCourse.fxml from this class's package and passes the entry to the controller
     * FXMLLoader created. It then sets the result handler and shows the root modally. An
     * IOException from loading prints its trace, and no dialog appears.
     */
    public static void showDialog(DialogActionHandler actionHandler, MonthCurriculum monthCurriculum) {
        FXMLLoader fxmlLoader = new FXMLLoader(EditMonthCourseController.class.getResource("EditMonthCourse.fxml"));
        BorderPane root = null;
        try {
            root = fxmlLoader.load();
            EditMonthCourseController controller = fxmlLoader.getController();
            controller.setMonthCurriculum(monthCurriculum);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(root);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //动态追加教师
    private void addHBoxTeacher(HBox h, MonthTeacherSubject subject, ComboBox<Subject> cmb1) {
        // The slot number for the new teacher, as in the batch dialog: a row with slot 1 gets slot
        // 2, so its ids end in "-l-2-2", "-c-2-2" and "-btn-2-2".
        int tcCount = BatchAddMonthCurriculumController.nextTeacherIndex(h);
        System.out.println("tcCount :" + tcCount);
        // The label, combo and remove button of the new slot each get the row id, their own prefix
        // and tcCount as id. The remove button and getMonthTeacherSubject find them this way.
        Label label2 = new Label();
        label2.setLineSpacing(5);
        label2.setId(h.getId() + Constant.TEACHER_LABLE + tcCount);
        label2.setText("任课老师:");

        ComboBox<Teacher> cmb2 = new ComboBox();
        cmb2.setId(h.getId() + Constant.TEACHER_COMBOX + tcCount);
        cmb2.setPromptText("请选择");

        // From a row's add-teacher button the subject is that row's current choice. When
        // rebuilding a stored batch, it comes from the stored record.
        Subject s = null;
        if (cmb1 != null) {
            s = cmb1.getSelectionModel().getSelectedItem();
        } else {
            s = subject.getSubject();
        }

        // Fetched synchronously on the calling thread. Face-to-face queries by school, class and
        // subject; video queries by class and subject.
        List<Teacher> teachers = null;
        if (face.isSelected()) {
            teachers = RestFactory.getInstance().getHttpService().getMonTeachersByMainSubjectId(SchoolLauncher.getInstance().getSchool().getSchoolId(), teachClassId, s.getSubjectId());
        } else {
            teachers = RestFactory.getInstance().getHttpService().getMonTeacherUsersByMainSubjectId(teachClassId, s.getSubjectId());
        }
        cmb2.getItems().setAll(teachers);

        Button btn2 = new Button();
        btn2.setId(h.getId() + Constant.TEACHER_REMOVE_BUTTON + tcCount);
        btn2.setGraphic(new ImageView(Constant.REMOVE_BUTTON_IMG));
        btn2.setOnAction(event -> {
            System.out.println(event.getTarget());
            Button b = (Button) event.getTarget();
            //获取按键id
            String bid = b.getId();
            System.out.println("bid:" + bid);
            //获取动作索引
            String moveIndex = bid.substring(bid.lastIndexOf("-") + 1, bid.length());
            System.out.println("moveIndex:" + moveIndex);
            System.out.println(b.getParent());
            HBox sh = (HBox) b.getParent();
            ObservableList<Node> chis = sh.getChildren();
            List<Node> rms = new ArrayList<>();
            for (Node n : chis) {
                String nid = n.getId();
                //删除该动作相关的所有组件，包括：Label,Button,ComboBox
                if ((sh.getId() + Constant.TEACHER_LABLE + moveIndex).equals(nid)) {
                    rms.add(n);
                }
                if ((sh.getId() + Constant.TEACHER_COMBOX + moveIndex).equals(nid)) {
                    rms.add(n);
                }
                if ((sh.getId() + Constant.TEACHER_REMOVE_BUTTON + moveIndex).equals(nid)) {
                    rms.add(n);
                }
            }
            // Nodes are collected first and removed after the loop, because changing the children
            // list while iterating it throws ConcurrentModificationException.
            chis.removeAll(rms);
        });
        h.getChildren().addAll(label2, cmb2, btn2);

        // When rebuilding a stored entry, the teacher whose user id equals the stored user id is
        // selected; if several match, the last one wins.
        if (subject != null) {
            for (int i = 0 ; i < teachers.size() ; i++) {
                if (subject.getUserId() == teachers.get(i).getUserId()) {
                    cmb2.getSelectionModel().select(i);
                }
            }
        }
    }

    /**
     * Builds one batch row: a subject label and combo, add-row and remove-row buttons, and teacher
     * slot 1 with its label, combo and add-teacher button. Given a stored record, it fetches that
     * subject's teachers and preselects subject and teacher; without one the row starts empty.
     */
    private HBox addHbox(boolean isInit, MonthTeacherSubject subject) {
        ObservableList<Node> chis = teacherId.getChildren();
        // A row's id is 'hbox' plus the current child count plus one, so the third row built gets
        // 'hbox3'. Every id inside the row starts with it.
        int index = chis.size() + 1;
        System.out.println(index);

        HBox hbox = new HBox(5.0);
        hbox.setId("hbox" + index);

        Button btn1 = new Button();
        btn1.setGraphic(new ImageView(Constant.ADD_BUTTON_IMG));
        // Appends a new empty row at the end of the teacher box.
        btn1.setOnAction(event -> {
            teacherId.getChildren().addAll(addHbox(false, null));
        });

        Button btn3 = new Button();
        // isInit disables removal only for the first stored row; rows added later can always be
        // removed.
        btn3.setDisable(isInit);
        btn3.setGraphic(new ImageView(Constant.REMOVE_BUTTON_IMG));
        btn3.setOnAction(event -> {
            System.out.println(event.getTarget());
            Button b = (Button) event.getTarget();
            System.out.println(b.getParent());
            HBox h = (HBox) b.getParent();
            System.out.println(h.getParent());
            VBox vb = (VBox) h.getParent();
            vb.getChildren().remove(h);
        });

        //统一添加学科,当成例子 需要更改
        List<Subject> subjects = new ArrayList<>();
        Subject s = new Subject();
        s.setSubjectId(1);
        s.setSubjectName("英语");
        subjects.add(s);

        s = new Subject();
        s.setSubjectId(2);
        s.setSubjectName("物理");
        subjects.add(s);

        Label label1 = new Label();
        label1.setText("学科:");
        label1.setId(hbox.getId() + Constant.SUBJECT_LABLE);

        ComboBox<Subject> cmb1 = new ComboBox<>();
        cmb1.setId(hbox.getId() + Constant.SUBJECT_COMBOX);
        cmb1.setPromptText("请选择");
        cmb1.getItems().setAll(subjectList);

        Label label2 = new Label();
        // Slot 1 always uses the suffix '1'; addHBoxTeacher numbers any later slots.
        label2.setId(hbox.getId() + Constant.TEACHER_LABLE + "1");
        label2.setText("任课老师:");
        label2.setLineSpacing(5);


        ComboBox<Teacher> cmb2 = new ComboBox<>();
        cmb2.setId(hbox.getId() + Constant.TEACHER_COMBOX + "1");
        cmb2.setPromptText("请选择");

        //追加按钮
        Button btn2 = new Button();
        btn2.setGraphic(new ImageView(Constant.ADD_BUTTON_IMG));
        btn2.setOnAction(event -> {
            System.out.println(event.getTarget());
            Button b = (Button) event.getTarget();
            System.out.println(b.getParent());
            HBox h = (HBox) b.getParent();
            System.out.println(h);
            // An extra teacher slot needs a chosen subject, because its teacher list is looked up
            // by that subject.
            if (cmb1.getSelectionModel().getSelectedItem() == null) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null).title("提示")
                        .message("请选择学科")
                        .showWarning() ;
                return;
            }
            addHBoxTeacher(h, null, cmb1);
        });

        //动态获取到老师
        cmb1.setOnAction(event -> {
            // Changing the subject reloads, in the background, the list of slot 1 only. Slots
            // added earlier keep the lists they were created with.
            ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
                @Override
                protected List<Teacher> call() {
                    // The subject is read inside call, so it is whatever is selected when the task
                    // runs.
                    Subject s=cmb1.getSelectionModel().getSelectedItem();
                    if (face.isSelected()) {
                        return httpService.getMonTeachersByMainSubjectId(SchoolLauncher.getInstance().getSchool().getSchoolId(), teachClassId, s.getSubjectId());
                    } else {
                        return httpService.getMonTeacherUsersByMainSubjectId(teachClassId, s.getSubjectId());
                    }
                }

                @Override
                protected void finished(List<Teacher> teachers) {
                    cmb2.getItems().setAll(teachers);
                }
            });
        });

        // Teacher slots are numbered and read back in getMonthTeacherSubject by their "-c-2-" ids,
        // not by the position or number of these seven children.
        hbox.getChildren().addAll(label1, cmb1, btn1, btn3, label2, cmb2, btn2);

        // Stored rows fetch teachers synchronously so the stored teacher can be selected before
        // the row is returned and shown.
        if (subject != null) {
            List<Teacher> teachers = null;
            if (face.isSelected()) {
                teachers = RestFactory.getInstance().getHttpService().getMonTeachersByMainSubjectId(SchoolLauncher.getInstance().getSchool().getSchoolId(), teachClassId, subject.getSubject().getSubjectId());
            } else {
                teachers = RestFactory.getInstance().getHttpService().getMonTeacherUsersByMainSubjectId(teachClassId, subject.getSubject().getSubjectId());
            }
            cmb2.getItems().setAll(teachers);

            // Selects the subject by matching subject id against subjectList. Its order matches
            // the combo's items, since both were filled from that list.
            for (int i = 0 ; i < subjectList.size() ; i++) {
                if (subject.getSubject().getSubjectId() == subjectList.get(i).getSubjectId()) {
                    cmb1.getSelectionModel().select(i);
                }
            }

            for (int i = 0 ; i < teachers.size() ; i++) {
                if (subject.getUserId() == teachers.get(i).getUserId()) {
                    cmb2.getSelectionModel().select(i);
                }
            }
        }

        return hbox;
    }
}
