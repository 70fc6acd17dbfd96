/*
 * Modal dialog for entering one make-up lesson for a single student, offering only the student's
 * hour-based classes. showDialog loads the FXML, which runs initialize to fill the classroom and
 * teacher lists in the background; setStudent then fills the class list. Picking a class attaches
 * listeners that keep the end time equal to the start time plus course minutes times lesson count
 * plus rest minutes. Saving checks the required fields and the time order, builds a BukeCourse
 * from the selections and posts it in a background task, and the dialog closes only when the
 * server reports SUCCESS.
 */
package com.obrira.koala.controller.school.student;

import com.calendarfx.view.TimeField;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.NumberTextField;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.vo.BukeCourse;

import java.net.URL;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.BorderPane;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class SupplyConsumesController extends DialogController implements Initializable {

	/**
	 * initialize registers each combo box, the date picker and both time fields here as required,
	 * and handleSaveButtonAction does nothing while any of them is empty.
	 */
	private ValidationSupport validationSupport = new ValidationSupport();
	/**
	 * Formats the chosen day for the curriculumDate field of the request.
	 */
	private DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	/**
	 * Start and end times are compared and sent through this pattern, so seconds are dropped and
	 * only minute precision counts.
	 */
	private DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");

	@FXML
	private ComboBox<TeachClass> teachClass;
	@FXML
	private ComboBox<Classroom> classroom;
	@FXML
	private ComboBox<Teacher> teacher;
	@FXML
	private DatePicker startDate;
	@FXML
	private TimeField startTime;
	@FXML
	private TimeField endTime;
	@FXML
	private NumberTextField classTime;
	@FXML
	private NumberTextField restTime;

	/**
	 * Set by setStudent; its id selects the classes to list and is written into the saved record.
	 */
	private Student student;

	/**
	 * The three listeners are kept in fields so that a later class selection can detach the set
	 * built for the previous class before attaching new ones.
	 */
	private ChangeListener<Object> startTimeListener;
	private ChangeListener<Object> classTimeListener;
	private ChangeListener<Object> restTimeListener;

	@FXML
	private Button saveBtn;

	public SupplyConsumesController() {
	}

	/**
	 * Shows the dialog for the student, whose classes it then loads.
	 */
	public static void showDialog(Student student) {
		// Any load failure is only printed, and no dialog is shown.
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(SupplyConsumesController.class.getResource("SupplyConsumes.fxml"));
			BorderPane vBox = fxmlLoader.load();
			SupplyConsumesController controller = fxmlLoader.getController();
			// setStudent runs after FXML loading, so initialize has already started the classroom
			// and teacher queries.
			controller.setStudent(student);
			KoalaApplication.showModalMessage(vBox);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setStudent(Student student) {
		this.student = student;
		// The class lookup runs through the executor, and its result is appended to the class
		// picker in finished.
		ExecutorsUtils.getInstance().execute(new FxTask<List<TeachClass>>() {

			@Override
			protected List<TeachClass> call() {
				return httpService.getTeachClassesByStudentId(student.getStudentId());
			}

			@Override
			protected void finished(List<TeachClass> classrooms) {
				// 此处过滤，只显示课时课程
				classrooms = classrooms.stream()
						.filter(num -> num.getCourse().getCourseType() == CourseType.HOUR)
						.collect(Collectors.toList());
				// Items are appended, not replaced, and only classes whose course type is HOUR are
				// added.
				teachClass.getItems().addAll(classrooms);
			}

		});
	}

	@FXML
	public void selectedTeachClass(ActionEvent event) {
		TeachClass classView = teachClass.getSelectionModel().getSelectedItem();
		// courseMinute is read once here and captured by all three listeners below, so each
		// listener uses the minutes of the class that was selected when it was built.
		int courseMinute = classView.getCourse().getCourseMinute();
		if (classView != null) {
			LocalTime startLocalTime = startTime.getValue();
			if (startLocalTime != null) {
				// 切换课时分钟后，计算默认结束时间
				long mintx = courseMinute * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
				// Example: a 45-minute course with 2 lessons and 10 rest minutes gives 45*2+10 =
				// 100 minutes, so a 09:00 start gives 10:40.
				LocalTime localTime = startLocalTime.plusMinutes(mintx);
				endTime.setValue(localTime);
			}
		}
		// 计算过程：分钟数*课时数量+休息分钟数
		// 开始时间更改 ，动态计算结束时间
		if (startTimeListener != null) {
			// Listeners from a previous selection are removed first; without this, each selection
			// would add another set, and the old ones would keep writing end times with the old
			// course minutes. The three fields are always assigned together, so testing one of
			// them is enough.
			startTime.valueProperty().removeListener(startTimeListener);
			classTime.numberProperty().removeListener(classTimeListener);
			restTime.numberProperty().removeListener(restTimeListener);
		}
		startTimeListener = (observable, oldValue, newValue) -> {
			// Only this listener skips the update when the course has no positive minute count.
			if (courseMinute > 0) {
				// 切换课时分钟后，计算默认结束时间
				long mintx = courseMinute * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
				LocalTime localTime = ((LocalTime) newValue).plusMinutes(mintx);
				endTime.setValue(localTime);
			}
		};
		startTime.valueProperty().addListener(startTimeListener);
		// 课时总数数量 ，更改  ，动态计算结束时间
		classTimeListener = (observable, oldValue, newValue) -> {
			// 切换课时分钟后，计算默认结束时间
			long mintx = courseMinute * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
			// Recomputes from the start time currently in the field whenever the lesson count
			// changes; the rest-time listener below does the same.
			LocalTime localTime = startTime.getValue().plusMinutes(mintx);
			endTime.setValue(localTime);
		};
		classTime.numberProperty().addListener(classTimeListener);
		// 休息时间更改 ，动态计算结束时间
		restTimeListener = (observable, oldValue, newValue) -> {
			// 切换课时分钟后，计算默认结束时间
			long mintx = courseMinute * Integer.parseInt(classTime.getText()) + Integer.parseInt(restTime.getText());
			LocalTime localTime = startTime.getValue().plusMinutes(mintx);
			endTime.setValue(localTime);
		};
		restTime.numberProperty().addListener(restTimeListener);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The application's CSS decorator marks the registered fields while they are empty.
		validationSupport.setValidationDecorator(KoalaApplication.getCssDecorator());
		validationSupport.registerValidator(classroom, Validator.createEmptyValidator("必选项"));
		validationSupport.registerValidator(teachClass, Validator.createEmptyValidator("必选项"));
		validationSupport.registerValidator(teacher, Validator.createEmptyValidator("必选项"));
		validationSupport.registerValidator(startDate, Validator.createEmptyValidator("必选项"));
		validationSupport.registerValidator(startTime, Validator.createEmptyValidator("必选项"));
		validationSupport.registerValidator(endTime, Validator.createEmptyValidator("必选项"));

		// 教室查询
		ExecutorsUtils.getInstance().execute(new FxTask<List<Classroom>>() {
			@Override
			protected List<Classroom> call() {
				// The classroom and teacher queries run as two independent background tasks, both
				// limited to the current school, and each appends its results to its combo box.
				return this.httpService.getEnabledClassroomsBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
			}

			@Override
			protected void finished(List<Classroom> classrooms) {
				classroom.getItems().addAll(classrooms);
			}
		});
		// 老师查询
		ExecutorsUtils.getInstance().execute(new FxTask<List<Teacher>>() {
			@Override
			protected List<Teacher> call() {
				return this.httpService.getTeachersBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
			}

			@Override
			protected void finished(List<Teacher> teachers) {
				teacher.getItems().addAll(teachers);
			}
		});
	}

	public void handleSaveButtonAction(ActionEvent event) {
		/** 检查是否通过验证 */
		if (!validationSupport.isInvalid()) {
			// Equal HH:mm strings are rejected as well, so the start must be strictly earlier at
			// minute level: 09:00 to 09:00 is refused, while 09:00 to 09:01 passes.
			if (startTime.getValue().format(timeFormatter).equals(endTime.getValue().format(timeFormatter))
					|| startTime.getValue().isAfter(endTime.getValue())) {
				Dialogs.create().styleClass("cross-platform")
						.masthead(null).title("提示").message("开始时间不能晚于结束时间！")
						.showWarning();
				return;
			} else if ("0".equals(classTime.getText())) {
				// Only the exact text "0" reaches this warning.
				Dialogs.create().styleClass("cross-platform")
						.masthead(null).title("提示").message("课时数量不能为0")
						.showWarning();
				return;
			}
			// The request carries the ids of the three selected items, the formatted day and
			// times, the current school id, the student id, and the parsed lesson and rest counts.
			BukeCourse bukeCourse = new BukeCourse();
			bukeCourse.setClassId(teachClass.getSelectionModel().getSelectedItem().getClassId());
			bukeCourse.setRoomId(classroom.getSelectionModel().getSelectedItem().getRoomId());
			bukeCourse.setTeacherId(teacher.getSelectionModel().getSelectedItem().getTeacherId());
			bukeCourse.setCurriculumDate(startDate.getValue().format(dateTimeFormatter));
			bukeCourse.setStartTime(startTime.getValue().format(timeFormatter));
			bukeCourse.setEndTime(endTime.getValue().format(timeFormatter));
			bukeCourse.setSchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId());
			bukeCourse.setStudentId(student.getStudentId());
			bukeCourse.setClassTime(Integer.parseInt(classTime.getText()));
			bukeCourse.setRestTime(Integer.parseInt(restTime.getText()));
			ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<BukeCourse>>(saveBtn) {
				protected ExecuteResult<BukeCourse> call() {
					super.call();
					return this.httpService.addSupplyCurriculum(bukeCourse);
				}

				@Override
				protected void finished(ExecuteResult<BukeCourse> executeResult) {
					// Any result other than SUCCESS leaves the dialog open and shows an error that
					// points to a clash of time, classroom or teacher.
					if (executeResult.getResultCode() == ResultCode.SUCCESS) {
						showMessage(executeResult.getResultCode());
						closeDialog();
					} else {
						Dialogs.create().styleClass("cross-platform")
								.masthead(null).title("提示").message("补录操作失败，请校验上课时间、教室和老师是否冲突")
								.showError();
					}
				}
			});
		}
	}

}
