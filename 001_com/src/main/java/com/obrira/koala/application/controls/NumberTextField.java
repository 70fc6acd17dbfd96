package com.obrira.koala.application.controls;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that takes only digits. Its number follows the text whenever the text holds a
 * number; empty text leaves the number as it was.
 */
public class NumberTextField extends TextField {
	private final ObjectProperty<BigDecimal> number = new SimpleObjectProperty<>();

	public NumberTextField() {
		// Typing or pasting anything but digits is refused.
		setTextFormatter(new TextFormatter<String>(change ->
				change.getControlNewText().matches("\\d*") ? change : null));
		textProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && newValue.matches("\\d+")) {
				number.set(new BigDecimal(newValue));
			}
		});
	}

	public ObjectProperty<BigDecimal> numberProperty() {
		return number;
	}
}
