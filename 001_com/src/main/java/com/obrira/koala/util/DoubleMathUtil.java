/*
 * Does arithmetic on doubles through BigDecimal.valueOf, which uses each double's shortest decimal
 * text, and converts the result back to double. The overloads that take a scale round that result
 * half up.
 */
package com.obrira.koala.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额计算：double 经 BigDecimal 精确加减乘除，scale 为保留的小数位数（四舍五入）
 */
public class DoubleMathUtil {

	/**
	 * 除法未指定位数时保留的小数位数
	 */
	private static final int DIV_SCALE = 10;

	/**
	 * For example, 0.1 + 0.2 gives 0.3 here, while plain double addition gives
	 * 0.30000000000000004; a NaN or infinite input throws NumberFormatException.
	 */
	public static double add(double v1, double v2) {
		return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
	}

	public static double add(double v1, double v2, int scale) {
		return round(add(v1, v2), scale);
	}

	public static double sub(double v1, double v2) {
		return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
	}

	public static double sub(double v1, double v2, int scale) {
		return round(sub(v1, v2), scale);
	}

	public static double mul(double v1, double v2) {
		return BigDecimal.valueOf(v1).multiply(BigDecimal.valueOf(v2)).doubleValue();
	}

	public static double mul(double v1, double v2, int scale) {
		return round(mul(v1, v2), scale);
	}

	public static double div(double v1, double v2) {
		return div(v1, v2, DIV_SCALE);
	}

	/**
	 * A zero divisor throws ArithmeticException; 1 / 3 at scale 2 gives 0.33, and 2 / 3 gives
	 * 0.67.
	 */
	public static double div(double v1, double v2, int scale) {
		return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static double round(double v, int scale) {
		// Rounds half up on the decimal text: 2.345 at scale 2 becomes 2.35, and -2.345 becomes
		// -2.35.
		return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * 同 round
	 */
	public static double keepTwoPoint(double v, int scale) {
		return round(v, scale);
	}

	/**
	 * 显示用：固定 scale 位小数的文本，如 12.5 -> "12.50"
	 */
	public static String keepTwoAfterPoint(double v, int scale) {
		return BigDecimal.valueOf(v).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}
}
