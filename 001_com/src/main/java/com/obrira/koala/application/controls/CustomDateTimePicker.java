package com.obrira.koala.application.controls;

import com.obrira.koala.application.skin.CustomDateTimePickerSkin;

import java.time.LocalTime;

import javafx.scene.control.DatePicker;
import javafx.scene.control.Skin;

/**
 * A date picker that also holds a time of day, set with the spinners of its popup
 * ({@link CustomDateTimePickerSkin}).
 */
public class CustomDateTimePicker extends DatePicker {
	/**
	 * 时间（时、分、秒），不为null
	 */
	private LocalTime timeValue = LocalTime.MIDNIGHT;

	public LocalTime getTimeValue() {
		return timeValue;
	}

	public void setTimeValue(LocalTime timeValue) {
		this.timeValue = timeValue;
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new CustomDateTimePickerSkin(this);
	}
}
