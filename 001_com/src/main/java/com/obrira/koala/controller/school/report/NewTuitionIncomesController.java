/*
 * Shows new tuition income for a date range as a table, three money labels and two chart pages,
 * one per WebView, filtered by teaching type and class name. reloadData reads the controls, moves
 * the picked end day to the following day, and hands a parameter map to a background FxTask. That
 * task's finished() fills the shared tuitions list and totals the amount and refund money.
 * reloadData then starts viewGradeChart; when the grade page finishes loading, its listener runs
 * the page's createChart() and calls viewSubjectChart, so the subject chart loads only after the
 * grade page. gradeChartListener and subjectChartListener each hold the one load listener kept on
 * their engine.
 */
package com.obrira.koala.controller.school.report;

import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.StudySection;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.util.DoubleMathUtil;
import com.obrira.koala.vo.NewTuitionIncomesVo;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class NewTuitionIncomesController implements Initializable {

    @FXML
    private ComboBox<String> teachType;
    @FXML
    private ComboBox<Course> course;
    @FXML
    private ComboBox<StudySection> studySection;
    @FXML
    private DatePicker startDate;

    @FXML
    private DatePicker endDate;

    @FXML
    private TableView<NewTuitionIncomesVo> tuitionTable;

    @FXML
    private TextField className;

    @FXML
    private Label totalRefundMoney;

    @FXML
    private Label tuitionFee;

    @FXML
    private Label totalAmountMoney;


    @FXML
    GridPane gradeGridPane;

    @FXML
    WebView gradeTuitionView;

    @FXML
    WebView courseView;

    private ObservableList<NewTuitionIncomesVo> tuitions = FXCollections.observableArrayList();

    /**
     * Items for teachType: "全部" means no filter, and the other three map to teachMethod 0, 1 and
     * 2, in the same order in all three methods that read this box.
     */
    private ObservableList<String> type = FXCollections.observableArrayList("全部", "一对一", "小组课", "多科强化班");

    /**
     * Shared by reloadData and both chart methods to parse and reformat the end date; its pattern
     * must match the text CalendarUtils.DATE_FORMATTER produces.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The current listener on gradeTuitionView's load state; it is replaced on each
     * viewGradeChart, so only one can fire per load.
     */
    private ChangeListener<Worker.State> gradeChartListener;

    /**
     * The current listener on courseView's load state; it is replaced on each viewSubjectChart in
     * the same way.
     */
    private ChangeListener<Worker.State> subjectChartListener;

    /**
     * On the UnsupportedEncodingException branch the raw text is returned unencoded; UTF-8 is
     * required on every Java platform, so that branch should not run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        gradeTuitionView.setPrefWidth(400);
        courseView.setPrefWidth(400);
        LocalDate localDate = LocalDate.now();

        endDate.setValue(localDate);
        // Default range runs from one month before today to today; plusMonths(-1) keeps the day of
        // the month where it exists and clamps it otherwise.
        startDate.setValue(localDate.plusMonths(-1));

        tuitionTable.setItems(tuitions);
        // teachType starts with no selection, so the first reloadData sends no teachType key.
        teachType.setItems(type);

        reloadData();
    }






    private void reloadData() {

        //获取开始和结束时间
        final String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        // A round trip through df and Calendar adds one day, so picking the last day of a month
        // sends the first day of the next. A ParseException is printed and leaves endDateStr null,
        // which then goes out as the endDate value.
        String  endDateStr = null;
        try {
            Date dd = df.parse(endDate.getValue().format(CalendarUtils.DATE_FORMATTER));
            //设置结束时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dd);
            calendar.add(calendar.DATE,1);
            endDateStr = df.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //获取学校ID
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();

        // 参数
        final Map<String, Object> params = new HashMap<>();
        params.put("schoolId", schoolId);
        int teachMethod = 0;
        //根据是否全部还是单个进行选择
        String teachTypeString = teachType.getValue();
        // A null selection or "全部" sends no teachType key; any other listed string sets
        // teachMethod through the switch, and an unlisted string keeps the default 0.
        if(teachTypeString!=null && !teachTypeString.equals("全部")){
            switch (teachTypeString) {
                case "一对一": teachMethod = 0; break;
                case "小组课": teachMethod = 1; break;
                case "多科强化班": teachMethod = 2; break;
                default: break;
            }
            // The data query names this key teachType, while both chart URLs send the same number
            // as teachMethod.
            params.put("teachType",teachMethod);
        }

        // className is always sent, trimmed, even when it is empty.
        params.put("className",className.getText().trim());

        params.put("startDate", startDateStr);
        params.put("endDate", endDateStr);










        // 加载数据
        ExecutorsUtils.getInstance().execute(new FxTask<List<NewTuitionIncomesVo>>() {

            @Override
            protected List<NewTuitionIncomesVo> call() {

                // Runs the fetch; the returned list goes to finished().
                return httpService.getNewTuitionIncomes(params);
            }

            @Override
            protected void finished(List<NewTuitionIncomesVo> newTuitionIncomesVos) {

                // The table list is replaced first, then the three labels are recomputed from the
                // same rows.
                tuitions.setAll(newTuitionIncomesVos);
                double temFee = 0.0;
                double refundFee = 0.0;
                // A null or empty result skips the loop, leaving both sums at 0.0.
                if(newTuitionIncomesVos != null && newTuitionIncomesVos.size( ) > 0){
                    for(NewTuitionIncomesVo vo : newTuitionIncomesVos){
                        // Each row's amount and refund are accumulated separately through
                        // DoubleMathUtil.add.
                        temFee = DoubleMathUtil.add(temFee, vo.getAmountMoney());
                        refundFee = DoubleMathUtil.add(refundFee, vo.getRefundMoney());

                    }
                }
                // The total and refund labels show their sums rounded to 2 places by
                // DoubleMathUtil.round; tuitionFee shows DoubleMathUtil.sub of the two unrounded
                // sums with scale 2.
                totalAmountMoney.setText("\uffe5" + NumberFormatUtils.FORMAT_TWOPOINT.format(DoubleMathUtil.round(temFee, 2)));
                totalRefundMoney.setText("\uffe5" + NumberFormatUtils.FORMAT_TWOPOINT.format(DoubleMathUtil.round(refundFee, 2)));
                tuitionFee.setText("\uffe5" + NumberFormatUtils.FORMAT_TWOPOINT.format(DoubleMathUtil.sub(temFee, refundFee,2)));
            }
        });

        // Only the grade chart is started here; the subject chart follows from the grade page's
        // load listener.
        viewGradeChart();
    }


    private void viewGradeChart(){
        // The date range is rebuilt the same way as in reloadData, including the extra day on the
        // end date, so the charts and the table cover the same days.
        String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        String  endDateStr = null;

        try {
            Date dd = df.parse(endDate.getValue().format(CalendarUtils.DATE_FORMATTER));
            //设置结束时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dd);
            calendar.add(calendar.DATE,1);
            endDateStr = df.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/")
                .append("/chartNewPageByCS.do");

        // 参数
        url.append("?tdNumber=").append(3);
        url.append("&chartName=").append("classGradeTuiton");
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());
        url.append("&schoolId=" ).append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        // className is always appended, encoded through encodeParam, so an empty field sends an
        // empty value.
        url.append("&className=").append(encodeParam(className.getText().trim()));

        int teachMethod = 0;
//        根据是否全部还是单个进行选择
        String teachTypeString = teachType.getValue();
        // Same teachType mapping as in reloadData, sent here under the name teachMethod.
        if(teachTypeString!=null && !teachTypeString.equals("全部")){
            switch (teachTypeString) {
                case "一对一": teachMethod = 0; break;
                case "小组课": teachMethod = 1; break;
                case "多科强化班": teachMethod = 2; break;
                default: break;
            }
            url.append("&teachMethod=").append(teachMethod);
        }
        final WebEngine webEngine = gradeTuitionView.getEngine();
        gradeTuitionView.setStyle("fx-overflow:none;");
        webEngine.load(url.toString());
        // The previous listener is removed before the new one is added. Otherwise each reload
        // would add one more listener, and every later load would run createChart() and
        // viewSubjectChart() once for each past query.
        if (gradeChartListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(gradeChartListener);
        }
        // 执行js方法
        gradeChartListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {

                    // Pages titled "404" or "500" skip createChart(), but viewSubjectChart() still
                    // runs below.
                    if (!"404".equals(webEngine.getTitle()) && !"500".equals(webEngine.getTitle())) {
                        webEngine.executeScript("createChart()");
                    }

                    // Chains the subject chart to every SUCCEEDED state of the grade page; if the
                    // grade page never reaches SUCCEEDED, courseView is not reloaded.
                    viewSubjectChart();
                }
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(gradeChartListener);
    }

    /**
     * 科目图表查看
     */
    private void viewSubjectChart() {
        // Same date window as the grade chart, with the end moved one day forward.
        String startDateStr = startDate.getValue().format(CalendarUtils.DATE_FORMATTER);
        String  endDateStr = null;
        try {
            Date dd = df.parse(endDate.getValue().format(CalendarUtils.DATE_FORMATTER));
            //设置结束时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dd);
            calendar.add(calendar.DATE,1);
            endDateStr = df.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/")
                .append("/chartNewPageByCS.do");

        // 参数
        url.append("?tdNumber=").append(2);
        url.append("&chartName=").append("subjectTuiton");
        url.append("&startDate=").append(startDateStr);
        url.append("&endDate=").append(endDateStr);
        url.append("&rec=").append(System.currentTimeMillis());
        url.append("&schoolId=" ).append(SchoolLauncher.getInstance().getSchool().getSchoolId());
        url.append("&className=").append(encodeParam(className.getText().trim()));


        int teachMethod =  0;
        //根据是否全部还是单个进行选择
        String teachTypeString = teachType.getValue();
        if(teachTypeString!=null && !teachTypeString.equals("全部")){
            switch (teachTypeString) {
                case "一对一": teachMethod = 0; break;
                case "小组课": teachMethod = 1; break;
                case "多科强化班": teachMethod = 2; break;
                default: break;
            }
            url.append("&teachMethod=").append(teachMethod);
        }
        final WebEngine webEngine = courseView.getEngine();
        webEngine.load(url.toString());
        // Same swap as in viewGradeChart: at most one listener from this method stays on
        // courseView's load state.
        if (subjectChartListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(subjectChartListener);
        }
        // 执行js方法
        subjectChartListener = new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {

                    // Error pages titled "404" or "500" get no createChart() call.
                    if ("404".equals(webEngine.getTitle())) {
                        return;
                    }

                    if ("500".equals(webEngine.getTitle())) {
                        return;
                    }

                    webEngine.executeScript("createChart()");
                }
            }
        };
        webEngine.getLoadWorker().stateProperty().addListener(subjectChartListener);
    }

    /**
     * All three handlers go through reloadData, so each refreshes the table, the labels and both
     * charts.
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
