/*
 * Lists refunds for a school and date range as a table and a negated total label. The table and
 * label are filled through the shared tuitions list from finished() of background FxTasks. Each of
 * those tasks fetches rows through httpService.getChargeBySchoolIdAndDate2. initialize starts one
 * such fetch itself and then calls reloadData, which starts another with the same dates. So two
 * requests go out at startup, and whichever finished() runs last decides what is shown.
 */
package com.obrira.koala.controller.school.report;

import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.view.RefundcountView;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class RefundCountController implements Initializable {

    @FXML
    private Label refundCount;


    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private TableView<RefundcountView> chargeTable;

    @FXML
    private TableColumn student_code;

    @FXML
    private TableColumn money;

    @FXML
    private TableColumn student_name;

    /**
     * Backs chargeTable; every finished() replaces its contents with negated copies of the fetched
     * rows.
     */
    private ObservableList<RefundcountView> tuitions = FXCollections.observableArrayList();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LocalDate localDate = LocalDate.now();
        endDate.setValue(localDate);
        // Default range runs from one month before today to today, the same as in the other report
        // controllers.
        startDate.setValue(localDate.plusMonths(-1));

        chargeTable.setItems(tuitions);

        // The picker values are read here on the JavaFX thread, not in call(). The dates are not
        // shifted here, so the picked end day goes out as is.
        final LocalDate start = startDate.getValue();
        final LocalDate end = endDate.getValue();
        // This fetch is submitted before reloadData's, and both write to the same list and label.
        ExecutorsUtils.getInstance().execute(new FxTask<List<RefundcountView>>() {


            @Override
            protected List<RefundcountView> call() {
                List<RefundcountView> list = null;
                // A new SimpleDateFormat is made per call; LocalDate.toString() yields ISO
                // yyyy-MM-dd text, which this pattern parses back into a Date at local midnight.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    list = httpService.getChargeBySchoolIdAndDate2(SchoolLauncher.getInstance().getSchool().getSchoolId(),sdf.parse(start.toString()),sdf.parse(end.toString()));
                } catch (ParseException e) {
                    // On a ParseException the trace is printed and null is returned to finished().
                    e.printStackTrace();
                }
                return list;




            }



            @Override
            protected void finished(List<RefundcountView> courses) {

                // Rows with money 50 and 30 show as -50 and -30, and the label reads -80.00 (0 - count:
                // a range without refunds reads 0.00, not -0.00).
                double count = 0;
                List<RefundcountView> list = new ArrayList<>();

                for (RefundcountView r : courses) {
                    count+=r.getMoney();
                    list.add(new RefundcountView(r.getStudent_name(),r.getStudent_code(),-r.getMoney()));
                }

                tuitions.setAll(list);
                refundCount.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(0 - count));
            }
        });

        reloadData();
    }

    private void reloadData() {

        final String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        final String endDateStr = endDate.getValue().plusDays(1).format(CalendarUtils.DATE_FORMATTER);
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        // The request is built from these picked LocalDate values, which are read before the task
        // is handed over.
        final LocalDate start = startDate.getValue();
        final LocalDate end = endDate.getValue();
        // 加载数据
        ExecutorsUtils.getInstance().execute(new FxTask<List<RefundcountView>>() {


            @Override
            protected List<RefundcountView> call() {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                List<RefundcountView> list = null;
                try {
                    // The school id is read again inside call() from SchoolLauncher, and both
                    // dates are turned into java.util.Date through sdf.
                    list = httpService.getChargeBySchoolIdAndDate2(SchoolLauncher.getInstance().getSchool().getSchoolId(),sdf.parse(start.toString()),sdf.parse(end.toString()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return list;
            }



            @Override
            protected void finished(List<RefundcountView> courses) {


                // count sums the raw amounts, while the table gets new RefundcountView copies with
                // negated money; the fetched objects are left unchanged.
                double count = 0;
                List<RefundcountView> list = new ArrayList<>();

                for (RefundcountView r : courses) {
                    count+=r.getMoney();
                    list.add(new RefundcountView(r.getStudent_name(),r.getStudent_code(),-r.getMoney()));
                }


                tuitions.setAll(list);
                // The label shows 0 - count, the negated sum.
                refundCount.setText(NumberFormatUtils.FORMAT_TWOPOINT.format(0 - count));

            }
        });


        ExecutorsUtils.getInstance().execute(new FxTask<List<Tuition>>() {

            @Override
            protected List<Tuition> call() {
                return null;
            }

            @Override
            protected void finished(List<Tuition> tuitionList) {
            }
        });
    }

    private void calTuitionFee(){
    }


    /**
     * Each of the three handlers reruns reloadData with the current picker values.
     */
    @FXML
    public void handleReportAction(ActionEvent event) {
        reloadData();
    }

    @FXML
    public void handleQueryKeyAction(KeyEvent event) {
        // Only the Enter key starts a query.
        if( event.getCode() == KeyCode.ENTER ) {
            reloadData();
        }
    }

    @FXML
    public void handleAutoQueryAction(javafx.event.ActionEvent event) {
        reloadData();
    }
}
