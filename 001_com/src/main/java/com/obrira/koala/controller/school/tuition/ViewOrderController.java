/*
 * Shows one order's details in an embedded web page and lets the user confirm a recharge, print
 * the page or close the dialog. showDialog loads the layout, attaches the action handler, then
 * calls setErpOrderInfo, which stores the order and starts loading the page. When the page
 * finishes loading, order fields are written into inputs found by id, the page's loadData script
 * runs, and the save button is enabled. Confirming sends the stored order on a background task;
 * when the result arrives the user is notified, the handler's okCallback receives null, and all
 * dialogs close.
 */
package com.obrira.koala.controller.school.tuition;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.entity.ErpOrderInfo;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;

import java.io.IOException;
import java.net.URL;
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
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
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
import org.w3c.dom.Document;

/**
 * <b>类型：</b>ViewOrderController.java <br/>
 * <b>说明：</b>订单查看 <br/>
 * <b>超类：</b>com.obrira.koala.application.controls.dialog.DialogController <br/>
 * <b>实现接口：</b>javafx.fxml.Initializable <br/>
 */
public class ViewOrderController extends DialogController implements Initializable {

	/** 验证工具类 */
	private ValidationSupport validationSupport = new ValidationSupport();

	@FXML
	Label title;
	@FXML
	private Button saveBtn;

	@FXML
	private Button printBtn;

	@FXML
	private TabPane curriculumTab;

	@FXML
	private WebView orderView;

	/**
	 * Set by setErpOrderInfo and read by both the page-load listener and the save task, so it must
	 * be assigned before either runs.
	 */
	private ErpOrderInfo erpOrderInfo;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Stays disabled until the page-load listener in viewOrderInfo sees a successful load, so
		// an order cannot be confirmed before its details are displayed.
		saveBtn.setDisable(true);
	}

	/**
	 * <b>方法名：</b>handlePrintButtonAction<br/>
	 * <b>功能说明：</b>打印收据 <br/>
	 *
	 * @param event
	 *            事件
	 */
	@FXML
	public void handlePrintButtonAction(final ActionEvent event) {
		// The print work is queued as a later event on the FX application thread instead of
		// running inside the button handler itself.
		Platform.runLater(new Runnable() {
			@Override public void run() {
				try {
					// createPrinterJob returns null when no printer is available; the null check
					// below then skips printing without an error.
					PrinterJob job = PrinterJob.createPrinterJob();
					Stage owner = (Stage) printBtn.getScene().getWindow();
					// Short-circuit order matters: the print dialog comes first, then page setup,
					// and cancelling either one skips printing and leaves the job unended.
					if (job != null && job.showPrintDialog(owner) && job.showPageSetupDialog(owner)) {
						// 打印
						orderView.getEngine().print(job);
						job.endJob();
					}
				} catch (Exception e) {
					// A NullPointerException is reported as the print spooler service not running.
					// Other exceptions show their own message.
					if (e instanceof NullPointerException) {
						Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
								.message("操作失败，请开启打印机服务!开启方法：开始菜单 - 运行，输入：services.msc,找到 Print Spooler,右键:启动,重新运行本程序 ").showError();
					} else {
						Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("操作失败:" + e.getMessage()).showError();
					}
				}
			}
		});
	}

	/**
	 * <b>方法名：</b>handleSaveButtonAction<br/>
	 * <b>功能说明：</b>保存按钮事件 <br/>
	 *
	 * @param event
	 *            事件
	 */
	@FXML
	public void handleSaveButtonAction(final ActionEvent event) {
		// Dispatches on the button's current label; only the label 确认充值 starts a request, and any
		// other label does nothing.
		switch (saveBtn.getText()) {
			case "确认充值":
				// Disabled before the request starts so a second click cannot submit the same
				// order while the first is in flight.
				saveBtn.setDisable(true);
				ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<ErpOrderInfo>>() {
					@Override
					protected ExecuteResult<ErpOrderInfo> call() {
						try {
							// If this throws, the error dialog and re-enabling are posted to the
							// FX thread with Platform.runLater, and null is returned below.
							return httpService.saveRecharge(erpOrderInfo);
						} catch (final Exception e) {
							Platform.runLater(() -> {
								Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("操作失败:" + e.getMessage()).showError();
								saveBtn.setDisable(false);
							});
						}
						return null;
					}

					@Override
					protected void finished(final ExecuteResult<ErpOrderInfo> orderInfoExecuteResult) {
						// A null result means the request threw; the dialog then stays open and
						// the button was already re-enabled by the catch block.
						if (orderInfoExecuteResult == null) {
							return;
						}
						// SUCCESS and FAIL show a three-second notification, and ERROR shows a
						// modal error and re-enables the button; all three then continue to
						// okCallback and closeDialogAll, so the dialog closes whatever the result
						// code.
						switch (orderInfoExecuteResult.getResultCode()) {
							case SUCCESS:
								Notifications.create().title("提示").text("操作成功").hideAfter(Duration.seconds(3)).position(Pos.TOP_RIGHT).onAction(event -> {
								}).showInformation();
								break;
							case FAIL:
								Notifications.create().title("提示").text("确认充值失败：" + orderInfoExecuteResult.getMessage()).hideAfter(Duration.seconds(3)).position(Pos.CENTER).onAction(event -> {
								}).showInformation();
								break;
							case ERROR: Dialogs.create().styleClass("cross-platform").masthead(null).title("警告").message("确认订单失败:" + orderInfoExecuteResult.getMessage()).showError();
								saveBtn.setDisable(false);
								break;
						}

						// The handler is optional; showDialog sets it from its caller's argument,
						// which may be null.
						if (null != dialogActionHandler) {
							dialogActionHandler.okCallback(null);
						}
						closeDialogAll();
					}
				});
				break;
		}
	}

	/**
	 * Must run after the FXML has been loaded, because viewOrderInfo uses the injected orderView.
	 */
	public void setErpOrderInfo(final ErpOrderInfo erpOrderInfoParam) {
		this.erpOrderInfo = erpOrderInfoParam;
		viewOrderInfo();
	}

	/**
	 * <b>方法名：</b>viewOrderInfo<br/>
	 * <b>功能说明：</b>加载订单详情页面 <br/>
	 */
	private void viewOrderInfo() {
		// The address is the server URL plus the order page, with windowType=view and rec set to
		// the current millisecond count, so each call requests a distinct URL.
		StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("pay/").append("/viewOrderInfo.do");
		url.append("?");
		url.append("windowType=view");
		url.append("&rec=").append(System.currentTimeMillis());
		final WebEngine webEngine = orderView.getEngine();
		webEngine.load(url.toString());
		// The listener fires on every load-state change, but only the SUCCEEDED state below does
		// any work.
		webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(final ObservableValue<? extends Worker.State> observable, final Worker.State oldValue, final Worker.State newValue) {
				// A page titled "404" or "500" counts as an error page; its inputs are not filled
				// and the save button stays disabled.
				if (newValue == Worker.State.SUCCEEDED && !"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
					final Document document = webEngine.getDocument();

					// The loaded page must contain an element with each of these ids, and the
					// order must carry a student and a school for the name lookups below.
					document.getElementById("returnCode").setAttribute("value", "SUCCESS");
					document.getElementById("codeUrl").setAttribute("value", erpOrderInfo.getCodeUrl());
					document.getElementById("orderId").setAttribute("value", erpOrderInfo.getOrderId());
					document.getElementById("amount").setAttribute("value", erpOrderInfo.getAmount() + "");
					document.getElementById("payType").setAttribute("value", erpOrderInfo.getPayType() + "");
					document.getElementById("studentName").setAttribute("value", erpOrderInfo.getStudent().getStudentName());
					document.getElementById("schoolName").setAttribute("value", erpOrderInfo.getSchool().getSchoolShortName());
					// Maps the order's numeric pay type to its display text through PayTypeEnum.
					document.getElementById("payTypeText").setAttribute("value", PayTypeEnum.getPayTypeEnumByPayType(erpOrderInfo.getPayType()).getPayTypeText());
					//加载数据
					webEngine.executeScript("loadData()");
					// Enabled only after the inputs are filled and loadData has run, which ties
					// confirming to a fully loaded page.
					saveBtn.setDisable(false);
				}
			}
		});
	}

	/**
	 * <b>方法名：</b>showDialog<br/>
	 * <b>功能说明：</b>显示操作框 <br/>
	 *
	 * @param erpOrderInfo
	 *            订单信息
	 * @param actionHandler
	 *            操作事件
	 * @throws IOException 异常
	 */
	public static void showDialog(final ErpOrderInfo erpOrderInfo, final DialogActionHandler actionHandler) throws IOException {
		// The FXML file is resolved relative to this class's package.
		FXMLLoader fxmlLoader = new FXMLLoader(ViewOrderController.class.getResource("ViewOrder.fxml"));
		BorderPane vBox = (BorderPane) fxmlLoader.load();
		// The controller has to be taken from the loader after load(), because load() creates it
		// and injects the fields that setErpOrderInfo uses.
		ViewOrderController controller = (ViewOrderController) fxmlLoader.getController();
		controller.setDialogActionHandler(actionHandler);
		controller.setErpOrderInfo(erpOrderInfo);
		KoalaApplication.showModalMessage(vBox);
	}

	/**
	 * <b>方法名：</b>handleCancelOrderAction<br/>
	 * <b>功能说明：</b>关闭订单 <br/>
	 *
	 * @param actionEvent
	 *            事件
	 */
	public void handleCancelOrderAction(final ActionEvent actionEvent) {
		// The returned action is compared with act, so only the 确定 choice closes the dialog;
		// choosing 取消 or dismissing the dialog leaves it open.
		DialogAction act = new DialogAction("确定");
		Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("警告")
				.message("是否要关闭该订单？请核实用户未支付后再点击“确定”关闭该订单！").actions(act, new DialogAction("取消")).showConfirm();
		if (act.equals(action)) {
			closeDialogAll();
		}
	}
}
