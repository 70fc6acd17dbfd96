/*
 * Dialog for choosing a family account's vouchers to apply to a class enrolment. `showDialog`
 * loads the FXML, stores the account, class id and limit on the controller, and loads the family's
 * own vouchers. Two buttons switch the table between own vouchers and other-institution vouchers,
 * each fetched through `reloadVoucher`. Every loaded row gets a checked-state listener that
 * recomputes count and money and keeps three shared selection lists in step: one for own vouchers,
 * one for others, and `checkedVoucherInfo` for both. The save handler shows a warning with the
 * usable amount, closes the dialog and hands `checkedVoucherInfo` to the action handler.
 */
package com.obrira.koala.controller.school.student;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.vo.ErpVoucherInfo;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

/**
 * 激活优惠券
 */
public class ActiveVoucharController extends DialogController implements Initializable {
    /**
     * Gets a style-class decorator in `initialize`.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private TableView<ErpVoucherInfo> erpVoucherInfoTableView;

    private ObservableList<ErpVoucherInfo> erpVoucherInfoObservableList = FXCollections.observableArrayList();
    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private TableColumn stateCoulme;
    @FXML
    private Label voucherCount;
    @FXML
    private Label voucherCounMang;
    @FXML
    private Label maxLimitForClass;
    /**
     * `maxLimit` caps the other-institution amount in the save warning and is compared against in
     * the listener. The exact value 9999.9999 switches the save message and hides the limit label.
     */
    private double maxLimit = 0.0;
    private String familyAccount;
    private int classId;
    /**
     * Selected count per side: `self` for lists loaded with `IsSelf` 1, `other` for `IsSelf` 0.
     * `counts` starts at 0 because both parts are 0 when it is initialised. Afterwards it is
     * reassigned from them, not kept in step automatically.
     */
    private int selfcount = 0;
    private int othercount = 0;
    private int counts = selfcount + othercount;
    /**
     * Selected money per side. `countsmoney` is their sum and feeds the total label.
     */
    private double selfcountsmoney = 0.0;
    private double othercountsmoney = 0.0;
    private double countsmoney = 0.0;
    /**
     * While `flag` is false, the next checked-state change on any row skips the recompute and sets
     * `flag` back to true. `reloadVoucher` clears it before checking a row from code.
     */
    private boolean flag = true;
    /**
     * Formats money with grouping and two decimals; 1234.5 becomes 1,234.50.
     */
    DecimalFormat df = new DecimalFormat("###,###,##0.00");
    @FXML
    private Button saveBtn;
    /**
     * `checkedVoucherInfo` holds the selection across both sides and is what the save handler
     * returns. The two per-side lists let one side's entries be removed from it as a group.
     */
    private List<ErpVoucherInfo> checkedVoucherInfo = new ArrayList<>();
    private List<ErpVoucherInfo> checkederpVoucherInfosSelf = new ArrayList<>();
    private List<ErpVoucherInfo> checkederpVoucherInfosOther = new ArrayList<>();


    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        voucherCount.setText("0");
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        // 填入数据
        erpVoucherInfoTableView.setItems(erpVoucherInfoObservableList);
        // Renders the checkbox column with check-box cells bound through the column's cell value
        // factory.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        formatstateCoulme();

    }

    /**
     * Opens the dialog for an account and class. Any exception during loading is printed and
     * swallowed, so the caller gets no signal and the handler is never called.
     */
    public static void showDialog(String familyAccount, int classId, double maxLimit, DialogActionHandler actionHandler) {
        try {
            // The FXML file is resolved relative to `AddNewStudentReportController`'s package, not
            // this class.
            FXMLLoader fxmlLoader = new FXMLLoader(AddNewStudentReportController.class.getResource("ActiveVouchar.fxml"));
            BorderPane vBox = (BorderPane) fxmlLoader.load();
            ActiveVoucharController controller = (ActiveVoucharController) fxmlLoader.getController();
            controller.setDialogActionHandler(actionHandler);
            KoalaApplication.showModalMessage(vBox);
            // These fields are assigned after the dialog is shown and before the first load, which
            // asks for own vouchers (`IsSelf` 1).
            controller.maxLimit = maxLimit;
            controller.familyAccount = familyAccount;
            controller.classId = classId;
            controller.reloadVoucher(classId, familyAccount, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 改变优惠券状态
     */
    private void formatstateCoulme() {
        // The status cell shows the row's status code as a centred text label. Codes "0", "1" and
        // "2" each map to a label, and any other code shows an empty label.
        stateCoulme.setCellFactory(new Callback<TableColumn<ErpVoucherInfo, String>, TableCell<ErpVoucherInfo, String>>() {
            @Override
            public TableCell<ErpVoucherInfo, String> call(TableColumn<ErpVoucherInfo, String> param) {
                TableCell<ErpVoucherInfo, String> tableCell = new TableCell<ErpVoucherInfo, String>() {
                    @Override
                    protected void updateItem(String voucherStatus, boolean empty) {
                        super.updateItem(voucherStatus, empty);
                        HBox box = new HBox();
                        box.setAlignment(Pos.CENTER);
                        if (empty || voucherStatus == null) {
                            setText(null);
                            setGraphic(null);
                        } else if (voucherStatus != null) {
                            // Finds the first list row whose status is the very same `String`
                            // object as this cell's value. The label text and the side effect
                            // below apply to that row.
                            ErpVoucherInfo param = erpVoucherInfoObservableList.stream().filter(voucherInfo -> voucherInfo.getVoucherStatus() == voucherStatus).findFirst().get();
                            String state = "";
                            if (param.getVoucherStatus().equals("0")) {
                                state = "未激活";

                            } else if (param.getVoucherStatus().equals("1")) {
                                // Rendering a status "1" cell marks the matched row checked. That
                                // fires its listener, so the voucher joins the selection and the
                                // totals.
                                param.setChecked(true);
                                state = "已激活";
                            } else if (param.getVoucherStatus().equals("2")) {
                                state = "已失效";
                            }
                            Label label = new Label();
                            box.getChildren().addAll(new Node[]{label});
                            label.setText(state);
                            setGraphic(box);
                        }

                    }
                };


                return tableCell;

            }
        });

    }

    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        String values = "";
        // When `maxLimit` is exactly 9999.9999, the message quotes the selected total label as the
        // usable amount.
        if (maxLimit == 9999.9999) {
            Dialogs.create()// 对话框
                    .styleClass("cross-platform")
                    .masthead(null).title("提示")
                    .message("你总共选择了" + voucherCounMang.getText() + "元优惠券,当前报班能使用" + voucherCounMang.getText() + "元").showWarning();
        } else {
            // Other-institution money is capped at `maxLimit` in the usable amount. With own
            // 150.00, other 250.00 and a limit of 200, the amount is 350.00; with other 120.00, it
            // is 270.00.
            if(othercountsmoney>maxLimit){
                values= df.format(selfcountsmoney + maxLimit);
            }else{
                values = df.format(selfcountsmoney + othercountsmoney);
            }

            Dialogs.create()// 对话框
                    .styleClass("cross-platform")
                    .masthead(null).title("提示")
                    .message("你总共选择了" + voucherCounMang.getText() + "元优惠券,当前报班只能使用" + values + "元").showWarning();
        }
        // The dialog closes whatever the amounts are. The handler then gets the combined list with
        // both sides' selections, not capped by the limit.
        closeDialog();
        dialogActionHandler.okCallback(checkedVoucherInfo);

    }


    @FXML
    public void selectOtherCorpVouchar(ActionEvent event) {
        // Clearing first means an empty or null result leaves the table empty, because
        // `reloadVoucher` replaces the rows only when it gets some.
        erpVoucherInfoObservableList.clear();
        reloadVoucher(classId, familyAccount, 0);
        if (maxLimit != 9999.9999) {
            maxLimitForClass.setVisible(true);
            maxLimitForClass.setText("最高使用额度:" + maxLimit);
        }
    }

    @FXML
    public void selectSelfCorpVouchar(ActionEvent event) {
        erpVoucherInfoObservableList.clear();
        reloadVoucher(classId, familyAccount, 1);
        maxLimitForClass.setVisible(false);
    }

    /**
     * Fetches vouchers for the class and account: `IsSelf` 1 for own, 0 for other institutions.
     */
    private void reloadVoucher(int classId, String familyAccount, int IsSelf) {
        ExecutorsUtils.getInstance().execute(new FxTask<List<ErpVoucherInfo>>() {
            @Override
            protected List<ErpVoucherInfo> call() {
                return httpService.getStudentVouchers(classId, familyAccount, IsSelf);
            }

            @Override
            protected void finished(List<ErpVoucherInfo> erpVoucherInfoList) {
                // A null or empty result changes nothing: no rows, listeners or totals.
                if (erpVoucherInfoList != null && erpVoucherInfoList.size() > 0) {
                    erpVoucherInfoObservableList.clear();
                    erpVoucherInfoObservableList.setAll(erpVoucherInfoList);

                    for (ErpVoucherInfo bean : erpVoucherInfoList) {
                        // Each listener captures this load's list and `IsSelf`, so a recompute
                        // walks only the rows loaded with it. Rows from an earlier load keep their
                        // old listeners.
                        bean.checkedProperty().addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                // A recompute rebuilds this side's count and money from scratch by
                                // walking every row of the list, not just the row that changed.
                                if (flag) {
                                    int count = 0;
                                    double selfmoney = 0.0;
                                    double othermoney = 0.0;
                                    double lianmVoucher = 0.0;
                                    boolean warned = false;
                                    for (ErpVoucherInfo c : erpVoucherInfoList) {
                                        if (c.getChecked()) {
                                            if (IsSelf == 0) {
                                                lianmVoucher += Double.parseDouble((c.getVoucherMoney().toString()));
                                                // `warned` limits the warning to one per recompute.
                                                // It appears once the running sum of checked other
                                                // vouchers reaches `maxLimit`; with a limit of 200,
                                                // checking 120 and then 80 triggers it.
                                                if (lianmVoucher >= maxLimit && !warned) {
                                                    warned = true;

                                                    Dialogs.create()// 对话框
                                                            .styleClass("cross-platform")
                                                            .masthead(null).title("提示")

                                                            .message("联盟机构代金券已超过最高使用额度，只能使用" + maxLimit + "元！").showWarning();
                                                }


                                                // `contains` relies on `equals`, while the removal
                                                // branch below matches by uuid.
                                                if (!checkederpVoucherInfosOther.contains(c)) {
                                                    checkederpVoucherInfosOther.add(c);
                                                    checkedVoucherInfo.add(c);

                                                }
                                                count++;
                                                // The side totals are assigned inside the loop as
                                                // running values, so after it they hold the totals
                                                // for this list's checked rows. They are left
                                                // untouched when nothing is checked, and the `count
                                                // == 0` branch resets them.
                                                othercount = count;

                                                othermoney += Double.parseDouble((c.getVoucherMoney().toString()));
                                                othercountsmoney = othermoney;


                                            } else {
                                                if (!checkederpVoucherInfosSelf.contains(c)) {
                                                    checkederpVoucherInfosSelf.add(c);
                                                    checkedVoucherInfo.add(c);
                                                }
                                                count++;
                                                selfcount = count;
                                                selfmoney += Double.parseDouble((c.getVoucherMoney().toString()));
                                                selfcountsmoney = selfmoney;

                                            }
                                        } else {
                                            // An unchecked row is removed by uuid from all three
                                            // selection lists.
                                            checkedVoucherInfo.removeIf(v -> v.getUuid().equals(c.getUuid()));
                                            checkederpVoucherInfosSelf.removeIf(v -> v.getUuid().equals(c.getUuid()));
                                            checkederpVoucherInfosOther.removeIf(v -> v.getUuid().equals(c.getUuid()));
                                        }

                                    }
                                    // With no checked row in this list, that side's count and
                                    // money are zeroed and its entries are dropped from the
                                    // combined list. The other side's values stay.
                                    if (count == 0) {
                                        if (IsSelf == 1) {
                                            selfcount = 0;
                                            counts = othercount;
                                            selfcountsmoney = 0.00;
                                            checkedVoucherInfo.removeAll(checkederpVoucherInfosSelf);
                                            checkederpVoucherInfosSelf.clear();

                                        } else {
                                            othercount = 0;
                                            counts = selfcount;
                                            othercountsmoney = 0.00;
                                            checkedVoucherInfo.removeAll(checkederpVoucherInfosOther);
                                            checkederpVoucherInfosOther.clear();
                                        }

                                    }
                                    // Totals combine both sides, so picks from the list not on
                                    // screen still count. Two own vouchers worth 150 and one other
                                    // worth 50 show 3 and 200.00.
                                    countsmoney = selfcountsmoney + othercountsmoney;
                                    counts = selfcount + othercount;
                                    voucherCount.setText(counts + "");
                                    voucherCounMang.setText(df.format(countsmoney) + "");
                                } else {
                                    flag = true;
                                }
                            }
                        });
                    }
                    // Restores earlier picks: each loaded row whose uuid is already in
                    // `checkedVoucherInfo` is checked again, so switching lists keeps prior
                    // choices.
                    if (checkedVoucherInfo != null && checkedVoucherInfo.size() > 0) {
                        for (ErpVoucherInfo info : checkedVoucherInfo) {
                            for (ErpVoucherInfo cs : erpVoucherInfoList) {
                                if (info.getUuid().equals(cs.getUuid())) {
                                    if (!cs.getChecked()) {
                                        // `flag` is cleared only when the row is not already
                                        // checked. Its `setChecked(true)` then fires that row's
                                        // listener, which skips the recompute and sets `flag`
                                        // back.
                                        flag = false;
                                        cs.setChecked(true);
                                    }
                                    // These increments add to the current totals, but the next
                                    // recompute reassigns `counts` and `countsmoney` from the
                                    // per-side values.
                                    counts++;

                                    countsmoney = countsmoney + Double.parseDouble((cs.getVoucherMoney().toString()));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Exposes the handler field inherited from `DialogController`, which `showDialog` sets and the
     * save handler calls.
     */
    public DialogActionHandler getDialogActionHandler() {
        return dialogActionHandler;
    }

    @Override
    public void setDialogActionHandler(DialogActionHandler dialogActionHandler) {
        this.dialogActionHandler = dialogActionHandler;
    }
}
