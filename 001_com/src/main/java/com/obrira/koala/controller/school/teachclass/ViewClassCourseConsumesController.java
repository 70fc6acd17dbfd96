/*
 * Shows a modal dialog listing one class's scheduled course sessions for a chosen year and month.
 * For roles other than teacher, it also offers per-row edit, room-change and delete links and a
 * batch delete of checked rows. showDialog loads the FXML and hands the class to setClassView,
 * which sets the title and triggers reloadStudentCourses, then opens the dialog modally. Each
 * server call runs as an FxTask on the shared executor: call() sends the HTTP request and
 * finished() applies the result to courseViews, the observable list behind the table. Queries and
 * edits refetch the whole month, while deletions drop the matching rows from courseViews locally
 * once the server reports success.
 */
package com.obrira.koala.controller.school.teachclass;

import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.controller.school.consume.EditCourseConsumeController;
import com.obrira.koala.controller.school.curriculum.EditCurriculumController;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.ClassView;
import com.obrira.koala.view.CourseView;

import java.net.URL;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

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
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class ViewClassCourseConsumesController extends DialogController implements Initializable {
    @FXML
    private Label dialogTitle;

    @FXML
    private Spinner<Integer> year;
    @FXML
    private Spinner<Integer> month;
    @FXML
    private TableView<CourseView> courseTable;
    @FXML
    private TableColumn checkBoxColumn;
    @FXML
    private CheckBox checkAll;
    @FXML
    private TableColumn operateColumn;
    @FXML
    private Button deleteAll;
    @FXML
    private TableColumn tName;

    /**
     * Backing list of the table. All loads and deletions go through it, and operation cells also
     * search it by id to find their row's CourseView.
     */
    private ObservableList<CourseView> courseViews = FXCollections.observableArrayList();
    private List<CourseView> checkCourses;

    /**
     * Set once by setClassView and supplies the class id for every month query, so it must be set
     * before any reload runs.
     */
    private ClassView classView;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Teachers get a read-only view: the batch delete button, the select-all box and, just
        // below, the per-row operation column are hidden.
        if (Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())) {
            deleteAll.setVisible(false);
            checkAll.setVisible(false);
        }
        if (Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())) {
            operateColumn.setVisible(false);
        }
        LocalDate localDate = LocalDate.now();
        // The year spinner covers 2014 to 2050 and the month spinner 1 to 12, both starting at
        // today's date, so the first load shows the current month.
        this.year.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(2014, 2050, localDate.getYear()));
        this.month.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 12, localDate.getMonth().getValue()));
        // Binding the table to courseViews means every setAll or removeIf on that list redraws the
        // rows without touching the table directly.
        this.courseTable.setItems(this.courseViews);

        // Check box cells come from CheckBoxTableCell, while handleCheckAllAction and
        // handleDeleteAction work on each CourseView's checked flag.
        this.checkBoxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(this.checkBoxColumn));

        // Name cells show the text in a centred Label with a wrapping tooltip, at most 400 px
        // wide, carrying the same text so long names can be read in full on hover. Empty or null
        // cells show nothing.
        this.tName.setCellFactory(new Callback<TableColumn<ChargeRecord, String>, TableCell<ChargeRecord, String>>() {
            @Override
            public TableCell<ChargeRecord, String> call(TableColumn<ChargeRecord, String> param) {
                TableCell<ChargeRecord, String> tableCell = new TableCell<ChargeRecord, String>() {
                    @Override
                    protected void updateItem(String remarkText, boolean empty) {
                        super.updateItem(remarkText, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (remarkText != null) {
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
                            } else {
                                setGraphic(null);
                            }
                        }
                    }
                };
                return tableCell;
            }
        });

        // The operation column's cell value is a session id (curcId), and each non-empty cell
        // builds its own links for the CourseView with that id.
        this.operateColumn.setCellFactory(new Callback<TableColumn<CourseView, Integer>, TableCell<CourseView, Integer>>() {
            @Override
            public TableCell<CourseView, Integer> call(TableColumn<CourseView, Integer> param) {
                TableCell<CourseView, Integer> tableCell = new TableCell<CourseView, Integer>() {
                    @Override
                    protected void updateItem(Integer curcId, boolean empty) {
                        super.updateItem(curcId, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (curcId != null) {
                                HBox box = new HBox();
                                box.setSpacing(10);
                                box.setAlignment(Pos.CENTER);
                                box.setPadding(new Insets(0.0, 8.0, 0.0, 8.0));

                                // Looks up the row's CourseView by id. get() requires courseViews
                                // to hold a course with this curcId, otherwise it throws
                                // NoSuchElementException.
                                CourseView courseView = courseViews.stream().filter(course -> course.getCurcId() == curcId).findFirst().get();

                                Hyperlink editLink = new Hyperlink("修改");

                                Hyperlink deleteLink = new Hyperlink("删除");
                                Date nowDate = new Date();
                                /**
                                 * 消耗或者已上课的课次无法编辑删除
                                 */
                                if (courseView.isConsumed() || courseView.getStartTime().before(nowDate)) {
                                    deleteLink.setDisable(true);
                                    editLink.setDisable(true);
                                }

                                /** 课次修改 */
                                editLink.setOnAction(event -> {
                                    // When the edit dialog confirms, the whole month is refetched
                                    // instead of patching the row, so changed times or fields
                                    // appear as the server now holds them.
                                    EditCurriculumController.showDialog(new DialogActionHandler() {
                                        @Override
                                        public void okCallback(Object t) {
                                            reloadStudentCourses();
                                        }
                                    }, courseView);
                                });

                                /** 课次删除 */
                                deleteLink.setOnAction(event -> {
                                    // The confirm dialog returns the chosen action, so comparing
                                    // it with act tells whether the user pressed the confirm
                                    // button. Cancelling or closing leaves the data untouched.
                                    Action act = new DialogAction("确定");
                                    Action action = Dialogs.create().styleClass("cross-platform").masthead(null)
                                                           .title("提示").message("确定删除该课次及学生选读的该课次吗？").actions(act,
                                                    new DialogAction("取消")).showConfirm();

                                    if (act.equals(action)) {

                                        ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                                            @Override
                                            protected ExecuteResult<Integer> call() {
                                                // Runs off the FX thread and sends the session id
                                                // together with the current user's id.
                                                return RestFactory.getInstance().getHttpService()
                                                        .removeCurriculumById(curcId, SchoolLauncher.getInstance().getUser().getUserId());
                                            }

                                            @Override
                                            protected void finished(ExecuteResult<Integer> pageResult) {
                                                if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                                                    // On success only the deleted row is dropped from
                                                    // courseViews, with no refetch. Any other result
                                                    // code shows the server's message and keeps the row.
                                                    courseViews.removeIf(place -> place.getCurcId() == curcId);
                                                } else {
                                                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                                                           .message(pageResult.getMessage()).showWarning();
                                                }
                                            }
                                        });
                                    }
                                });

                                /** 课次教室修改 */
                                Hyperlink roomLink = new Hyperlink("修改教室");
                                // Unlike edit and delete, the room link is never disabled, so a
                                // consumed or past session can still have its room changed. Its
                                // callback refetches the month.
                                roomLink.setOnAction(event -> EditCourseConsumeController.showDialog(courseView, o -> reloadStudentCourses()));

                                // The edit links are always added. The delete link is only added for
                                // roles other than teacher.
                                box.getChildren().addAll(editLink, roomLink);
                                if (!Constant.APP_ROLE_TEACHER.equals(SchoolLauncher.getRole().getRoleCode())) {
                                    box.getChildren().addAll(deleteLink);
                                }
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
    }

    /**
     * Fetches the selected month's sessions for classView in the background, so it is only
     * meaningful after setClassView has stored the class.
     */
    private void reloadStudentCourses() {
        ExecutorsUtils.getInstance().execute(new FxTask<List<CourseView>>() {
            @Override
            protected List<CourseView> call() {
                int yearValue = year.getValue();
                // The spinner month is one-based, but one less is sent, so March (3) is requested
                // as 2. The year is sent as shown, and the last argument is always 0.
                int monthValue = month.getValue() - 1;
                return httpService.getMonthCourseViewsByClassId(classView.getClassId(), yearValue, monthValue, 0);
            }

            @Override
            protected void finished(List<CourseView> classViews) {
                // A null result keeps the rows already shown. A non-null list replaces them all,
                // so sessions from a previously viewed month disappear.
                if (null != classViews) {
                    courseViews.setAll(classViews);
                }
            }
        });
    }

    /**
     * Must run before the dialog shows: it stores the class used by every reload and puts the
     * class name into the title.
     */
    private void setClassView(ClassView classView) {
        this.classView = classView;
        this.dialogTitle.setText("排课信息（" + classView.getClassName() + "）");
        this.reloadStudentCourses();
    }

    /**
     * Entry point for callers. The FXML is resolved relative to this class, and its controller
     * receives the class view before the modal window opens. Any load failure is only printed, and
     * no dialog appears.
     */
    public static void showDialog(ClassView classView) {
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(ViewClassCourseConsumesController.class.getResource("ViewClassCourseConsumes.fxml"));
            BorderPane vBox = fxmlLoader.load();
            ViewClassCourseConsumesController controller = fxmlLoader.getController();
            controller.setClassView(classView);
            KoalaApplication.showModalMessage(vBox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Makes every unconsumed row's checked flag equal the state of the select-all box, while
     * consumed rows keep their flag. Rows that have already started are still selectable here and
     * are rejected later by handleDeleteAction.
     */
    @FXML
    public void handleCheckAllAction(ActionEvent event) {
        boolean checked = ((CheckBox) event.getTarget()).isSelected();
        for (CourseView s : this.courseViews) {
            if (!s.isConsumed()) {
                // The flag reaches the box state in two steps. With the box selected, checked is
                // true, the flag is set to false, read back as false, then set to true. With the
                // box cleared, the flag ends false by the mirror path.
                s.setChecked(!checked);
                if (s.getChecked()) {
                    s.setChecked(false);
                } else {
                    s.setChecked(true);
                }
            }
        }
    }

    /**
     * Refetches using whatever year and month the spinners hold at the moment of the click.
     */
    @FXML
    public void handleQueryButtonAction(ActionEvent event) {
        this.reloadStudentCourses();
    }

    public void handleDeleteAction(ActionEvent action) {
        // The checked rows are kept in a field because the background task's finished() reads
        // checkCourses again when it removes rows. A second call made before that task ends
        // replaces the list it reads.
        this.checkCourses = this.courseViews.stream().filter(CourseView::getChecked).collect(Collectors.toList());

        // An empty selection shows a warning and clears the select-all box instead of asking for
        // confirmation.
        if (null != this.checkCourses && this.checkCourses.size() != 0) {
            Action act = new DialogAction("确定");
            Action actionAll = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
                                      .message("确定批量删除班级课次及学生选读的该批课次吗？").actions(act, new DialogAction("取消")).showConfirm();

            if (!act.equals(actionAll)) {
                return;
            }

            // One timestamp serves the whole check, which applies the same consumed-or-started
            // rule that disables the per-row links.
            Date nowDate = new Date();

            for (CourseView course : this.checkCourses) {
                // The first selected course that is consumed or already started stops the whole
                // batch before any request is sent, so nothing is deleted.
                if (course.isConsumed() || course.getStartTime().before(nowDate)) {
                    Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("已消耗的课时不能删除!")
                           .showWarning();
                    return;
                }
            }

            // All selected sessions go to the server in one removeCurriculums request, along with
            // the current user's id.
            ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                @Override
                protected ExecuteResult<Integer> call() {
                    return RestFactory.getInstance().getHttpService()
                            .removeCurriculums(checkCourses, SchoolLauncher.getInstance().getUser().getUserId());
                }

                @Override
                protected void finished(ExecuteResult<Integer> pageResult) {
                    // On success each deleted session is removed from courseViews by matching its
                    // id.
                    if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                        for (CourseView tmp : checkCourses) {
                            courseViews.removeIf(place -> place.getCurcId() == tmp.getCurcId());
                        }
                    }

                    // Only FAIL shows a retry message through showMessage. A result code other
                    // than SUCCESS or FAIL is not reported here, and the table stays as it was.
                    if (pageResult.getResultCode() == ResultCode.FAIL) {
                        showMessage(pageResult.getResultCode(), "课时表删除失败，请重新删除", "删除失败");
                    }
                }
            });
        } else {
            Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("请选择至少一行再操作!")
                   .showWarning();
            // Clearing the select-all box keeps it consistent with the rows, none of which is
            // checked at this point.
            this.checkAll.setSelected(false);
        }
    }
}
