/*
 * Shows one student's course session in a modal dialog so a reviewer can pass or reject its
 * consumption record. showDialog loads the FXML, then setClassView fills the labels and the
 * attendance choice and fetches the student's attendance times for that day. The dialog action
 * handler is set next, and then the dialog is shown. Either of the two buttons calls
 * handleSaveButtonAction, which asks for confirmation and then sends the audit request on a
 * background task. On success it passes the result to the handler and closes the dialog.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.User;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class HeadConfirmCourseConsumesController extends DialogController implements Initializable {
	@FXML
	private RadioButton attendence1;
	@FXML
	private RadioButton attendence2;
	@FXML
	private RadioButton attendence3;
	@FXML
	private Label studentName;
	@FXML
	private Label classTime;
	@FXML
	private Label className;
	@FXML
	private Label teacherName;
	@FXML
	private TextArea attendenceTime;

	/**
	 * The course under review; set by setClassView and read when the audit request is built.
	 */
	private StudentCourse studentCourse;
	private List<StudentCourse> studentCourses;
	
	@FXML private Button pass;
	@FXML private Button notPass;
	
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {}
	
	@FXML
	public void handleSaveButtonAction(ActionEvent event) {
		// Both buttons are disabled before the confirmation dialog so the audit cannot be
		// submitted twice; they are enabled again only if the user cancels.
		pass.setDisable(true);
		notPass.setDisable(true);
		String buttonId = ((Node)event.getTarget()).getId();
		// The id of the clicked node picks the outcome: "pass" sends true, and any other id, such
		// as the reject button's, sends false.
		boolean audit = buttonId.equals("pass")?true:false;
		Action confirmAction = new DialogAction("确认");
		String message = "确认通过此课程吗?";
		if(!audit) {
			message = "确认不通过此课程吗?";
		} 
		Action response = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
				.message(message).actions(confirmAction, new DialogAction("取消")).showConfirm();
		// Only the confirm action starts the request; closing the dialog or choosing the other
		// action falls through to the else branch.
		if (response.equals(confirmAction)) {
			ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
				@Override
				protected ExecuteResult<Integer> call() {
					User user = SchoolLauncher.getInstance().getUser();
					// Needs setClassView to have been called with a non-null course, because the
					// record id comes from studentCourse; the current user's id and real name are
					// sent as the reviewer.
					return httpService.auditCourseConsume(studentCourse.getSccId(), audit, user.getUserId(), user.getRealName());
				}
				@Override
				protected void finished(ExecuteResult<Integer> pageResult) {
					showMessage(pageResult.getResultCode(), pageResult.getMessage());
					// Only a SUCCESS code reports the result to the handler and closes the dialog;
					// any other code just shows the returned message.
					if (pageResult.getResultCode() == ResultCode.SUCCESS) {
						dialogActionHandler.okCallback(pageResult.getResult());
						closeDialog();
					}
				}
				@Override
				protected void failed() {
					// Runs when the task itself fails rather than returning a result code, and
					// only shows a warning.
					Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("参数异常，课酬计算时出错，复核失败").showWarning();
				}
			});
		} else {
			pass.setDisable(false);
			notPass.setDisable(false);
		}
	}

	public void setClassView(StudentCourse studentCourse) {
		this.studentCourse = studentCourse;
		if (studentCourse != null) {
			studentName.setText(studentCourse.getStudentName());
			classTime.setText(studentCourse.getCourseTimeRange());
			className.setText(studentCourse.getClassName());
			teacherName.setText(studentCourse.getTeacherName());
			// Maps the stored attendance code to a radio button: 0 selects attendence3, 1 selects
			// attendence1, 2 selects attendence2, and any other value selects none.
			switch (studentCourse.getAttendence()) {
			case 0:
				attendence3.setSelected(true);
				break;
			case 1:
				attendence1.setSelected(true);
				break;
			case 2:
				attendence2.setSelected(true);
				break;
			}
			// A studentId of 0 or a missing curriculum date skips the lookup, so the text area
			// keeps whatever it already holds.
			if(studentCourse.getStudentId()!=0 && studentCourse.getCurriculumDate() != null) {
				Map<String, Object> params = new HashMap<>();
				params.put("studentId", studentCourse.getStudentId());
				params.put("attendenceDate", CalendarUtils.formatDate(studentCourse.getCurriculumDate()));
				List<Map<String, String>> list = RestFactory.getInstance().getHttpService().getStudentAttendenceTimes(params);
				if(list!=null && list.size()>0) {
					StringBuffer sb = new StringBuffer("");
					// Each returned row adds its "create_time" value followed by CRLF, so two
					// check-ins give two lines; a null or empty list leaves the text area
					// unchanged.
					for(Map map:list) {
						sb.append(map.get("create_time")+"\r\n");
					}
					attendenceTime.setText(sb.toString());
				}
			}
		
		}
	}
	
	public void setStudentCourses(List<StudentCourse> studentCourses) {
		this.studentCourses = studentCourses;
	}
	
	/**
	 * Any load or cast failure is printed and no dialog appears. The course is set before the
	 * handler so the view is filled before the dialog is shown.
	 */
	public static void showDialog(StudentCourse studentCourse, DialogActionHandler actionHandler) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(HeadConfirmCourseConsumesController.class.getResource("HeadConfirmCourseConsumes.fxml"));
			BorderPane vBox = (BorderPane) fxmlLoader.load();
			HeadConfirmCourseConsumesController controller = (HeadConfirmCourseConsumesController) fxmlLoader.getController();
			controller.setClassView(studentCourse);
			controller.setDialogActionHandler(actionHandler);
			KoalaApplication.showModalMessage(vBox);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
