/*
 * Gives each GB2312 level-1 character a lowercase initial by comparing its two-byte GB2312 code
 * with the codes of 24 boundary characters, which are computed once at class load.
 */
package com.obrira.koala.util;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母。GB2312 一级汉字按拼音排序，以各声母的第一个字为界查出首字母。
 */
public class ChineseToEnglish {

	private static final Charset GB2312 = Charset.forName("GB2312");

	/**
	 * 各字母的第一个一级汉字（无 i、u、v 开头的拼音），最后的"座"是一级汉字的最后一个字
	 */
	private static final String BOUNDARY_CHARS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝座";

	private static final String LETTERS = "abcdefghjklmnopqrstwxyz";

	/**
	 * Holds one more entry than LETTERS: entry i is the lowest code for letter i, and the last
	 * entry is the top of the range.
	 */
	private static final int[] BOUNDARIES = new int[BOUNDARY_CHARS.length()];

	static {
		for (int i = 0; i < BOUNDARIES.length; i++) {
			BOUNDARIES[i] = gbCode(BOUNDARY_CHARS.charAt(i));
		}
	}

	private static int gbCode(char c) {
		byte[] bytes = String.valueOf(c).getBytes(GB2312);
		// A result shorter than two bytes gives 0, which is below every boundary, so that
		// character is skipped.
		return bytes.length < 2 ? 0 : ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
	}

	/**
	 * 姓名的拼音首字母（小写），如 "张三丰" -> "zsf"。英文字母与数字原样保留（转小写），
	 * 其它字符（含二级汉字）略去。
	 */
	public static String getPinYinBySurname(String name) {
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (c < 128) {
				if (Character.isLetterOrDigit(c)) {
					sb.append(Character.toLowerCase(c));
				}
				continue;
			}
			int code = gbCode(c);
			if (code >= BOUNDARIES[0] && code <= BOUNDARIES[LETTERS.length()]) {
				int i = LETTERS.length() - 1;
				// Steps down from 'z' to the first boundary not above the code; the loop ends
				// because code is at least BOUNDARIES[0], and a code equal to the final boundary
				// maps to 'z'.
				while (code < BOUNDARIES[i]) {
					i--;
				}
				sb.append(LETTERS.charAt(i));
			}
		}
		return sb.toString();
	}
}
