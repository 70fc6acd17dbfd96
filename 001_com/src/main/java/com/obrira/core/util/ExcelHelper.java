/*
 * One shared instance holds a single DataFormatter, through which cells are read as the text a
 * spreadsheet shows.
 */
package com.obrira.core.util;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * Excel 读取辅助
 */
public class ExcelHelper {

	private static final ExcelHelper INSTANCE = new ExcelHelper();

	private final DataFormatter dataFormatter = new DataFormatter();

	private ExcelHelper() {
	}

	public static ExcelHelper getInstanse() {
		return INSTANCE;
	}

	/**
	 * 单元格按表格中显示的样子取文本并去掉首尾空白，数字单元格如手机号 13800138000 不会变成科学计数法
	 */
	public String getCellValue(Cell cell) {
		// A null cell gives "", and a cell holding only whitespace also ends up as "".
		return dataFormatter.formatCellValue(cell).trim();
	}
}
