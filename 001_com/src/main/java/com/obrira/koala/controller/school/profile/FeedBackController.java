/*
 * Runs a modal feedback form where the user types a description and can attach up to three JPEG
 * images; the text and images then go to the server in one call. Picks made through
 * ImportFileDialog fill imageFile1, imageFile2 and imageFile3 in that order, with number tracking
 * the count, and each pick shows a preview in the matching ImageView. On save, the description
 * length is checked on the FX thread. A background FxTask then picks the upload call that matches
 * how many slots are filled, and its finished step either closes the dialog or reports the
 * failure. showDailog is the entry point that loads the FXML and gets the controller.
 */
package com.obrira.koala.controller.school.profile;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.rest.ExecuteResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Paint;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;

import retrofit.mime.TypedFile;

public class FeedBackController extends DialogController implements Initializable {
    //错误提示支持
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private TextArea remark;

    @FXML
    private Label returnText;

    @FXML
    private Button saveBtn;
    //三张图片
    @FXML
    private ImageView chargeImage1;
    @FXML
    private ImageView chargeImage2;
    @FXML
    private ImageView chargeImage3;

    //用户选中的图片
    private File imageFile1;
    /**
     * imageFile2 is set only on the second successful pick and imageFile3 only on the third, so a
     * later slot is never filled while an earlier one is empty; the save task relies on this
     * order.
     */
    private File imageFile2;
    private File imageFile3;

    //已选择的图片数量
    private int number = 0;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Wrapping keeps long descriptions (up to 500 characters are accepted on save) readable
        // inside the area's width.
        remark.setWrapText(true);

        // The prompt starts at the three-image limit; handleSelectButtonAction replaces it after
        // each successful pick.
        String text = "您最多可以上传‘三张’图片，请点击‘上传附件’";
        returnText.setText(text);
        // Paint.valueOf parses the CSS color name, so the prompt text is drawn in red.
        Paint paint = Paint.valueOf("red");
        returnText.setTextFill(paint);

    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event){
        // length counts UTF-16 chars, so 500 Chinese characters pass and 501 are rejected; an
        // empty text stops here before any network work starts.
        int idex = remark.getText().length();
        if (idex ==0){
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请输入意见描述")
                    .showError();
        } else if (idex>500){
            Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("意见描述最多输入500个字符")
                    .showError();
        } else {
            // call runs through ExecutorsUtils and finished handles the outcome; saveBtn is passed
            // to the FxTask constructor and is explicitly re-enabled only in the failure branch
            // below.
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Boolean>>(saveBtn) {
                @Override
                protected ExecuteResult<Boolean> call() {
                    super.call();
                    // The ids come from the SchoolLauncher session, so a user and a school must
                    // already be set there or these calls fail.
                    int userId = SchoolLauncher.getInstance().getUser().getUserId();
                    int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
                    List<TypedFile> files = new ArrayList<TypedFile>();
                    Map<String,TypedFile> fileMap = new HashMap<String, TypedFile>();
                    StringBuilder typeFilename = new StringBuilder();
                    // Because slots fill in order, the branches below map 1, 2, 3 and 0 attached
                    // images to saveFeedBackChargeImage1, 2, 3 and 0; for example, two picks leave
                    // imageFile1 and imageFile2 set and imageFile3 null, so the second branch
                    // sends two parts.
                    TypedFile file1=null;
                    TypedFile file2=null;
                    TypedFile file3=null;

                    //判断使用的哪个上传函数
                    if(imageFile1!=null&&imageFile2==null&&imageFile3==null){
                        file1 = new TypedFile("image/jpg", imageFile1);

                        return httpService.saveFeedBackChargeImage1( userId, schoolId,remark.getText() ,file1);
                    }else if (imageFile1!=null&&imageFile2!=null&&imageFile3==null){
                        file1 = new TypedFile("image/jpg", imageFile1);
                        file2 = new TypedFile("image/jpg", imageFile2);

                        return httpService.saveFeedBackChargeImage2( userId, schoolId,remark.getText(),file1,file2);
                    }else if (imageFile1!=null&&imageFile2!=null&&imageFile3!=null){
                        file1 = new TypedFile("image/jpg", imageFile1);
                        file2 = new TypedFile("image/jpg", imageFile2);
                        file3 = new TypedFile("image/jpg", imageFile3);

                        return httpService.saveFeedBackChargeImage3( userId, schoolId,remark.getText(),file1,file2,file3);
                    } else {
                        // No slot is filled, so only the description is sent.
                        return httpService.saveFeedBackChargeImage0( userId, schoolId,remark.getText());
                    }

                }

                @Override
                protected void finished(ExecuteResult<Boolean> executeResult) {
                    // A non-null result counts as success whatever the result code is; showMessage
                    // reports that code before the dialog closes.
                    if (executeResult.getResult() != null) {
                        showMessage(executeResult.getResultCode());
                        closeDialog();
                    } else {
                        Dialogs.create()
                                .styleClass("cross-platform")
                                .masthead(null)
                                .title("提示")
                                .message("保存反馈意见失败！")
                                .showError();
                        // Only the failure path re-enables saveBtn, which lets the user retry
                        // without reopening the dialog.
                        saveBtn.setDisable(false);
                    }
                }
            });
        }

    }


    @FXML
    public void handleSelectButtonAction(ActionEvent event) {
        // A fresh dialog is built on each click; its chooser still opens in the last folder,
        // because that folder lives in a static field of ImportFileDialog.
        final ImportFileDialog fileDialog = new ImportFileDialog( );

        // ifPresent runs only when the dialog produced a result, and ImportFileDialog sets one
        // only for a non-empty path, so an empty confirmation leaves number and the slots
        // untouched.
        fileDialog.showAndWait().ifPresent(response -> {
            // number counts every readable pick; from the fourth on, no slot is filled and the
            // prompt text stays the same.
            number++;
            try {
                if (number == 1){
                    // The slot is assigned before the stream opens; if the file cannot be read,
                    // the catch below clears the slot and takes the count back.
                    imageFile1 = (File) fileDialog.getResult();
                    // The Image constructor reads the stream synchronously, so the stream can be
                    // closed as soon as the preview is set.
                    try (FileInputStream in = new FileInputStream(imageFile1)) {
                        Image image = new Image(in);
                        chargeImage1.setImage(image);
                    }
                    String text = "您还可以上传‘两张’图片，请点击‘上传附件’";
                    returnText.setText(text);

                } else if (number == 2){
                    imageFile2 = (File) fileDialog.getResult();
                    try (FileInputStream in = new FileInputStream(imageFile2)) {
                        Image image = new Image(in);
                        chargeImage2.setImage(image);
                    }
                    String text = "您还可以上传‘一张’图片，请点击‘上传附件’";
                    returnText.setText(text);

                } else if (number == 3){
                    imageFile3 = (File) fileDialog.getResult();
                    try (FileInputStream in = new FileInputStream(imageFile3)) {
                        Image image = new Image(in);
                        chargeImage3.setImage(image);
                    }
                    String text = "您已经选择了‘三张’图片";
                    returnText.setText(text);

                }


            } catch (IOException e) {
                e.printStackTrace();
                // Rollback example: if the second pick cannot be opened, number is 2, so
                // imageFile2 is cleared and number drops back to 1, and the next pick retries slot
                // two.
                if (number == 1) {
                    imageFile1 = null;
                } else if (number == 2) {
                    imageFile2 = null;
                } else if (number == 3) {
                    imageFile3 = null;
                }
                number--;
            }

        });
    }

    /**
     * Loads FeedBack.fxml from this class's package; the FXML must name FeedBackController as its
     * controller, or the typed getController assignment fails. The controller is returned after
     * showModalMessage has been called with the loaded root.
     */
    public static FeedBackController showDailog( ) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(
                FeedBackController.class.getResource("FeedBack.fxml"));
        BorderPane vBox = fxmlLoader.load();
        FeedBackController controller = fxmlLoader.<FeedBackController>getController();
        KoalaApplication.showModalMessage(vBox);
        return controller;
    }
}
