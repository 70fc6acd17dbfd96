/*
 * Popover for a single course entry, built on AccordionPopOver. It has one titled pane, which
 * holds a summary line with the date, start and end time and teacher name plus the full
 * EntryDetailsView, and it uses an EntryHeaderView as its header. That pane is expanded from the
 * start. The popover hides itself when the entry becomes full-day, unless it is detached. The
 * details view's student button also hides it and opens the dialog listing the course's students.
 */
package com.calendarfx.view.popover;

import com.calendarfx.model.Entry;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.DateControl;
import com.obrira.core.util.CalendarUtils;
import com.obrira.koala.controller.school.student.ViewCourseStudentsController;
import com.obrira.koala.view.CourseView;

import impl.org.controlsfx.skin.PopOverSkin;

import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EntryPopOver extends AccordionPopOver {

	private Entry<?> entry;
	private DateControl dateControl;
	private EntryDetailsView details;
	private EntryHeaderView header;
	/**
	 * Kept in a field because it is registered only through a WeakInvalidationListener; without
	 * this strong reference it could be garbage-collected and stop firing.
	 */
	private InvalidationListener fullDayListener;

	public EntryPopOver(DateControl dateControl, Entry<CourseView> entry) {
		this.dateControl = dateControl;
		this.entry = Objects.requireNonNull(entry);

		skinProperty().addListener((ChangeListener<Skin<?>>) (value, oldSkin, newSkin) -> {
			PopOverSkin skin = (PopOverSkin) newSkin;
			StackPane stackPane = (StackPane) skin.getNode();
			stackPane.getStylesheets().add(CalendarView.class.getResource("calendar.css").toExternalForm());
		});

		details = new EntryDetailsView(entry);
		
		VBox detailsSummary = new VBox();
		CourseView courseView = entry.getUserObject();
		// Joins the formatted start date with the lesson's start and end times (no seconds),
		// separated by single spaces.
		String simpleContent = CalendarUtils.DATE_FORMATTER.format(entry.getStartDate())+" "
				+CalendarUtils.formatTimeNoSecond(courseView.getStartTime()) + " "
				+CalendarUtils.formatTimeNoSecond(courseView.getEndTime());
		Label label1 = new Label(simpleContent);
		Label label2 = new Label("授课老师 "+courseView.getTeacherName());
		detailsSummary.getChildren().addAll(label1,label2);
		PopOverTitledPane detailsPane = new PopOverTitledPane("摘要信息",detailsSummary,details);
		
		getPanes().addAll(detailsPane);

		// Passes this popover in so the header's edit and delete actions can hide it before
		// opening dialogs.
		header = new EntryHeaderView(entry, dateControl.getCalendars(), this);

		setHeader(header);

		setExpandedPane(detailsPane);

		fullDayListener = it -> {
			if (entry.isFullDay()) {
				// A detached popover stays open even when the entry turns full-day.
				if (!isDetached()) {
					hide();
				}
			}
		};
		entry.fullDayProperty().addListener(new WeakInvalidationListener(fullDayListener));
		
		details.stuButton.setOnAction((e)->{
			hide();
			ViewCourseStudentsController.showDialog(courseView.getClassId(),1,courseView.getClassName());
		});
	}

	public final DateControl getDateControl() {
		return dateControl;
	}

	public final Entry<?> getEntry() {
		return entry;
	}

}
