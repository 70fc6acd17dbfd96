/*
 * Declares an empty class with no fields or methods.
 */
package com.obrira.koala.controller.school.report;

public class DateTimePicker {
}
