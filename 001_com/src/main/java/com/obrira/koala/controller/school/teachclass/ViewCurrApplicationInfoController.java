/*
 * Shows one course-schedule application in a modal dialog, with its header details, the reason
 * text and a table of its curriculum rows. From there the user can edit or delete single rows,
 * batch-delete checked rows, and resubmit the application. showDialog fetches the application by
 * id, then setCurrApplicationInfo fills the labels, stores the application, starts a background
 * load of the rows and sets the button states. Editing, deleting and saving are enabled only while
 * the application's audit state is 2, and users with the teacher role get no row links. The table
 * is bound to curriculumsList, which the background tasks change in their finished callbacks.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.curriculum.EditCurriculumController;
import com.obrira.koala.controller.school.curriculum.EditMonthCourseController;
import com.obrira.koala.entity.Curriculum;
import com.obrira.koala.entity.MonthCurriculum;
import com.obrira.koala.entity.TbApplication;
import com.obrira.koala.entity.User;
import com.obrira.koala.entity.meta.CurrApplicationState;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.vo.CurriculumVo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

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
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;
import org.controlsfx.validation.decoration.ValidationDecoration;

public class ViewCurrApplicationInfoController extends DialogController implements Initializable {

    /**
     * Backs the required-field check on the reason text area; the save handler does nothing while
     * this reports invalid.
     */
    private ValidationSupport validationSupport = new ValidationSupport();

    @FXML
    private TableColumn operateColumn;
    @FXML
    private Label labTitle;
    @FXML
    private Label appTime;
    @FXML
    private Label auditPerson;
    @FXML
    private Label auditState;
    @FXML
    private TextArea auditReason;
    @FXML
    private TextArea appReason;
    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private TableView<CurriculumVo> curcTable;
    @FXML
    private Button batchRemoveBtn;
    @FXML
    private Button saveBtn;
    @FXML
    private Button cancelBtn;

    /**
     * The table's single backing list. It is cleared, refilled and pruned in place, so the table
     * follows each change, and rows are always matched by id.
     */
    private ObservableList<CurriculumVo> curriculumsList = FXCollections.observableArrayList();
    /**
     * Set in setCurrApplicationInfo before any row load. Its appId keys every server call, its
     * audit state gates the controls, and saving changes its fields in place.
     */
    private TbApplication tbApplication;



    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ValidationDecoration cssDecorator = new StyleClassValidationDecoration();
        validationSupport.setValidationDecorator(cssDecorator);
        // With this validator a blank reason makes handleSaveButtonAction return without saving.
        validationSupport.registerValidator(appReason, Validator.createEmptyValidator("必选项"));
        curcTable.setItems(curriculumsList);
        // The check boxes only render the column's cell values; batch removal reads each row's
        // getChecked flag.
        checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkBoxColumn));
        operateColumnFactory();
    }

    /**
     * Fetches the rows for the current appId through ExecutorsUtils and then replaces the list
     * contents. It runs after the application is stored and again whenever an edit dialog
     * confirms, so tbApplication must already be set.
     */
    private void loadCurriculumVoData() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumVo>>() {
            @Override
            protected List<CurriculumVo> call() {
                return httpService.getCurriculumVoByTbApplicationId(tbApplication.getAppId());
            }

            @Override
            protected void finished(List<CurriculumVo> curriculums) {
                curriculumsList.clear();
                // A null result counts as an empty list, so the table empties instead of keeping
                // stale rows.
                curriculumsList.addAll(curriculums == null ? new ArrayList<CurriculumVo>() : curriculums);
                curcTable.setItems(curriculumsList);
            }

            @Override
            protected void failed() {
                // On failure the list keeps whatever it held before.
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("加载课表失败!").showWarning();
            }
        });
    }


    /**
     * 操作列
     */
    private void operateColumnFactory() {
        // Each cell's value is a curriculum id string, and the edit and delete links act on that
        // id.
        operateColumn.setCellFactory(new Callback<TableColumn<Curriculum, String>, TableCell<Curriculum, String>>() {
            @Override
            public TableCell<Curriculum, String> call(final TableColumn<Curriculum, String> param) {
                final TableCell<Curriculum, String> tableCell = new TableCell<Curriculum, String>() {
                    @Override
                    protected void updateItem(final String curcId, boolean empty) {
                        super.updateItem(curcId, empty);
                        // Cells are reused, so empty rows must clear any graphic left from an
                        // earlier row.
                        if (empty || curcId == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            HBox box = new HBox();
                            box.setSpacing(10);
                            box.setAlignment(Pos.CENTER);
                            box.setPadding(new Insets(0, 8, 0, 8));
                            final Hyperlink editLink = new Hyperlink("修改");
                            final Hyperlink deleteLink = new Hyperlink("删除");

                            // This is the same rule as setBtnDisable and the double-click handler:
                            // only audit state 2 allows changes.
                            if (tbApplication.getAuditState() != 2) {
                                editLink.setDisable(true);
                                deleteLink.setDisable(true);
                            }

                            //编辑链接
                            editLink.setOnAction((ActionEvent event) -> editCurriculum(curcId));

                            //删除链接
                            deleteLink.setOnAction((ActionEvent event) -> {
                                // Resolves the id to the row object, which the remove endpoint
                                // receives.
                                CurriculumVo curriculum = curriculumsList.stream().filter(curr -> curr.getId().equals(curcId)).findFirst().get();
                                Action act = new DialogAction("确定");
                                Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                                        .message("确定删除该课时吗？").actions(act, new DialogAction("取消")).showConfirm();
                                // Only the confirm button matches act; cancel or closing the
                                // dialog returns another action and nothing is removed.
                                if (act.equals(action)) {
                                    //服务器删除
                                    ExecutorsUtils.getInstance().execute(new FxTask<Boolean>() {
                                        @Override
                                        protected Boolean call() {
                                            // Wraps the single row in a list so it can use the
                                            // same endpoint as batch removal.
                                            List list = new ArrayList();
                                            list.add(curriculum);
                                            return httpService.removeCurriculumAndTbAppRelationByAppId(tbApplication.getAppId(), list);
                                        }

                                        @Override
                                        protected void finished(Boolean removeOk) {
                                            // If the server reports false, the row stays and no
                                            // message is shown.
                                            if (removeOk){
                                                curriculumsList.removeIf(place -> place.getId().equals(curcId));
                                            }
                                        }
                                    });
                                }
                            });

                            //教师不显示编辑和删除链接
                            if (!Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())) {
                                box.getChildren().addAll(editLink, deleteLink);
                            }
                            // A teacher gets an empty box as the graphic, so the operate cell
                            // shows nothing.
                            setGraphic(box);
                        }
                    }
                };
                return tableCell;
            }
        });
    }


    /**
     * Chooses the editor by application type: type 0 loads a weekly CourseView, and any other type
     * loads a MonthCurriculum. Either editor reloads the whole list through loadCurriculumVoData
     * when confirmed. These lookups run on the calling thread, not through ExecutorsUtils.
     */
    private void editCurriculum(String curcId) {
        //编辑信息
        CurriculumVo curriculum = curriculumsList.stream().filter(curr -> curr.getId().equals(curcId)).findFirst().get();
        //学期周课程编辑
        if (tbApplication.getAppType() == 0) {
            // The row id must be numeric here; a non-numeric id makes parseInt throw
            // NumberFormatException.
            CourseView courseView = RestFactory.getInstance().getHttpService().getCourseViewsByCurcId(Integer.parseInt(curriculum.getId()));
            EditCurriculumController.showDialog(new DialogActionHandler() {
                @Override
                public void okCallback(Object o) {
                    loadCurriculumVoData();
                }
            }, courseView);
        } else {//月课程编辑
            ExecuteResult<MonthCurriculum> result = RestFactory.getInstance().getHttpService().getMonthCurriculumBymccId(curriculum.getId());
            // Only a SUCCESS result opens the month editor; any other code shows the server's
            // message instead.
            if (result.getResultCode().equals(ResultCode.SUCCESS)) {
                EditMonthCourseController.showDialog(new DialogActionHandler() {
                    @Override
                    public void okCallback(Object o) {
                        loadCurriculumVoData();
                    }
                }, result.getResult());
            } else {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message(result.getMessage()).showWarning();
            }
        }
    }

    /**
     * 列表项鼠标事件
     */
    @FXML
    public void handleMouseAction(MouseEvent event) {
        // Acts on the current selection, not on the row under the pointer, and ignores clicks with
        // no row selected.
        CurriculumVo curriculum = curcTable.getSelectionModel().getSelectedItem();
        if (event.getButton() == MouseButton.PRIMARY && null != curriculum) {
            switch (event.getClickCount()) {
                case 1://单击
                    // In JavaFX a double click first arrives as a click with count 1, so the row's
                    // check flag flips once before the editor opens.
                    curriculum.setChecked(!curriculum.getChecked());
                    break;
                case 2://双击
                    // A double click opens the same editor as the edit link, and only while the
                    // audit state is 2.
                    if (tbApplication.getAuditState() != 2) {
                        break;
                    }
                    editCurriculum(curriculum.getId());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 全选
     */
    @FXML
    public void handleCheckAllAction(ActionEvent event) {
        // Takes the new state from the check box that fired the event and copies it to every row,
        // for example all true when it becomes selected.
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (CurriculumVo c : curriculumsList) {
            c.setChecked(checked);
        }
    }

    /**
     * 批量删除
     */
    @FXML
    public void handleBatchRemoveAction(ActionEvent event) {
        // Gathers the checked rows; if none are checked the method ends silently without asking to
        // confirm.
        List<CurriculumVo> list = new ArrayList<>();
        for (CurriculumVo c : curriculumsList) {
            if (c.getChecked()) {
                list.add(c);
            }
        }
        if (list.size() > 0) {
            Action act = new DialogAction("确定");
            Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                    .message("确定删除所选课次吗？").actions(act, new DialogAction("取消")).showConfirm();
            if (act.equals(action)) {
                ExecutorsUtils.getInstance().execute(new FxTask<Boolean>() {
                    @Override
                    protected Boolean call() {
                        // Sends all checked rows in one call. Only after the call succeeds are
                        // those ids pruned from the local list.
                        return httpService.removeCurriculumAndTbAppRelationByAppId(tbApplication.getAppId(), list);
                    }

                    @Override
                    protected void finished(Boolean removeOk) {
                        if (removeOk) {
                            for (CurriculumVo c : list) {
                                curriculumsList.removeIf(curc -> curc.getId().equals(c.getId()));
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * 保存
     */
    @FXML
    public void handleSaveButtonAction(ActionEvent event) {
        // The reason, audit state 0, update time and updater are written to tbApplication before
        // the request, so they stay changed even if saving fails.
        if (!validationSupport.isInvalid()) {
            String appReasonStr = appReason.getText();
            tbApplication.setAppReason(appReasonStr);
            tbApplication.setAuditState(0);
            tbApplication.setLastUpdateTime(new Date());
            User user = SchoolLauncher.getInstance().getUser();
            tbApplication.setLastUpdater(user.getUserId());
            //保存申请
            ExecutorsUtils.getInstance().execute(new FxTask<TbApplication>() {
                @Override
                protected TbApplication call() {
                    return RestFactory.getInstance().getHttpService().saveTbApplication(tbApplication);
                }

                @Override
                protected void finished(TbApplication tb) {
                    // A non-null returned application counts as success: the caller's handler is
                    // notified and the dialog closes. A null result leaves the dialog open with a
                    // failure message.
                    if (tb != null) {
                        showMessage(ResultCode.SUCCESS, "保存成功!");
                        // The handler is set by showDialog after setCurrApplicationInfo has run.
                        dialogActionHandler.okCallback(null);
                        closeDialog();
                    } else {
                        showMessage(ResultCode.FAIL, "保存失败!");
                    }
                }

                @Override
                protected void failed() {
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("保存失败!").showWarning();
                }
            });
        }
    }

    /**
     * 填充课表详情
     */
    private void setCurrApplicationInfo(TbApplication tbApplication) {
        // Only the label filling depends on a non-null application; the steps after this block run
        // either way.
        if (tbApplication != null) {
            labTitle.setText("课次审核详情（" + tbApplication.getTeachClass().getClassName() + "）");
            appTime.setText(CalendarUtils.formatDateTime(tbApplication.getAppTime()));
            appReason.setText(tbApplication.getAppReason());
            // A missing audit person shows as an empty name after the prefix.
            auditPerson.setText("审核人员：" + (tbApplication.getAuditPerson() == null ? "" : tbApplication.getAuditPerson().getRealName()));
            // The numeric state becomes a string key for the lookup, for example 2 becomes "2".
            auditState.setText("审核状态：" + CurrApplicationState.getValueByKey(tbApplication.getAuditState() + ""));
            auditReason.setText(tbApplication.getAuditReason());
        }
        // The application must be stored before loadCurriculumVoData, whose background task reads
        // its appId.
        setTbApplication(tbApplication);
        loadCurriculumVoData();
        setBtnDisable(tbApplication);
    }

    /**
     * Any state other than 2 disables batch removal and saving and relabels cancel as close. State
     * 2 keeps the buttons as the FXML defines them.
     */
    private void setBtnDisable(TbApplication tbApplication) {
        if (tbApplication.getAuditState() != 2) {
            batchRemoveBtn.setDisable(true);
            saveBtn.setDisable(true);
            cancelBtn.setText("关闭");
        }
    }

    /**
     * Loads the FXML view, fetches the application afresh by id and fills the controller before
     * showing the view. A null application or any exception shows a load-failure warning and no
     * dialog.
     */
    public static void showDialog(Integer appId, DialogActionHandler dialogActionHandler) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewCurrApplicationInfoController.class.getResource("ViewCurrApplicationInfo.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewCurrApplicationInfoController controller = fxmlLoader.getController();
            TbApplication tbApplication = RestFactory.getInstance().getHttpService().getTbApplicationById(appId);//以最新状态显示
            if (tbApplication == null) {
                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("加载申请失败!").showWarning();
                return;
            }
            controller.setCurrApplicationInfo(tbApplication);
            // The handler is attached after filling, before the dialog is shown, so it is in place
            // before the user can press save.
            controller.setDialogActionHandler(dialogActionHandler);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("加载申请失败!").showWarning();
        }
    }

    public TbApplication getTbApplication() {
        return tbApplication;
    }

    /**
     * Stores the reference only; it does not refresh the labels, rows or buttons.
     */
    public void setTbApplication(TbApplication tbApplication) {
        this.tbApplication = tbApplication;
    }
}
