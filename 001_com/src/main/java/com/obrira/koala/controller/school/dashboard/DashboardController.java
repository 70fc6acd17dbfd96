/*
 * Drives the school administration dashboard: on initialization it registers with the event bus,
 * sets the previous-month ranking titles and starts several FxTask requests whose finished
 * callbacks fill labels, tables, progress bars and the month calendar. The index-data request,
 * once finished, copies its HTTP service into the shared service field and only then starts the
 * revenue, ys and ks ranking requests. Today's income and the course calendar load independently
 * of it. Double-clicking a selected row opens a detail dialog, and the leave-course dialog's OK
 * callback re-fetches the curriculum table.
 */
package com.obrira.koala.controller.school.dashboard;

import com.calendarfx.model.CalendarSource;
import com.calendarfx.view.MonthView;
import com.obrira.core.util.CalendarUtils;
import com.obrira.core.util.NumberFormatUtils;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.classroom.ClassroomCalendar;
import com.obrira.koala.controller.school.profile.ProfileController;
import com.obrira.koala.controller.school.profile.UpdatePasswordController;
import com.obrira.koala.controller.school.recruit.AddStudentArchivesController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.quickPath.QuickPath;
import com.obrira.koala.rest.HttpService;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.CourseView;
import com.obrira.koala.vo.CourseCurriculumIncome;
import com.obrira.koala.vo.CourseTuition;
import com.obrira.koala.vo.CurriculumCourse;
import com.obrira.koala.vo.IndexData;
import com.obrira.koala.vo.TuitionVo;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

/**
 * 教务主界面控制器
 */
public class DashboardController implements Initializable {

	/**
	 * Yesterday, week and month fee and income labels, each filled with "￥" plus a two-decimal
	 * figure from the index data.
	 */
	@FXML private Label yesterdayFee;
	@FXML private Label yesterdayIncome;

	@FXML private Label weekFee;
	@FXML private Label weekIncome;

	@FXML private Label monthFee;
	@FXML private Label monthIncome;

	@FXML private Label curriculumCourseNum;

	/**
	 * Yesterday, week and month tuition tables; each double-click handler passes its own period
	 * tag to the same detail dialog.
	 */
	@FXML private TableView<CourseTuition> yesterdayTable;
	@FXML private TableView<CourseTuition> weekTable;
	@FXML private TableView<CourseTuition> monthTable;
	/**
	 * Ranking tables: revenueReportTable is filled through the service field, while ysReportTable
	 * and ksReportTable are filled through the index task's httpService.
	 */
	@FXML private TableView<TuitionVo> revenueReportTable;
	@FXML private TableView<TuitionVo> ysReportTable;
	@FXML private TableView<TuitionVo> ksReportTable;
	@FXML private TableView<CurriculumCourse> curriculumTable;

	@FXML private MonthView monthView;

	@FXML private TableView<CourseCurriculumIncome> todayTable;
	@FXML private Label todayIncomeLabel;

	/**
	 * Weekly and monthly course-income summaries: consumed/total course counts shown as text and
	 * as a progress fraction.
	 */
	@FXML private Label thisWeekIncome;
	@FXML private Label thisWeekProgressLabel;
	@FXML private Label thisMonthIncome;
	@FXML private Label thisMonthProgressLabel;
	@FXML private ProgressBar thisWeekProgress;
	@FXML private ProgressBar thisMonthProgress;

	@FXML private Label labelTitle1;
	@FXML private Label labelTitle2;

	/**
	 * Starts as the RestFactory service and is replaced by the index task's httpService before
	 * loadRevenueReportTable reads it.
	 */
	private HttpService service = RestFactory.getInstance().getHttpService();

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Registers this controller with the shared event bus; no handler method is defined in
		// this class.
		EventBusFactory.getInstance().getEventBus().register(this);
		int month = CalendarUtils.getMonth(new Date());
		// Steps back one month, wrapping January to December: for March, getMonth gives 3 and the
		// titles read 2; for January they read 12.
		month = month == 1 ? 12 : month - 1;
		labelTitle1.setText(month + "月份营收龙虎榜");
		labelTitle2.setText(month + "月份课收龙虎榜");
		monthView.setEntryContextMenuCallback(null);

		// Date and school id are read once as finals, so every task started here uses the same day
		// and school even if the clock passes midnight.
		final LocalDate localDate = LocalDate.now();
		final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
		final String today = localDate.format(CalendarUtils.DATE_FORMATTER);

		ExecutorsUtils.getInstance().execute(new FxTask<IndexData>() {
			@Override
			protected IndexData call() {
				return httpService.getManagerIndexData(schoolId);
			}

			@Override
			protected void finished(IndexData data) {
				// The index task's finished callback fills every index-based control from one
				// IndexData object, so all of these figures come from a single request.
				yesterdayFee.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getYesterdayFee()));
				yesterdayIncome.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getYesterdayIncome()));
				weekFee.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getWeekFee()));
				weekIncome.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getWeekIncome()));
				monthFee.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getMonthFee()));
				monthIncome.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getMonthIncome()));
				yesterdayTable.getItems().setAll(data.getYesterdayTuitions());
				weekTable.getItems().setAll(data.getWeekTuitions());
				monthTable.getItems().setAll(data.getMonthTuitions());

				// Must come before loadRevenueReportTable, which reads the service field instead
				// of the task's own httpService.
				DashboardController.this.service = httpService;
				loadRevenueReportTable();

				// The ys and ks requests start only after the index data has arrived, run side by
				// side, and each fills its own table in whatever order they finish.
				ExecutorsUtils.getInstance().execute(new FxTask<List<TuitionVo>>() {
					@Override protected List<TuitionVo> call() {
						return httpService.findDashboardTuitionListByDate(5, CalendarUtils.getCurrentDateTime(), "ys");
					}
					@Override protected void finished(List<TuitionVo> list) {
						ysReportTable.getItems().setAll(list);
					}
				});
				ExecutorsUtils.getInstance().execute(new FxTask<List<TuitionVo>>() {
					@Override protected List<TuitionVo> call() {
						return httpService.findDashboardTuitionListByDate(5, CalendarUtils.getCurrentDateTime(), "ks");
					}
					@Override protected void finished(List<TuitionVo> list) {
						ksReportTable.getItems().setAll(list);
					}
				});

				curriculumTable.getItems().setAll(data.getCurriculumCourses());
				// Sums course hours over the curriculum rows: rows with 2 and 3 hours give "5"; an
				// empty list gives "0".
				final int courseNum = data.getCurriculumCourses().parallelStream().mapToInt(CurriculumCourse::getCourseHour).sum();
				curriculumCourseNum.setText(courseNum + "");

				//本周本月统计
				thisWeekIncome.setText("本周预估课收 ￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getWeekCourseIncome()));
				thisWeekProgressLabel.setText("本周 " + data.getWeekConsumeCourseAmount() + "/" + data.getWeekCourseAmount());
				thisMonthIncome.setText("本月预估课收 ￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(data.getMonthCourseIncome()));
				thisMonthProgressLabel.setText("本月 " + data.getMonthConsumeCourseAmount() + "/" + data.getMonthCourseAmount());

				//进度条
				int weekCourseAmount = data.getWeekCourseAmount();
				// Guards the division: with zero courses a float division would give NaN or
				// Infinity. Example: 3 consumed of 12 gives 3.0f / 12 = 0.25, a quarter-full bar.
				if (weekCourseAmount != 0) {
					thisWeekProgress.setProgress((data.getWeekConsumeCourseAmount() * 1.0f) / weekCourseAmount);
				} else {
					thisWeekProgress.setProgress(0);
				}
				int monthCourseAmount = data.getMonthCourseAmount();
				if (monthCourseAmount != 0) {
					thisMonthProgress.setProgress((data.getMonthConsumeCourseAmount() * 1.0f) / monthCourseAmount);
				} else {
					thisMonthProgress.setProgress(0);
				}
			}
		});

		//今日课收
		ExecutorsUtils.getInstance().execute(new FxTask<List<CourseCurriculumIncome>>() {
			@Override protected List<CourseCurriculumIncome> call() {
				return httpService.getCurriculumCourseIncomeByDate(schoolId, today);
			}
			@Override protected void finished(List<CourseCurriculumIncome> incomes) {
				todayTable.getItems().setAll(incomes);
				// Adds up the income of today's rows for the total label; an empty list gives a
				// total of 0.
				double totalIncome = incomes.parallelStream().mapToDouble(CourseCurriculumIncome::getIncome).sum();
				todayIncomeLabel.setText("￥" + NumberFormatUtils.FORMAT_TWOPOINT.format(totalIncome));
			}
		});
		// The calendar load also starts right away, alongside the two requests above.
		loadCourseViews();
	}

	/**
	 * Reads the controller's service field, so it is only called after that field has been set
	 * from the index task.
	 */
	private void loadRevenueReportTable() {
		ExecutorsUtils.getInstance().execute(new FxTask<List<TuitionVo>>() {
			@Override protected List<TuitionVo> call() {
				return DashboardController.this.service.findDashboardTuitionList(8);
			}
			@Override protected void finished(List<TuitionVo> list) {
				revenueReportTable.getItems().setAll(list);
			}
		});
	}

	/**
	 * Fetches course views for the current year and month and adds one calendar per classroom to
	 * the month view.
	 */
	public void loadCourseViews() {
		final Calendar calendar = Calendar.getInstance();
		ExecutorsUtils.getInstance().execute(new FxTask<List<CourseView>>() {
			@Override protected List<CourseView> call() {
				// java.util.Calendar.MONTH is zero-based, so the value passed for March is 2.
				return httpService.getCourseViewsRangeDateBySchoolId(SchoolLauncher.getInstance().getSchool().getSchoolId(), calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH));
			}

			@Override
			protected void finished(List<CourseView> courseViews) {
				// Uses the month view's first calendar source; get(0) throws if the view has none.
				CalendarSource calendarSource = monthView.getCalendarSources().get(0);
				final List<com.calendarfx.model.Calendar> calendars = calendarSource.getCalendars();
				// Groups courses by room id, so each room's courses go into a single
				// ClassroomCalendar.
				Map<Integer, List<CourseView>> coursesByRoom = courseViews.stream().collect(Collectors.groupingBy(CourseView::getRoomId));
				for (Integer roomId : coursesByRoom.keySet()) {
					final List<CourseView> roomCourseViews = coursesByRoom.get(roomId);
					final Classroom classroom = new Classroom(roomId);
					// The room name shown is just the id as text, e.g. room 7 is shown as "7".
					classroom.setRoomName(roomId + "");
					final ClassroomCalendar classroomCalendar = new ClassroomCalendar(classroom);
					// Style index is the number of calendars already present, so with two existing
					// calendars the next room gets style 2, the one after style 3. New calendars
					// are appended to those already in the source.
					classroomCalendar.setStyle(com.calendarfx.model.Calendar.Style.getStyle(calendars.size()));
					for (CourseView plan : roomCourseViews) {
						classroomCalendar.addCourseView(plan);
					}
					calendars.add(classroomCalendar);
				}
				// This brings the month view to today's month after the calendars are filled.
				// Setting the source again makes the month view pick up its new calendars.
				monthView.getCalendarSources().set(0, calendarSource);
				monthView.setDate(LocalDate.now());
			}
		});
	}

	@FXML
	public void handleProfileButtonAction(ActionEvent event) throws IOException {
		// The profile dialog's OK callback does nothing here; the dashboard is not refreshed after
		// a profile change.
		ProfileController.showDailog(new DialogActionHandler() {
			@Override public void okCallback(Object result) {

			}
		});
	}


	@FXML
	public void handlePasswordButtonAction(ActionEvent event) throws IOException {
		UpdatePasswordController.showDailog();
	}

	@FXML
	public void handleSwitchRoleAction(ActionEvent event) {
		Action confirmAction = new DialogAction("确认");
		// Modal confirm dialog; the code below checks the returned action against the confirm
		// button.
		Action result = Dialogs.create()
			.styleClass("cross-platform")
			.masthead(null)
			.title("提示")
			.message("确定退出重新登录吗？")
			.actions(confirmAction, new DialogAction("取消"))
			.showConfirm();
		// Only the exact confirm action switches role; cancelling or closing the dialog leaves the
		// session as it is.
		if (confirmAction.equals(result)) {
			SchoolLauncher.getInstance().switchUserRole();
		}
	}

	@FXML
	public void handleMouseTodayAction(MouseEvent event) {
		CourseCurriculumIncome courseCurriculumIncome = todayTable.getSelectionModel().getSelectedItem();
		// A detail dialog opens only on a double-click while a row is selected; a single click, or
		// a double-click on an empty table, does nothing.
		boolean selectedAndSHowTuition = (event.getClickCount() == 2) & (courseCurriculumIncome != null);
		if (selectedAndSHowTuition) {
			TodayTutionInfoController.showDialog(courseCurriculumIncome);
		}
	}

	@FXML
	public void handleMouseAction(MouseEvent event) {
		CurriculumCourse curriculumCourse = curriculumTable.getSelectionModel().getSelectedItem();
		boolean selectedAndSHowTuition = (event.getClickCount() == 2) & (curriculumCourse != null);
		if (selectedAndSHowTuition) {
			try {
				// The FXML is resolved next to LeaveCoursesController, and the selected course is
				// set on its controller before the modal dialog is shown.
				FXMLLoader fxmlLoader = new FXMLLoader(LeaveCoursesController.class.getResource("LeaveCourse.fxml"));
				BorderPane vBox = fxmlLoader.<BorderPane>load();
				LeaveCoursesController controller = fxmlLoader.<LeaveCoursesController>getController();
				controller.setCurriculumCourse(curriculumCourse);
				controller.setDialogActionHandler(new DialogActionHandler<CurriculumCourse>() {
					@Override public void okCallback(CurriculumCourse course) {
						// After the dialog's OK, the curriculum table and hour total are fetched
						// again from the server.
						reloadCurriculums();
					}
				});
				KoalaApplication.showModalMessage(vBox);

			} catch (Exception ex) {
				// Load or dialog errors are only printed to the stack trace, and no dialog is
				// shown.
				ex.printStackTrace();
			}
		}
	}

	@FXML
	public void handleYesterdayMouseAction(MouseEvent event) {
		CourseTuition courseTuition = yesterdayTable.getSelectionModel().getSelectedItem();
		boolean selectedAndSHowTuition = (event.getClickCount() == 2) & (courseTuition != null);
		if (selectedAndSHowTuition) {
			// The string tag tells the shared detail dialog which period the row came from; the
			// week and month handlers pass "week" and "month".
			CourseTuitionInfoController.showDialog(courseTuition, "yesterday");
		}
	}

	@FXML
	public void handleWeekMouseAction(MouseEvent event) {
		CourseTuition courseTuition = weekTable.getSelectionModel().getSelectedItem();
		boolean selectedAndSHowTuition = (event.getClickCount() == 2) & (courseTuition != null);
		if (selectedAndSHowTuition) {
			CourseTuitionInfoController.showDialog(courseTuition, "week");
		}
	}

	@FXML
	public void handleMonthMouseAction(MouseEvent event) {
		CourseTuition courseTuition = monthTable.getSelectionModel().getSelectedItem();
		boolean selectedAndSHowTuition = (event.getClickCount() == 2) & (courseTuition != null);
		if (selectedAndSHowTuition) {
			CourseTuitionInfoController.showDialog(courseTuition, "month");
		}
	}

	@FXML
	public void handleDengjiAction(ActionEvent event) {
		// Switches to the quick-path screen first, then opens the add-student dialog with all four
		// arguments null.
		QuickPath.getInstance().executeQuick("意向学员");
		AddStudentArchivesController.showDialog(null, null, null, null);
	}

	@FXML
	public void handleChuangjianAction(ActionEvent event) {
		// Both this handler and handlePaikeAction go to the same quick-path entry.
		QuickPath.getInstance().executeQuick("班级管理");
	}

	@FXML
	public void handlePaikeAction(ActionEvent event) {
		QuickPath.getInstance().executeQuick("班级管理");
	}

	@FXML
	public void handleFuheAction(ActionEvent event) {
		QuickPath.getInstance().executeQuick("课次待复核");
	}

	/**
	 * Repeats the curriculum fill from the index callback, but from the leave-courses endpoint,
	 * updating both the hour total and the table.
	 */
	private void reloadCurriculums() {
		ExecutorsUtils.getInstance().execute(new FxTask<List<CurriculumCourse>>() {
			@Override protected List<CurriculumCourse> call() {
				final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
				return httpService.getLeaveCourses(schoolId);
			}

			@Override
			protected void finished(List<CurriculumCourse> students) {
				int courseNum = students.parallelStream().mapToInt(CurriculumCourse::getCourseHour).sum();
				curriculumCourseNum.setText(courseNum + "");
				curriculumTable.getItems().setAll(students);
			}
		});
	}

}
