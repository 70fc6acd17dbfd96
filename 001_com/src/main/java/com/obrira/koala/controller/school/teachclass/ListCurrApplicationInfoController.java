/*
 * Lists applications page by page in a table, filtered by class name, operator name, state and a
 * date range, always limited to the current school. Every load goes through loadData, which shows
 * a loading dialog and fetches one page of 30 rows on a background FxTask. The finished callback
 * fills the shared tbApplications list that the table shows, and it updates the pagination's page
 * count. Page changes, the refresh and query buttons, the Enter key and a confirmed details dialog
 * all call back into loadData.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.core.page.PageResult;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.CustomPagination;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.TbApplication;
import com.obrira.koala.entity.meta.CurrApplicationState;
import com.obrira.koala.rest.query.KoclaOrderQuery;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

public class ListCurrApplicationInfoController implements Initializable {

	@FXML
	private TextField classNameTextField;

	@FXML
	private TextField operatorNameTextField;

	@FXML
	private ComboBox<CurrApplicationState> stateTypeQuery;

	@FXML
	private DatePicker startDate;

	@FXML
	private DatePicker endDate;

	@FXML
	private CustomPagination pagination;

	@FXML
	private TableView<TbApplication> currApplicationTable;

	@FXML
	private TableColumn operateColumn;

	/**
	 * Backing list of the table; each load replaces its whole content, and the operate cells look
	 * up rows in it by appId.
	 */
	private ObservableList<TbApplication> tbApplications = FXCollections.observableArrayList();

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		stateTypeQuery.getItems().setAll(CurrApplicationState.values());

		currApplicationTable.setItems(tbApplications);

		// Defaults the range to the last month: the end is today and the start is the same day one
		// month earlier.
		LocalDate localDate = LocalDate.now();

		endDate.setValue(localDate);

		startDate.setValue(localDate.plusMonths(-1));

		// Every page change reloads that page, so setting the page index is enough to trigger a
		// fetch.
		pagination.currentPageIndexProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				loadData(newValue.intValue());
			}
		});



		operateColumn.setCellFactory(new Callback<TableColumn<TbApplication, Integer>, TableCell<TbApplication, Integer>>() {
			@Override
			public TableCell<TbApplication, Integer> call(TableColumn<TbApplication, Integer> param) {
				TableCell<TbApplication, Integer> tableCell = new TableCell<TbApplication, Integer>() {

					@Override
					protected void updateItem(Integer appId, boolean empty) {
						super.updateItem(appId, empty);
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							if (appId != null) {
								HBox box = new HBox();
								box.setAlignment(Pos.CENTER);
								box.setSpacing(10);
								box.setPadding(new Insets(0, 8, 0, 8));

								// Finds the row that owns this cell's appId so that its audit
								// state can decide whether the link is usable.
								TbApplication tbApplication = tbApplications.stream().filter(course -> course.getAppId() == appId).findFirst().get();

								Hyperlink link = new Hyperlink("查看信息");

								KoalaApplication.floatShowTooptip(link);

								// Rows whose audit state is 3 get a disabled link.
								if (tbApplication.getAuditState() == 3) {
									link.setDisable(true);
								}

								link.setOnAction(event -> {

									// Looks the row up again at click time, from the list as it is
									// then, rather than reusing the row captured when the cell was
									// drawn.
									TbApplication app = tbApplications.stream().filter(ele -> ele.getAppId() == appId).findFirst().get();


									ViewCurrApplicationInfoController.showDialog(app.getAppId(), new DialogActionHandler() {
										@Override
										public void okCallback(Object data) {
											// A confirmed dialog reloads the first page, not the
											// page the user was on.
											loadData(0);
										}
									});

								});
								box.getChildren().addAll(link);

								setGraphic(box);
							} else {
								setGraphic(null);
							}
						}
					}
				};
				return tableCell;
			}
		});


		// The first fetch runs only after the defaults and the page listener are in place, so it
		// uses the default date range.
		loadData(0);

	}


	public void loadData(int pageIndex) {

		DialogController.showLoadDialog("正在拼命加载数据，请稍等");
		// The pagination index starts at 0 and the request page starts at 1, so index 0 asks for
		// page 1 with 30 rows.
		KoclaOrderQuery<TbApplication> pageRequest = new KoclaOrderQuery<>(pageIndex + 1, 30);

		String startDateStr = startDate.getValue() == null ? null : startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
		// Sends the day after the chosen end date, so day N goes out as day N+1 and a month's last
		// day rolls over to the next month's first.
		String endDateStr = endDate.getValue() == null ? null : endDate.getValue().plusDays(1).format(CalendarUtils.DATE_FORMATTER);

		ExecutorsUtils.getInstance().execute(new FxTask<PageResult<TbApplication>>() {

			@Override
			protected PageResult<TbApplication> call() {

				String className = classNameTextField.getText();
				String operatorName = operatorNameTextField.getText();
				CurrApplicationState auditStateKey = stateTypeQuery.getSelectionModel().getSelectedItem();

				// Blank or whitespace-only text adds no filter; other text matches by containment.
				if (className.trim().length() > 0) {
					pageRequest.addFilter("teachClass.className", className, "contains");
				}
				if (operatorName.trim().length() > 0) {
					pageRequest.addFilter("auditPerson.realName", operatorName, "contains");
				}
				// With no state selected, or with the catch-all entry selected, no state filter is
				// added.
				if (auditStateKey != null && !"全部".equals(auditStateKey.getValue())) {
					pageRequest.addFilter("auditState", auditStateKey.getKey(), "eq");
				}

				pageRequest.setStartDate(startDateStr);
				pageRequest.setEndDate(endDateStr);

				pageRequest.addFilter("school.schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId(), "eq");

				return httpService.pagedTbApplication(pageRequest);

			}

			@Override
			protected void finished(PageResult<TbApplication> pageResult) {
				closeDialog();
				// The page count comes from the total and the request's page size of 30, so, for
				// example, 61 results would give 3 pages.
				pagination.setCurrentPageCount(pageResult.getPageCount(pageRequest.getPageSize()), pageResult.getTotalElements());
				tbApplications.setAll(pageResult.getContent());
			}

			@Override
			protected void failed() {
				// Closes the loading dialog on failure too, so it does not stay on screen; the
				// table keeps its old rows.
				closeDialog();
			}
		});
	}

	// 关闭对话框
	protected void closeDialog() {
		KoalaApplication.hideModalMessage();
	}

	/**
	 * 刷新数据
	 *
	 * @param event
	 */
	@FXML
	public void handleRefreshButtonAction(ActionEvent event) {
		loadData(pagination.getCurrentPageIndex());
	}

	/**
	 * 查询数据
	 *
	 * @param event
	 */
	@FXML
	public void handleQueryButtonAction(ActionEvent event) {
		// Moving off a non-zero page fires the page listener, which loads page 0. On page 0 the
		// index does not change and no event fires, so the load is called directly.
		if (pagination.getCurrentPageIndex() != 0) {
			pagination.setCurrentPageIndex(0);
		} else {
			loadData(0);
		}
	}

	/**
	 * 查询数据
	 *
	 * @param event
	 */
	@FXML
	public void handleQueryKeyAction(KeyEvent event) {
		if (event.getCode() == KeyCode.ENTER) {
			// Passing null is harmless because the query handler never reads its event.
			handleQueryButtonAction(null);
		}
	}

}
