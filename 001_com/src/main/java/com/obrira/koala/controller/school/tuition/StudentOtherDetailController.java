/*
 * Shows a modal dialog titled "其他费用" that lists one student's fee-flow records. showDialog loads
 * the FXML, gets the controller and calls setStudent. setStudent sets the title and hands a fetch
 * of the student's fee flows to ExecutorsUtils as an FxTask; its finished step fills the list that
 * initialize bound to the table. The remark column draws each non-null remark as a centered Label
 * with a wrapping tooltip, so long text can be read in full.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentFeesFlow;

import java.net.URL;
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

/***
 * @功能 代码描述: 其他费用
 */
public class StudentOtherDetailController  extends DialogController implements Initializable{

	@FXML private TableView<StudentFeesFlow> chargeTable;
	@FXML private TableColumn remark;

	@FXML private Spinner<Integer> year;
	@FXML private Label title;
	@FXML private Spinner<Integer> month;
	/**
	 * Shared with chargeTable through setItems in initialize, so a setAll here refreshes the rows
	 * without touching the table.
	 */
	private ObservableList <StudentFeesFlow> studentFeesFlowview = FXCollections.observableArrayList();

	private Student student;
	private Integer accountMethod=0;

	public void initialize(URL url, ResourceBundle resourceBundle){
		chargeTable.setItems(studentFeesFlowview);
		// Replaces the default text rendering of the remark column with a Label graphic so each
		// remark gets its own tooltip.
		remark.setCellFactory(new Callback<TableColumn<StudentFeesFlow, String> , TableCell<StudentFeesFlow, String>>() {
			public TableCell<StudentFeesFlow, String> call(TableColumn<StudentFeesFlow, String> param) {
				TableCell<StudentFeesFlow, String> tableCell = new TableCell<StudentFeesFlow, String>() {
					protected void updateItem(String remarkText, boolean empty) {
						super.updateItem(remarkText, empty);
						// Cells are reused across rows, so an empty cell must clear both text and
						// graphic or an earlier row's label would stay visible.
						if (empty) {
							setText(null);
							setGraphic(null);
						} else{
							if (remarkText != null) {
								Label textField =new Label(remarkText);
								Tooltip tooltip = new Tooltip();
								tooltip.setText(remarkText);
								tooltip.setWrapText(true);
								// Caps the tooltip at 400px and wraps it, so a very long remark
								// breaks into lines instead of one wide strip.
								tooltip.setMaxWidth(400);
								tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
								textField.setTooltip(tooltip);
								textField.setAlignment(Pos.CENTER);
								textField.setTextAlignment(TextAlignment.CENTER);
								textField.setPrefWidth(300);
								setGraphic(textField);
							} else {
								// A null remark on a non-empty row also clears the graphic left by
								// the cell's previous use.
								setGraphic(null);
							}
						}
					}
				};
				return tableCell;
			}
		});
	}

	private void setStudent(Student student) {
		this.student=student;
		if(student!=null){
			title.setText("其他费用（"+student.getStudentName()+"）");
		}
		// 加载数据: only once the student is known (initialize runs before it is set)
		ExecutorsUtils.getInstance().execute(new FxTask<List<StudentFeesFlow>>() {
			@Override
			protected List<StudentFeesFlow> call() {
				return httpService.findStudentfeesFlow(student.getStudentId());
			}
			@Override
			protected void finished(List<StudentFeesFlow> studentFeesFlows) {
				// A null result leaves the table unchanged; an empty list clears it.
				if(null!=studentFeesFlows){
					studentFeesFlowview.setAll(studentFeesFlows);
				}
			}
		});
	}
	
	
	public static void showDialog(Student student,Integer accountMethod) {
		try {
			// The FXML is resolved relative to this class's package. The controller only exists
			// once load has run, so getController must follow load.
			FXMLLoader fxmlLoader = new FXMLLoader(StudentOtherDetailController.class.getResource("StudentOtherDetail.fxml"));
			BorderPane vBox = (BorderPane) fxmlLoader.load();
			StudentOtherDetailController controller = (StudentOtherDetailController) fxmlLoader.getController();
			// Called after load, so initialize has already bound the table before setStudent
			// starts the fetch.
			controller.setStudent(student);
			KoalaApplication.showModalMessage(vBox);
			controller.accountMethod=accountMethod;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
