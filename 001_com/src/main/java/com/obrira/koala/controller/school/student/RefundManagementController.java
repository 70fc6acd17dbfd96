/*
 * Lists paged tuition records of type ClASSREPORT for the logged-in user's school, filtered by
 * student name and code. Every load builds a new query from the current text fields and asks the
 * HTTP service for one page. Changing the pagination index reloads, and the query button resets to
 * the first page. The refund action opens a refund dialog for the selected row and reloads the
 * current page when that dialog reports OK.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.core.page.PageResult;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.tuition.RefundTuitionController;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.rest.query.ClassQuery;
import com.obrira.koala.vo.ConsumeType;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.controlsfx.dialog.Dialogs;

public class RefundManagementController implements Initializable {

    @FXML
    private CustomPagination pagination;
    
    @FXML
    TextField studentCodeTextField;
    
    @FXML
    TextField studentNameTextField;
    
    @FXML
    private TableView<Tuition> tuitionTable;
    
    @FXML
    private TableColumn operateColumn;
    
    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    /**
     * Holds only the rows of the current page; each load replaces the contents.
     */
    private ObservableList<Tuition> tuitions  = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	LocalDate now = LocalDate.now();
        tuitionTable.setItems(tuitions);
        // Every page-index change reloads, which is why the query button changes the index instead
        // of calling loadData when it is not already on the first page.
        pagination.currentPageIndexProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> loadData(newValue.intValue()));
        loadData(0);
    }

    public void loadData(int pageIndex) {
        // The zero-based pagination index is turned into the query's page number by adding one,
        // with 30 rows per page; for example, index 2 requests page 3.
        final ClassQuery pageRequest = new ClassQuery<>(pageIndex + 1, 30);
        ExecutorsUtils.getInstance().execute(new FxTask<PageResult<Tuition>>() {
	            @Override
	            protected PageResult<Tuition> call() {
	            	// Blank or whitespace-only fields add no filter; the untrimmed text is sent,
	            	// with name matched by contains and code by eq.
	            	String studentName = studentNameTextField.getText();
	        		if (studentName.trim().length() > 0) {
	        			pageRequest.addFilter("student.studentName", studentName, "contains");
	            	}	
	        		String studentCode = studentCodeTextField.getText();
	        		if (studentCode.trim().length() > 0) {
	        			pageRequest.addFilter("student.studentCode", studentCode, "eq");
	            	}
	        		// The school filter is always added, so results never span schools.
	        		int schooldId = SchoolLauncher.getInstance().getSchool().getSchoolId();
	        		pageRequest.addFilter("student.school.schoolId", schooldId, "eq");
                    pageRequest.setPayType(ConsumeType.ClASSREPORT);
                    return httpService.pagedClassReport(pageRequest);
	            }

	            @Override
	            protected void finished(PageResult<Tuition> classroomPageResult) {
	            	// The page count comes from the result using the same page size of 30 that was
	            	// requested.
	            	pagination.setCurrentPageCount(classroomPageResult.getPageCount(pageRequest.getPageSize()), classroomPageResult.getTotalElements());
	            	tuitions.setAll(classroomPageResult.getContent());
	            }
	        }
        );
    }

    @FXML
    public void handleRefreshButtonAction(ActionEvent event) {
        // Reloads the current page using whatever the filter fields contain now, not the values
        // from the last query.
        loadData(pagination.getCurrentPageIndex());
    }
    
    @FXML
    public void handleRefundAction(ActionEvent event) throws IOException {
    	// Without a selected row, only a warning is shown and no dialog opens.
    	Tuition tuition = tuitionTable.getSelectionModel().getSelectedItem();
    	if(tuition!=null){
    		RefundTuitionController.showDialog(new DialogActionHandler<Tuition>() {

	                @Override
	                public void okCallback(Tuition o) {
	                	//重新加载当前页
		            	loadData(pagination.getCurrentPageIndex());
	                }
	            }, tuition);
    	}
    	else{
    		Dialogs.create()
                    .styleClass("cross-platform")
                    .masthead(null)
                    .title("提示")
                    .message("请选择要退课时的数据!")
                    .showWarning();
    		
    	}
    }

    @FXML
    public void handleMouseAction(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {

        }
    }

    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        // On another page, resetting the index to 0 triggers the listener's load; on the first
        // page the index would not change, so the load is called directly.
        if (pagination.getCurrentPageIndex() != 0) {
            pagination.setCurrentPageIndex(0);
        } else {
            loadData(0);
        }
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Enter in a query field behaves like the query button; null is passed because that
        // handler ignores its event.
        if (event.getCode() == KeyCode.ENTER) {
            handleQueryButtonAction(null);
        }
    }
}
