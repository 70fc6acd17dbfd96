/*
 * Lets the logged-in user change their password through a modal dialog. initialize takes the user
 * from SchoolLauncher and marks all three password fields as required. The save handler runs its
 * checks in order (empty fields, format, match) and only then sends the username with the old and
 * new passwords to the REST service. showDailog loads the FXML and returns the controller it
 * creates.
 */
package com.obrira.koala.controller.school.profile;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.User;
import com.obrira.koala.rest.RestFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class UpdatePasswordController extends DialogController implements Initializable {
	/**
	 * Shared by initialize, which registers the validators, and the save handler, which reads
	 * isInvalid.
	 */
	private ValidationSupport validationSupport = new ValidationSupport();
	@FXML
	private PasswordField oldPassword;
	@FXML
	private PasswordField newPassword;
	@FXML
	private PasswordField repeatPassword;
	private User user;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Read once when the dialog is built, so later saves send this user's name.
		user = SchoolLauncher.getInstance().getUser();
		// 校验初始化
		ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
		validationSupport.setValidationDecorator(cssDecorator);
		validationSupport.registerValidator(oldPassword,
				Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(newPassword,
				Validator.createEmptyValidator("必填项"));
		validationSupport.registerValidator(repeatPassword,
				Validator.createEmptyValidator("必填项"));
	}

	/**
	 * 保存
	 * 
	 * @param event
	 */
	@FXML
	public void handleSaveButtonAction(ActionEvent event) {
		// True while any of the three registered fields is empty, so nothing is sent.
		if (validationSupport.isInvalid()) {
			return;
		}
		// Requires 8 to 20 letters or digits, not all digits and not all letters; for example
		// "abcd1234" passes, while "12345678" fails the first lookahead.
		Pattern p = Pattern
				.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$");
		String str = newPassword.getText();
		Matcher m = p.matcher(str);
		if (!m.matches()) {
			Dialogs.create().styleClass("cross-platform").masthead(null)
					.title("提示").message("密码为8~20位的字母数字组合，请重新输入!")
					.showError();
			return;
		}
		// The repeated password must also match the format before the equality check below.
		m = p.matcher(repeatPassword.getText());
		if (!m.matches()) {
			Dialogs.create().styleClass("cross-platform").masthead(null)
					.title("提示").message("密码为8~20位的字母数字组合，请重新输入!")
					.showError();
			return;
		}

		if (!repeatPassword.getText().equals(str)) {
			Dialogs.create().styleClass("cross-platform").masthead(null)
					.title("提示").message("两次新密码不一致!").showError();
			return;
		}
		String state = RestFactory
				.getInstance()
				.getHttpService()
				.updateUserPasswordZX(user.getUserName(),
						oldPassword.getText(), newPassword.getText());
		// "2" shows the wrong-old-password error and keeps the dialog open; any other returned
		// string counts as success.
		if (state.equals("2")) {
			Dialogs.create().styleClass("cross-platform").masthead(null)
					.title("提示").message("原密码不正确!").showError();
			return;
		} else {
			Notifications.create().title("提示").text("操作成功")
					.hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT)
					.onAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
						}
					}).showInformation();
			closeDialog();
		}
	}

	/**
	 * 显示修改密码对话框
	 */
	public static UpdatePasswordController showDailog() throws IOException {
		// The FXML is found beside this class, and load runs initialize on the controller that
		// getController returns.
		FXMLLoader loader = new FXMLLoader(
				UpdatePasswordController.class
						.getResource("UpdatePassword.fxml"));
		BorderPane rootLayout = (BorderPane) loader.load();
		UpdatePasswordController dialogController = loader.getController();
		KoalaApplication.showModalMessage(rootLayout);

		return dialogController;

	}

}
