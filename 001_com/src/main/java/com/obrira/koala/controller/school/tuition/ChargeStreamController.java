/*
 * Shows a paged table of record maps for the current school, filtered by a creation-date range,
 * student name, class name and student code. initialize sets the range to the last month up to
 * today and loads the first page. After that, every page change triggers loadData, which sends the
 * filters to httpService and puts the returned rows into the table's backing list. The query
 * button and the Enter key restart from the first page.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.Pager;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.entity.School;

import java.net.URL;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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

public class ChargeStreamController implements Initializable {
	@FXML
	private CustomPagination pagination;
	@FXML
	TextField studentCodeTextField;
	@FXML
	TextField studentNameTextField;
	@FXML
	TextField classNameTextField;

	@FXML
	private TableView<Map<String, Object>> arrangeRecordTable;

	@FXML
	private TableColumn operateColumn;

	@FXML
	private DatePicker startDate; // 查询开始日期
	@FXML
	private DatePicker endDate; // 查询结束日期
	/**
	 * The table's backing list. Each load replaces its whole contents.
	 */
	private ObservableList<Map<String, Object>> arrangeRecords = FXCollections.observableArrayList();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		LocalDate localDate = LocalDate.now();
		endDate.setValue(localDate);
		startDate.setValue(localDate.plusMonths(-1));
		arrangeRecordTable.setItems(arrangeRecords);
		// Switching pages reloads with the new index. This listener also serves the query button's
		// reset to page 0.
		pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				loadData(newValue.intValue());
			}
		});
		loadData(0);
	}

	/**
	 * The page index is zero-based. A page spans 30 rows, so page 2 gives firstIndex 60 with
	 * lastIndex 30 as the row count.
	 */
	public void loadData(int pageIndex) {
		final Map<String, Object> params = new HashMap<String, Object>();
		Pager pager = new Pager();
		// The Pager is one-based and only supplies the page size that turns the total into a page
		// count.
		pager.setPageOffset(pageIndex + 1);
		int firstIndex = pageIndex * 30;
		params.put("firstIndex", firstIndex);
		params.put("lastIndex", 30);
		School school = SchoolLauncher.getInstance().getSchool();
		// The schoolId filter is added only when a school is set in the launcher. Empty date
		// pickers likewise leave out their date bound.
		if (null != school) {
			params.put("schoolId", school.getSchoolId());
		}
		if (startDate.getValue() != null) {
			params.put("createTimeStr", CalendarUtils.DATE_FORMATTER.format(startDate.getValue()));
		}
		if (endDate.getValue() != null) {
			params.put("createTimeEnd", CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
		}
		params.put("studentName", studentNameTextField.getText());

		params.put("className", classNameTextField.getText());
		params.put("studentCode", studentCodeTextField.getText());
		ExecutorsUtils.getInstance().execute(new FxTask<MybatisPage<Map<String, Object>>>() {
			@Override
			protected MybatisPage<Map<String, Object>> call() {
				MybatisPage<Map<String, Object>> list = httpService.pagesByArrangeRecord(params);
				return list;
			}

			@Override
			protected void finished(MybatisPage<Map<String, Object>> pageResult) {
				// The pager's page count and total are updated before the rows are replaced.
				pagination.setCurrentPageCount(pageResult.getPageCount(pager.getPageSize()),
						pageResult.getTotalElements());
				List<Map<String, Object>> list = pageResult.getContent();
				arrangeRecords.setAll(list);
			}
		});
	}

	@FXML
	public void handleRefreshButtonAction(ActionEvent event) {
		// Reloads the current page with the current filter values.
		loadData(pagination.getCurrentPageIndex());
	}

	@FXML
	public void handleQueryButtonAction(ActionEvent event) {
		// Setting the index to 0 fires the pagination listener, which loads. If the index is
		// already 0 no change event would fire, so the load is called directly.
		if (pagination.getCurrentPageIndex() != 0) {
			pagination.setCurrentPageIndex(0);
		} else {
			loadData(0);
		}
	}
	
	@FXML
	public void handleQueryKeyAction(KeyEvent event) {
		// Enter in a filter field runs the same query as the button.
		if (event.getCode() == KeyCode.ENTER) {
			handleQueryButtonAction(null);
		}
	}

}
