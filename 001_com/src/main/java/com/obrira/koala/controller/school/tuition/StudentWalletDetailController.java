/*
 * Shows a modal dialog that lists one student's charge records. showDialog loads the FXML layout,
 * stores the account mode on the controller and then calls setStudent. setStudent titles the
 * dialog, installs a tooltip cell for the remark column and starts a task that fetches the
 * student's records. When the task finishes, the records are filtered by the account mode and
 * replace the contents of the list that the table shows.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Student;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

public class StudentWalletDetailController extends DialogController implements Initializable{

    @FXML
    private TableView<ChargeRecord> chargeTable;

    @FXML
    private TableColumn remark;
    
    @FXML
    private Spinner<Integer> year;

    @FXML
    private Label title;

    @FXML
    private Spinner<Integer> month;

    /**
     * Backing list of chargeTable. Each completed fetch replaces it as a whole, and a null fetch
     * result leaves it as it was.
     */
    private ObservableList<ChargeRecord> chargeRecordView = FXCollections.observableArrayList();

    private Student student;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }
    
    /**
     * Does nothing when student is null, so the title, the cell factory and the fetch all need a
     * non-null student.
     */
    private void setStudent(final Student student){
        this.student = student;
        if(student != null){
            title.setText("账户明细（"+student.getStudentName()+"）");
            chargeTable.setItems(chargeRecordView);
            // Each non-empty cell shows its remark only as a centered label 300 wide, with a
            // tooltip that repeats the full text wrapped at 400 px, so remarks cut off in the
            // column can still be read. Empty rows clear both text and graphic so that reused
            // cells keep no old label.
            remark.setCellFactory(new Callback<TableColumn<ChargeRecord, String>, TableCell<ChargeRecord, String>>() {
                @Override
                public TableCell<ChargeRecord, String> call(TableColumn<ChargeRecord, String> param) {
                    final TableCell<ChargeRecord, String> tableCell = new TableCell<ChargeRecord, String>(){
                        @Override
                        protected void updateItem(String remarkText, boolean empty) {
                            super.updateItem(remarkText, empty);

                            if (empty) {
                                setText(null);
                                setGraphic(null);
                            } else {
                                if(remarkText != null){
                                    final Label label = new Label(remarkText);
                                    final Tooltip tooltip = new Tooltip();
                                    tooltip.setText(remarkText);
                                    tooltip.setWrapText(true);
                                    tooltip.setMaxWidth(400);
                                    tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
                                    label.setTooltip(tooltip);
                                    label.setAlignment(Pos.CENTER);
                                    label.setTextAlignment(TextAlignment.CENTER);
                                    label.setPrefWidth(300);
                                    setGraphic(label);
                                } else {
                                    setGraphic(null);
                                }
                            }
                        }
                    };
                    return tableCell;
                }
            });


            ExecutorsUtils.getInstance().execute(new FxTask<List<ChargeRecord>>() {
                @Override
                protected List<ChargeRecord> call(){
                    // Fetches every record for the student; the filtering by mode happens
                    // afterwards in finished.
                    return httpService.findChargeRecordByStudentId(student.getStudentId());
                }
                @Override
                protected void finished(final List<ChargeRecord> chargeRecords) {
                    if (null != chargeRecords) {
                        List<ChargeRecord> newChargeRecords = new ArrayList<>();
                        // Records of type 0 are always dropped. In mode 0 only account type 1 is
                        // kept; in mode 1 only account type 2 whose teach class has the student's
                        // class id. For example, in mode 1 a type 3 record with account type 2 and
                        // the same class id is kept, while the same record with account type 1 is
                        // dropped. Any other combination is dropped.
                        for(ChargeRecord bean : chargeRecords){
                            if(bean.getType() == 0){
                                continue;
                            }else if(StudentWalletDetailController.this.accountMethod == 0 && bean.getAccountType() == 1){
                                //账户模式
                                newChargeRecords.add(bean);
                            }else if(StudentWalletDetailController.this.accountMethod == 1 && bean.getAccountType() == 2
                                    && (student.getClassId()==bean.getTeachClass().getClassId())){
                                //班级模式
                                newChargeRecords.add(bean);
                            }
                        }
                        chargeRecordView.setAll(newChargeRecords);
                    }
                }
            });
        }
    }

    public static void showDialog(final Student student, final Integer accountMethod) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(StudentWalletDetailController.class.getResource("StudentWalletDetail.fxml"));
            BorderPane pane = (BorderPane) fxmlLoader.load();
            // accountMethod must be set before setStudent, because the filter in the fetch's
            // finished step reads it.
            StudentWalletDetailController controller = fxmlLoader.<StudentWalletDetailController>getController();
            controller.accountMethod = accountMethod;
            controller.setStudent(student);
            KoalaApplication.showModalMessage(pane);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**0:账户模式，1：班级模式**/
    private Integer accountMethod=0;
}
