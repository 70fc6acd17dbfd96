/*
 * Shows a modal dialog where a teacher writes one comment that is saved either for a single
 * student course record or for several records together. showDialog loads the FXML form, hands the
 * records to setStudentCourses, which fills the name label, and shows the dialog. On save, the
 * user confirms first; then the comment must be non-empty, and a task sends it with the current
 * teacher's id. The task uses the single-record call when studentCourse is set and the list call
 * otherwise. Success passes the result to the DialogActionHandler and closes the dialog.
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
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

/**
 * Batch write commit controller.
 */
public class BatchWriteCommmitController extends DialogController implements Initializable {

    @FXML
    private TextArea comment;

    @FXML
    private Label studentName;
    
    @FXML
    private Button btnSave;

    /**
     * When non-null, this single record takes priority over studentCourses in the save task.
     */
    private StudentCourse studentCourse;
    
    private List<StudentCourse> studentCourses;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    	// Wrapping lets long comments, up to the 150 characters allowed by countCommentValue, stay
    	// visible without horizontal scrolling.
    	comment.setWrapText(true);
    }

    @FXML
    //确认，保存部分信息（老师评语）
    public void handleSaveButtonAction(ActionEvent event) {
    	
    	Action action1 = new DialogAction("确认");
    	Action action = Dialogs.create().styleClass("cross-platform")
                .masthead(null)
                .title("提示")
                .message("确认此课程记录吗？")
                .actions( action1, new DialogAction("取消"))
                .showConfirm();
    	
    	if (action.equals(action1)) {
    		
    		// The empty check runs only after the user confirms, so an empty comment warns and
    		// returns without sending anything.
    		if(this.comment.getText() == null || "".equalsIgnoreCase(this.comment.getText()) ) {
                Dialogs.create()
                        .styleClass("cross-platform")
                        .masthead(null)
                        .title("警告")
                        .message("请填写老师评语信息")
                        .showWarning();
                return;
            }

            // The teacher id is read when Save is pressed, before the task is built, and is
            // captured by the anonymous task.
            int teacherId=SchoolLauncher.getInstance().getTeacher().getTeacherId();

            FxTask<ExecuteResult<Integer>> task = new FxTask<ExecuteResult<Integer>>(btnSave) {
                @Override
                protected ExecuteResult<Integer> call() {

                	// With a single record, only its sccId is sent through writeComment. Otherwise
                	// the ids of every entry in studentCourses, duplicates included, go to
                	// writeCommentList with the same text.
                	if(studentCourse != null) {
                		super.call();
                    	return httpService.writeComment(studentCourse.getSccId(),comment.getText(),teacherId);
                	}else {
                		int[] sccIds = new int[studentCourses.size()];
                    	for(int i=0;i<studentCourses.size();i++) {
                    		sccIds[i] = studentCourses.get(i).getSccId();
                    	}

                    	super.call();
                    	return httpService.writeCommentList(sccIds,comment.getText(),teacherId);
                	}
                }

                @Override
                protected void finished(ExecuteResult<Integer> pageResult) {
                    // Any result code is reported. Only SUCCESS notifies the handler and closes
                    // the dialog; other codes keep it open with the comment intact.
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
    	// Stores the full list for saving, then collapses records with the same student name for
    	// display only. Example: Li, Wang, Li gives Li, Wang. An empty list leaves the label
    	// untouched.
    	this.studentCourses = studentCourses;
        
        //去除studentCourses中list中重复的
        List<StudentCourse> studentCourseList = new ArrayList<StudentCourse>();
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
        	
        	// Caps the listed names at three. Five distinct names show the first three
        	// comma-separated, followed by a suffix with the count 5.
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
    
    //checking the input character counts
    public void countCommentValue(KeyEvent keyEvent) {

        String commentS=comment.getText();

        // Comments longer than 150 characters trigger a warning and are cut to their first 150
        // characters. Example: pasting 160 characters keeps characters 0 to 149. Exactly 150
        // characters passes without a warning.
        if (commentS.length()>150) {
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("老师评语不能超过150个字")
                    .showWarning();

            commentS=commentS.substring(0,150);   //keep the max length the 150
            comment.setText(commentS);  //fullfill the textArea with the 150 length
            return;
        }

    }

    public static void showDialog(List<StudentCourse> studentCourses, DialogActionHandler actionHandler) {
        try
        {
            // The FXML must be loaded before the controller can be fetched, and setStudentCourses
            // needs the injected label, so the order here is required. Errors are only printed, so
            // the caller cannot tell whether the dialog opened.
            FXMLLoader fxmlLoader = new FXMLLoader(BatchWriteCommmitController.class.getResource("BatchWriteCommmit.fxml"));
            BorderPane vBox = (BorderPane)fxmlLoader.load();
            BatchWriteCommmitController controller = (BatchWriteCommmitController)fxmlLoader.getController();
            controller.setStudentCourses(studentCourses);
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
