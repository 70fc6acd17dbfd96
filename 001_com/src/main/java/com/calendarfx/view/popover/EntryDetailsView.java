/*
 * Builds the popover body for a calendar entry whose user object is a CourseView. It lays out
 * eight label and value rows in a two-column GridPane, with the student button under the values.
 */
package com.calendarfx.view.popover;

import com.calendarfx.model.Entry;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.view.CourseView;

import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

/**
 * Details of a course entry in its popover: class, course, time, classroom and teacher, and
 * a button whose action (set by EntryPopOver) lists the class's students.
 */
public class EntryDetailsView extends EntryPopOverPane {

	/**
	 * Package-visible so the owning popover can attach its handler. The constructor gives it no
	 * action.
	 */
	Button stuButton = new Button("查看学员");

	public EntryDetailsView(Entry<CourseView> entry) {
		getStyleClass().add("entry-details-view");

		CourseView courseView = entry.getUserObject();
		GridPane box = new GridPane();
		box.getStyleClass().add("content");
		// Each row is {label, value}. The date comes from the entry's start date, while the two
		// times come from the course view.
		String[][] rows = {
				{ "班级", courseView.getClassName() },
				{ "课程", courseView.getCourseName() },
				{ "日期", CalendarUtils.DATE_FORMATTER.format(entry.getStartDate()) },
				{ "时间", CalendarUtils.formatTimeNoSecond(courseView.getStartTime()) + " - "
						+ CalendarUtils.formatTimeNoSecond(courseView.getEndTime()) },
				{ "课时", String.valueOf(courseView.getClassTime()) },
				{ "教室", courseView.getRoomName() },
				{ "授课老师", courseView.getTeacherName() },
				{ "授课类型", courseView.getTeachingType() } };
		for (int i = 0; i < rows.length; i++) {
			box.add(new Label(rows[i][0]), 0, i);
			box.add(new Label(rows[i][1]), 1, i);
		}
		// Row index rows.length is the first free row, so the button sits right under the last
		// value, in column 1.
		box.add(stuButton, 1, rows.length);

		// Right-aligns the label column. The value column keeps default constraints.
		ColumnConstraints col1 = new ColumnConstraints();
		col1.setHalignment(HPos.RIGHT);
		box.getColumnConstraints().addAll(col1, new ColumnConstraints());

		getChildren().add(box);
	}
}
