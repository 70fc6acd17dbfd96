/*
 * Shows one student's follow-up records in a modal table. showDialog loads the FXML, and then
 * setStudent fetches the records for the given id in an FxTask and fills followInfoTable when the
 * task finishes.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogBorderPane;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.FollowInfo;

import java.io.IOException;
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
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

/**
 * 招生部-查看单个学员的跟进情况
 * 
 *
 */
public class ViewFollowStudentController extends DialogController implements Initializable {
	
    @FXML Label title;
    @FXML Button btnSave;
    @FXML DialogBorderPane viewFollowStudentDialog;
    @FXML TableView<FollowInfo> followInfoTable;



	public void initialize(URL location, ResourceBundle resources) {

    }

    /**
     * Starts the fetch and returns at once. The table is filled later, when the task finishes,
     * which may be after the dialog is shown.
     */
    public void setStudent(Integer studentId) {
        ExecutorsUtils.getInstance().execute(new FxTask<List<FollowInfo>>() {
            @Override
            protected List<FollowInfo> call() {
                List<FollowInfo> list = new ArrayList<FollowInfo>();
                list = httpService.findFollowInfoByStudentId(studentId);
                return list;
            }

            @Override
            protected void finished(List<FollowInfo> followInfoList) {
                // Only a non-null, non-empty result replaces the rows; otherwise the table keeps
                // whatever it held from FXML.
                if(null!=followInfoList && followInfoList.size()>0){
                    followInfoTable.getItems().setAll(followInfoList);
                }
            }
        });
    }

    /**
     * The fetch starts before the modal display call. A failure while loading the FXML is printed
     * and no dialog is shown.
     */
    public static void showDialog(int studentId ) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewFollowStudentController.class.getResource("ViewFollowStudent.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewFollowStudentController controller = fxmlLoader.getController();
            controller.setStudent(studentId);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) throws IOException {

    }
}
