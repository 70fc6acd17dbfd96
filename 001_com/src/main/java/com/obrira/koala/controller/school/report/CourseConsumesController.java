/*
 * Charts hours consumed per course in two line charts: one by day for the selected month, one by
 * month for the selected year. It also loads a server page into a WebView that takes the centre of
 * root. initialize fills the year and month choosers with today's values and calls reloadData. It
 * then stores a cookie for the page address before loading the page. reloadData starts two
 * independent background queries, one per chart, and each rebuilds its chart with one series per
 * course name; the two may finish in either order.
 */
package com.obrira.koala.controller.school.report;

import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.CurriculumCourse;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * 每月课程科目耗课统计
 */
public class CourseConsumesController implements Initializable {
	@FXML
	private ComboBox<Integer> selectYear;

	@FXML
	private ComboBox<Integer> selectMonth;
	@FXML
	private BorderPane root;

	@FXML
	private NumberAxis courseCount;

	@FXML
	private LineChart monthChart;
	@FXML
	private LineChart yearChart;
	WebEngine webEngine;

	private ObservableList<StudentCourse> tuitions = FXCollections.observableArrayList();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Offers years 2015 to 2039 only; reloadData unboxes both selections into ints, so each
		// box needs a selected value.
		for (int i = 2015; i < 2040; i++) {
			selectYear.getItems().add(Integer.valueOf(i));
		}
		for (int i = 0; i < 12; i++) {
			selectMonth.getItems().add(Integer.valueOf(i + 1));
		}
		LocalDate localDate = LocalDate.now();
		selectYear.getSelectionModel().select(Integer.valueOf(localDate.getYear()));
		selectMonth.getSelectionModel().select(Integer.valueOf(localDate.getMonthValue()));
		reloadData();
		// The cookie is stored for the page's URI before load so that request can carry it.
		WebView webView = new WebView();
		webEngine = webView.getEngine();
	    webEngine.setJavaScriptEnabled(true);
	    String url = RestFactory.getInstance().getServerUrl() + "newModule/client/test.htm";
	    URI uri = URI.create(url);
	    try {
	        Map<String, List<String>> headers = new LinkedHashMap<>();
	        // The cookie is named name and holds JSON with the school id and the current calendar
	        // year, not the year chosen in selectYear; for school 7 it reads
	        // {"schoolId":7,"year":Y}, with Y the current year.
	        headers.put("Set-Cookie", Arrays.asList("name={\"schoolId\":"+ SchoolLauncher.getInstance().getSchool().getSchoolId()+",\"year\":"+Calendar.getInstance().get(Calendar.YEAR)+"}"));
	        CookieHandler.getDefault().put(uri, headers);
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    webEngine.load(url);
	    // Replaces whatever node the FXML placed in the centre of root.
	    root.setCenter(webView);
	}

	private void reloadData() {
		int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
		// Year and month are read once, so both tasks query the same selection even if the boxes
		// change meanwhile.
		int year = selectYear.getValue(), month = selectMonth.getValue();
		ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumCourse>>() {
			private ObservableList<XYChart.Series<String, Integer>> lineChartData = FXCollections.observableArrayList();

			@Override
			protected List<CurriculumCourse> call() {
				return httpService.getCurriculumCourseByMonthGroupByCourse(schoolId, year, month);
			}

			@Override
			protected void finished(List<CurriculumCourse> courses) {
				// Old series are cleared, then rows are grouped by course name. The first row of a
				// name creates a zero-filled series and adds it to the chart, and later rows reuse
				// it from mapXY.
				if (monthChart.getData() != null) {
					monthChart.getData().clear();
				}
				XYChart.Series<Integer, Integer> seriesCourse = null;
				HashMap<String, XYChart.Series<Integer, Integer>> mapXY = new HashMap<String, XYChart.Series<Integer, Integer>>();
				String couresName = null;
				// The month series always has 31 points, so days past a short month's end stay at
				// zero. A row with calendar 4 and 3 hours sets point 4 to (5, 3). A second row for
				// the same course and slot replaces the first rather than adding to it.
				for (CurriculumCourse cc : courses) {
					couresName = cc.getCourseName();
					if(!mapXY.containsKey(couresName)){
						seriesCourse = new XYChart.Series<>();
						initSeries(seriesCourse, 31);
						seriesCourse.setName(couresName);
						mapXY.put(couresName, seriesCourse);
						monthChart.getData().add(seriesCourse);
					}else{
						seriesCourse = mapXY.get(couresName);
					}
					// getCalendar() is the slot index and must be 0–30 or set throws; slot index
					// 0–30 plots as day index+1, as initSeries numbers the days.
					seriesCourse.getData().set(cc.getCalendar(), new XYChart.Data<>(cc.getCalendar() + 1, cc.getCourseHour()));
				}
			}
		});
		ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumCourse>>() {
			private ObservableList<XYChart.Series<Integer, Integer>> lineChartData = FXCollections.observableArrayList();

			@Override
			protected List<CurriculumCourse> call() {
				return httpService.getCurriculumCourseByYearGroupByCourse(schoolId, year);
			}

			@Override
			protected void finished(List<CurriculumCourse> courses) {
				// Same grouping with 12 slots: calendar must be the month index 0–11, plotted as
				// month 1–12, or set throws.
				yearChart.getData().clear();
				XYChart.Series<Integer, Integer> seriesCourse = null;
				HashMap<String, XYChart.Series<Integer, Integer>> mapXY = new HashMap<String, XYChart.Series<Integer, Integer>>();;
				String couresName = null;
				for (CurriculumCourse cc : courses) {
					couresName = cc.getCourseName();
					if(!mapXY.containsKey(couresName)){
						seriesCourse = new XYChart.Series<>();
						initSeries(seriesCourse, 12);
						seriesCourse.setName(couresName);
						mapXY.put(couresName, seriesCourse);
						yearChart.getData().add(seriesCourse);
					}else{
						seriesCourse = mapXY.get(couresName);
					}
					seriesCourse.getData().set(cc.getCalendar(), new XYChart.Data<>(cc.getCalendar() + 1, cc.getCourseHour()));
				}
				mapXY = null;
			}
		});
	}

	/**
	 * Pre-fills num zero points with x values 1 to num, so a later set(index, …) replaces a slot
	 * instead of growing the list; both charts index by calendar through this.
	 */
	private void initSeries(XYChart.Series<Integer, Integer> seriesCourse, int num) {
		for (int i = 0; i < num; i++) {
			seriesCourse.getData().add(new XYChart.Data<Integer, Integer>(i + 1, 0));
		}
	}

	/**
	 * Both handlers redraw the two charts for the current year and month; the web page is not
	 * reloaded.
	 */
	@FXML
	public void handleReportAction(ActionEvent event) {
		reloadData();
	}

	@FXML
	public void handleAutoQueryAction(ActionEvent event) {
		reloadData();
	}
}
