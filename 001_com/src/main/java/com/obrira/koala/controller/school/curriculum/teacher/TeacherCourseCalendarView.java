/*
 * Shows one teacher's lessons in a CalendarFX view whose skin supplies a class picker and a query
 * button. A button query, or a saved lesson preparation, calls reloadCalender. It fetches the
 * year's lessons for the selected class and the current teacher from httpService on the executor.
 * Each lesson then becomes an entry in the calendar named after its room. Entries from the
 * previous load are kept in usedEntrys and detached first. Right-clicking an entry offers details,
 * preparation and, for the manager role, deletion through removeCurriculumById followed by a
 * redraw.
 */
package com.obrira.koala.controller.school.curriculum.teacher;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.EntryViewBase;
import com.calendarfx.view.popover.EntryPopOver;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.controller.school.classroom.ClassroomCalendar;
import com.obrira.koala.entity.TeachClass;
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
import javafx.util.Callback;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

/**
 * 老师课表日历
 */
public class TeacherCourseCalendarView extends CalendarView {
    /**
     * Assigned in createDefaultSkin (called by setTeachClasses if the list comes first), so
     * reloadCalender must not run before the skin exists.
     */
    private TeacherCourseCalendarViewSkin viewSkin;

    /**
     * Entries added by the last reloadCalender; the next load takes each off its calendar before
     * adding the new ones, so repeated queries do not stack duplicate lessons.
     */
    private List<Entry<CourseView>> usedEntrys = new ArrayList<>();
    /**
     * Set by the query button only when a class is selected, and cleared when a load finishes or
     * fails. While it is true, further button clicks are ignored. Reloads from the preparation
     * dialog show no notification unless a button query is still pending.
     */
    private volatile boolean showNotify = false;

    @Override
    protected Skin<?> createDefaultSkin() {
        // Kept in viewSkin because setTeachClasses, reloadCalender and the callbacks below reach
        // the class picker and query button through it.
        viewSkin = new TeacherCourseCalendarViewSkin(this);
        //查询按钮：加载当前年份的课表
        viewSkin.setQueryAction(event -> {
            if (!showNotify) {
                showNotify = viewSkin.getSelectedTeachClass() != null;
                // The whole year of the date currently shown is loaded, whichever page is open.
                reloadCalender(getDate().getYear());
            }
        });

        //右键菜单显示
        // CalendarFX 11 no longer opens the project's EntryPopOver itself: a double click or the
        // context menu's details item opens it here.
        setEntryDetailsCallback(param -> {
            // Only mouse events whose click count is not two are refused, so a single click opens
            // nothing. Other input events, such as the ContextMenuEvent passed by the details menu
            // item, open the popover.
            if (param.getInputEvent() instanceof MouseEvent && ((MouseEvent) param.getInputEvent()).getClickCount() != 2) {
                return false;
            }
            new EntryPopOver(param.getDateControl(), (Entry<CourseView>) param.getEntry()).show(param.getOwner(),
                param.getScreenX(), param.getScreenY());
            return true;
        });

        // A new menu is built on each right click; it always holds three items, with preparation
        // and deletion disabled when they do not apply.
        setEntryContextMenuCallback(param -> {
            EntryViewBase entryView = param.getEntryView();
            final Entry entry = entryView.getEntry();
            ContextMenu contextMenu = new ContextMenu();
            MenuItem informationItem = new MenuItem("查看详情");
            informationItem.setOnAction(event -> {
                Callback<EntryDetailsParameter, Boolean> detailsCallback = getEntryDetailsCallback();
                if (detailsCallback != null) {
                    // The details callback is reused with the context menu event, which is not a
                    // MouseEvent, so the popover opens where the menu was requested.
                    ContextMenuEvent ctxEvent = param.getContextMenuEvent();
                    EntryDetailsParameter entryDetailsParam =
                            new EntryDetailsParameter(ctxEvent, this, entry, entryView, this, ctxEvent.getScreenX(), ctxEvent.getScreenY());

                    detailsCallback.call(entryDetailsParam);
                }
            });
            contextMenu.getItems().add(informationItem);

            // The lesson's preparation (备课), which monthly lessons do not have; the lessons are
            // loaded again once it is saved.
            MenuItem prepareItem = new MenuItem("备课");
            prepareItem.setDisable(((CourseView) entry.getUserObject()).getMccId() != null);
            prepareItem.setOnAction(event -> UpdatePrepareLessonController.showDialog(result -> reloadCalender(getDate().getYear()),
                    (CourseView) entry.getUserObject()));
            contextMenu.getItems().add(prepareItem);

            MenuItem calendarMenu = new MenuItem("删除课时");
            // Deletion is wired only when the logged-in role code equals the manager constant; for
            // any other role the item is shown but disabled.
            if (Constant.APP_ROLE_MANAGER.equals(KoalaApplication.getRole().getRoleCode())) {
                calendarMenu.setOnAction(event -> {
                    if (entry != null) {
                        final CourseView courseView = (CourseView) entry.getUserObject();
                        Action act = new DialogAction("确定");
                        Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("确定删除该课时吗？").actions(act, new DialogAction("取消")).showConfirm();
                        // Only choosing the confirm action proceeds; cancelling or closing the
                        // dialog returns a different action and nothing happens.
                        if (act.equals(action)) {
                            // A consumed lesson is refused here without contacting the server.
                            if (courseView.isConsumed()) {
                                Dialogs.create().styleClass("cross-platform").masthead(null).title("提示").message("该课时已经消耗，不能删除!").showWarning();
                            } else if (!courseView.isConsumed()) {
                                ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {
                                    @Override
                                    protected ExecuteResult<Integer> call() {
                                        // Runs on the executor and sends the lesson id together
                                        // with the current user's id.
                                        return httpService.removeCurriculumById(courseView.getCurcId(), SchoolLauncher.getInstance().getUser().getUserId());
                                    }

                                    @Override
                                    protected void finished(ExecuteResult<Integer> pageResult) {
                                        if (pageResult.getResultCode() == ResultCode.SUCCESS) {
                                            // Detaching the entry removes it from display;
                                            // stepping forward then back returns to the same date
                                            // while forcing the pages to redraw.
                                            entry.setCalendar(null);
                                            TeacherCourseCalendarView.this.goForward();
                                            TeacherCourseCalendarView.this.goBack();
                                        }
                                        // A FAIL result is shown as a message; any other
                                        // non-success code shows nothing.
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

    public void setTeachClasses(List<TeachClass> teachClasses) {
        // The list may arrive before the view is shown: the skin that holds it is made then.
        if (viewSkin == null) {
            setSkin(createDefaultSkin());
        }
        // The skin inserts an all-classes item at index 0 of this list and selects it.
        viewSkin.setTeachClasses(teachClasses);
    }

    /**
     * 加载课表
     */
    public void reloadCalender(int year) {
        // With no class selected, nothing is requested and the query button is left as it is.
        TeachClass teachClass = viewSkin.getSelectedTeachClass();
        // The school id is read on the calling thread, while the teacher id is read inside call on
        // the executor.
        final int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
        if (teachClass != null) {
            ExecutorsUtils.getInstance().execute(new FxTask<List<CourseView>>() {
                //查询课程
                @Override
                protected List<CourseView> call() {
                    int teacherId = SchoolLauncher.getInstance().getTeacher().getTeacherId();
                    // The button stays disabled until finished or failed enables it again.
                    viewSkin.enableQueryBtn(false);
                    return httpService.getYearCourseViewsByClassAndTeacher(schoolId, teachClass.getClassId(), teacherId, year);
                }

                @Override
                protected void failed() {
                    super.failed();
                    // Clearing the flag lets the next click start a new query.
                    showNotify = false;
                    viewSkin.enableQueryBtn(true);
                }

                @Override
                protected void finished(List<CourseView> courseViews) {
                    // Only the first calendar source is searched. Each lesson goes to the first
                    // calendar whose name equals its room name, cast to ClassroomCalendar, and
                    // lessons whose room has no calendar are skipped.
                    ObservableList<Calendar> calendars = getCalendarSources().get(0).getCalendars();
                    usedEntrys.stream().forEach(e -> e.setCalendar(null));
                    usedEntrys.clear();

                    courseViews.stream().forEach(view -> {
                        Optional<Calendar> optional = calendars.stream().filter(cac -> view.getRoomName().equals(cac.getName())).findFirst();
                        if (optional.isPresent()) {
                            ClassroomCalendar calendar = (ClassroomCalendar) optional.get();
                            Entry<CourseView> entry = calendar.addCourseView(view);
                            usedEntrys.add(entry);//记录使用的课程，方便删除操作
                        }
                    });
                    goForward();
                    goBack();//强制刷新一下

                    //顶部弹出提示
                    if (showNotify) {
                        Notifications.create().title("提示").text("加载课程完成！")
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
    }
}
