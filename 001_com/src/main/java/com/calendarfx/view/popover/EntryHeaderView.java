/*
 * Builds the top of an entry's popover from two parts: a title field bound both ways to the
 * entry's title, and, for users whose role code equals the manager constant, a menu with edit and
 * delete items. The field is disabled while the entry's calendar is read-only. Both actions read
 * the CourseView stored as the entry's user object and refuse to act once it is consumed. Edit
 * hides the popover and opens the curriculum dialog. Delete asks for confirmation and then runs
 * the removal on an executor task. Each successful action posts a CourseViewChangeEvent ("update"
 * or "remove") on the shared event bus. The calendars list is only checked for null.
 */
package com.calendarfx.view.popover;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.Entry;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.EventBusFactory;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogActionHandler;
import com.obrira.koala.controller.school.curriculum.EditCurriculumController;
import com.obrira.koala.event.CourseViewChangeEvent;
import com.obrira.koala.rest.ExecuteResult;
import com.obrira.koala.rest.ResultCode;
import com.obrira.koala.util.Constant;
import com.obrira.koala.view.CourseView;

import java.util.List;
import java.util.Objects;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.geometry.Pos;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.DialogAction;
import org.controlsfx.dialog.Dialogs;

public class EntryHeaderView extends BorderPane {
	private Entry<?> entry;

	private TextField titleField = new TextField();

	private MenuButton operateMenuBtn = new MenuButton("操作");

	public EntryHeaderView(Entry<?> entry, List<Calendar> calendars, EntryPopOver entryPopOver) {
		this.entry = Objects.requireNonNull(entry);
		Objects.requireNonNull(calendars);

		titleField = new TextField();
		// The binding follows the read-only flag of the calendar the entry had when this header
		// was built.
		titleField.disableProperty().bind(entry.getCalendar().readOnlyProperty());
		
		// Assumes each entry given here carries a CourseView as its user object; any other object
		// makes construction fail with ClassCastException.
		final CourseView courseView = (CourseView) entry.getUserObject();

		// only managers may edit or delete a course entry
		if (Constant.APP_ROLE_MANAGER.equals(SchoolLauncher.getRole().getRoleCode())) {
			operateMenuBtn = new MenuButton("操作");

			MenuItem studyItem = new MenuItem("编辑");
			studyItem.setOnAction((e) -> {

				// The warning returns before the popover is hidden, so a consumed lesson leaves
				// the popover open.
				if (courseView.isConsumed()) {
					Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
							.message("该课时已经消耗，不能编辑!").showWarning();
					return;
				}

				if(!courseView.isConsumed()){
					entryPopOver.hide();
					// okCallback receives the edited CourseView as data and posts it together with
					// the original entry, so listeners such as the daily timetable can replace the
					// lesson shown.
					EditCurriculumController.showDialog(new DialogActionHandler() {
						
						@Override
						public void okCallback(Object data) {
							//每日课表界面更新
							CourseViewChangeEvent changeEvent = new CourseViewChangeEvent("update");
							changeEvent.setEntry((Entry<CourseView>) entry);
							changeEvent.setCourseView((CourseView)data);
							EventBusFactory.getInstance().getEventBus().post(changeEvent);
						}
					},courseView);
					
				}
			});

			MenuItem exitItem = new MenuItem("删除");
			
			exitItem.setOnAction((e) -> {
				Action act = new DialogAction("确定");

				// showConfirm returns the action the user picked; only a match with act counts as
				// confirmation, so cancel or closing the dialog skips deletion.
				Action action = Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
						.message("确定删除该课时吗？").actions(act, new DialogAction("取消")).showConfirm();

				if (act.equals(action)) {

					if (courseView.isConsumed()) {
						Dialogs.create().styleClass("cross-platform").masthead(null).title("提示")
								.message("该课时已经消耗，不能删除!").showWarning();
						return;
					}
					if(!courseView.isConsumed()){
					    entryPopOver.hide();
						// call sends the removal request with the curriculum id and the current
						// user's id; finished then acts on the returned result code.
						ExecutorsUtils.getInstance().execute(new FxTask<ExecuteResult<Integer>>() {

							@Override
							protected ExecuteResult<Integer> call() {
								return httpService.removeCurriculumById(courseView.getCurcId(),
										SchoolLauncher.getInstance().getUser().getUserId());
							}

							@Override
							protected void finished(ExecuteResult<Integer> pageResult) {
								// Only SUCCESS posts the remove event and only FAIL shows an error
								// message; any other result code does nothing visible.
								if (pageResult.getResultCode() == ResultCode.SUCCESS) {
									// 发布刷新课程事件
									CourseViewChangeEvent changeEvent = new CourseViewChangeEvent("remove");
									changeEvent.setEntry((Entry<CourseView>) entry);
									EventBusFactory.getInstance().getEventBus().post(changeEvent);
								}
								if (pageResult.getResultCode() == ResultCode.FAIL) {
									showMessage(pageResult.getResultCode(), "该课时已经生成学员课时表，不能删除", "删除失败");
								}
							}
						});

					}

				}

			});

			operateMenuBtn.getItems().addAll(studyItem, exitItem);

			// The menu is added only in the manager branch, so other roles see the title field
			// alone.
			setRight(operateMenuBtn);
			setAlignment(operateMenuBtn, Pos.TOP_RIGHT);

		}

		titleField.getStyleClass().add("default-style-entry-popover-title");
		setCenter(titleField);
		setAlignment(titleField, Pos.TOP_LEFT);
		getStyleClass().add("popover-header");

		titleField.getStyleClass().add("title");
		titleField.setPromptText("Title");
		titleField.setMaxWidth(500);

		Calendar calendar = entry.getCalendar();

		// Adds a class derived from the calendar's style name; for example, style "style1" gives
		// "style1-entry-popover-title".
		titleField.getStyleClass().add(calendar.getStyle() + "-entry-popover-title");

		// The raw Property casts let the field's String text property bind to the entry's title
		// property despite its wildcard type; typing renames the entry, and title changes refresh
		// the field.
		Bindings.bindBidirectional((Property) titleField.textProperty(), (Property) entry.titleProperty());
	}

}
