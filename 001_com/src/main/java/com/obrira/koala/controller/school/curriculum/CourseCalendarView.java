/*
 * Shows one school year of courses for the class and optional teacher picked in the skin, on top
 * of CalendarFX's calendar view. createDefaultSkin builds the skin, registers the view on the
 * event bus and installs the query action, entry details popover and right-click menu (details,
 * and delete for managers). reloadCalender fetches course views on an FxTask and swaps the old
 * entries for new ones in classroom calendars, and courseViewChangeEventHandler replaces or drops
 * a single entry. Entries added here are tracked in usedEntrys so later reloads and deletes can
 * detach them, and each change ends with goForward then goBack to redraw the shown date.
 */
package com.obrira.koala.controller.school.curriculum;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.EntryViewBase;
import com.calendarfx.view.popover.EntryPopOver;
import com.google.common.eventbus.Subscribe;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.controller.school.classroom.ClassroomCalendar;
import com.obrira.koala.entity.TeachClass;
import com.obrira.koala.entity.Teacher;
import com.obrira.koala.event.CourseViewChangeEvent;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.CourseView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialogs;

/**
 * 载入课程视图
 */
public class CourseCalendarView extends CalendarView {

	/**
	 * This is set once the skin is created (by setTeachClasses or setTeachers if they come first),
	 * and reloadCalender depends on it.
	 */
	private CourseCalendarViewSkin viewSkin;

	/**
	 * Every entry this view has placed in a calendar; reloads detach exactly these, so an entry
	 * added elsewhere survives a reload.
	 */
	private List<Entry<CourseView>> usedEntrys = new ArrayList<Entry<CourseView>>();

	/**
	 * 获取数据通知(防止查询课程通知重复调用,只可查询完成后,使用新查询)
	 */
	private volatile boolean showNotify = false;

	/**
	 * Runs when JavaFX needs a skin or when setTeachClasses or setTeachers finds viewSkin null;
	 * each run registers this view on the event bus again and replaces viewSkin.
	 */
	@Override
	protected Skin<?> createDefaultSkin() {
		EventBusFactory.getInstance().getEventBus().register(this);

		viewSkin = new CourseCalendarViewSkin(this);

		// showNotify acts as a busy flag: it is set before the load starts and cleared when no
		// class is selected, on failure or on finish, so clicks during a pending load are ignored.
		viewSkin.setQueryAction(event -> {
			/** 防止重复查询课程数据 */
			if (!showNotify) {
				showNotify = true;

				reloadCalender(getDate().getYear());
			}
		});

		// CalendarFX 11 no longer opens the project's EntryPopOver itself: a double click or the
		// context menu's details item opens it here.
		setEntryDetailsCallback(param -> {
			// Only mouse events other than a double click are refused; a non-mouse trigger such as
			// the context menu event passes straight through.
			if (param.getInputEvent() instanceof MouseEvent && ((MouseEvent) param.getInputEvent()).getClickCount() != 2) {
				return false;
			}
			new EntryPopOver(param.getDateControl(), (Entry<CourseView>) param.getEntry()).show(param.getOwner(),
				param.getScreenX(), param.getScreenY());
			return true;
		});

		setEntryContextMenuCallback(param -> {
			final EntryViewBase entryView = param.getEntryView();
			final Entry entry = entryView.getEntry();

			ContextMenu contextMenu = new ContextMenu();
			MenuItem informationItem = new MenuItem("查看详情");
			informationItem.setOnAction(event -> {
				// The parameter carries the ContextMenuEvent, not a MouseEvent, so the details
				// callback opens the popover without a click-count check.
				if (getEntryDetailsCallback() != null) {

					ContextMenuEvent ctxEvent = param.getContextMenuEvent();

					DateControl.EntryDetailsParameter entryDetailsParam = new DateControl.EntryDetailsParameter(ctxEvent,
							this, entry, entryView, this, ctxEvent.getScreenX(), ctxEvent.getScreenY());

					getEntryDetailsCallback().call(entryDetailsParam);
				}
			});
			contextMenu.getItems().add(informationItem);

			MenuItem calendarMenu = new MenuItem("删除课时");
			// only managers may delete course hours
			if (Constant.APP_ROLE_MANAGER.equals(KoalaApplication.getRole().getRoleCode())) {
				calendarMenu.setOnAction(event -> {
					if (entry != null) {
						final CourseView courseView = (CourseView) entry.getUserObject();
						Action act = new org.controlsfx.dialog.DialogAction("确定");
						Action action = Dialogs.create()
								.styleClass("cross-platform")
								.masthead(null)
								.title("提示")
								.message("确定删除该课时吗？")
								.actions(act, new org.controlsfx.dialog.DialogAction("取消"))
								.showConfirm();
						// The dialog returns the chosen action; only the 确定 instance matches act,
						// so cancelling or closing deletes nothing.
						if (act.equals(action)) {

							// A consumed course hour is refused locally, before any request is
							// sent.
							if (courseView.isConsumed()) {
								Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
										.message("该课时已经消耗，不能删除!").showWarning();
								return;
							}

							if (!courseView.isConsumed()) {
								// The removal request sends the curriculum id and the current
								// user's id from a background task.
								ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {

									@Override
									protected ExecuteResult<Integer> call() {
										return httpService.removeCurriculumById(courseView.getCurcId(),
												SchoolLauncher.getInstance().getUser().getUserId());

									}

									@Override
									protected void finished(ExecuteResult<Integer> pageResult) {
										// On SUCCESS the entry leaves its calendar and usedEntrys;
										// FAIL shows a message; any other result code does
										// nothing.
										if (pageResult.getResultCode() == ResultCode.SUCCESS) {
											entry.setCalendar(null);
											usedEntrys.remove(entry);
											goForward();
											goBack();
										}
										if (pageResult.getResultCode() == ResultCode.FAIL) {
											showMessage(pageResult.getResultCode(), "该课时已经生成学员课时表，不能删除", "删除失败");
										}
									}

								});
							}
						}
					}
				});
			} else {
				calendarMenu.setDisable(true);
			}
			contextMenu.getItems().add(calendarMenu);

			return contextMenu;
		});

		return viewSkin;
	}

	/**
	 * 设置班级信息
	 *
	 * @param teachClasses 班级列表数据
	 */
	public void setTeachClasses(List<TeachClass> teachClasses) {
		// The lists may arrive before the view is shown: the skin that holds them is made then.
		if (viewSkin == null) {
			// Builds the skin before the view is shown so the lists have somewhere to live; JavaFX
			// then reuses this skin.
			setSkin(createDefaultSkin());
		}
		viewSkin.setTeachClasses(teachClasses);
	}

	public void setTeachers(List<Teacher> teachers) {
		if (viewSkin == null) {
			setSkin(createDefaultSkin());
		}
		viewSkin.setTeachers(teachers);
	}

	/**
	 * 重新加载课程
	 *
	 * @param year 指定年度
	 */
	public void reloadCalender(int year) {
		// viewSkin must already exist here, so a skin has to be created before any reload.
		TeachClass teachClass = viewSkin.getSelectedTeachClass();
		Teacher teacher = viewSkin.getSelectedTeacher();
		int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();

		// With no class chosen nothing is fetched, and the flag is cleared so the next query click
		// works.
		if (teachClass == null) {
			showNotify = false;
			return;
		}
		ExecutorsUtils.getInstance().execute(new FxTask<List<CourseView>>() {

			@Override
			protected List<CourseView> call() {
				// No selected teacher is sent as teacher id 0.
				int teacherId = 0;
				if (teacher != null) {
					teacherId = teacher.getTeacherId();
				}
				// The query button stays disabled until failed or finished enables it again.
				viewSkin.enableQueryBtn(false);
				return httpService.getYearCourseViewsByClassAndTeacher(schoolId, teachClass.getClassId(),
						teacherId, year);
			}

			@Override
			protected void failed() {
				Notifications.create()
						.title("提示")
						.text("加载课程失败！")
						.hideAfter(Duration.seconds(3))
						.position(Pos.TOP_RIGHT)
						.onAction(event -> {
						}).showInformation();
				// Resetting the flag and button lets the user retry after a failed load.
				showNotify = false;
				viewSkin.enableQueryBtn(true);
			}

			@Override
			protected void finished(List<CourseView> courseViews) {
				// Only the first calendar source is searched for classroom calendars.
				ObservableList<Calendar> calendars = getCalendarSources().get(0).getCalendars();

				/* 清除原有的数据 */
				usedEntrys.stream().forEach(e -> {
					try {
						e.setCalendar(null);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				});
				usedEntrys.clear();

				// First pass: views without an mcc id go to the calendar whose name equals their
				// room name; a view with no matching calendar is not shown.
				courseViews.stream().forEach(view -> {
					if (view.getMccId() == null) {
						Optional<Calendar> optional = calendars.stream()
								.filter(cac -> view.getRoomName()
												   .equals(cac.getName()))
								.findFirst();
						if (optional.isPresent()) {
							ClassroomCalendar calendar = (ClassroomCalendar) optional.get();
							Entry<CourseView> entry = calendar.addCourseView(view);
							usedEntrys.add(entry);
						}
					}
				});
				// Second pass: views with an mcc id all go to the first calendar of the source,
				// whatever their room.
				courseViews.stream().forEach(view -> {
					if (view.getMccId() != null) {
						Optional<Calendar> optional = calendars.stream()
								.findFirst();
						if (optional.isPresent()) {
							ClassroomCalendar calendar = (ClassroomCalendar) optional.get();
							Entry<CourseView> entry = calendar.addCourseView(view);
							usedEntrys.add(entry);
						}
					}
				});
				// Moving forward and back lands on the same date and redraws it with the new
				// entries.
				goForward();
				goBack();

				// The flag is true only for loads started by the query action, so a direct call to
				// reloadCalender finishes without a notification.
				if (showNotify) {
					Notifications.create()
							.title("提示")
							.text("加载课程完成！")
							.hideAfter(Duration.seconds(3))
							.position(Pos.TOP_RIGHT)
							.onAction(event -> {
							}).showInformation();
					showNotify = false;
				}
				viewSkin.enableQueryBtn(true);
			}

		});
	}

	/**
	 * Called by the event bus; the changed entry is always detached first, and only an "update"
	 * event adds the changed view back, in the calendar named after its room.
	 */
	@Subscribe
	public void courseViewChangeEventHandler(CourseViewChangeEvent courseViewChangeEvent) {
		/* 清除原有的数据 */
		Entry<CourseView> entry = courseViewChangeEvent.getEntry();

		entry.setCalendar(null);
		usedEntrys.remove(entry);

		// Any other event type leaves the entry removed.
		if (courseViewChangeEvent.getEventType().equals("update")) {

			ObservableList<Calendar> calendars = getCalendarSources().get(0).getCalendars();
			CourseView view = courseViewChangeEvent.getCourseView();
			Optional<Calendar> optional = calendars.stream()
					.filter(cac -> view.getRoomName()
									   .equals(cac.getName()))
					.findFirst();
			if (optional.isPresent()) {
				ClassroomCalendar calendar = (ClassroomCalendar) optional.get();
				Entry<CourseView> newEntry = calendar.addCourseView(view);
				usedEntrys.add(newEntry);
			}
		}
		goForward();
		goBack();
	}
}
