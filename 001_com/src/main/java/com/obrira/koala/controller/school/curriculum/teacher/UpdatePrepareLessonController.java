/*
 * Runs a modal dialog for editing the lesson-preparation text of one scheduled course. showDialog
 * loads the FXML, fills the labels and the text area from a CourseView, attaches the caller's
 * handler and shows the dialog. Save sends the text to the server only when the required-field
 * validator passes. On success the handler receives the new text and the dialog closes. On any
 * other result only the result message is shown.
 */
package com.obrira.koala.controller.school.curriculum.teacher;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.view.CourseView;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class UpdatePrepareLessonController extends DialogController implements Initializable {

    /**
     * Holds the required-field rule registered in initialize; handleSaveButtonAction checks it
     * before sending anything.
     */
    private ValidationSupport validationSupport = new ValidationSupport();
    @FXML
    private Label courseName;
    @FXML
    private Label curriculumDate;
    @FXML
    private Label curriculumTime;
    @FXML
    private Label roomName;
    @FXML
    private TextArea prepareLesson;

    private CourseView courseView;

    @FXML
    private Button btnSave;

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // While the text area is empty the support is invalid, so clicking save sends nothing.
        if (!validationSupport.isInvalid()) {
            // The text is read once on the click, so the request and the callback both use the
            // same value even if editing continues.
            String lessonText = prepareLesson.getText();
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Student>>(btnSave) {
                @Override
                protected ExecuteResult<Student> call() {
                    super.call();
                    // The id comes from the CourseView passed to setCourseView, which showDialog
                    // calls before the dialog is shown.
                    return httpService.updateCurriculumPrepareLesson(courseView.getCurcId(), lessonText);
                }

                @Override
                protected void finished(ExecuteResult<Student> studentExecuteResult) {
                    // The message appears for every result code, not only for failures.
                    showMessage(studentExecuteResult.getResultCode());
                    if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
                        // Passing the saved text lets the caller refresh its own display without
                        // fetching it again.
                        dialogActionHandler.okCallback(lessonText);
                        closeDialog();
                    }
                }
            });
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        // The empty validator flags the text area while it holds no text, and the style-class
        // decoration marks it through CSS.
        validationSupport.registerValidator(prepareLesson, Validator.createEmptyValidator("必填项"));
        prepareLesson.setWrapText(true);
        // Applies the decoration immediately rather than waiting for the first edit.
        validationSupport.redecorate();
    }

    /**
     * Must run after fxmlLoader.load, because the labels and the text area are injected during
     * loading.
     */
    private void setCourseView(CourseView courseView) {
        this.courseView = courseView;
        courseName.setText(courseView.getClassName() + " " + courseView.getCourseName());
        curriculumDate.setText(CalendarUtils.FORMAT_DATE.format(courseView.getCurriculumDate()));
        // Shows start and end times without seconds, joined by a separator character.
        curriculumTime.setText(CalendarUtils.formatTimeNoSecond(courseView.getStartTime()) + "至" + CalendarUtils.formatTimeNoSecond(courseView.getEndTime()));
        roomName.setText(courseView.getRoomName());
        prepareLesson.setText(courseView.getPrepareLesson());
    }


    public static void showDialog(DialogActionHandler actionHandler, CourseView courseView) {
        FXMLLoader fxmlLoader = new FXMLLoader(UpdatePrepareLessonController.class.getResource("UpdatePrepareLesson.fxml"));
        BorderPane vBox = null;
        try {
            vBox = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The controller is the instance the loader created for this FXML, so its injected fields
        // are already set.
        UpdatePrepareLessonController controller = fxmlLoader.getController();
        controller.setCourseView(courseView);
        controller.setDialogActionHandler(actionHandler);

        KoalaApplication.showModalMessage(vBox);

    }
}
