package com.obrira.core.util;

import java.text.DecimalFormat;

/**
 * 数字格式
 */
public class NumberFormatUtils {

	/**
	 * 两位小数、不分组，如 1234.5 -> "1234.50"（结果可再用 Double.parseDouble 读回）
	 */
	public static final DecimalFormat FORMAT_TWOPOINT = new DecimalFormat("0.00");
}
