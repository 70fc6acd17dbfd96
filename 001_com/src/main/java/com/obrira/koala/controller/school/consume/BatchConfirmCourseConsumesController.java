/*
 * Shows a modal dialog for confirming attendance on several student course records in one request.
 * showDialog loads the FXML form, passes the selected records to the controller through
 * setStudentCourses and then shows the dialog. setStudentCourses fills the name label. The save
 * handler checks that an attendance option is chosen, asks for confirmation and then runs a task
 * that sends every record's sccId with an attendance type. On success, the task passes the result
 * to the DialogActionHandler and closes the dialog.
 */
package com.obrira.koala.controller.school.consume;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.StudentCourse;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

/**
 * Confirm a student course consumes batch controller.
 */
public class BatchConfirmCourseConsumesController extends DialogController implements Initializable {

	@FXML
    private RadioButton attendence1;
    @FXML
    private RadioButton attendence2;
    @FXML
    private RadioButton attendence3;
    @FXML
    private Button btnSave;
    @FXML
    private Label studentName;
    
    /**
     * The full list as passed in, duplicates included; save sends an id from every entry, while
     * the label collapses repeated student names.
     */
    private List<StudentCourse> studentCourses;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    	
    }

    //保存此对象
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
    	
    	// At least one attendance option must be selected; with none, only a warning is shown and
    	// nothing is sent.
    	if(!(this.attendence1.isSelected()) && !(this.attendence2.isSelected()) && !(this.attendence3.isSelected())) {
    		Dialogs.create()
            .styleClass("cross-platform")
            .masthead(null)
            .title("提示")
            .message("请确认学员出勤情况！")
            .showWarning();
    		return;
    	}
    	
    	// showConfirm returns the action that was picked, so comparing it with this instance
    	// separates confirm from cancel.
    	Action action1 = new DialogAction("确认");
    	Action action = Dialogs.create().styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("确认此课程出勤吗？")
                .actions( action1, new DialogAction("取消"))
                .showConfirm();
    	
    	if (action.equals(action1)) {
    		 FxTask<ExecuteResult<Integer>> task = new FxTask<ExecuteResult<Integer>>(btnSave) {
                 @Override
                 protected ExecuteResult<Integer> call() {
                     
                 	// Attendance type defaults to 1 for attendence1, becomes 2 for attendence2 and
                 	// 0 for attendence3. The checks run in this order, so if both 2 and 3 were
                 	// selected, 0 wins.
                 	int type = 1;
                 	
                 	if(attendence2.isSelected()) {
                 		type = 2;
                 	}
                 	
                 	if(attendence3.isSelected()) {
                 		type = 0;
                 	}

                 	// Ids come from the undeduplicated list, so two records for the same student
                 	// are both confirmed.
                 	int[] sccIds = new int[studentCourses.size()];
                 	for(int i=0;i<studentCourses.size();i++) {
                 		sccIds[i] = studentCourses.get(i).getSccId();
                 	}
                 	
                     super.call();
                     // The school id is read from the launcher singleton when the task runs, not
                     // when the dialog opens.
                     int schoolId=SchoolLauncher.getInstance().getSchool().getSchoolId();
                     return httpService.confirmCourseConsumes(sccIds, type,schoolId);
                 }

                 @Override
                 protected void finished(ExecuteResult<Integer> pageResult) {
                     // The result code is always reported. Only SUCCESS calls okCallback and
                     // closes the dialog; any other code leaves the dialog open so the user can
                     // save again.
                     showMessage(pageResult.getResultCode());
                     if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                         dialogActionHandler.okCallback(pageResult.getResult());
                         closeDialog();
                     }
                 }
             };
             ExecutorsUtils.getInstance().execute(task);
    	}
    	 
    }
    
    /**
     * Set student courseSet
     *
     * @param studentCourses
     */
    public void setStudentCourses(List<StudentCourse> studentCourses) {
        this.studentCourses = studentCourses;
        
        //去除studentCourses中list中重复的
        List<StudentCourse> studentCourseList = new ArrayList<StudentCourse>();
        // Keeps the first record for each student name. Entry 0 is added directly, and a later
        // entry is added only when its name differs from every name kept so far. Example: A, B, A,
        // C, D gives A, B, C, D. An empty input leaves the label unchanged.
        for(int i=0;i<studentCourses.size();i++) {
        	if(i == 0) {
        		studentCourseList.add(studentCourses.get(i));
        	}
        	String stuName = studentCourses.get(i).getStudentName();
        	int count = 0;
        	for(int j=0;j<studentCourseList.size();j++) {
        		if(!stuName.equals(studentCourseList.get(j).getStudentName())) {
        			count ++;
        			if(count == studentCourseList.size()) {
        				studentCourseList.add(studentCourses.get(i));
        			}
        		}
        	}
        }
        
        if(studentCourseList != null && studentCourseList.size()>0) {
        	StringBuffer sb = new StringBuffer("");
        	int temp = studentCourseList.size();
        	
        	// At most three names are listed. Example: A, B, C, D produces "A,B,C" and then a
        	// suffix with the total count 4.
        	if(temp>3) {
        		temp = 3;
        	}
        	
        	for(int i=0;i<temp;i++) {
        		if(i == temp - 1) {
        			sb.append(studentCourseList.get(i).getStudentName());
        		}else {
        			sb.append(studentCourseList.get(i).getStudentName()+",");
        		}
        		if(i == temp - 1 && studentCourseList.size()>3) {
        			sb.append("等"+studentCourseList.size()+"个人");
        		}
        	}
        	studentName.setText(sb.toString());
        }
    }

    public static void showDialog(List<StudentCourse> studentCourses, DialogActionHandler actionHandler) {
        try
        {
            // The controller exists only after load(), and setStudentCourses writes to the
            // injected label, so it must run after load and before the dialog is shown. Exceptions
            // are printed and swallowed, so the caller gets no signal of failure.
            FXMLLoader fxmlLoader = new FXMLLoader(BatchConfirmCourseConsumesController.class.getResource("BatchConfirmCourseConsumes.fxml"));
            BorderPane vBox = (BorderPane)fxmlLoader.load();
            BatchConfirmCourseConsumesController controller = (BatchConfirmCourseConsumesController)fxmlLoader.getController();
            controller.setStudentCourses(studentCourses);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
