/*
 * Dialog controller that lets staff pick students of a class and book them onto a set of already
 * scheduled lessons. One of the two static entry points loads the FXML, stores the lesson list and
 * calls setClassView, which counts the lesson hours and starts an asynchronous load of the class's
 * students into the table. Checkbox listeners keep the selected count, the select-all box and the
 * submit button in step with the rows. Submitting builds one StudentReport per checked student,
 * spanning the first to last lesson date, and sends them with the lesson ids in one background
 * request.
 */
package com.obrira.koala.controller.school.curriculum;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.teachclass.EditHourPriceController;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.entity.meta.CourseType;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.view.ClassView;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.controlsfx.dialog.Dialogs;

public class CourseArrangeAddStudentController extends DialogController implements Initializable {


	@FXML
	private Label dialogTitle;

	@FXML
	private Label studentsNum;

	@FXML
	private Label arrangeNum;

	@FXML
	private TableView<StudentClass> curcTable;

	@FXML
	private TableColumn checkBoxColumn;

	@FXML
	private CheckBox checkAll;

	@FXML
	private Button submitBtn;

	@FXML
	private Label selectedNumber;

	@FXML
	private DoubleSpinner factPrice;

	@FXML
	private Label dueMoney;

	@FXML
	private TableColumn operateColumn;

	/**
	 * Backing list of the table; the row index in this list is what updateColumnHourPrice
	 * addresses.
	 */
	private ObservableList<StudentClass> studentClasses = FXCollections.observableArrayList();

	private List<StudentClass> checkstudentClasses;

	/**
	 * Only one of these two lists is filled, by whichever entry point opened the dialog, and every
	 * reader picks one by the class's course type, so a MONTH class must come through
	 * showDialogForMonth.
	 */
	List<Curriculum> curriculumsList;

	List<MonthCurriculum> monthCurriculumsList;

	private ClassView classView;

	private StudentClass studentClass;

	private int classId;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Registered under its class name in the shared controller map so other code can look this
		// instance up.
		KoalaApplication.controllers.put(getClass().getName(), this);
		// For the teacher role the submit button is hidden, so this dialog becomes view only.
		if (Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole())) {
			submitBtn.setVisible(false);
		}
		curcTable.setItems(studentClasses);
		//初始化按钮
		submitBtn.setDisable(true);
		//构建选中按钮
		checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
		operateColumn.setCellFactory(param -> {
			TableCell<Curriculum, Integer> tableCell = new TableCell<Curriculum, Integer>() {
				@Override
				protected void updateItem(Integer studentId, boolean empty) {
					super.updateItem(studentId, empty);
					if (empty || studentId == null) {
						setText(null);
						setGraphic(null);
					} else if (studentId != null) {
						HBox box = new HBox();
						box.setAlignment(Pos.CENTER);
						box.setSpacing(10);
						box.setPadding(new Insets(0, 8, 0, 8));
						Hyperlink editLink = new Hyperlink("设置新课时单价");
						// Looks the row's student up by id in the table list and passes its list
						// index, name and current paid hour price to the price dialog.
						editLink.setOnAction(event->{
							StudentClass studentClass = studentClasses.stream().filter(e -> e.getStudentId() == studentId).collect(Collectors.toList()).get(0);
							int index=studentClasses.indexOf(studentClass);
							EditHourPriceController.showDialog(index,studentClass.getStudentName(),studentClass.getPaid());
						});
						box.getChildren().addAll(editLink);
						setGraphic(box);
					}
				}
			};
			return tableCell;
		});
		factPriceValueProperty();
	}

	private void reloadStudentCourses() {
		ExecutorsUtils.getInstance().execute(new FxTask<List<StudentClass>>() {
			@Override
			protected List<StudentClass> call() {
				return httpService.getStudentClassesByClassIdAndMoney(classId);
			}

			@Override
			protected void finished(List<StudentClass> classViews) {
				// A null or empty result leaves the table and the student count as they were.
				if (classViews != null && classViews.size() > 0) {
					for (StudentClass bean : classViews) {
						// Each listener is attached before the beans enter the table and recounts
						// the whole list, so any single tick updates the selected count, sets
						// select-all only when every row is checked, and enables submit only when
						// at least one is.
						bean.checkedProperty().addListener(new ChangeListener<Boolean>() {
							@Override
							public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
								int count = 0;
								int allCount = 0;
								for (StudentClass c : studentClasses) {
									if (c.isChecked()) {
										count++;

									}
									allCount++;
								}
								selectedNumber.setText(count + "");
								if (count != allCount) {
									checkAll.setSelected(false);
								} else {
									checkAll.setSelected(true);
								}
								if (count == 0) {
									submitBtn.setDisable(true);
								} else {
									submitBtn.setDisable(false);
								}
							}
						});
					}
					studentClasses.setAll(classViews);
					studentsNum.setText(classViews.size() + "");
				}
			}
		});
	}
	private void setClassView(ClassView classView) {
		this.classView = classView;
		// classId must be set before reloadStudentCourses, whose background call reads it.
		classId=classView.getClassId();
		//绘制列表数据（班级已知后）
		reloadStudentCourses();
		// The hour total is computed at once while the student load runs in the background; e.g.
		// three lessons of 2, 2 and 3 class hours show 7.
		int i = 0;
		if(classView.getCourseType().equals(CourseType.MONTH)){
			for (MonthCurriculum curriculum : monthCurriculumsList) {
				i = i + curriculum.getClassTime();
			}
		}else {
			for (Curriculum curriculum : curriculumsList) {
				i = i + curriculum.getClassTime();
			}
		}

		arrangeNum.setText(i + "");
		dialogTitle.setText(classView.getClassName());
	}

	@FXML
	public void handleCheckAllAction(ActionEvent event) {
		// Setting each row's flag also fires the per-row listeners; the recount below then yields
		// either zero or every row.
		boolean checked = ((CheckBox) event.getTarget()).isSelected();
		for (StudentClass c : studentClasses) {
			c.setChecked(checked);
		}
		int count = 0;
		for (StudentClass vo : studentClasses) {
			if (vo.isChecked()) {
				count++;
			}
		}
		selectedNumber.setText(count + "");
		if (count == 0) {
			submitBtn.setDisable(true);
		} else {
			submitBtn.setDisable(false);
		}
	}

	/**
	 * 监听应收金额
	 */
	private void factPriceValueProperty() {
		factPrice.valueProperty().addListener(new ChangeListener<Double>() {
			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
				// Due money is the entered hour price times the arranged hour total read back from
				// its label; e.g. 50.0 and "7" give 350.0.
				double value = factPrice.getValue() * Double.valueOf(arrangeNum.getText());
				dueMoney.setText(value + "");
			}
		});
	}

	/**
	 * 表格学生排课
	 * @param actionEvent
	 */
	public void handleArrangeAction(ActionEvent actionEvent) {
		// Re-checks the selection here, since the button can still be pressed by other means; an
		// empty selection warns and clears select-all.
		checkstudentClasses = studentClasses.stream().filter(StudentClass::isChecked).collect(Collectors.toList());
		if (null == checkstudentClasses || checkstudentClasses.size() == 0) {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
					.message("请选择至少一行再操作!").showWarning();
			checkAll.setSelected(false);
			return;
		}
		List<String> curcIds = new ArrayList<>();
		// Lesson ids are gathered before sorting, so they keep the order the caller passed in.
		if(classView.getCourseType().equals(CourseType.MONTH)) {
			for (MonthCurriculum curriculum : monthCurriculumsList) {
				curcIds.add(String.valueOf(curriculum.getMccId()));
			}
			// Sorting by lesson date is what lets getStudentReportInfo take the first and last
			// elements as the booking's begin and end dates.
			monthCurriculumsList = monthCurriculumsList.stream().sorted((e1, e2) -> e1.getCurriculumDate().compareTo(e2.getCurriculumDate())).collect(Collectors.toList());
		} else {
			for (Curriculum curriculum : curriculumsList) {
				curcIds.add(String.valueOf(curriculum.getCurcId()));
			}
			curriculumsList = curriculumsList.stream().sorted((e1, e2) -> e1.getCurriculumDate().compareTo(e2.getCurriculumDate())).collect(Collectors.toList());
		}
		List<StudentReport> studentReportList = new ArrayList<>();
		for (StudentClass studentClass : checkstudentClasses) {
			StudentReport	 studentReport = getStudentReportInfo(studentClass);
			studentReportList.add(studentReport);
		}
		// Disabled before the request to stop a second submit; saveStudentClass re-enables it when
		// the request finishes.
		submitBtn.setDisable(true);
		saveStudentClass(studentReportList, curcIds);

	}

	private void saveStudentClass(List<StudentReport> studentReportList, List<String> curcIds) {
		ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>(submitBtn) {
				@Override
				protected ExecuteResult<StudentReport> call() {
					super.call();
					ExecuteResult<StudentReport> result = httpService.addStudentReportByList2(studentReportList, curcIds);
					return result;
				}

				@Override
				protected void finished(ExecuteResult<StudentReport> studentExecuteResult) {

					// The first text is shown for a non-success code, naming a duplicate lesson as
					// the cause, and the second on success.
					showMessage(studentExecuteResult.getResultCode(), "学生排课失败，排课课次重复", "学生排课成功");
					// Only on success is the opener's callback run and the dialog closed; on
					// failure the dialog stays open with the same selection.
					if(studentExecuteResult.getResultCode()== ResultCode.SUCCESS) {
						if (dialogActionHandler != null) {
							dialogActionHandler.okCallback(null);
						}
						closeDialogAll();
					}
					submitBtn.setDisable(false);
				}

		});
	}


	/**
	 * Must run after handleArrangeAction has sorted the lesson list, because begin and end dates
	 * come from its first and last entries; an empty lesson list has no first entry to read.
	 */
	private StudentReport getStudentReportInfo(StudentClass studentClass){
		StudentReport studentReport=new StudentReport();
		Date startDate=null;
		Date endDate=null;
		if(classView.getCourseType().equals(CourseType.MONTH)) {
			startDate=monthCurriculumsList.get(0).getCurriculumDate();
			endDate=monthCurriculumsList.get(monthCurriculumsList.size()-1).getCurriculumDate();
		} else {
			startDate=curriculumsList.get(0).getCurriculumDate();
			endDate=curriculumsList.get(curriculumsList.size()-1).getCurriculumDate();
		}
		studentReport.setStudentId(studentClass.getStudentId());
		studentReport.setClassId(classView.getClassId());
		studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
		studentReport.setBeginDate(startDate);
		studentReport.setEndDate(endDate);
		studentReport.setHourPrice(studentClass.getPaid());
		// Remaining hours start equal to the bought hours, since no lesson of this booking has
		// been consumed yet.
		studentReport.setBugHour(studentClass.getBugHour());
		studentReport.setRestHour(studentClass.getBugHour());
		studentReport.setHourType(0);
		studentReport.setConsumeType(2);
		studentReport.setDeductMethod(classView.getDeductMethod());
		// Receivable uses the class's list unit price while receipts use the student's own paid
		// price; e.g. unit price 100, paid 80 and 10 bought hours give 1000 receivable and 800
		// received.
		studentReport.setReceivableFee(DoubleMathUtil.mul(classView.getUnitPrice(), studentClass.getBugHour()));
		studentReport.setReceiptsFee(DoubleMathUtil.mul(studentClass.getPaid(), studentClass.getBugHour()));
		studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
		studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
		studentReport.setCreateDate(new Date());
		studentReport.setUpdateDate(new Date());
		studentReport.setEnabled(0);
		studentReport.setRewardRatio(studentClass.getRewardRatio());
		return studentReport;
	}


	public static void showDialog(List<Curriculum> list, ClassView classView) {
		try {
			// The FXML is resolved next to this class, and the controller fields are filled only
			// after load so that initialize has already wired the table.
			FXMLLoader fxmlLoader = new FXMLLoader(CourseArrangeAddStudentController.class.getResource("CourseArrangeAddStudent.fxml"));
			BorderPane vBox = fxmlLoader.load();
			CourseArrangeAddStudentController controller = fxmlLoader.getController();
			// The lesson list is stored before setClassView, which reads it straight away to total
			// the hours.
			controller.curriculumsList = list;
			controller.setClassView(classView);
			KoalaApplication.showModalMessage(vBox);
		} catch (Exception ex) {
			// A load failure is only printed and no dialog appears.
			ex.printStackTrace();
		}
	}

	public static void showDialogForMonth(List<MonthCurriculum> list, ClassView classView) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(CourseArrangeAddStudentController.class.getResource("CourseArrangeAddStudent.fxml"));
			BorderPane vBox = fxmlLoader.load();
			CourseArrangeAddStudentController controller = fxmlLoader.getController();
			// Same flow as showDialog but fills the month lesson list, which setClassView reads
			// for MONTH classes.
			controller.monthCurriculumsList = list;
			controller.setClassView(classView);
			KoalaApplication.showModalMessage(vBox);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 子弹窗修改单价后,要同步修改table数据的方法
	 * @param index
	 * @param newHourPrice
	 */
	public void updateColumnHourPrice(int index,double newHourPrice) {
		// The index must refer to the current table list; the row object is changed in place.
		StudentClass studentClass = studentClasses.get(index);
		studentClass.setPaid(newHourPrice);
		// Re-setting the same element fires a replace change on the observable list, so the table
		// redraws the row with the new price.
		studentClasses.set(index, studentClass);
	}
}
