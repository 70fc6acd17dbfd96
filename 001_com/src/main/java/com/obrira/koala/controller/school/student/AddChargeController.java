/*
 * Implements the dialog that records a charge to one student, either to the student's own wallet
 * or to one of the student's class accounts. A static showDialog variant loads the FXML, sets
 * accountMethod, fills in the student, classes and pay types, and then shows the dialog modally.
 * Listeners on the main amount, the four optional extra amounts, the pay type, the remark and the
 * date keep limits and previews current as the user types. For an offline pay type, saving posts a
 * ChargeRecord in the background, and it can then open the enrolment dialog. For pay types "2",
 * "3" and "4" there are two steps: an order page loads in the WebView and supplies orderId and
 * codeUrl, and confirming then posts an ErpOrderInfo built from them.
 */
package com.obrira.koala.controller.school.student;

import com.alipay.api.internal.util.StringUtils;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.profile.ImportFileDialog;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.ErpOrderInfo;
import com.obrira.koala.entity.School;
import com.obrira.koala.entity.Student;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.StudentWallet;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.entity.meta.StudentChargeEnum;
import com.obrira.koala.quickPath.QuickPath;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.util.KoclaInterfaceUtil;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.ClassVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;
import org.json.JSONObject;
import org.w3c.dom.Document;

import retrofit.mime.TypedFile;

/**
 * dialogActionHandler, closeDialog, closeDialogAll, showMessage and setDialogActionHandler are not
 * declared here, so they come from DialogController.
 */
public class AddChargeController extends DialogController
		implements
			Initializable {

	/**
	 * Only money and payType are registered with this support. Both save handlers refuse to go on
	 * while isInvalid() is true.
	 */
	private ValidationSupport validationSupport = new ValidationSupport();

	@FXML
	private Label studentName;

	@FXML
	private Label studentLevel;

	@FXML
	private Label studentCode;

	@FXML
	private Label studentLevelLabel;// 家长会员等级混名

	@FXML
	private Label voucherLabel;// 预计代金额度

	@FXML
	private TextArea remark;

	@FXML
	private Label remarkNum;

	@FXML
	private Label remainMoney;

	@FXML
	private DoubleSpinner money;

	@FXML
	private ComboBox<PayTypeEnum> payType;

	@FXML
	private ComboBox<StudentChargeEnum> stuType;

	@FXML
	private Button saveBtn;

	@FXML
	private Button saveByReportBtn;

	@FXML
	private Button printBtn;

	@FXML
	private Button lastBtn;

	@FXML
	private Button upLoadImag;

	@FXML
	private Label title;

	@FXML
	private TabPane curriculumTab;

	@FXML
	private WebView orderView;

	@FXML
	private Label moneyText;

	@FXML
	private DatePicker createDate;
	/**
	 * Set by setStudentInfo. save() temporarily overwrites its name and its extra-amount fields
	 * while the charge request runs.
	 */
	private Student student;
	/**
	 * Neither orderId nor codeUrl is set until the order page loaded by unifiedorder has finished.
	 * saveInfo sends both values, so the "next" step has to come first.
	 */
	private String orderId;// 销售订单号
	private String codeUrl;// 充值二维码
	/**
	 * Chosen in handleSelectButtonAction. save() uploads it only after the charge record is
	 * created; saveInfo does not send it.
	 */
	private File imageFile;

	// 扩展
	@FXML
	CheckBox studyMoneyCox;
	@FXML
	CheckBox foodMoneyCox;
	@FXML
	CheckBox suppliesMoneyCox;
	@FXML
	CheckBox otherMoneyCox;

	@FXML
	private DoubleSpinner studyMoney;
	@FXML
	private DoubleSpinner foodMoney;

	@FXML
	private DoubleSpinner suppliesMoney;

	@FXML
	private DoubleSpinner otherMoney;

	@FXML
	private Label classLabel;

	@FXML
	private Label studentClassLabel;

	@FXML
	private Label voucherMoney;

	@FXML
	private ComboBox<ClassVo> studentClass;

	@FXML
	private ToggleButton studentAccount;

	@FXML
	private ToggleButton classAccount;

	/**
	 * Assigned by each showDialog before setStudentInfo runs, because setStudentInfo reads it to
	 * choose the balance it shows. It also filters the pay type list and picks accountType 1 or 2
	 * on the saved record.
	 */
	private Integer accountMethod = 0;
	// 1: 班级账户 0 : 学员账户
	private String familyAccount;// 家长账号

	/**
	 * The class that loadTeacherClass preselects once the class list arrives. showDialog2 never
	 * assigns it.
	 */
	private int classId;

	/**
	 * Read once in initialize. It decides whether the voucher preview listener is installed and
	 * whether setStudentInfo shows the member level.
	 */
	private int state;// 家长会员参数配置 0是不开启，1是开启

	@FXML
	private ImageView chargeImage;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Putting both account buttons in one group makes them mutually exclusive, with the
		// student account selected at start.
		ToggleGroup toggleGroup = new ToggleGroup();
		studentAccount.setToggleGroup(toggleGroup);
		studentAccount.setSelected(true);
		classAccount.setToggleGroup(toggleGroup);
		// 家长版配置情况
		state = RestFactory.getInstance().getHttpService().checkCropIsJoin();
		// The back and print buttons belong to the order step and are shown only after "下一步" moves
		// to tab 1.
		lastBtn.setVisible(false);
		printBtn.setVisible(false);
		curriculumTab.getSelectionModel().select(0);
		ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
		validationSupport.setValidationDecorator(cssDecorator);
		// Empty validators mark these two controls as required. The four extra amounts have no
		// validator.
		validationSupport.registerValidator(money, Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(payType, Validator.createEmptyValidator("必填项"));
		// The charge date defaults to today. The date listener below limits how far back it can be
		// moved.
		createDate.setValue(CalendarUtils.dateToLocalDate(new Date()));
		remark.setWrapText(true);
		payType.getSelectionModel().select(0);
		// This listener and the four below it all rerun limitMoneyByPaytype, so the pay-type limit
		// is checked against the total of all five amounts after every edit.
		money.valueProperty().addListener(new ChangeListener<Double>() {
			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
				limitMoneyByPaytype();
			}
		});
		studyMoney.valueProperty().addListener(new ChangeListener<Double>() {
			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
				limitMoneyByPaytype();
			}
		});
		foodMoney.valueProperty().addListener(new ChangeListener<Double>() {
			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
				limitMoneyByPaytype();
			}
		});
		suppliesMoney.valueProperty().addListener(new ChangeListener<Double>() {
			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
				limitMoneyByPaytype();
			}
		});
		otherMoney.valueProperty().addListener(new ChangeListener<Double>() {
			@Override
			public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
				limitMoneyByPaytype();
			}
		});
		// 初始扩展设置
		studyMoney.setVisible(false);
		foodMoney.setVisible(false);
		suppliesMoney.setVisible(false);
		otherMoney.setVisible(false);
		// The counter starts at the full allowance of 255 characters, matching the cap the
		// listener below enforces.
		remarkNum.setText("还可以输入：255 个字符");
		// Caps the remark at 255 characters by putting back the previous text. When the new text
		// is empty or null, the counter is left unchanged.
		remark.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (StringUtils.areNotEmpty(newValue)) {
					// Example: typing 250 characters shows 5 remaining. Pasting up to 256
					// characters restores the old text and shows 0.
					if (newValue.length() > 255) {
						remarkNum.setText("还可以输入：0 个字符");
						remark.setText(oldValue);
					} else {
						remarkNum.setText("还可以输入：" + (255 - newValue.length()) + " 个字符");
					}
				}
			}
		});

		// Rejects a back-dated charge older than the school's limitDay. It fetches the school on
		// every date change and puts back the previous date when the new one is too old.
		createDate.valueProperty().addListener(new ChangeListener<LocalDate>() {
			@Override
			public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
				School school = RestFactory.getInstance().getHttpService().getTeachPlaceById(SchoolLauncher.getInstance().getSchool().getSchoolId());
				// A missing limitDay is treated as 0. The limit is then today's midnight, so the
				// check below rejects any earlier day.
				int limitDay = school.getLimitDay() == null ? 0 : school.getLimitDay();
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					// Formatting and then reparsing with a date-only pattern drops the time of
					// day, so the limit is a midnight boundary.
					calendar.setTime(sdf.parse(sdf.format(new Date())));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				calendar.add(Calendar.DAY_OF_MONTH, -limitDay);
				Date limitDate = calendar.getTime();
				Date selectedDate = CalendarUtils.localDateToDate(newValue);
				// Example: with limitDay 3, the limit is midnight three days ago. A date four days
				// back is before it, so the error is shown and oldValue is restored.
				if (selectedDate.before(limitDate)) {
					Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("当前教学点限制，只允许补录 " + limitDay + " 天内的营收").showError();
					createDate.setValue(oldValue);
				}
			}
		});
		// Installed only when state is 1. It runs next to the limit listener on money, so each
		// change to the main amount also refreshes the voucher preview.
		if (state == 1) {
			money.valueProperty().addListener(new ChangeListener<Double>() {
				@Override
				public void changed(ObservableValue<? extends Double> observable, Double oldValue, Double newValue) {
					getVoucherMoney();
				}
			});
		}
	}

	// 充值金额变化预计返劵金额也发生改变
	public void getVoucherMoney() {
		// Only the main amount is sent for the voucher estimate; the extra amounts are not
		// included. Any failure, including a missing JSON key, is caught and printed, which leaves
		// the labels as they were.
		try {
			Double addMoney = money.getValue();
			// A zero or negative amount, or a student with no familyAccount, shows 0.00 without
			// contacting the service.
			if (money.getValue() <= 0 || StringUtils.isEmpty(familyAccount)) {
				// 充值金额为空则预计返现为0
				voucherMoney.setText("0.00" + "元");
			} else {
				// A code of 1 means the service recognised the account. Any other code falls
				// through to the 0.00 branch below.
				JSONObject json = KoclaInterfaceUtil.gethuoQuJiaZhangHuiYuanDengJi(familyAccount, addMoney);
				if (json.get("code").equals(1)) {
					voucherMoney.setVisible(true);
					voucherLabel.setVisible(true);
					String yuJiFanQuanMianZhi = String.valueOf(json.get("yuJiFanQuanMianZhi"));
					// 预计返现面值
					if (!StringUtils.isEmpty(yuJiFanQuanMianZhi)) {
						// The estimate arrives as a value that is turned into a String, parsed to
						// double and shown with two decimals, for example 12.5 becomes 12.50元.
						voucherMoney.setText(DoubleMathUtil.keepTwoAfterPoint(Double.parseDouble(yuJiFanQuanMianZhi), 2) + "元");
					} else {
						voucherMoney.setText("0.00" + "元");
					}
					String dengJiMingCheng = json.getString("dengJiMingCheng");
					// 等级名称
					if (!StringUtils.isEmpty(dengJiMingCheng)) {
						studentLevel.setText(dengJiMingCheng);
					} else {
						studentLevel.setText("普通用户");
					}
				} else {
					// 此学生非家长版用户
					voucherMoney.setText("0.00" + "元");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds every PayTypeEnum except the one whose value is "全部". Because it appends to the
	 * existing items, setDefault clears the list before calling it again.
	 */
	private void setPayTypeData() {
		// 设置枚举类型的值
		PayTypeEnum[] payTypeEnums = PayTypeEnum.values();
		for (PayTypeEnum payTypeEnum : payTypeEnums) {
			if (!"全部".equals(payTypeEnum.getValue())) {
				// The pay type with key "7" is offered only when accountMethod is not 0, so a
				// student-account charge never lists it.
				if (accountMethod != 0 || !"7".equals(payTypeEnum.getKey())) {
					// 学生账户充值不能选择转账
					payType.getItems().add(payTypeEnum);
				}

			}
		}
	}

	/**
	 * The value is reset to 0 whether the box is being ticked or unticked, so a hidden spinner
	 * never adds to the total. This and the three handlers below work the same way.
	 */
	@FXML
	public void onCheckStudyMoney(ActionEvent event) {
		boolean checked = studyMoneyCox.isSelected();
		studyMoney.setVisible(checked);
		studyMoney.setValue(0d);
	}

	@FXML
	public void onCheckFoodMoney(ActionEvent event) {
		boolean checked = foodMoneyCox.isSelected();
		foodMoney.setVisible(checked);
		foodMoney.setValue(0d);
	}

	@FXML
	public void onCheckSuppliesMoney(ActionEvent event) {
		boolean checked = suppliesMoneyCox.isSelected();
		suppliesMoney.setVisible(checked);
		suppliesMoney.setValue(0d);
	}

	@FXML
	public void onCheckOtherMoney(ActionEvent event) {
		boolean checked = otherMoneyCox.isSelected();
		otherMoney.setVisible(checked);
		otherMoney.setValue(0d);
	}

	/**
	 * Chooses between the one-step save and the two-step online order, then rechecks the amount
	 * limit for the new type.
	 */
	@FXML
	public void selectPayTypeAction(ActionEvent event) {
		PayTypeEnum payTypeEnum = payType.getSelectionModel().getSelectedItem();
		// limitMoneyByPaytype at the end sets these four labels' visibility again, so they stay
		// hidden only when the selected key is also "7".
		if (payTypeEnum == PayTypeEnum.ZZ) {
			studentLevelLabel.setVisible(false);
			voucherLabel.setVisible(false);
			voucherMoney.setVisible(false);
			studentLevel.setVisible(false);
		}
		// Keys "2", "3" and "4" turn the save button into "下一步". handleSaveButtonAction then takes
		// its order branch, and saving while going on to enrolment is disabled.
		if (payTypeEnum != null && ("2".equals(payTypeEnum.getKey()) || "3".equals(payTypeEnum.getKey()) || "4".equals(payTypeEnum.getKey()))) {
			saveBtn.setText("下一步");
			saveByReportBtn.setDisable(true);
		} else {
			saveBtn.setText("保存");
			saveByReportBtn.setDisable(false);
		}
		limitMoneyByPaytype();
	}

	/**
	 * Called on every amount change and every pay type change. It handles the extra amounts for
	 * key "7" and turns the save button off when the per-type limit is exceeded.
	 */
	private void limitMoneyByPaytype() {
		PayTypeEnum payTypeEnum = payType.getSelectionModel().getSelectedItem();
		// For key "7", the extra amounts are zeroed and their checkboxes disabled, which leaves
		// only the main money in the transfer.
		if (payTypeEnum != null && "7".equals(payTypeEnum.getKey())) {
			// 学员账户转账充值只能选择一种账户，不能设置四种账户
			studyMoney.setValue(0d);
			foodMoney.setValue(0d);
			suppliesMoney.setValue(0d);
			otherMoney.setValue(0d);
			studyMoneyCox.setDisable(true);
			foodMoneyCox.setDisable(true);
			suppliesMoneyCox.setDisable(true);
			otherMoneyCox.setDisable(true);
			studentLevelLabel.setVisible(false);
			voucherLabel.setVisible(false);
			voucherMoney.setVisible(false);
			studentLevel.setVisible(false);
		} else {
			studyMoneyCox.setDisable(false);
			foodMoneyCox.setDisable(false);
			suppliesMoneyCox.setDisable(false);
			otherMoneyCox.setDisable(false);
			studentLevelLabel.setVisible(true);
			voucherLabel.setVisible(true);
			voucherMoney.setVisible(true);
			studentLevel.setVisible(true);
		}
		// The limit applies to the sum of all five spinners. Example: money 2000 plus food 1500
		// gives 3500, which is over 3000 for key "2", so save is disabled with a hint.
		double paymoney = money.getValue();
		paymoney += studyMoney.getValue();
		paymoney += foodMoney.getValue();
		paymoney += suppliesMoney.getValue();
		paymoney += otherMoney.getValue();
		// Only keys "2" (limit 3000) and "3" (limit 5000) have a cap. Every other key, and having
		// no selection, clears the hint and enables save.
		if (payTypeEnum != null) {
			if ("2".equals(payTypeEnum.getKey())) {
				if (paymoney > 3000) {
					saveBtn.setDisable(true);
					moneyText.setText(payTypeEnum.getValue() + "的最大限额为3000，建议分多次完成支付");
				} else {
					moneyText.setText("");
					saveBtn.setDisable(false);
				}
			} else if ("3".equals(payTypeEnum.getKey())) {
				if (paymoney > 5000) {
					saveBtn.setDisable(true);
					moneyText.setText(payTypeEnum.getValue() + "的最大限额为5000，建议分多次完成支付");
				} else {
					moneyText.setText("");
					saveBtn.setDisable(false);
				}
			} else {
				moneyText.setText("");
				saveBtn.setDisable(false);
			}
		} else {
			moneyText.setText("");
			saveBtn.setDisable(false);
		}
	}

	/**
	 * Prints the order page shown in the WebView. It is posted with runLater so the printer
	 * dialogs open on the FX thread.
	 */
	@FXML
	public void handlePrintButtonAction(ActionEvent event) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					PrinterJob job = PrinterJob.createPrinterJob();
					Stage stage = (Stage) printBtn.getScene().getWindow();
					// createPrinterJob returns null when no printer is available, and then nothing
					// happens. The print dialog and the page setup dialog must both be confirmed
					// before printing.
					if (job != null) {
						boolean printType = job.showPrintDialog(stage);
						if (printType && job.showPageSetupDialog(stage)) {
							orderView.getEngine().print(job);
							job.endJob();
						}
					}
				} catch (Exception e) {
					// Only a NullPointerException brings up the print-spooler hint. Any other
					// exception is swallowed with no message.
					if (e instanceof NullPointerException) {
						Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("操作失败，请开启打印机服务!" + "开启方法：开始菜单 - 运行，输入：services.msc,找到 Print Spooler,右键:启动,重新运行本程序 ").showError();
					}
				}
			}
		});
	}

	/**
	 * Returns from the order tab to the input tab. The save button text goes back to "下一步", so
	 * pressing it again reloads a new order page.
	 */
	@FXML
	public void handleLastButtonAction(ActionEvent event) {
		title.setText("充值");
		saveBtn.setText("下一步");
		saveBtn.setDisable(false);
		lastBtn.setVisible(false);
		printBtn.setVisible(false);
		upLoadImag.setVisible(true);
		curriculumTab.getSelectionModel().select(0);
	}

	/**
	 * Dispatches on the save button's current text, which acts as the step state: "保存" saves
	 * directly, "下一步" shows the order and "确认充值" submits it.
	 */
	@FXML
	public void handleSaveButtonAction(ActionEvent event) {
		if (!validationSupport.isInvalid()) {
			// All five amounts are summed here. A zero total resets the main amount to 0 and
			// stops.
			if (money.getValue() + studyMoney.getValue() + foodMoney.getValue() + suppliesMoney.getValue() + otherMoney.getValue() <= 0) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("充值金额必须大于0!").showWarning();
				money.setValue(0.0);
				return;
			}
			// The size check counts characters in Double.toString. For example, 1234567.125 has 11
			// characters and is reset to 1000.0, while 1234567.25 has 10 and passes.
			if (money.getValue().toString().length() > 10) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("充值金额过大!").showWarning();
				money.setValue(1000.0);
				return;
			}
			if (studyMoney.getValue().toString().length() > 10) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("教材费金额过大!").showWarning();
				studyMoney.setValue(1000.0);
				return;
			}
			if (foodMoney.getValue().toString().length() > 10) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("生活费金额过大!").showWarning();
				foodMoney.setValue(1000.0);
				return;
			}
			if (suppliesMoney.getValue().toString().length() > 10) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("教具费金额过大!").showWarning();
				suppliesMoney.setValue(1000.0);
				return;
			}
			if (otherMoney.getValue().toString().length() > 10) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("其他费用金额过大!").showWarning();
				otherMoney.setValue(1000.0);
				return;
			}
			// A class has to be picked only for a class-account charge when the class combo is
			// visible. showDialog2 hides it and uses the student's own class.
			if (accountMethod == 1 && studentClass.getSelectionModel().getSelectedIndex() < 0 && studentClass.isVisible()) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择充值班级!").showWarning();
				return;
			}
			if (remark.getText() != null && remark.getText().length() > 500) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("备注内容不能超过500个字符!").showWarning();
				return;
			}
			// A label that matches none of the three cases does nothing.
			switch (saveBtn.getText()) {
				case "保存" :
					save(1);
					break;
				// Switches to the order tab and starts loading the order page. The button becomes
				// "确认充值", so the next press submits the order through saveInfo.
				case "下一步" :
					lastBtn.setVisible(true);
					printBtn.setVisible(true);
					title.setText("考拉社区课堂充值订单");
					curriculumTab.getSelectionModel().select(1);
					upLoadImag.setVisible(false);
					saveBtn.setText("确认充值");
					unifiedorder();
					break;
				// Both buttons stay disabled until saveInfo reports an error or the background
				// call throws.
				case "确认充值" :
					lastBtn.setDisable(true);
					saveBtn.setDisable(true);
					saveInfo();
					break;
				default :
					break;
			}
		} else {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("带 * 选项必填").showWarning();
		}
	}

	/**
	 * Saves and then goes on to enrolment through save(2). Only the main amount is checked to be
	 * positive here, and the size checks of the plain save are not run.
	 */
	@FXML
	public void handleSaveByReportButtonAction(ActionEvent event) {
		if (!validationSupport.isInvalid()) {
			// Example: money 0 with food 200 is rejected here, although the plain save would
			// accept that total.
			if (money.getValue() <= 0) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("充值金额必须大于0!").showWarning();
				money.setValue(0.0);
				return;
			}
			if (accountMethod == 1 && studentClass.getSelectionModel().getSelectedIndex() < 0 && studentClass.isVisible()) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择充值班级!").showWarning();
				return;
			}
			if (remark.getText() != null && remark.getText().length() > 500) {
				Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("备注内容不能超过500个字符!").showWarning();
				return;
			}
			save(2);
		} else {
			Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("带 * 选项必填").showWarning();
		}
	}

	/**
	 * Builds a confirmation message that depends on the pay type and on the balance, then posts a
	 * ChargeRecord in the background once the user confirms.
	 */
	private void save(int saveMode) {
		// 保存方式 1：仅保存，2：保存后继续录入报名
		PayTypeEnum payTypeEnum = payType.getSelectionModel().getSelectedItem();
		String message = null;
		// Assumes the student has a wallet. setDefault checks for null, but this line does not.
		double balance = student.getStudentWallet().getBalance();
		// This compares payTypeEnum.getPayType(), not getKey(). The transfer message compares only
		// the main amount with the wallet balance.
		if (payTypeEnum.getPayType() == 7) {
			if (money.getValue() > balance) {
				// Example: balance 100 and transfer 300 give a difference of -200, which the
				// message reports as the resulting balance.
				double difference = balance - money.getValue();
				message = "用户学生账户余额不足,转账后学生账户余额为 " + difference;
			} else {
				message = "确定给学员 " + student.getStudentName() + "  转账" + money.getValue() + "元？";
			}
		} else {
			// A class-account charge for a student whose own balance is negative shows how the
			// money splits between the two accounts. This preview covers only the main amount.
			if (balance < 0 && accountMethod == 1) {
				Double studentBalance = balance + money.getValue();
				Double classBalance = 0.0;// 转进班级账户
				Double amountBalance = 0.0;// 学生充值金额
				// remainMoney holds the class balance that was loaded or passed in. It is parsed
				// here, so it has to contain a plain number.
				Double classMoney = Double.parseDouble(remainMoney.getText());// 班级账户金额
				// Example: balance -200 and charge 500 give studentBalance 300, so the student
				// account shows 0 and the class account shows 300 plus classMoney. A charge of 100
				// leaves the student at -100 and the class at classMoney.
				if (studentBalance > 0) {
					// 账户余额只转一部分
					classBalance = studentBalance;
					amountBalance = Math.abs(balance);
				} else {
					// 充值后学生账户余额仍不大于0
					amountBalance = money.getValue();
				}
				message = new StringBuilder().append("学员 ").append(student.getStudentName()).append("  当前学生账户余额是:").append(balance).append("元; ").append("充值后").append("\n").append("学生账户: ").append(amountBalance + balance).append("元;").append("\n").append("班级账户: ").append(classBalance + classMoney).append("元;").toString();
			} else {
				message = "确定给学员 " + student.getStudentName() + "  充值" + (money.getValue() + studyMoney.getValue() + foodMoney.getValue() + suppliesMoney.getValue() + otherMoney.getValue()) + "元？";
			}
		}
		Action act = new DialogAction("确定");
		// Nothing is saved unless the "确定" action is the one returned.
		Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message(message).actions(act, new DialogAction("取消")).showConfirm();
		if (act.equals(action)) {
			// Disabled before the background call so the charge cannot be sent twice. The FAIL and
			// ERROR results enable it again.
			saveBtn.setDisable(true);
			ChargeRecord chargeRecord = new ChargeRecord();
			chargeRecord.setStudent(student);
			chargeRecord.setInputId(SchoolLauncher.getInstance().getUser().getUserId());
			chargeRecord.setInputName(SchoolLauncher.getInstance().getUser().getRealName());
			chargeRecord.setRemark(remark.getText());
			chargeRecord.setMoney(money.getValue());
			chargeRecord.setType(ChargeType.CHARGE);
			chargeRecord.setPayType(payTypeEnum.getPayType());
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				// LocalDate.toString gives a yyyy-MM-dd date, and the clock supplies the time of
				// day, so the record keeps the chosen day with the current time.
				String date = this.createDate.getValue().toString() + " " + sdf.format(new Date());
				// When parsing, SimpleDateFormat reads a year that is not exactly two digits
				// literally, so a four-digit year is kept under "yy". A parse failure leaves
				// createDate unset.
				Date da = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(date);//将时间格式转换为date类型
				chargeRecord.setCreateDate(da);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Account type 1 is the student wallet and 2 is a class. The class comes from the
			// combo when it is visible, and from the student otherwise.
			if (accountMethod == 0) {
				chargeRecord.setAccountType(1);
			} else {
				chargeRecord.setAccountType(2);
				TeachClass teachClass = new TeachClass();
				if (studentClass.isVisible()) {
					ClassVo classVo = studentClass.getSelectionModel().getSelectedItem();
					teachClass.setClassId(classVo.getClassId());
					teachClass.setClassName(classVo.getClassName());
				} else {
					teachClass.setClassId(student.getClassId());
					teachClass.setClassName(student.getClassName());
				}
				chargeRecord.setTeachClass(teachClass);
			}
			// In mode 2 the dialog closes before the request is sent; the enrolment dialog opens
			// only after success, and the view switches after it.
			if (saveMode == 2) {
				closeDialog();
			}
			// The request runs off the FX thread. finished handles the result and, going by the UI
			// calls it makes, expects to run on the FX thread.
			ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<ChargeRecord>>() {
				@Override
				protected ExecuteResult<ChargeRecord> call() {
					// The four extra amounts travel on the Student object, and only when at least
					// one extra checkbox is ticked; otherwise the record carries only the main
					// money. The operator's name travels as the student name only for this request.
					String studentName = student.getStudentName();
					if (studyMoneyCox.isSelected() || foodMoneyCox.isSelected() || suppliesMoneyCox.isSelected() || otherMoneyCox.isSelected()) {
						PayTypeEnum payTypeEnum = payType.getSelectionModel().getSelectedItem();
						student.setPayType(payTypeEnum.getPayType());
						student.setRemark(remark.getText());
						student.setStudyMoney(studyMoney.getValue());
						student.setFoodMoney(foodMoney.getValue());
						student.setSuppliesMoney(suppliesMoney.getValue());
						student.setOtherMoney(otherMoney.getValue());
						student.setAttendanceNo(SchoolLauncher.getInstance().getUser().getUserId());
						student.setStudentName(SchoolLauncher.getInstance().getUser().getRealName());
						chargeRecord.setStudent(student);
					}
					ExecuteResult<ChargeRecord> result = httpService.addCharge(chargeRecord);
					// Restores the real student name after the request, because the block above
					// may have swapped in the operator's name.
					student.setStudentName(studentName);
					return result;
				}

				@Override
				protected void finished(ExecuteResult<ChargeRecord> executeResult) {
					// SUCCESS with a record uploads the receipt image under the new chargeId,
					// notifies the caller and then closes the dialog or opens enrolment. SUCCESS
					// with no record closes the dialog and shows an error.
					if (executeResult.getResultCode() == ResultCode.SUCCESS) {
						if (executeResult.getResult() != null) {
							// The image can be attached only once a chargeId exists, which is why
							// the upload waits until the record is created.
							if (imageFile != null) {
								TypedFile file = new TypedFile("image/jpg", imageFile);
								httpService.saveChargeImage(executeResult.getResult().getChargeId(), file);
							}
							showMessage(executeResult.getResultCode());
							dialogActionHandler.okCallback(executeResult.getResult());
							// 继续录入学员报名
							if (saveMode == 2) {
								// 如果是继续录入学员报名，操作完成后进入被父窗口隐藏的报名窗口
								AddNewStudentReportController.showDialog(student, 0, new DialogActionHandler<StudentClass>() {
									@Override
									public void okCallback(StudentClass classroom) {
										// 在读学生界面查询
										StudentsController controller = (StudentsController) KoalaApplication.controllers.get(StudentsController.class.getName());
										if (controller != null) {
											controller.loadData(0);
										}
									}
								});
								// After the form: the page's first load shows its loading dialog above it and
								// closes that topmost one.
								QuickPath.getInstance().executeQuick("在读学生");
							} else {
								closeDialog();
							}
						} else {
							closeDialog();
							Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("操作失败，请联系管理员!").showError();;
						}
					} else if (executeResult.getResultCode() == ResultCode.FAIL) {
						saveBtn.setDisable(false);
						closeDialog();
					} else if (executeResult.getResultCode() == ResultCode.ERROR) {
						saveBtn.setDisable(false);
						Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("操作失败:" + executeResult.getMessage()).showError();
					}
				}
			});
		}
	}

	// 在线支付充值保存订单
	private void saveInfo() {
		// Submits the online order that unifiedorder prepared, sending orderId and codeUrl along
		// with the same five amounts and the same account choice as save().
		PayTypeEnum payTypeEnum = payType.getSelectionModel().getSelectedItem();
		// Key "4" does not post an order here: the caller is notified with null and every dialog
		// is closed.
		if (Integer.valueOf(payTypeEnum.getKey()) == 4) {
			if (dialogActionHandler != null) {
				dialogActionHandler.okCallback(null);
			}
			closeDialogAll();
			return;
		}
		// The order carries the total in amount and the five parts separately. Example: money 100
		// plus study 20 gives amount 120.
		ErpOrderInfo erpOrderInfo = new ErpOrderInfo();
		erpOrderInfo.setOrderId(orderId);
		double allMoney = money.getValue() + studyMoney.getValue() + foodMoney.getValue() + suppliesMoney.getValue() + otherMoney.getValue();
		erpOrderInfo.setAmount(allMoney);
		erpOrderInfo.setMoney(money.getValue());
		erpOrderInfo.setStudyMoney(studyMoney.getValue());
		erpOrderInfo.setFoodMoney(foodMoney.getValue());
		erpOrderInfo.setSuppliesMoney(suppliesMoney.getValue());
		erpOrderInfo.setOtherMoney(otherMoney.getValue());
		erpOrderInfo.setPayType(Integer.valueOf(payTypeEnum.getKey()));
		erpOrderInfo.setTradeType(0);
		erpOrderInfo.setUser(SchoolLauncher.getInstance().getUser());
		erpOrderInfo.setSchool(SchoolLauncher.getInstance().getSchool());
		erpOrderInfo.setStudent(student);
		erpOrderInfo.setCodeUrl(codeUrl);
		if (accountMethod == 0) {
			erpOrderInfo.setAccountType(1);
		} else {
			erpOrderInfo.setAccountType(2);
			TeachClass teachClass = new TeachClass();
			if (studentClass.isVisible()) {
				ClassVo classVo = studentClass.getSelectionModel().getSelectedItem();
				teachClass.setClassName(classVo.getClassName());
				teachClass.setClassId(classVo.getClassId());
			} else {
				teachClass.setClassId(student.getClassId());
				teachClass.setClassName(student.getClassName());
			}
			erpOrderInfo.setTeachClass(teachClass);
		}
		// An exception in the call shows the error itself on the FX thread, enables the buttons
		// again and returns null, which finished then ignores.
		ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<ErpOrderInfo>>() {
			@Override
			protected ExecuteResult<ErpOrderInfo> call() {
				try {
					erpOrderInfo.setMoney(money.getValue());
					return httpService.saveRecharge(erpOrderInfo);
				} catch (Exception e) {
					Platform.runLater(() -> {
						Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("操作失败:" + e.getMessage()).showError();
						saveBtn.setDisable(false);
						lastBtn.setDisable(false);
					});
					return null;
				}
			}

			@Override
			protected void finished(ExecuteResult<ErpOrderInfo> orderInfoExecuteResult) {
				if (orderInfoExecuteResult == null) {
					return;
				}
				switch (orderInfoExecuteResult.getResultCode()) {
					case SUCCESS :
						Notifications.create().title("提示").text("操作成功").hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(event -> {
						}).showInformation();
						if (dialogActionHandler != null) {
							dialogActionHandler.okCallback(null);
						}
						closeDialogAll();
						break;
					// FAIL still closes all dialogs, because the message tells the user the order
					// was saved and can be checked in order management.
					case FAIL :
						Notifications.create().title("提示").text("保存订单成功,请在订单管理中查询充值结果或确认订单").hideAfter(Duration.seconds(5)).position(Pos.CENTER).onAction(event -> {
						}).showInformation();
						closeDialogAll();
						break;
					// Only ERROR keeps the dialog open and enables both buttons again so the user
					// can retry. A code not listed does nothing.
					case ERROR :
						Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("保存订单失败:" + orderInfoExecuteResult.getMessage()).showError();
						lastBtn.setDisable(false);
						saveBtn.setDisable(false);
						break;
				}

			}
		});
	}

	/**
	 * 统一下单
	 */
	private void unifiedorder() {
		// Loads the server's order preview page with the order fields as query parameters. The
		// hidden orderId and codeUrl inputs are read once the page has loaded.
		PayTypeEnum payTypeEnum = payType.getSelectionModel().getSelectedItem();
		String intefacePath = RestFactory.getInstance().getServerUrl() + "pay";
		StringBuffer url = new StringBuffer(intefacePath).append("/viewOrderInfo.do");
		double allMoney = money.getValue() + studyMoney.getValue() + foodMoney.getValue() + suppliesMoney.getValue() + otherMoney.getValue();
		url.append("?");
		url.append("tradeType=1");
		url.append("&school.schoolId=").append(SchoolLauncher.getInstance().getSchool().getSchoolId());
		url.append("&student.studentId=").append(student.getStudentId());
		url.append("&payType=").append(payTypeEnum.getKey());
		url.append("&chargeType=").append(1);
		url.append("&amount=").append(allMoney);
		url.append("&user.userId=").append(SchoolLauncher.getInstance().getUser().getUserId());
		// The notify URL is the pay base URL followed by the pay type's code and "Notify".
		url.append("&notifyUrl=").append(intefacePath).append(payTypeEnum.getPayTypeCode()).append("Notify");
		// The current time in milliseconds gives each load a different URL.
		url.append("&rec=").append(System.currentTimeMillis());
		WebEngine webEngine = orderView.getEngine();
		webEngine.load(url.toString());
		// WebEngine.load is asynchronous. This listener sees the state change to a final state
		// later and removes itself then, so reloading does not pile up listeners.
		webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
				if (newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED) {
					observable.removeListener(this);
				}
				if (newValue == Worker.State.SUCCEEDED) {
					Document document = webEngine.getDocument();
					// Expects the page to contain elements with the ids orderId and codeUrl. If
					// the page fails, both fields keep their previous values.
					orderId = document.getElementById("orderId").getAttribute("value");
					codeUrl = document.getElementById("codeUrl").getAttribute("value");
				}
			}
		});
	}

	/**
	 * Has to run after FXML loading, because it reads state (set in initialize) and accountMethod
	 * (set by showDialog). All errors are caught and printed.
	 */
	public void setStudentInfo(Student stu) {
		try {
			this.student = stu;
			studentName.setText(stu.getStudentName());
			studentCode.setText(stu.getStudentCode());
			familyAccount = stu.getFamilyAccount();
			/* 家长会员参数配置情况 0是未开启，1是开启 */
			if (state == 0) {
				studentLevelLabel.setVisible(false);
				voucherMoney.setVisible(false);
				voucherLabel.setVisible(false);
				studentLevel.setVisible(false);
			} else {
				if (!StringUtils.isEmpty(familyAccount)) {
					JSONObject json = KoclaInterfaceUtil.gethuoQuJiaZhangHuiYuanDengJi(familyAccount, 0.0);
					if (json.get("code").equals(1)) {
						studentLevel.setText(json.get("dengJiMingCheng").toString());
					} else {
						// 用户不是家长通用户
						studentLevel.setText("普通用户");
					}
				} else {
					studentLevel.setText("普通用户");
				}
			}
			// The student account shows the wallet balance. A class account shows 0.0 until
			// selectedStudentClass loads the real class balance, or showDialog2 replaces it.
			if (accountMethod == 0) {
				StudentWallet wallet = stu.getStudentWallet();
				remainMoney.setText(wallet.getBalance() + "");
			} else {
				remainMoney.setText("0.0");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always opens for the student account, with saving while going on to enrolment hidden. The
	 * order of calls matters: student info before loadTeacherClass (which reads student) and
	 * accountMethod before setPayTypeData.
	 */
	public static void showDialog(Student student, DialogActionHandler actionHandler) throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(AddChargeController.class.getResource("AddCharge.fxml"));
		BorderPane vBox = (BorderPane) fxmlLoader.load();
		AddChargeController controller = fxmlLoader.getController();
		controller.setDialogActionHandler(actionHandler);
		controller.accountMethod = 0;
		controller.classId = student.getClassId();
		controller.setStudentInfo(student);
		controller.loadTeacherClass();
		controller.isDisable();
		controller.setPayTypeData();
		controller.saveByReportBtn.setVisible(false);
		controller.saveByReportBtn.setPrefWidth(0);
		KoalaApplication.showModalMessage(vBox);
	}

	/* 充学生账户 / 班级账户 /// accountMethod 0 : 学生账户 1:班级账户 */
	public static void showDialog(Student student, Integer accountMethod, DialogActionHandler actionHandler) throws IOException {
		// Same setup as the overload above, but with the caller's account method and with saving
		// while going on to enrolment left visible.
		FXMLLoader fxmlLoader = new FXMLLoader(AddChargeController.class.getResource("AddCharge.fxml"));
		BorderPane vBox = (BorderPane) fxmlLoader.load();
		AddChargeController controller = fxmlLoader.getController();
		controller.setDialogActionHandler(actionHandler);
		controller.accountMethod = accountMethod;
		controller.classId = student.getClassId();
		controller.setStudentInfo(student);
		controller.loadTeacherClass();
		controller.isDisable();
		controller.setPayTypeData();
		KoalaApplication.showModalMessage(vBox);
	}

	/* 班级续费转学员账户 */
	public static void showDialog2(Student student, Integer accountMethod, String classCashNum, DialogActionHandler actionHandler) throws IOException {
		// Opens for one known class: the account toggles and the class combo are hidden, so save()
		// and saveInfo take the class from the student. The class list is not loaded and the
		// balance shown is classCashNum.
		FXMLLoader fxmlLoader = new FXMLLoader(AddChargeController.class.getResource("AddCharge.fxml"));
		BorderPane vBox = (BorderPane) fxmlLoader.load();
		AddChargeController controller = fxmlLoader.getController();
		controller.setDialogActionHandler(actionHandler);
		controller.accountMethod = accountMethod;
		controller.setStudentInfo(student);
		controller.isDisable();
		controller.setPayTypeData();
		controller.studentAccount.setVisible(false);
		controller.classAccount.setVisible(false);
		controller.studentClass.setVisible(false);
		controller.studentClassLabel.setVisible(true);
		controller.studentClassLabel.setText(student.getClassName());
		controller.studentAccount.setPrefHeight(0);
		controller.classAccount.setPrefHeight(0);
		controller.saveByReportBtn.setVisible(false);
		controller.saveByReportBtn.setPrefWidth(0);
		controller.remainMoney.setText(classCashNum);;
		KoalaApplication.showModalMessage(vBox);
	}

	/**
	 * With a pay type other than cash selected, closing asks for confirmation, because an order
	 * may already exist.
	 */
	public void handleCancelOrderAction(ActionEvent actionEvent) {
		String payTypeValue = null;
		if (payType.getSelectionModel().getSelectedItem() != null) {
			payTypeValue = payType.getSelectionModel().getSelectedItem().getKey();
		}
		// Key "1", or no selection, closes at once. Every other pay type asks for confirmation
		// first.
		if (payTypeValue == null || "1".equals(payTypeValue)) {
			KoalaApplication.hideModalMessage();
		} else {
			Action act = new DialogAction("确定");
			Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("是否要关闭该订单？请核实用户未支付后再点击“确定”关闭该订单！").actions(act, new DialogAction("取消")).showConfirm();
			if (act.equals(action)) {
				KoalaApplication.hideModalMessage();
			}
		}
	}

	/**
	 * Stores the chosen file for the upload that follows a successful save and shows it as a
	 * preview. Try-with-resources closes the stream once the Image is built.
	 */
	@FXML
	public void handleSelectButtonAction(ActionEvent event) {
		ImportFileDialog fileDialog = new ImportFileDialog();
		fileDialog.showAndWait().ifPresent(response -> {
			imageFile = (File) fileDialog.getResult();
			try (FileInputStream in = new FileInputStream(imageFile)) {
				Image image = new Image(in);
				chargeImage.setImage(image);
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Switching account resets the form through setDefault, which also rebuilds the pay type list,
	 * since the key "7" filter depends on accountMethod.
	 */
	@FXML
	public void selectStudentAccountButtonAction(ActionEvent event) {
		accountMethod = 0;
		isDisable();
		setDefault();
	}

	@FXML
	public void selectClassAccountButtonAction(ActionEvent event) {
		accountMethod = 1;
		isDisable();
		setDefault();
	}

	@FXML
	public void selectedStudentClass(ActionEvent event) {
		ClassVo classVo = studentClass.getSelectionModel().getSelectedItem();
		// Shows 0.00 while the selected class's balance for this student is fetched. Clearing the
		// selection leaves it at 0.00.
		remainMoney.setText("0.00");
		if (classVo != null) {
			ExecutorsUtils.getInstance().execute(new FxTask<StudentClass>() {
				@Override
				protected StudentClass call() {
					return this.httpService.getStudentClassByStudentId(student.getStudentId(), classVo.getClassId());
				}

				@Override
				protected void finished(StudentClass studentClass) {
					// The parameter studentClass here is the fetched record, which hides the combo
					// box field of the same name inside this method.
					remainMoney.setText(studentClass.getBalance() + "");
				}
			});
		}
	}

	/**
	 * Restyles the two toggles and the title for the current accountMethod. The class combo and
	 * its label are enabled only for a class account.
	 */
	private void isDisable() {
		classLabel.setDisable(accountMethod == 0);
		studentClass.setDisable(accountMethod == 0);
		studentAccount.setStyle(accountMethod == 0 ? "-fx-base: #FFE5B4;" : "-fx-base: #E4E4E4;");
		classAccount.setStyle(accountMethod == 0 ? "-fx-base: #E4E4E4;" : "-fx-base: #FFE5B4;");
		title.setText(accountMethod == 0 ? "学生账户充值" : "班级账户充值");
	}

	/**
	 * Fetches the student's classes in the background and preselects the one whose id equals
	 * classId. A null result leaves the combo unchanged.
	 */
	private void loadTeacherClass() {
		final Map<String, Object> params = new HashMap<>();
		params.put("schoolId", SchoolLauncher.getInstance().getSchool().getSchoolId());
		params.put("classState", "0");
		params.put("classFlag", "0");
		// The key "studnetId" is sent exactly as written.
		params.put("studnetId", student.getStudentId());
		ExecutorsUtils.getInstance().execute(new FxTask<List<ClassVo>>() {
			@Override
			protected List<ClassVo> call() {
				return this.httpService.findTeacherClassByStudent(params);
			}

			@Override
			protected void finished(List<ClassVo> classVos) {
				if (classVos != null) {
					studentClass.getItems().setAll(classVos);
					// Every match is selected in turn, so when ids repeat the last match stays
					// selected.
					for (int i = 0; i < classVos.size(); i++) {
						if (classVos.get(i).getClassId() == classId) {
							studentClass.getSelectionModel().select(classVos.get(i));
						}
					}
				}
			}
		});
	}

	/**
	 * Resets the class, the date, the amount and the remark after an account switch. The pay type
	 * selection is cleared too, so payType's required validator fails until a new type is picked.
	 */
	private void setDefault() {
		studentClass.getSelectionModel().select(null);
		this.createDate.setValue(LocalDate.now());
		money.setValue(0d);
		remark.setText(null);
		double moneyAmount = 0;
		if (accountMethod == 0) {
			if (student.getStudentWallet() != null) {
				moneyAmount = student.getStudentWallet().getBalance();
			}
			remainMoney.setText(moneyAmount + "");
		} else {
			remainMoney.setText(moneyAmount + "");
			// Only the class-account branch selects the first class. The balance shown stays 0
			// until the class balance is loaded.
			studentClass.getSelectionModel().select(0);
		}
		payType.getItems().clear();
		setPayTypeData();
		payType.getSelectionModel().select(null);
	}
}
