/*
 * Base for JavaFX background tasks that reach the server through the shared HttpService from
 * RestFactory. call disables the optional control on the FX thread, and succeeded and failed,
 * which JavaFX runs on that thread, re-enable it. succeeded also passes the task result to the
 * subclass's finished. The showMessage overloads turn a ResultCode into a toast on success or a
 * modal error dialog on failure.
 */
package com.obrira.koala.application;

import com.obrira.koala.rest.HttpService;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Control;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.Dialogs;

/**
 * Base for background work that disables an optional control while running and re-enables it
 * when it ends.
 */
public abstract class FxTask<T> extends Task<T> {
	
	protected HttpService httpService;
	/**
	 * 可以为空，若空则不会设置按钮是否可点击
	 */
	private Control control;
	
	public FxTask(){
		this.httpService = RestFactory.getInstance().getHttpService();
	}
	public FxTask(Control button){
		this.httpService = RestFactory.getInstance().getHttpService();
		this.control = button;
	}
	
	/**
	 * Subclasses overriding call must invoke super.call() for the control to be disabled; this
	 * base returns null.
	 */
	@Override
	protected T call() {
		if(control != null){
			Platform.runLater(() -> control.setDisable(true));
		}
		return null;
	}
	
	
	@Override
	protected void succeeded() {
		super.succeeded();
		if(control != null)
			control.setDisable(false);
		// get() returns the value already computed; an exception from it or from finished shows a
		// generic failure dialog.
		try {
			T t = get();
			finished(t);
		} catch (Exception e) {
			e.printStackTrace();
			Dialogs.create().styleClass("cross-platform")
			.masthead(null).title("提示").message("操作失败！").showError();
		}
	}
	protected abstract void finished(T result);
	@Override
	protected void failed() {
		super.failed();
		if(control != null)
			try{
				control.setDisable(false);
			}catch(Exception e){
			}
		// No dialog is shown here; the exception is only printed.
		getException().printStackTrace();
	}
	
	protected void showMessage(ResultCode resultCode,String failMessage,String successMessage){
		switch (resultCode) {
			case SUCCESS:
				Notifications.create().title("提示").text(successMessage)
				.hideAfter(Duration.seconds(3))
				.position(Pos.TOP_RIGHT)
				.onAction(new EventHandler<ActionEvent>() {
					@Override public void handle(ActionEvent e) {
					}
				}).showInformation();
				break;
	
			case FAIL:
				Dialogs.create().styleClass("cross-platform")
				.masthead(null).title("提示").message(failMessage).showError();
				break;
			// Any other result code shows nothing.
			default:
				break;
		}
	}
	
	protected void showMessage(ResultCode resultCode){
		showMessage(resultCode, "操作失败！", "操作成功！");
	}	

	protected void showMessage(ResultCode resultCode, String failMessage){
		showMessage(resultCode, failMessage, "操作成功！");
	}
}
