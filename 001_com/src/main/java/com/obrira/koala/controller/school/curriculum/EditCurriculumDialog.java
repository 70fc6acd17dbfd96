/*
 * Shows a dialog for rescheduling one lesson of a class. A disabled left column shows the lesson's
 * original date, time, room, teacher, assistant, pay flag and teaching mode, and an editable right
 * column starts with the same values. The constructor builds both columns from the given
 * curriculum and lookup lists, and it wires listeners that keep the end time and the assistant pay
 * flag consistent. On confirm, the entry is checked locally against the class's other lessons,
 * then against the server through the four check methods. Only after both pass are the edits
 * written into the same Curriculum object, which becomes the dialog result.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.view.TimeField;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.ClassView;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.controlsfx.dialog.Dialogs;

/**
 * The dialog result is always the Curriculum passed in, since both buttons set it. The caller gets
 * that object whether the user confirms or cancels, and it is edited only on confirm.
 */
public class EditCurriculumDialog extends Dialog {
	/**
	 * Turns the chosen LocalDate into text that CalendarUtils.parseDate reads back as a Date
	 * inside the check methods.
	 */
	private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private final GridPane grid;
	/**
	 * Editable controls for the new values, read by the OK handler and by onSelectChangedAction.
	 */
	private final ComboBox<Classroom> comboBox ;
	private final ComboBox<Teacher> teacherComboBox;
	private final ComboBox<Teacher> assistTeacherComboBox;
	private final CheckBox assistCalculate;
	private final RadioButton face ;
	private final RadioButton video;

	/**
	 * Holds the new lesson date; null means the user cleared it or the range listener rejected the
	 * picked day.
	 */
	private DatePicker datePicker;
	/**
	 * The class being scheduled; it supplies the class id and the subject id for the server
	 * queries.
	 */
	private ClassView teachClass;

	/**
	 * Disabled copies that display the original values for comparison; after the constructor this
	 * class never reads them.
	 */
	private final ComboBox<Classroom> beforeComboBox;
	private final ComboBox<Teacher> beforeTeacherComboBox;
	private final ComboBox<Teacher> beforeAssistTeacherComboBox;
	private final CheckBox beforeAssistCalculate;
	private final RadioButton beforeFace ;
	private final RadioButton beforeVideo;

	private DatePicker beforeDatePicker;

	/**
	 * courseMinute is minutes per class period and is multiplied by the curriculum's class count
	 * to derive the end time. startDay and endDay bound the dates the picker accepts.
	 */
	public EditCurriculumDialog(ClassView teachClass, List<Curriculum> curriculums, List<Classroom> classrooms, List<Teacher> teachers, List<Teacher> assistTeachers, final Curriculum curriculum , int courseMinute,Date startDay,Date endDay) {
		int idx = curriculums.indexOf(curriculum);
		// Takes the edited lesson out of the caller's list before the overlap loop runs. Otherwise
		// an unchanged lesson would cover its own range and be flagged as a clash. The caller's
		// list stays without it after the dialog closes.
		curriculums.remove(curriculum);
		this.teachClass = teachClass;
		final DialogPane dialogPane = getDialogPane();

		grid = new GridPane();
		grid.setHgap(10);
		grid.setMaxWidth(Double.MAX_VALUE);
		grid.setAlignment(Pos.CENTER_LEFT);

		setTitle("调整课程计划");
		dialogPane.setHeaderText("调整课程计划");

		datePicker = new DatePicker();
		beforeDatePicker = new DatePicker();
		beforeDatePicker.setDisable(true);
		// Converts the picked day to a Date at local midnight and clears the picker if it falls
		// before startDay or after endDay. Both comparisons are strict, so a day exactly equal to
		// either bound is kept.
		datePicker.setOnAction(p->{
			// A cleared picker holds null and is skipped here; the OK handler reports an empty
			// date on its own.
			if(datePicker.getValue()==null){return;}
			Date currentDate = Date.from(datePicker.getValue().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
			if(startDay.after(currentDate)){
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("选择的日期不能小于排课的起始日期").showWarning();
				datePicker.setValue(null);
			}
			if(currentDate.after(endDay)){
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("选择的日期不能大于排课的结束日期").showWarning();
				datePicker.setValue(null);
			}
		});
		// Both pickers start on the original lesson date; the left one stays disabled.
		datePicker.setValue(CalendarUtils.dateToLocalDate(curriculum.getCurriculumDate()));
		beforeDatePicker.setValue(CalendarUtils.dateToLocalDate(curriculum.getCurriculumDate()));

		final HBox hBox = new HBox();
		hBox.setSpacing(5);
		hBox.setAlignment(Pos.CENTER_LEFT);
		final TimeField startTime = new TimeField();
		startTime.setValue(CalendarUtils.timeToLocalTime(curriculum.getStartTime()));
		final TimeField endTime = new TimeField();
		endTime.setValue(CalendarUtils.timeToLocalTime(curriculum.getEndTime()));
		// The end time is never typed. It changes only through the start-time listener below, so
		// until the start moves it shows the stored end time.
		endTime.setDisable(true);
		hBox.getChildren().addAll(startTime, new Label("至"), endTime);

		// Read-only copy of the original time range for the left column.
		final HBox hBoxBeforeTime = new HBox();
		hBoxBeforeTime.setDisable(true);
		hBoxBeforeTime.setSpacing(5);
		hBoxBeforeTime.setAlignment(Pos.CENTER_LEFT);
		final TimeField startTime1 = new TimeField();
		startTime1.setValue(CalendarUtils.timeToLocalTime(curriculum.getStartTime()));
		final TimeField endTime1 = new TimeField();
		endTime1.setValue(CalendarUtils.timeToLocalTime(curriculum.getEndTime()));
		endTime1.setDisable(true);
		hBoxBeforeTime.getChildren().addAll(startTime1, new Label("至"), endTime1);

		// Keeps the lesson length fixed: end = start + classTime × courseMinute minutes. For
		// classTime 2 and courseMinute 45, moving the start to 08:00 sets the end to 09:30.
		// LocalTime wraps at midnight, so 23:00 plus 90 gives 00:30, which the start-after-end
		// check on OK rejects.
		startTime.valueProperty().addListener((observable, oldValue, newValue) -> {
			LocalTime localTime = newValue.plusMinutes(curriculum.getClassTime()*courseMinute);
			endTime.setValue(localTime);
		});


		// Shared minimum width for every combo box in both columns.
		final double MIN_WIDTH = 150;
		comboBox = new ComboBox<>();
		comboBox.setMinWidth(MIN_WIDTH);
		comboBox.getItems().addAll(classrooms);
		comboBox.setMaxWidth(Double.MAX_VALUE);

		beforeComboBox = new ComboBox<>();
		beforeComboBox.setDisable(true);
		beforeComboBox.setMinWidth(MIN_WIDTH);
		beforeComboBox.getItems().addAll(classrooms);
		beforeComboBox.setMaxWidth(Double.MAX_VALUE);

		// Preselects the lesson's room by id in both columns. If no room matches, both show the
		// first room, and that room becomes the saved value unless the user picks another.
		Optional<Classroom> optional = classrooms.stream().filter(p -> p.getRoomId() == curriculum.getRoomId()).findFirst();
		if (optional.isPresent()) {
			comboBox.getSelectionModel().select(optional.get());
			beforeComboBox.getSelectionModel().select(optional.get());
		} else {
			comboBox.getSelectionModel().selectFirst();
			beforeComboBox.getSelectionModel().selectFirst();
		}

		teacherComboBox = new ComboBox<>();
		teacherComboBox.setMinWidth(MIN_WIDTH);
		teacherComboBox.getItems().addAll(teachers);
		teacherComboBox.setMaxWidth(Double.MAX_VALUE);

		beforeTeacherComboBox = new ComboBox<>();
		beforeTeacherComboBox.setDisable(true);
		beforeTeacherComboBox.setMinWidth(MIN_WIDTH);
		beforeTeacherComboBox.getItems().addAll(teachers);
		beforeTeacherComboBox.setMaxWidth(Double.MAX_VALUE);

		assistTeacherComboBox = new ComboBox<>();
		assistTeacherComboBox.setMinWidth(MIN_WIDTH);
		assistTeacherComboBox.getItems().addAll(assistTeachers);
		assistTeacherComboBox.setMaxWidth(Double.MAX_VALUE);

		beforeAssistTeacherComboBox = new ComboBox<>();
		beforeAssistTeacherComboBox.setDisable(true);
		beforeAssistTeacherComboBox.setMinWidth(MIN_WIDTH);
		beforeAssistTeacherComboBox.getItems().addAll(assistTeachers);
		beforeAssistTeacherComboBox.setMaxWidth(Double.MAX_VALUE);

		// The pay flag starts from the stored value; the listeners below only adjust it when the
		// user acts.
		assistCalculate = new CheckBox();
		assistCalculate.setSelected(curriculum.isAssistCalculate());

		beforeAssistCalculate = new CheckBox();
		beforeAssistCalculate.setDisable(true);
		beforeAssistCalculate.setSelected(curriculum.isAssistCalculate());

		// An assistant entry with teacher id 0 stands for no assistant. Choosing it clears the pay
		// flag, and choosing any other assistant sets it.
		assistTeacherComboBox.setOnAction(actionEvent -> {
			if(assistTeacherComboBox.getSelectionModel().getSelectedItem().getTeacherId() == 0){
				assistCalculate.setSelected(false);
			}else{
				assistCalculate.setSelected(true);
			}
		});

		// Undoes a click that ticks the pay flag while the id-0 entry is selected. Unticking it
		// for a real assistant is allowed.
		assistCalculate.setOnAction(actionEvent -> {
			if(assistTeacherComboBox.getSelectionModel().getSelectedItem().getTeacherId() == 0){
				assistCalculate.setSelected(false);
			}
		});

		// Separate toggle groups let the disabled original buttons and the editable ones each keep
		// their own single selection.
		ToggleGroup tg = new ToggleGroup();
		face = new RadioButton();
		video = new RadioButton();
		face.setToggleGroup(tg);
		video.setToggleGroup(tg);

		ToggleGroup tg1 = new ToggleGroup();
		beforeFace = new RadioButton();
		beforeVideo = new RadioButton();
		beforeFace.setDisable(true);
		beforeVideo.setDisable(true);
		beforeFace.setToggleGroup(tg1);
		beforeVideo.setToggleGroup(tg1);

		// Teaching type 0 selects face-to-face in both columns; any other stored value selects
		// live video.
		if (curriculum.getTeachingType() == 0) {
			face.setSelected(true);
			beforeFace.setSelected(true);
		} else {
			video.setSelected(true);
			beforeVideo.setSelected(true);
		}

		final HBox hBox1 = new HBox();
		hBox1.setSpacing(5);
		hBox1.setAlignment(Pos.CENTER_LEFT);
		hBox1.getChildren().addAll(face, new Label("面授   "), video, new Label("直播课"));

		final HBox hBoxBeforeType = new HBox();
		hBoxBeforeType.setSpacing(5);
		hBoxBeforeType.setAlignment(Pos.CENTER_LEFT);
		hBoxBeforeType.getChildren().addAll(beforeFace, new Label("面授   "), beforeVideo, new Label("直播课"));

		// The teacher is matched by user id, not teacher id. With no match, both boxes fall back
		// to the first teacher.
		Optional<Teacher> teacherOptional = teachers.stream().filter(p -> p.getUserId() == curriculum.getTeacherUserId()).findFirst();
		if (teacherOptional.isPresent()) {
			teacherComboBox.getSelectionModel().select(teacherOptional.get());
			beforeTeacherComboBox.getSelectionModel().select(teacherOptional.get());
		} else {
			teacherComboBox.getSelectionModel().selectFirst();
			beforeTeacherComboBox.getSelectionModel().selectFirst();
		}

		// With no stored assistant, or one missing from the list, both assistant boxes show the
		// first entry. The id-0 rule treats that entry as no assistant only when its id is 0.
		if (curriculum.getAssistTeacher() != null) {
			Optional<Teacher> assistTeacherOptional = assistTeachers.stream().filter(p -> p.getTeacherId() == curriculum.getAssistTeacher().getTeacherId()).findFirst();
			if (assistTeacherOptional.isPresent()) {
				assistTeacherComboBox.getSelectionModel().select(assistTeacherOptional.get());
				beforeAssistTeacherComboBox.getSelectionModel().select(assistTeacherOptional.get());
			} else {
				assistTeacherComboBox.getSelectionModel().selectFirst();
				beforeAssistTeacherComboBox.getSelectionModel().selectFirst();
			}
		} else {
			assistTeacherComboBox.getSelectionModel().selectFirst();
			beforeAssistTeacherComboBox.getSelectionModel().selectFirst();
		}


		// Columns 0 to 3 hold the original values and columns 5 to 8 the new ones; column 4 stays
		// empty as a gap. The left-side labels are disabled to match the greyed-out controls.
		grid.setVgap(8);
		grid.setHgap(8);
		grid.setMinWidth(700);
		grid.setMinHeight(250);
		Label label = new Label("原课次");
		Label label1 = new Label("现课次");
		label.setStyle("-fx-cell-size: 15px;-fx-font-size: 15px;-fx-alignment: center;-fx-min-width: 150px;");
		label1.setStyle("-fx-cell-size: 15px;-fx-font-size: 15px;-fx-alignment: center;-fx-min-width: 150px;");
		Label label2 = new Label("日期:");
		Label label3 = new Label("上课时间:");
		Label label4 = new Label("教室:");
		Label label5 = new Label("教师:");
		Label label6 = new Label("助教:");
		Label label7 = new Label("计算课酬");
		Label label8 = new Label("授课方式:");

        label2.setDisable(true);
        label3.setDisable(true);
        label4.setDisable(true);
        label5.setDisable(true);
        label6.setDisable(true);
		label7.setDisable(true);
        label8.setDisable(true);

		grid.add( label, 1, 0);
		grid.add( label1, 6, 0);
		grid.add(label2, 0, 1);
		grid.add(beforeDatePicker, 1, 1);
		grid.add(new Label("日期:"), 5, 1);
		grid.add(datePicker, 6, 1);
		grid.add(label3, 0, 2);
		grid.add(hBoxBeforeTime, 1, 2);
		grid.add(new Label("上课时间:"), 5, 2);
		grid.add(hBox, 6, 2);
		grid.add(label4, 0, 3);
		grid.add(beforeComboBox, 1, 3);
		grid.add(new Label("教室:"), 5, 3);
		grid.add(comboBox, 6, 3);
		grid.add(label5, 0, 4);
		grid.add(beforeTeacherComboBox, 1, 4);
		grid.add(new Label("教师:"), 5, 4);
		grid.add(teacherComboBox, 6, 4);
		grid.add(label6, 0, 5);
		grid.add(beforeAssistTeacherComboBox, 1, 5);
		grid.add(beforeAssistCalculate, 2, 5);
		grid.add(label7, 3, 5);
		grid.add(new Label("助教:"), 5, 5);
		grid.add(assistTeacherComboBox, 6, 5);
		grid.add(assistCalculate, 7, 5);
		grid.add(new Label("计算课酬"), 8, 5);
		grid.add(label8, 0, 6);
		grid.add(hBoxBeforeType, 1, 6);
		grid.add(new Label("授课方式:"), 5, 6);
		grid.add(hBox1, 6, 6);

		HBox buttonBox = new HBox();
		buttonBox.setSpacing(5);
		buttonBox.setAlignment(Pos.BOTTOM_RIGHT);

		Button button1 = new Button();
		button1.setText("确定");
		Button button2 = new Button();
		button2.setText("取消");

		button1.setStyle("-fx-min-width: 80px;");
		button2.setStyle("-fx-min-width: 80px;");


		buttonBox.getChildren().addAll(button1, button2);
		buttonBox.setMinHeight(40);

		// The button box spans columns 6 to 8 of row 7, under the editable column.
		grid.add(buttonBox, 6, 7, 3, 1);

		// Checks run in a fixed order. The first failure shows a warning and returns, leaving the
		// curriculum untouched. Fields are written only after every check passes.
		button1.setOnAction(new EventHandler<ActionEvent>() {


			@Override
			public void handle(ActionEvent event) {

				// Compares by user id, so one person cannot be both teacher and assistant. With
				// the id-0 entry selected, the comparison uses that entry's user id.
				if (teacherComboBox.getSelectionModel().getSelectedItem().getUserId() == assistTeacherComboBox.getSelectionModel().getSelectedItem().getUserId()) {
					Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
							.message("任课老师不能和助教老师重复！").showWarning();
					return;
				}

				if (datePicker.getValue() == null) {
					Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("选择的日期不能为空！").
							showWarning();
					return;
				}

				// Joins the picked day with the start and end times into full timestamps. The one
				// Calendar is reused, so only hour and minute differ between startTimes and
				// endTimes.
				Date	curriculumDate = CalendarUtils.localDateToDate(datePicker.getValue());

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(curriculumDate);
				LocalTime startLocalTime = startTime.getValue();
				calendar.set(Calendar.HOUR_OF_DAY, startLocalTime.getHour());
				calendar.set(Calendar.MINUTE, startLocalTime.getMinute());
				final Date startTimes = calendar.getTime();

				LocalTime endLocalTime = endTime.getValue();
				calendar.set(Calendar.HOUR_OF_DAY, endLocalTime.getHour());
				calendar.set(Calendar.MINUTE, endLocalTime.getMinute());
				final Date endTimes = calendar.getTime();

				// Local clash test against the class's other lessons. It flags a lesson whose
				// start lies strictly inside the new range, whose end lies strictly inside it, or
				// which covers the whole new range, bounds included. With a new lesson from 09:00
				// to 10:30, an existing 10:00 to 11:00 clashes by its start, while 10:30 to 11:30
				// only touches the end and passes. Full timestamps are compared, so lessons on
				// other days never match.
				for(Curriculum c:curriculums){
					boolean timeFlag = (c.getStartTime().getTime()>startTimes.getTime() && c.getStartTime().getTime()<endTimes.getTime());
					boolean timeFlag1 = (c.getEndTime().getTime()>startTimes.getTime() && c.getEndTime().getTime()<endTimes.getTime());
					boolean timeFlag2 = (c.getStartTime().getTime()<=startTimes.getTime() && c.getEndTime().getTime()>=endTimes.getTime());
					if(timeFlag||timeFlag1||timeFlag2){
						Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("上课日期不能重复！").showWarning();
						return;
					}
				}

				// Catches an end time that wrapped past midnight. An equal start and end passes
				// this check.
				if (startTime.getValue().isAfter(endTime.getValue())) {
					Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("开始时间不能晚于结束时间！").showWarning();
					return;
				}
				// Server availability checks; any check that fails has already shown its own
				// warning.
				if (onSelectChangedAction(startLocalTime,endLocalTime) == false) {
					return;
				}

				curriculum.setCurriculumDate(curriculumDate);
				curriculum.setRoomId(comboBox.getValue().getRoomId());
				curriculum.setRoomName(comboBox.getValue().getRoomName());
				curriculum.setTeacherId(teacherComboBox.getValue().getTeacherId());
				curriculum.setTeacherUserId(teacherComboBox.getValue().getUserId());
				// The id-0 entry is saved as no assistant, with both assistant fields cleared.
				if (assistTeacherComboBox.getSelectionModel().getSelectedItem().getTeacherId() != 0) {
					curriculum.setAssistTeacher(assistTeacherComboBox.getValue());
					curriculum.setAssistTeacherName(assistTeacherComboBox.getValue().getTeacherName());
				} else {
					curriculum.setAssistTeacher(null);
					curriculum.setAssistTeacherName(null);
				}
				if (face.isSelected()) {
					curriculum.setTeachingType(0);
				} else if (video.isSelected()) {
					curriculum.setTeachingType(1);
				}
				// The pay flag is copied as shown; the listeners above keep it cleared for the
				// id-0 entry.
				curriculum.setAssistCalculate(assistCalculate.isSelected());
				curriculum.setTeacherName(teacherComboBox.getValue().getTeacherName());
				curriculum.setStartTime(startTimes);
				curriculum.setEndTime(endTimes);
				// These three flags are set true only on this path, after the local and server
				// checks above have passed.
				curriculum.setPassClassroom(true);
				curriculum.setPassTeachClass(true);
				curriculum.setPassTeacher(true);
				// The result is set before close, so the dialog hands back this same, now-edited
				// object.
				setResult(curriculum);
				event.consume();
				close();
			}
		});

		// Cancel returns the curriculum unedited as the result. It is still missing from the list
		// it was removed from in the constructor.
		button2.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {

				setResult(curriculum);
				event.consume();
				close();
			}
		});

		// Only the first two columns get preferred widths: the label column centred at 80 and the
		// original-value column at 170. The rest size to their content.
		ColumnConstraints c0 = new ColumnConstraints();
		c0.setHalignment(HPos.CENTER);
		c0.setPrefWidth(80);
		grid.getColumnConstraints().add(c0);
		ColumnConstraints c1 = new ColumnConstraints();
		c1.setPrefWidth(170);
		grid.getColumnConstraints().add(c1);

		dialogPane.setContent(grid);
		// Deferred with runLater so the focus request runs after the current event, once the
		// content has been set on the pane.
		Platform.runLater(() -> comboBox.requestFocus());


	}


	/**
	 * Returns whether the chosen room, teacher, class and assistant are all free for the picked
	 * day and times, asking the server through the check methods. Missing inputs and date parse
	 * failures both return true. All checks run before their results are combined, so several
	 * warnings can appear one after another. The assistant is checked only when the selected
	 * entry's id is not 0.
	 */
	public boolean onSelectChangedAction(LocalTime startLocalTime, LocalTime endLocalTime) {
		ClassView ts = teachClass;
		Classroom cr = comboBox.getSelectionModel().getSelectedItem();
		Teacher t = teacherComboBox.getSelectionModel().getSelectedItem();
		Teacher assistT = null;
		if (assistTeacherComboBox.getSelectionModel().getSelectedItem().getTeacherId() != 0) {
			assistT = assistTeacherComboBox.getSelectionModel().getSelectedItem();
		}
		LocalDate localDate = datePicker.getValue();
		LocalTime localTime_s = startLocalTime;
		LocalTime localTime_e = endLocalTime;
		// Any missing room, date, start time, class or teacher skips the server checks and accepts
		// the edit. The end time is not part of this guard.
		if (cr == null || localDate == null || localTime_s == null || ts == null || t == null)
			return true;
		try {
			// 判断 教室、老师、班级 是否被占用
			boolean checkClassRoomAndTimeIsOk = checkClassRoomAndTimeIsOk(cr, localDate, localTime_s, localTime_e );
			boolean checkTeacherAndTimeIsOk = checkTeacherAndTimeIsOk(t, localDate, localTime_s, localTime_e );
			boolean checkTeachClassAndTimeIsOk = checkTeachClassAndTimeIsOk(ts.getClassId(), localDate, localTime_s, localTime_e );
			boolean checkAssistTeacherAndTimeIsOk=true;
			if (assistT != null) {
				checkAssistTeacherAndTimeIsOk = checkAssistTeacherAndTimeIsOk(assistT, localDate, localTime_s, localTime_e);
			}
			if(checkClassRoomAndTimeIsOk && checkTeacherAndTimeIsOk && checkAssistTeacherAndTimeIsOk && checkTeachClassAndTimeIsOk){
				return true;
			}
		} catch (ParseException e) {
			// A ParseException from rebuilding the date prints its trace and then accepts the
			// edit.
			e.printStackTrace();
			return true;
		}
		return false;
	}


	/**
	 * 检测某个时间段内某个教室是否被占用
	 * @param classroom
	 * @param localDate
	 * @param localTime_s
	 * @param localTime_e
	 */
	private boolean checkClassRoomAndTimeIsOk(Classroom classroom, LocalDate localDate, LocalTime localTime_s, LocalTime localTime_e ) throws ParseException {
		// Rebuilds the start and end instants from the date text and the times down to the second.
		// It then asks the server how many lessons use this room in that range; any count above
		// zero means occupied.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(CalendarUtils.parseDate(localDate.format(dateTimeFormatter)));
		calendar.set(Calendar.HOUR_OF_DAY, localTime_s.getHour());
		calendar.set(Calendar.MINUTE, localTime_s.getMinute());
		calendar.set(Calendar.SECOND, localTime_s.getSecond());
		Date s = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, localTime_e.getHour());
		calendar.set(Calendar.MINUTE, localTime_e.getMinute());
		calendar.set(Calendar.SECOND, localTime_e.getSecond());
		Date e = calendar.getTime();

		// Both bounds are sent as text formatted with CalendarUtils.FORMAT_DATE_TIME.
		long curriculums = RestFactory.getInstance().getHttpService().getCurriculumByRoomIdAndDate(classroom.getRoomId(),CalendarUtils.FORMAT_DATE_TIME.format(s),CalendarUtils.FORMAT_DATE_TIME.format(e));
		if (curriculums > 0) {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("在该段时间内，教室被占用，请重选！").showWarning();
			return false;
		} else {
			return true;
		}
	}


	/**
	 * 检测某个时间段内某个班级是否被占用
	 * @param localDate
	 * @param localTime_s
	 * @param localTime_e
	 * @throws ParseException
	 */
	private boolean checkTeachClassAndTimeIsOk(int classId, LocalDate localDate, LocalTime localTime_s, LocalTime localTime_e) throws ParseException {
		// Builds the range the same way as the room check and queries by class id. A positive
		// count means the class already has a lesson in that range.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(CalendarUtils.parseDate(localDate.format(dateTimeFormatter)));
		calendar.set(Calendar.HOUR_OF_DAY, localTime_s.getHour());
		calendar.set(Calendar.MINUTE, localTime_s.getMinute());
		calendar.set(Calendar.SECOND, localTime_s.getSecond());
		Date s = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, localTime_e.getHour());
		calendar.set(Calendar.MINUTE, localTime_e.getMinute());
		calendar.set(Calendar.SECOND, localTime_e.getSecond());
		Date e = calendar.getTime();

		long curriculums = RestFactory.getInstance().getHttpService().getCurriculumByClassIdAndDate(classId,CalendarUtils.FORMAT_DATE_TIME.format(s),CalendarUtils.FORMAT_DATE_TIME.format(e));
		if (curriculums > 0) {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("在该段时间内，班级被占用，请重选！").showWarning();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 检测某个时间段内任课老师是否被占用
	 * @param localDate
	 * @param localTime_s
	 * @param localTime_e
	 * @throws ParseException
	 */
	private boolean checkTeacherAndTimeIsOk(Teacher teacher, LocalDate localDate, LocalTime localTime_s, LocalTime localTime_e) throws ParseException {
		// Builds the same start and end instants as the other checks before the teacher query.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(CalendarUtils.parseDate(localDate.format(dateTimeFormatter)));
		calendar.set(Calendar.HOUR_OF_DAY, localTime_s.getHour());
		calendar.set(Calendar.MINUTE, localTime_s.getMinute());
		calendar.set(Calendar.SECOND, localTime_s.getSecond());
		Date s = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, localTime_e.getHour());
		calendar.set(Calendar.MINUTE, localTime_e.getMinute());
		calendar.set(Calendar.SECOND, localTime_e.getSecond());
		Date e = calendar.getTime();

		// teachType is true only when live video is selected. It is sent along with the school id
		// and the class's subject id.
		boolean teachType = false;
		if (video.isSelected()) {
			teachType = true;
		}
		int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();

		// The teacher is identified by user id, matching how the constructor preselected the
		// teacher.
		long curriculums = RestFactory.getInstance().getHttpService().getCurriculumByTeacherIdAndDate(schoolId,teachClass.getXueKesId(), teachType, teacher.getUserId() ,CalendarUtils.FORMAT_DATE_TIME.format(s),CalendarUtils.FORMAT_DATE_TIME.format(e));
		if (curriculums > 0) {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("在该段时间内，任课老师被占用，请重选！").showWarning();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 检测某个时间段内助教老师是否被占用
	 * @param teacher
	 * @param localDate
	 * @param localTime_s
	 * @param localTime_e
	 * @throws ParseException
	 */
	private boolean checkAssistTeacherAndTimeIsOk(Teacher teacher, LocalDate localDate, LocalTime localTime_s, LocalTime localTime_e) throws ParseException {
		// Queries by the assistant's user id and the time range only. It does not send the school
		// or teaching type that the teacher check sends.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(CalendarUtils.parseDate(localDate.format(dateTimeFormatter)));
		calendar.set(Calendar.HOUR_OF_DAY, localTime_s.getHour());
		calendar.set(Calendar.MINUTE, localTime_s.getMinute());
		calendar.set(Calendar.SECOND, localTime_s.getSecond());
		Date s = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, localTime_e.getHour());
		calendar.set(Calendar.MINUTE, localTime_e.getMinute());
		calendar.set(Calendar.SECOND, localTime_e.getSecond());
		Date e = calendar.getTime();

		int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
		// Like the other checks, a count above zero shows a warning and returns false.
		long curriculums = RestFactory.getInstance().getHttpService().getCurriculumByAssUserIdAndDate(teacher.getUserId(),CalendarUtils.FORMAT_DATE_TIME.format(s),CalendarUtils.FORMAT_DATE_TIME.format(e));
		if (curriculums > 0) {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("在该段时间内，助教老师被占用，请重选！").showWarning();
			return false;
		} else {
			return true;
		}
	}


}
