/*
 * Date helpers of two kinds: formatting and parsing through SimpleDateFormat, and conversion to
 * and from java.time in the system default zone. The month-charge method uses both. It walks the
 * period month by month with Calendar and counts the weekdays of each month through LocalDate.
 */
package com.obrira.core.util;

import com.obrira.koala.util.DoubleMathUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具：格式化、解析、java.util.Date 与 java.time 互转、工作日与月费计算。
 * format 系列方法对 null 返回 ""。
 */
public class CalendarUtils {

	/**
	 * An immutable java.time formatter for values such as LocalDate, unlike the SimpleDateFormat
	 * fields below.
	 */
	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");

	public static final SimpleDateFormat FORMAT_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Makes a new SimpleDateFormat on each call with Locale.CHINA, so weekday names come out in
	 * Chinese whatever the default locale is.
	 */
	private static String format(Date date, String pattern) {
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * yyyy-MM-dd
	 */
	public static String formatDate(Date date) {
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDateTime(Date date) {
		return format(date, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * yyyy-MM-dd HH:mm
	 */
	public static String formatDateTimeNotSecond(Date date) {
		return format(date, "yyyy-MM-dd HH:mm");
	}

	/**
	 * HH:mm
	 */
	public static String formatTimeNoSecond(Date date) {
		return format(date, "HH:mm");
	}

	/**
	 * 星期几，如 "星期一"
	 */
	public static String formatDateToWeek(Date date) {
		return format(date, "EEEE");
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDateTime() {
		return formatDateTime(new Date());
	}

	/**
	 * 解析 yyyy-MM-dd（其后的时间部分被忽略）
	 */
	public static Date parseDate(String date) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd").parse(date);
	}

	/**
	 * 去掉时间部分，只留日期
	 */
	public static Date getFormatDate(Date date) throws ParseException {
		// Round trip through text: a date at 14:30 becomes midnight of the same day in the default
		// zone. A null date formats to "", which parseDate cannot read, so it throws
		// ParseException.
		return parseDate(formatDate(date));
	}

	/**
	 * 当天的 [00:00:00, 23:59:59]
	 */
	public static Date[] getDayTime(Date date) {
		// Both ends are in the default zone. The end stops at 23:59:59, so the final second's
		// milliseconds fall outside the range.
		LocalDate day = dateToLocalDate(date);
		return new Date[] { localDateTimeToDate(day.atStartOfDay()), localDateTimeToDate(day.atTime(23, 59, 59)) };
	}

	public static LocalDate dateToLocalDate(Date date) {
		// A null date throws NullPointerException here, unlike in the format methods.
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	public static LocalTime timeToLocalTime(Date date) {
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalTime();
	}

	public static Date localDateToDate(LocalDate localDate) {
		return localDate == null ? null : localDateTimeToDate(localDate.atStartOfDay());
	}

	public static Date localDateTimeToDate(LocalDateTime localDateTime) {
		return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * 月份 1-12
	 */
	public static int getMonth(Date date) {
		return dateToLocalDate(date).getMonthValue();
	}

	/**
	 * 月份 1-12
	 */
	public static int getMonthByDate(Date date) {
		return getMonth(date);
	}

	/**
	 * 起止日期跨越的自然月数，同一个月为 1
	 */
	public static int calculateMonthBetweenDate(Date beginDate, Date endDate) {
		LocalDate begin = dateToLocalDate(beginDate);
		LocalDate end = dateToLocalDate(endDate);
		// Counts calendar months only and ignores the days: January to March of the next year
		// gives 12 + 3 - 1 + 1 = 15. An end date before the begin date gives 0 or less.
		return (end.getYear() - begin.getYear()) * 12 + end.getMonthValue() - begin.getMonthValue() + 1;
	}

	/**
	 * 起止日期之间（含两端）周一至周五的天数
	 */
	public static int getDutyDays(Date beginDate, Date endDate) {
		LocalDate end = dateToLocalDate(endDate);
		int days = 0;
		// Steps day by day and includes both ends. If begin is after end, the loop never runs and
		// 0 is returned. Holidays are not considered.
		for (LocalDate day = dateToLocalDate(beginDate); !day.isAfter(end); day = day.plusDays(1)) {
			if (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
				days++;
			}
		}
		return days;
	}

	/**
	 * 按天计算月费。unitPrice 为一个月的费用，一个月按 monthDays 个工作日计，日费为 unitPrice / monthDays。
	 * 按自然月分段：每月计费天数为该月在起止日期内的工作日数，最多 monthDays 天；
	 * countNum 大于 0 时，工作日数满 countNum 天的月份按整月 unitPrice 收。结果保留两位小数。
	 * 例：unitPrice 2200、monthDays 22，某月 5 个工作日收 500。
	 */
	public static double getMonthChargeByDay(Date beginDate, Date endDate, double unitPrice, int monthDays, int countNum) {
		double dayPrice = DoubleMathUtil.div(unitPrice, monthDays);
		double money = 0;
		Calendar monthStart = Calendar.getInstance();
		monthStart.setTime(beginDate);
		// Each pass bills the segment from monthStart to the earlier of the month's end and
		// endDate. A beginDate after endDate yields 0.
		while (!monthStart.getTime().after(endDate)) {
			Calendar monthEnd = (Calendar) monthStart.clone();
			// Moves to the last day of the same month and keeps the time of day. getDutyDays only
			// looks at the date.
			monthEnd.set(Calendar.DAY_OF_MONTH, monthEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
			int days = getDutyDays(monthStart.getTime(), monthEnd.getTime().before(endDate) ? monthEnd.getTime() : endDate);
			// Whole-month rule: with countNum 20, a month with 21 weekdays in range costs
			// unitPrice outright. A countNum of 0 or less turns the rule off.
			if (countNum > 0 && days >= countNum) {
				money = DoubleMathUtil.add(money, unitPrice);
			} else {
				// Days are capped at monthDays. With 23 weekdays, unitPrice 2200 and monthDays 22,
				// the month costs 22 × 100 = 2200.
				money = DoubleMathUtil.add(money, DoubleMathUtil.mul(dayPrice, Math.min(days, monthDays)));
			}
			// The next segment starts on the first of the following month. Only the first segment
			// can start mid-month.
			monthStart = monthEnd;
			monthStart.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Sums build up through DoubleMathUtil and are rounded to two places only at the end.
		return DoubleMathUtil.round(money, 2);
	}
}
