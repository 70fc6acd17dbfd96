/*
 * Edits a TeachClass's voucher time window and limit in a modal dialog, with a date picker plus
 * hour and minute text fields for each end and a numeric limit. showDialog loads the FXML, hands
 * over the callback, and then fills the fields through setSubValue, either from the class or from
 * defaults. On save, ControlsFX empty validators and vildateData check the input. The same date
 * strings are then parsed again, written back into teachClass, and passed to the callback before
 * the dialog closes. Key filters installed in initialize keep typed non-digits out of the hour and
 * minute fields.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.controls.DoubleSpinner;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.TeachClass;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class SetVouacherConditionController extends DialogController
		implements Initializable {
	
	/**
	 * Marks the limit and both date pickers as required; save checks isInvalid before anything
	 * else.
	 */
	private ValidationSupport validationSupport = new ValidationSupport();

	@FXML
	private DoubleSpinner maxLimit;

	@FXML
	private DatePicker startTime;

	@FXML
	private TextField startTime1;

	@FXML
	private TextField startTime2;

	@FXML
	private DatePicker endTime;

	@FXML
	private TextField endTime1;

	@FXML
	private TextField endTime2;
	
	
	/**
	 * Set by setSubValue and changed in place on save, so the caller's object already holds the
	 * new values when okCallback runs.
	 */
	public TeachClass teachClass;
	
	/**
	 * Kept here as well as in the superclass; this copy is the one save calls.
	 */
	private DialogActionHandler dialogActionHandler;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		ValidationDecoration cssDecorator =  new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        validationSupport.registerValidator(maxLimit, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(startTime, Validator.createEmptyValidator("必填项"));
        validationSupport.registerValidator(endTime, Validator.createEmptyValidator("必填项"));
        String commenttip = "该班级在设置的时间段内不允许使用其他联盟机构代金券";
        
        KoalaApplication.setDatePickerTooptip(startTime,commenttip);
        KoalaApplication.setDatePickerTooptip(endTime,commenttip);
		// Filtering KEY_TYPED drops a typed non-digit before the field receives it, while control
		// characters such as backspace still pass.
		for (TextField field : new TextField[]{startTime1, startTime2, endTime1, endTime2}) {
			field.addEventFilter(KeyEvent.KEY_TYPED, e -> {
				if (isNonDigitText(e.getCharacter())) {
					e.consume();
				}
			});
		}

	}

	@FXML
	public void checkNumberAction(KeyEvent event) {
		// Only keys that type a non-digit warn; the filter set up in initialize keeps them out.
		if (isNonDigitText(event.getText())) {
			Dialogs.create().styleClass("cross-platform").masthead(null)
					.title("警告").message("请输入有效数字").showWarning();
			return;
		}

	}

	/**
	 * Returns true only for non-empty text whose first character is neither a control character
	 * nor a digit, and only that first character is examined. For example, "a" gives true, while
	 * "7", backspace, empty text and null give false.
	 */
	private static boolean isNonDigitText(String text) {
		return text != null && !text.isEmpty()
				&& !Character.isISOControl(text.charAt(0)) && !Character.isDigit(text.charAt(0));
	}

	/**
	 * The FXML is resolved relative to AddTeachClassController, which is in the same package.
	 * setSubValue fills the fields after showModalMessage has been called, and any failure while
	 * loading is only printed.
	 */
	public static void showDialog(TeachClass teachClass,
			DialogActionHandler actionHandler) {
		try {
			FXMLLoader fxmlLoader = new FXMLLoader(
					AddTeachClassController.class
							.getResource("SetVouacherCondition.fxml"));

			BorderPane vBox = (BorderPane) fxmlLoader.load();
			SetVouacherConditionController controller = (SetVouacherConditionController) fxmlLoader
					.getController();
			controller.setDialogActionHandler(actionHandler);
			KoalaApplication.showModalMessage(vBox);
			
			controller.setSubValue(teachClass);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setSubValue(TeachClass teachClass) {
		this.teachClass = teachClass;
		// A class with a positive limit counts as already configured and its stored times are
		// shown. Null, or a limit of 0 or less, falls back to defaults. The configured branch
		// needs non-null start and end dates.
		if(teachClass!=null && teachClass.getMaxLimit()>0.0){
			Date startTimes = teachClass.getStartTime();
			Date endTimes =teachClass.getEndTime();
			
			// Hour and minute come from Calendar in the default time zone, the same zone
			// UDateToLocalDate uses, so the date and clock parts agree. They are written without
			// zero padding, so 9:05 appears as 9 and 5.
			Calendar scal = Calendar.getInstance();
			scal.setTime(startTimes);
            Calendar ecal = Calendar.getInstance();
            ecal.setTime(endTimes);	
              
			
			LocalDate slocalDate = UDateToLocalDate(startTimes);
			LocalDate elocalDate = UDateToLocalDate(endTimes);
			
			
			
			startTime.setValue(slocalDate);
			startTime1.setText(String.valueOf(scal.get(Calendar.HOUR_OF_DAY)));
			startTime2.setText(String.valueOf(scal.get(Calendar.MINUTE)));
			endTime.setValue(elocalDate);
			endTime1.setText(String.valueOf(ecal.get(Calendar.HOUR_OF_DAY)));
			endTime2.setText(String.valueOf(ecal.get(Calendar.MINUTE)));
			
			maxLimit.setValue(teachClass.getMaxLimit());
			
		}else{
			
			// Defaults are a start of now, an end at the same clock time one month later, and a
			// limit of 100.
			Calendar c = Calendar.getInstance();
			LocalDate localDate = LocalDate.now();
			startTime.setValue(localDate);
			startTime1.setText(String.valueOf(c.get(Calendar.HOUR_OF_DAY)));
			startTime2.setText(String.valueOf(c.get(Calendar.MINUTE)));
			endTime.setValue(localDate.plusMonths(1));
			endTime1.setText(String.valueOf(c.get(Calendar.HOUR_OF_DAY)));
			endTime2.setText(String.valueOf(c.get(Calendar.MINUTE)));
			
			
			maxLimit.setValue(100.0);
		}
		
		
	}
	
	/**
	 * Converts through the system default time zone. For example, an instant just after local
	 * midnight gives that local day even while UTC is still on the previous day.
	 */
	public LocalDate UDateToLocalDate(Date date){
		 Instant instant = date.toInstant();//Date to Instant
		 ZoneId zone = ZoneId.systemDefault();
		 LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
		 LocalDate localDate = localDateTime.toLocalDate();
		 
		 return localDate;
	}
	

	@FXML
	public void handleSaveButtonAction(ActionEvent event) throws Exception {

		// vildateData runs outside the try below. Non-numeric hour or minute text is reported as a
		// warning, and the dialog stays open.
		try {
			if (validationSupport.isInvalid() || !vildateData()) {
				return;
			}
		} catch (NumberFormatException e) {
			Dialogs.create().styleClass("cross-platform").masthead(null)
					.title("警告").message("请输入有效时间").showWarning();
			return;
		}
		try {
			// LocalDate.toString gives yyyy-MM-dd, and the yy pattern reads a four-digit year
			// literally. So "2017-01-11 9:5:00" parses to 9:05 on that day, and unpadded hours and
			// minutes are accepted.
			String stime = startTime.getValue().toString()+" "+startTime1.getText()+":"+startTime2.getText()+":00";
			String etime = endTime.getValue().toString()+" "+endTime1.getText()+":"+endTime2.getText()+":00";
			
			Date start = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(stime); 
			Date end = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(etime); 
			
			this.teachClass.setStartTime(start);
			this.teachClass.setEndTime(end);
			this.teachClass.setMaxLimit(maxLimit.getValue());
			
			dialogActionHandler.okCallback(this.teachClass);
			
				} catch (Exception e) {
					e.printStackTrace();
					Dialogs.create().styleClass("cross-platform").masthead(null)
							.title("警告").message("保存失败").showWarning();
					return;
				}
			// Failures inside the try are printed and reported, and the dialog stays open.
			closeDialog();
		}

		/**
		 * Checks run in order, and the first failure shows its warning and returns false. Empty or
		 * non-numeric hour or minute text makes parseInt throw NumberFormatException, which the
		 * caller reports. Hour 24 passes only with a minute of 0 or 1, and the default lenient
		 * parse then rolls it into the next day, so 24:00 becomes 00:00 of the following date.
		 */
		public boolean vildateData() throws Exception {

			// A limit of exactly 0 is rejected here.
			if (maxLimit.getValue() == 0) {
				Dialogs.create().styleClass("cross-platform").masthead(null)
						.title("警告").message("最大使用额度不能为0").showWarning();
				return false;
			}

			if (Integer.parseInt(startTime1.getText()) > 24) {
				Dialogs.create().styleClass("cross-platform").masthead(null)
						.title("警告").message("请输入有效开始时间时间").showWarning();
				return false;
			}
			
			if (Integer.parseInt(endTime1.getText()) > 24) {
				Dialogs.create().styleClass("cross-platform").masthead(null)
						.title("警告").message("请输入有效结束时间").showWarning();
				return false;
			}

			if (Integer.parseInt(startTime2.getText()) >= 60|| Integer.parseInt(endTime2.getText()) >= 60) {
				Dialogs.create().styleClass("cross-platform").masthead(null)
						.title("警告").message("请输入有效时间").showWarning();
				return false;
			}

			if (Integer.parseInt(startTime1.getText()) >= 24&& Integer.parseInt(startTime2.getText()) > 1) {
				Dialogs.create().styleClass("cross-platform").masthead(null)
						.title("警告").message("请输入有效开始时间").showWarning();
				return false;
			}

			if (Integer.parseInt(endTime1.getText()) >= 24&& Integer.parseInt(endTime2.getText()) > 1) {
				Dialogs.create().styleClass("cross-platform").masthead(null)
						.title("警告").message("请输入有效结束时间").showWarning();
				return false;
			}

			String stime = startTime.getValue().toString()+" "+startTime1.getText()+":"+startTime2.getText()+":00";
			String etime = endTime.getValue().toString()+" "+endTime1.getText()+":"+endTime2.getText()+":00";
			
			Date start = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(stime); 
			Date end = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(etime); 
			
			// before is strict, so equal start and end times pass.
			if(end.before(start)){
				Dialogs.create().styleClass("cross-platform").masthead(null)
				.title("警告").message("结束时间需晚于开始时间").showWarning();
				return false;
			}
			
				return true;
			}

	public DialogActionHandler getDialogActionHandler() {
		return dialogActionHandler;
	}

	/**
	 * Stores the handler locally for save and also passes it to DialogController, which keeps its
	 * own copy.
	 */
	@Override
	public void setDialogActionHandler(
			DialogActionHandler dialogActionHandler) {
		this.dialogActionHandler = dialogActionHandler;
		super.setDialogActionHandler(dialogActionHandler);
	}
	
	}
