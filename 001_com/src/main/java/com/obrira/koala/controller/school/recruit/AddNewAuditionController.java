/*
 * Runs a modal dialog that enrolls one student in a trial class. The user picks a teaching method,
 * then a course, then a class, ticks curriculum rows and adjusts pricing; saving builds one
 * StudentReport and posts it with the ticked curriculum IDs. Each server call runs through
 * ExecutorsUtils as an FxTask: call() makes the httpService request and finished() updates the
 * controls. Listeners on the buy-count, price and coupon spinners keep the due amount and ratios
 * in step, and buyCountflag stops the row-check listeners and the buy-count listener from driving
 * each other in a loop. After a successful save, a non-zero orderId triggers an order-status
 * update before the dialog closes.
 */
package com.obrira.koala.controller.school.recruit;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.IntegerSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.Formula;
import com.obrira.koala.entity.KoclaOrderInfo;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentCurriculum;
import com.obrira.koala.entity.StudentReport;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.ClassVo;
import com.obrira.koala.vo.CurriculumVo;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * 添加试听学员
 */
public class AddNewAuditionController extends DialogController implements Initializable {
	@FXML
	private Label studentName, studentCode, walletCode;
	@FXML
	private RadioButton oneTime, team, normal;
	@FXML
	private ComboBox<Course> courseComboBox;
	@FXML
	private ComboBox<ClassVo> classComboBox;
	@FXML
	private Label clasInfo;// 班级信息
	@FXML
	private DoubleSpinner factPrice, discountNum, couponMoney, presentNum, rewardNum, lowestMoney, commissionPrice; // 实收单价,现金折扣率,赠送金额,赠送比,提成比率,最低工资,提成金额
	@FXML
	private Label unitPrice;// 课程单价
	@FXML
	private IntegerSpinner buyCount;// 购买课时数
	@FXML
	private Label dueMoney, classCashNum, beginMonth;// 应收金额
	@FXML
	private TableColumn checkBoxColumn;
	@FXML
	private ComboBox<String> curriculumState;
	@FXML
	private Label commission;
	@FXML
	private TableView<CurriculumVo> curcTable;
	@FXML
	private Label selectedCount;// 购买课时数 界面 已选中
	@FXML
	private CheckBox checkAll;// 全选

	@FXML
	private TableColumn tName;

	/**
	 * Class chosen in classComboBox; while it is null, reloadStudentCourses fetches nothing and
	 * the table ends up empty.
	 */
	private ClassVo teachClassSelect; // 教学班
	/**
	 * Backing list bound to curcTable in initialize; the row listeners, the buy-count listener and
	 * the save handler all read its checked flags.
	 */
	private ObservableList<CurriculumVo> curriculumsList = FXCollections.observableArrayList();
	/**
	 * Filled by the save handler with the checked rows and used only to test whether the selection
	 * is empty.
	 */
	private List<CurriculumVo> checkCourses; // 存放课程
	private ValidationSupport validationSupport = new ValidationSupport();
	@FXML
	private Button submitBtn;
	/**
	 * Set to 0, 1 or 2 by the three radio handlers and passed to the course query in loadCourse.
	 */
	private Integer teachMethod = 0; // 教学方式
	private Student student;// 学生
	/**
	 * Re-entrancy guard. While true, a row-check listener does not write buyCount, and the
	 * buy-count listener does not re-tick rows.
	 */
	private boolean buyCountflag = false;
	/**
	 * Set by showDialog. Non-zero means a successful save goes on to updateOrderStatus; zero
	 * closes the dialog straight away.
	 */
	private int orderId;
	/**
	 * Holds the order returned by a successful updateOrderStatus.
	 */
	private KoclaOrderInfo koclaOrderInfo;

	/**
	 * Runs once after FXML injection. It fills the state filter, binds the table, sets defaults,
	 * registers the required-field validators, starts the course load with the default teaching
	 * method and attaches the spinner listeners.
	 */
	public void initialize(URL location, ResourceBundle resources) {
		curriculumState.getItems().addAll(new String[] { "\u5168\u90e8", "\u672a\u6d88\u8017", "\u5f85\u5ba1\u6838", "\u5df2\u6d88\u8017", "\u5ba1\u6838\u4e0d\u901a\u8fc7" });
		LocalDate.now();
		curcTable.setItems(curriculumsList);
		selectedCount.setText("0");
		// Starting reward rate, kept until loadFormula replaces it with the course formula's rate.
		rewardNum.setValue(100.0);
		// Submit stays disabled until a row listener or the check-all handler finds at least one
		// checked row.
		submitBtn.setDisable(true);
		couponMoney.setDisable(true);
		presentNum.setDisable(true);
		discountNum.setDisable(true);
		factPrice.setDisable(true);
		checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn)); // 为表格添加 CheckBox

		ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
		validationSupport.setValidationDecorator(cssDecorator);
		validationSupport.registerValidator(courseComboBox, Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(classComboBox, Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(factPrice, Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(discountNum, Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(rewardNum, Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(lowestMoney, Validator.createEmptyValidator("必填项"));
		// Applies the style-class decoration to every registered control at once, so required
		// fields are marked before the user edits anything.
		validationSupport.redecorate();
		loadCourse(); // 加载科目
		factPriceValueProperty();
		buyCountValueProperty();
		couponMoneyValueProperty();
		// Renders each text in a centred Label with a wrapped tooltip capped at 400 px, so long
		// names can be read in full.
		tName.setCellFactory(new Callback<TableColumn<ChargeRecord, String>, TableCell<ChargeRecord, String>>() {
			@Override
			public TableCell<ChargeRecord, String> call(TableColumn<ChargeRecord, String> param) {
				TableCell<ChargeRecord, String> tableCell = new TableCell<ChargeRecord, String>() {
					@Override
					protected void updateItem(String remarkText, boolean empty) {
						super.updateItem(remarkText, empty);
						// Cells are reused while scrolling, so an empty or null cell must drop the
						// text and graphic left by its previous row.
						if (empty || remarkText == null) {
							setText(null);
							setGraphic(null);
						} else if (remarkText != null) {
							// 设置tooltip 可以看全班级名称
							Label textField = new Label(remarkText);
							Tooltip tooltip = new Tooltip();
							tooltip.setText(remarkText);
							tooltip.setWrapText(true);
							tooltip.setMaxWidth(400);
							tooltip.setStyle("-fx-background-color:#0984df;-fx-font-size:12px");
							textField.setTooltip(tooltip);
							textField.setAlignment(Pos.CENTER);
							textField.setTextAlignment(TextAlignment.CENTER);
							textField.setPrefWidth(300);
							setGraphic(textField);
						}
					}
				};
				return tableCell;
			}
		});
	}

	/**
	 * 选择教学方式
	 */
	@FXML
	public void handleOneAction(ActionEvent event) {
		// 获取点击的单选框.
		boolean checked = oneTime.isSelected();
		// Acts only when the button is selected. It switches the teaching method and refills the
		// course list for it.
		if (checked) {
			teachMethod = 0;
			loadCourse();
		}
	}

	@FXML
	public void handleTeamAction(ActionEvent event) {
		// 获取点击的单选框.
		boolean checked = team.isSelected();
		if (checked) {
			teachMethod = 1;
			loadCourse();
		}
	}

	@FXML
	public void handleNoramlAction(ActionEvent event) {
		// 获取点击的单选框.
		boolean checked = normal.isSelected();
		if (checked) {
			teachMethod = 2;
			loadCourse();
		}
	}

	/**
	 * Empties the course box at once and refills it when the fetch returns. A null or empty result
	 * leaves the box empty.
	 */
	private void loadCourse() {
		courseComboBox.getItems().clear();

		ExecutorsUtils.getInstance().execute(new FxTask<List<Course>>() {
			@Override
			protected List<Course> call() {
				// 加载科目下拉框
				return httpService.getCourseByTeachMethodAdStu(teachMethod, SchoolLauncher.getInstance().getSchool().getSchoolId());
			}

			@Override
			protected void finished(final List<Course> courses) {
				if (null != courses && courses.size() > 0) {
					courseComboBox.getItems().setAll(courses);
				}
			}
		});
	}

	/**
	 * Loads the FXML beside this class and sets orderId, the student and the handler before
	 * showing it modally. Any failure is printed and no dialog is shown.
	 */
	public static void showDialog(Student student, int orderId, DialogActionHandler actionHandler) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(AddNewAuditionController.class.getResource("AddNewAuditionClass.fxml"));
			BorderPane vBox = (BorderPane) fxmlLoader.load();
			AddNewAuditionController controller = fxmlLoader.getController();
			controller.orderId = orderId;
			controller.setStudent(student);
			controller.setDialogActionHandler(actionHandler);
			KoalaApplication.showModalMessage(vBox);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 设置学生选中数据并进行查询
	 */
	public void setStudent(final Student studentParam) {
		// The passed student is stored at once so that loadTeacherClass can use its ID before the
		// server copy arrives; finished then replaces it with the server copy.
		student = studentParam;
		ExecutorsUtils.getInstance().execute(new FxTask<Student>() {
			@Override
			protected Student call() {
				return httpService.getStudenByStudentId(studentParam.getStudentId());
			}

			@Override
			protected void finished(final Student studentReturn) {
				student = studentReturn;
				studentCode.setText(student.getStudentCode());
				studentName.setText(student.getStudentName());
				// 学生已建立学籍时显示账户余额
				if (student.getStudentWallet() != null) {
					// Balance is shown with two decimals; a student without a wallet gets a prompt
					// text instead.
					walletCode.setText(DoubleMathUtil.keepTwoAfterPoint(student.getStudentWallet().getBalance(), 2));
				} else {
					walletCode.setText("请给学员建立学籍");
				}
			}
		});
	}

	/**
	 * 查询按钮 加载学生可报名课程列表
	 */
	@FXML
	public void handleQueryButtonAction(ActionEvent event) {
		// Rebuilds the curriculum table for the current class, using the current state filter.
		reloadStudentCourses();
	}

	/**
	 * 加载科目信息 初始 科目信息应该包含 课程及 单价
	 */
	@FXML
	public void selectedCourse(ActionEvent event) {
		// Selecting a course resets the deduction label, shows the unit price and starts the class
		// and formula loads. The two loads run as separate tasks.
		Course course = courseComboBox.getSelectionModel().getSelectedItem();
		if (course != null) {
			clasInfo.setText("");
			// 单价
			unitPrice.setText(course.getUnitPrice() + "");
			// Discount is the paid price over the list price. For example, paid 80 and unit 100
			// give 0.8. It is skipped while the paid price is 0.
			if (factPrice.getValue() > 0.0) {
				// 赛选折扣率
				discountNum.setValue(factPrice.getValue() / course.getUnitPrice());
			}
			// 加载班级
			loadTeacherClass(course.getCourseId());
			// 加载公式
			loadFormula(course.getCourseId(), SchoolLauncher.getInstance().getSchool().getUuid());
		}
	}

	/**
	 * Copies the reward rate and commission price from the course formula. Each of those spinners
	 * is editable only when its status flag equals 1.
	 */
	private void loadFormula(final int courseId, final String schoolUuid) {
		ExecutorsUtils.getInstance().execute(new FxTask<Formula>() {
			@Override
			protected Formula call() {
				// 加载课程计算公式
				return httpService.getFormulaBySchoolId(courseId, schoolUuid);
			}

			@Override
			protected void finished(final Formula formula) {
				// 课时计算公式
				rewardNum.setValue(formula.getRewardRate());
				commissionPrice.setValue(formula.getCommissionPrice());
				if (formula.getCommStatu() == 1)
					commissionPrice.setDisable(false);
				else
					commissionPrice.setDisable(true);
				if (formula.getRateStatu() == 1)
					rewardNum.setDisable(false);
				else
					rewardNum.setDisable(true);
			}
		});
	}

	private void loadTeacherClass(final int courseId) {
		// Query map keys and the class state "0" are sent to the server exactly as written here.
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
		params.put("couresId", courseId);
		params.put("classState", "0");
		params.put("studnetId", student.getStudentId());
		classComboBox.getItems().clear();
		ExecutorsUtils.getInstance().execute(new FxTask<List<ClassVo>>() {
			@Override
			protected List<ClassVo> call() {
				// 查询班级
				return httpService.findTeacherClassByStudent(params);
			}

			@Override
			protected void finished(final List<ClassVo> classVos) {
				if (null != classVos && classVos.size() > 0) {
					classComboBox.getItems().setAll(classVos);
				}
			}
		});
	}

	/**
	 * 选择班级时，显示扣费方式，同时显示可排课程
	 */
	@FXML
	public void selectedTeachClass(ActionEvent actionEvent) {
		ClassVo classVo = classComboBox.getSelectionModel().getSelectedItem();
		if (classVo != null) {
			// Deduction method 1 shows one label; any other value shows the other.
			clasInfo.setText(classVo.getDeductMethod() == 1 ? "预扣费" : "课次扣费");
		}
		// 加载选中班级信息
		teachClassSelect = classComboBox.getSelectionModel().getSelectedItem();
		reloadStudentCourses();
	}

	/**
	 * 加载学生可报名的课程列表信息
	 */
	private void reloadStudentCourses() {
		// call() fetches the rows already scheduled for the student and every curriculum of the
		// class. finished() numbers the rows, attaches listeners, drops rows already scheduled and
		// applies the state filter.
		ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumVo>>() {
			// Carries the first query's result from call() on the worker into finished().
			private List<StudentCurriculum> studentCurriculumList = new ArrayList<StudentCurriculum>();

			@Override
			protected List<CurriculumVo> call() {
				if (null != teachClassSelect) {
					// 通过班级ID查询学生已经排了那些课
					studentCurriculumList = httpService.findStudentCurriculumByStudentIdAndClassId(student.getStudentId(), teachClassSelect.getClassId());
					// 通过班级ID获取所有的课程，返回的Curriculum课程
					return httpService.getCourseViewsByClassId(teachClassSelect.getClassId());
				}
				return null;
			}

			@Override
			protected void finished(final List<CurriculumVo> curriculums) {
				if (null != curriculums && curriculums.size() > 0) {
					int rowNum = 0;
					for (CurriculumVo bean : curriculums) {
						rowNum++;
						// Row numbers start at 1 in server order and are assigned before any row
						// is removed.
						bean.setRowNum(rowNum);
						// Each row change recounts the checked rows and their class time across
						// the whole table. For example, with rows of 2, 3 and 1 hours, ticking the
						// first and third gives count 2 and total 3; the total is shown and copied
						// to buyCount under the guard.
						bean.checkedProperty().addListener(new ChangeListener<Boolean>() {
							@Override
							public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
								int count = 0;
								int allCount = 0;
								// 统计已选课程数及课时数，并同步全选框状态
								for (CurriculumVo c : curriculumsList) {
									if (c.getChecked()) {
										count++;
										allCount += c.getClassTime();
									}
								}
								selectedCount.setText(allCount + "");
								if (!buyCountflag) {
									buyCountflag = true;
									buyCount.setValue(allCount);
									buyCountflag = false;
								}
								// Check-all follows the rows: selected only when every row is
								// checked.
								if (count != curriculumsList.size()) {
									checkAll.setSelected(false);
								} else {
									checkAll.setSelected(true);
								}
								// 有选中的课程才可以排课
								if (count == 0) {
									submitBtn.setDisable(true);
								} else {
									submitBtn.setDisable(false);
								}
							}
						});
					}
				}
				// Cleared only after the listeners are attached, so the rows re-added below
				// already carry them.
				curriculumsList.clear();
				if (null != curriculums) {
					// 剔除学生已经排过的课程
					Set<String> mccIds = new HashSet<String>();
					List<StudentCurriculum> studentCurriculums = new ArrayList<StudentCurriculum>();
					if (studentCurriculumList != null && studentCurriculumList.size() > 0) {
						if (studentCurriculumList.get(0).getMccId() != null) {
							for (StudentCurriculum sc : studentCurriculumList) {
								if (!mccIds.contains(sc.getMccId())) {
									studentCurriculums.add(sc);
									mccIds.add(sc.getMccId());
								}
							}
						} else {
							studentCurriculums = studentCurriculumList;
						}
					}
					// When a row matches a scheduled record it is removed and i steps back, so the
					// row that slides into that index is still checked. For example, with IDs a,
					// b, c and scheduled b, removing b at index 1 makes c the next row examined.
					for (int i = 0; i < curriculums.size(); i++) {
						// 课程不存在学生排课课程列表中
						if (studentCurriculums != null && studentCurriculums.size() > 0) {
							for (StudentCurriculum sc : studentCurriculums) {
								if (studentCurriculums.get(0).getMccId() != null) {
									if (curriculums.size() > 0 && sc.getMccId().equals(curriculums.get(i).getId())) {
										curriculums.remove(curriculums.get(i));
										i--;
										break;
									}
								} else {
									// Without mccIds, the curriculum's numeric ID is turned into a
									// string to compare with the row ID.
									if (String.valueOf(sc.getCurriculum().getCurcId()).equals(curriculums.get(i).getId())) {
										curriculums.remove(curriculums.get(i));
										i--;
										break;
									}
								}
							}
						}
					}
					// 按照课程状态筛选课程
					if (null == curriculumState.getValue() || curriculumState.getValue().equals("全部")) {
						curriculumsList.addAll(curriculums);
					} else {
						for (CurriculumVo cv : curriculums) {
							if (cv.getAuditState().equals(curriculumState.getValue())) {
								curriculumsList.add(cv);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 选中课程
	 */
	private void buyCountValueProperty() {
		// When the user changes the buy count, all rows are unticked and then ticked in table
		// order while the remaining hours cover each row, stopping at the first row that does not
		// fit. For example, 4 hours with rows of 2, 3 and 1 ticks only the first; the 3-hour row
		// stops the loop before the 1-hour row.
		buyCount.valueProperty().addListener(new ChangeListener<Integer>() {
			@Override
			public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
				if (!buyCountflag) {
					buyCountflag = true;
					if (curriculumsList.size() > 0) {
						int classTimes = newValue;
						for (CurriculumVo c : curriculumsList) {
							// Each setChecked fires that row's listener. With the guard up, the
							// listener updates the count label and submit button but leaves
							// buyCount alone.
							c.setChecked(false);
						}
						for (int i = 0; i < curriculumsList.size(); i++) {
							CurriculumVo cv = curriculumsList.get(i);
							if (classTimes < cv.getClassTime()) {
								break;
							}
							cv.setChecked(true);
							classTimes -= cv.getClassTime();
						}
					}
					buyCountflag = false;
				}
				// Runs whether or not the guard was up: due = paid price × hours − coupon. For
				// example, 80 × 4 − 20 gives 300.0.
				double value = (factPrice.getValue() * buyCount.getValue()) - couponMoney.getValue();

				dueMoney.setText(value + "");
			}
		});
	}

	private void couponMoneyValueProperty() {
		// The present ratio is coupon over paid price, so 40 against 80 gives 0.5. It is skipped
		// while the price is 0, and the due amount is then recomputed.
		couponMoney.valueProperty().addListener(new ChangeListener<Double>() {
			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
				if (factPrice.getValue() > 0.0) {
					presentNum.setValue(couponMoney.getValue() / factPrice.getValue());
				}
				double value = (factPrice.getValue() * buyCount.getValue()) - couponMoney.getValue();

				dueMoney.setText(value + "");
			}
		});
	}

	private void factPriceValueProperty() {
		factPrice.valueProperty().addListener(new ChangeListener<Double>() {
			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
				// Recomputes the due amount with the same formula as the other two listeners, then
				// the discount ratio.
				double value = (factPrice.getValue() * buyCount.getValue()) - couponMoney.getValue();
				dueMoney.setText(value + "");
				// Expects the unit-price label to hold a number; selectedCourse writes it from the
				// chosen course.
				if (Double.valueOf(unitPrice.getText()) > 0.0) {
					discountNum.setValue(factPrice.getValue() / Double.valueOf(unitPrice.getText()));
				}
			}
		});
	}

	@FXML
	public void handleSaveButtonAction(ActionEvent actionEvent) {
		// Takes the checked rows of the filtered table only. With none checked, a warning is shown
		// and check-all is cleared.
		checkCourses = curriculumsList.stream().filter(CurriculumVo::getChecked).collect(Collectors.toList());
		if (null == checkCourses || checkCourses.size() == 0) {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择至少一行再操作!").showWarning();
			checkAll.setSelected(false);
			return;
		}
		List<String> curcIds = new ArrayList<String>();
		for (CurriculumVo curriculumVo : curriculumsList) {
			if (curriculumVo.getChecked()) {
				curcIds.add(curriculumVo.getId());
			}
		}
		ClassVo classVo = classComboBox.getSelectionModel().getSelectedItem();
		List<StudentReport> studentReportList = new ArrayList<StudentReport>();
		// The paid unit price is used only for the confirmation text.
		double receivableFee = factPrice.getValue();
		// Nothing is sent unless validation passes and the user picks the confirm action;
		// cancelling leaves the form as it was.
		if (validateForm(classVo)) {
			StringBuffer messge = new StringBuffer("");
			messge.append("确定以课时单价： ").append(DoubleMathUtil.keepTwoAfterPoint(receivableFee, 2)).append("元为 ").append(student.getStudentName()).append(" 试听报读 ").append(classVo.getClassName()).append("吗？");
			Action act = new DialogAction("确定");
			Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message(messge.toString()).actions(act, new DialogAction("取消")).showConfirm();
			if (action.equals(act)) {
				// Disabled before the request so the same enrolment cannot be posted twice while
				// it runs.
				submitBtn.setDisable(true);
				StudentReport studentReport = getStudentReportInfo(new StudentReport(), classVo);
				studentReportList.add(studentReport);
				SaveStudentClass(studentReportList, curcIds);
			}
		}
	}

	/**
	 * 全选按钮
	 */
	@FXML
	public void handleCheckAllAction(ActionEvent event) {
		// 获取点击的复选框.
		boolean checked = ((CheckBox) event.getTarget()).isSelected();
		for (CurriculumVo c : curriculumsList) {
			c.setChecked(checked);
		}
		int count = 0;
		if (checked) {
			for (CurriculumVo vo : curriculumsList) {
				count += vo.getClassTime();
			}
			selectedCount.setText(count + "");
			buyCount.setValue(count);
		} else {
			selectedCount.setText("0");
			buyCount.setValue(0);
		}
		if (count == 0) {
			submitBtn.setDisable(true);
		} else {
			submitBtn.setDisable(false);
		}
	}

	/**
	 * Copies the current control values into the report. The receipts fee is parsed back from the
	 * due-amount label, so it equals the last value a listener wrote. Hour type 1, consume type 4
	 * and enabled 0 are fixed for this dialog.
	 */
	private StudentReport getStudentReportInfo(StudentReport studentReport, ClassVo classVo) {
		int bugHourValue = buyCount.getValue();// 购买课时数
		double factPriceValue = factPrice.getValue();// 实收单价
		double discountNumValue = discountNum.getValue();// 现金折扣率
		double dueMoneyValue = Double.parseDouble(dueMoney.getText());// 应收金额
		double couponMoneyValue = couponMoney.getValue();// 优惠券赠送金额
		presentNum.getValue().doubleValue();
		// StudentReport
		studentReport.setStudentId(student.getStudentId());
		studentReport.setClassId(classVo.getClassId());
		studentReport.setReportDate(CalendarUtils.localDateToDate(LocalDate.now()));
		studentReport.setHourPrice(factPriceValue); // 课程时间单价
		studentReport.setBugHour(bugHourValue);
		studentReport.setHourType(1);
		studentReport.setConsumeType(4);
		studentReport.setDeductMethod(classVo.getDeductMethod());
		studentReport.setReceiptsFee(dueMoneyValue);
		studentReport.setRewardRatio(rewardNum.getValue());// 提成比率
		studentReport.setCommissionPrice(commissionPrice.getValue());// 提成金额
		studentReport.setDiscount(discountNumValue);
		studentReport.setCouponMoney(couponMoneyValue);
		studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
		studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
		studentReport.setCreateDate(new Date());
		studentReport.setEnabled(0);
		studentReport.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
		studentReport.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
		studentReport.setCreateDate(new Date());
		studentReport.setMinimumWage(lowestMoney.getValue());
		studentReport.setPresentNum(presentNum.getValue());

		studentReport.setBeginDate(new Date());
		return studentReport;
	}

	/**
	 * 添加学生编班
	 * 
	 * @param studentReportList 报读信息
	 * @param curcIds 选中的课程ID
	 */
	private void SaveStudentClass(final List<StudentReport> studentReportList, final List<String> curcIds) {
		// The task is given submitBtn. On success the handler is called with null, and then either
		// the order update runs or the dialog closes.
		ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<StudentReport>>(submitBtn) {
			@Override
			protected ExecuteResult<StudentReport> call() {
				super.call();
				ExecuteResult<StudentReport> result = httpService.addStudentReportByList(studentReportList, curcIds);
				return result;
			}

			@Override
			protected void finished(final ExecuteResult<StudentReport> studentExecuteResult) {
				showMessage(studentExecuteResult.getResultCode(), "报读班级失败，此班级座位已满或此学员已报读此班级", "报读班级成功");
				if (studentExecuteResult.getResultCode() == ResultCode.SUCCESS) {
					if (dialogActionHandler != null) {
						dialogActionHandler.okCallback(null);
					}
					if (orderId != 0) {
						updateOrderStatus();
					} else {
						closeDialogAll();
					}
				} else {
					// Submit is re-enabled only for this exact server message; any other failure
					// leaves it disabled.
					if (studentExecuteResult.getMessage().equals("学生排课重复，请重新排课！")) {
						submitBtn.setDisable(false);
					}
				}
			}
		});
	}

	/**
	 * Marks the order with status 4. On success it stores the result, closes the dialog and calls
	 * the handler again, this time with the order. On failure the dialog stays open.
	 */
	public void updateOrderStatus() {
		ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<KoclaOrderInfo>>() {
			@Override
			protected ExecuteResult<KoclaOrderInfo> call() {
				ExecuteResult<KoclaOrderInfo> result = httpService.updateOrderStatus(orderId, 4);
				return result;
			}

			@Override
			protected void finished(final ExecuteResult<KoclaOrderInfo> koclaOrderInfoExecuteResult) {
				if (koclaOrderInfoExecuteResult.getResultCode() == ResultCode.SUCCESS) {
					koclaOrderInfo = koclaOrderInfoExecuteResult.getResult();
					closeDialogAll();
					if (dialogActionHandler != null) {
						dialogActionHandler.okCallback(koclaOrderInfoExecuteResult.getResult());
					}
				}
			}
		});
	}

	/**
	 * 效验学员排班数据
	 */
	private boolean validateForm(ClassVo classVo) {
		// Passes only when no registered required field is empty and the extra report check also
		// passes.
		if (!validationSupport.isInvalid() && validationStudentReportForm(classVo))
			return true;
		return false;
	}

	/**
	 * 报读金额的额外校验，目前始终通过
	 */
	private boolean validationStudentReportForm(ClassVo classVo) {
		factPrice.getValue().doubleValue();
		return true;
	}
}
