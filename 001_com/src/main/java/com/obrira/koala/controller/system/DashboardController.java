/*
 * Fills the dashboard for the user who logs in. initialize subscribes the controller to the shared
 * event bus, and userLogin, on each LoginEvent, writes the user's name, contact and email into
 * labels and asks the REST service for course views for the current year and month. finished
 * groups those views into one ClassroomCalendar per distinct room id, turns each view into a
 * CalendarFX Entry in its room's calendar, and adds the calendars to the month view under a new
 * source. The profile button opens Profile.fxml as a modal window and copies a saved profile back
 * into the same labels.
 */
package com.obrira.koala.controller.system;

import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.view.AgendaView;
import com.calendarfx.view.MonthView;
import com.google.common.eventbus.Subscribe;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.SystemLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.classroom.ClassroomCalendar;
import com.obrira.koala.controller.school.profile.ProfileController;
import com.obrira.koala.entity.Classroom;
import com.obrira.koala.entity.User;
import com.obrira.koala.event.LoginEvent;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.CourseView;

import java.io.IOException;
import java.net.URL;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

/**
 * 桌面基础类
 *
 */
public class DashboardController implements Initializable {

    /**
     * These labels are set both from the LoginEvent's User and from the profile dialog's save
     * callback, so whichever of the two runs last wins.
     */
    @FXML
    private Label            userName;

    @FXML
    private Label            contact;

    @FXML
    private Label            email;

    @FXML
    private Label            role;

    @FXML
    private Label            teachPlace;

    /**
     * After each login, its first existing calendar source is renamed and a new source holding the
     * room calendars is appended.
     */
    @FXML
    private MonthView        monthView;

    @FXML
    private AgendaView       agendaView;

    /**
     * A LoginEvent posted before this registration runs does not reach the controller.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {

        EventBusFactory.getInstance()
                       .getEventBus()
                       .register(this);

    }

    @Subscribe
    public void userLogin(LoginEvent loginEvent) {

        User user = loginEvent.getUser();

        userName.setText(user.getUserName());
        contact.setText(user.getContact());
        email.setText(user.getEmail());

        // Read once at login time: year and month come from this instance, and Calendar.MONTH is
        // zero-based, so a login in March requests month 2.
        Calendar calendar = Calendar.getInstance();

        ExecutorsUtils.getInstance()
                      .execute(new FxTask<List<CourseView>>() {

                          // Only the user's first school role is used; a user with no roles makes
                          // get(0) throw an IndexOutOfBoundsException.
                          @Override
                          protected List<CourseView> call() {

                              // The school id comes from the logged-in user's school role.
                              return RestFactory.getInstance()
                                                .getHttpService()
                                                .getMonthCourseViewsByClassId(user.getUserSchoolRoles().get(0)
                                                                                            .getSchool()
                                                                                            .getSchoolId(), calendar.get(Calendar.YEAR), calendar
                                                                                                                                            .get(Calendar.MONTH), 0);
                          }

                          @Override
                          protected void finished(List<CourseView> courseViews) {
                              // Each view does a linear search over the calendars built so far, so
                              // the cost grows with views times rooms; an empty list of views
                              // still adds an empty source below.
                              List<ClassroomCalendar> calendars = new ArrayList<>();
                              // 1.创建calendars
                              for (CourseView courseView : courseViews) {
                                  ClassroomCalendar cad = null;
                                  for (ClassroomCalendar calendar : calendars) {
                                      // Room id alone decides grouping: two views with the same
                                      // room id share one calendar, whatever their course or
                                      // teacher.
                                      if (courseView.getRoomId() == calendar.getRoomId()) {
                                          cad = calendar;
                                          break;
                                      }
                                  }
                                  if (cad == null) {
                                      // Reached only for the first view of a room; the calendar is
                                      // added before its style is chosen, so the first room gets
                                      // style index 1, the second 2, and so on.
                                      cad = new ClassroomCalendar(new Classroom(courseView.getRoomId()));
                                      //添加到集合中
                                      calendars.add(cad);
                                      //分配样式
                                      cad.setStyle(com.calendarfx.model.Calendar.Style.getStyle(calendars.size()));
                                  }
                              }
                              // 2.填充entry
                              for (CourseView plan : courseViews) {
                                  // a.从集合中找到Entry属于的Calendar
                                  for (ClassroomCalendar calendar : calendars) {
                                      // b.判断当日课程是否属于当前classroom
                                      if (plan.getRoomId() == calendar.getRoomId()) {
                                          //创建Entry对象
                                          Entry<?> entry = new Entry<>();
                                          //准备时间
                                          ZonedDateTime szdt = plan.getStartTime()
                                                                   .toInstant()
                                                                   .atZone(ZoneId.systemDefault());
                                          // Both Dates are read in the system default zone, so a
                                          // course from 09:00 to 10:30 local time becomes an entry
                                          // from 09:00 to 10:30 on its own date; an end on a later
                                          // day keeps that later date.
                                          ZonedDateTime ezdt = plan.getEndTime()
                                                                   .toInstant()
                                                                   .atZone(ZoneId.systemDefault());

                                          //设置Entry时间
                                          entry.setInterval(szdt.toLocalDate(), szdt.toLocalTime(), ezdt.toLocalDate(), ezdt.toLocalTime());

                                          //设置Entry标签
                                          entry.setTitle(plan.getCourseName() + " " + plan.getTeacherName());


                                          // 添加Entry
                                          calendar.addEntry(entry);

                                          //当前Entry匹配成功，跳出接下来的循环
                                          break;
                                      }
                                  }
                              }

                              // 3.设置全部Calendar
                              monthView.getCalendarSources()
                                       .get(0)
                                       .setName("默认");
                              // A new source is built on every login, so a second LoginEvent
                              // appends a second source beside the first rather than replacing it.
                              CalendarSource calendarSource = new CalendarSource("教室列表");
                              calendarSource.getCalendars()
                                            .addAll(calendars);
                              monthView.getCalendarSources()
                                       .add(calendarSource);

                              // 4.AgendaView计划
                              CalendarSource todayCalendarSource = new CalendarSource();
                              // The agenda view only receives an empty source here; no entries are
                              // put into it.
                              agendaView.getCalendarSources()
                                        .add(todayCalendarSource);
                          }
                      });
    }

    @FXML
    public void handleProfileButtonAction(ActionEvent event) throws IOException {
        // The path is resolved relative to this class's package, and the root of that file must be
        // a BorderPane or the cast throws ClassCastException.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Profile.fxml"));
        BorderPane vBox = (BorderPane) fxmlLoader.load();

        ProfileController controller = (ProfileController) fxmlLoader.getController();
        // A saved profile shows here at once.
        controller.setDialogActionHandler(new DialogActionHandler<User>() {
            // Only name, contact and email are copied back; other fields of the saved User are not
            // shown here.
            @Override
            public void okCallback(User saved) {
                userName.setText(saved.getUserName());
                contact.setText(saved.getContact());
                email.setText(saved.getEmail());
            }
        });
        SystemLauncher.getSystemLauncher()
                      .showModalMessage(vBox);
    }

}
