/*
 * Draws a stacked bar chart of attended versus missed lessons per class for the date range in the
 * two pickers. initialize sets a default range and loads once. Each reload, also triggered by both
 * button handlers, fetches counts on a background task and replaces the chart's series when it
 * finishes.
 */
package com.obrira.koala.controller.school.report;

import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.vo.ClassAttendence;

import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.DatePicker;

/**
 * 按班级统计出勤与缺勤
 */
public class CourseAttendencesController implements Initializable {

	@FXML
	private DatePicker startDate,endDate;
	
	@FXML
	private StackedBarChart monthChart;

	@FXML
	private NumberAxis yAxis;
	
	@FXML
	private CategoryAxis xAxis;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// NumberAxis applies the tick unit and lower bound only while auto-ranging is off, which
		// the FXML settings decide.
		yAxis.setTickUnit(1);
		yAxis.setLowerBound(1);
		LocalDate localDate = LocalDate.now();
		endDate.setValue(localDate);
		// The default range runs from one month back to today; plusMonths clamps the day, so a
		// 31st maps to the last day of a shorter previous month.
		startDate.setValue(localDate.plusMonths(-1));
		reloadData();
	}

	private void reloadData() {
		int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
		ExecutorsUtils.getInstance().execute(new FxTask<List<ClassAttendence>>() {
			// Created per task, so each reload starts from empty series.
			private ObservableList<XYChart.Series<String, Integer>> lineChartData = FXCollections.observableArrayList();

			@Override
			protected List<ClassAttendence> call() {
				// Both pickers are read when the task runs, not when reloadData is called, and
				// each date goes to the service as text via CalendarUtils.DATE_FORMATTER.
				return httpService.getCurriculumAttendenceAmountGroupByClass(schoolId, CalendarUtils.DATE_FORMATTER.format(startDate.getValue()), CalendarUtils.DATE_FORMATTER.format(endDate.getValue()));
			}

			@Override
			protected void finished(List<ClassAttendence> courses) {
				// An empty result draws empty series, so no bars of the previous query stay.
				if(courses != null){
					XYChart.Series<String, Integer> series1 = new XYChart.Series<>();
					series1.setName("出勤");
					XYChart.Series<String, Integer> series2 = new XYChart.Series<>();
					series2.setName("缺勤");
					if (courses != null && courses.size() > 0) {
						courses.stream().forEach(p -> {
							series1.getData().add(new XYChart.Data<>(p.getClassName(), p.getAttendence()));
							// Absence is the student-course count minus attendance: 30 and 26 give
							// 4 absent beside 26 present, stacking to 30 in one bar.
							series2.getData().add(new XYChart.Data<>(p.getClassName(), p.getStudentCourseAmount()-p.getAttendence()));
						});
						lineChartData.addAll(series1, series2);
					}else{
						lineChartData.addAll(series1, series2);
					}
				
					// Animation is switched off and setAll swaps in the new series at once; a null
					// result skips all this and leaves the old chart.
					monthChart.setAnimated(false);
					monthChart.getData().setAll(lineChartData); 
				}
			}
		});
		
	}

	@FXML
	public void handleReportAction(ActionEvent event) {
		reloadData();
	}

	@FXML
	public void handleAutoQueryAction(ActionEvent event) {
		reloadData();
	}
}
