/*
 * Shows a class-survey chart page from the server in a WebView and answers calls that the page's
 * script makes back into Java. viewTeacherRewardChart runs once from initialize. It builds the
 * page URL from the school id and hands this controller to the page as "app". Page script can then
 * pull data as JSON through classSurveyCs2, or start an export through exportExcel. An export
 * fetches rows on a background task, asks for a save path and writes a legacy binary workbook laid
 * out by exportExcel2: two header rows with three five-column groups, then one row per record.
 */
package com.obrira.koala.controller.school.report;

import com.google.gson.Gson;
import com.obrira.koala.KoalaApplication;
import com.obrira.koala.SchoolLauncher;
import com.obrira.koala.application.ExecutorsUtils;
import com.obrira.koala.application.FxTask;
import com.obrira.koala.application.controls.dialog.DialogController;
import com.obrira.koala.rest.RestFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import netscape.javascript.JSObject;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;

public class ClassSurveyController implements Initializable {
	@FXML
	WebView reportOverviewChart;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		viewTeacherRewardChart();
	}

	public void viewTeacherRewardChart() {
		DialogController.showLoadDialog("正在拼命加载数据，请稍等");

		int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
		// The query string carries three values: the school id, the location of this class's
		// package as getResource reports it, and the current time in milliseconds, which makes
		// every load's URL distinct.
		StringBuffer url = new StringBuffer(RestFactory.getInstance().getServerUrl()).append("chart/").append("classSurveyCs.do");
		url.append("?schoolId=").append(schoolId);
		url.append("&uri=").append(this.getClass().getResource("").getPath());
		url.append("&rec=").append(System.currentTimeMillis());
		WebEngine webEngine = reportOverviewChart.getEngine();
		reportOverviewChart.setStyle("fx-overflow:none;");
		webEngine.load(url.toString());
		// Runs on each state change after it is attached, including FAILED and CANCELLED, so
		// hideModalMessage is called whatever the outcome; only SUCCEEDED installs "app".
		webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
				KoalaApplication.hideModalMessage();
				// Script on the page reaches the public methods here, such as classSurveyCs2 and
				// exportExcel, through the global "app". Each loaded page gets it anew, and this
				// listener keeps the object reachable (the page holds it only weakly).
				if (newValue == Worker.State.SUCCEEDED) {
					JSObject win = (JSObject) webEngine.executeScript("window");
					win.setMember("app", ClassSurveyController.this);
				}
			}
		});
	}

	/**
	 * Fetches the current school's survey data through the HTTP service and adds the server base
	 * URL under "uri", replacing any "uri" the service returned. Gson then serialises the map, so
	 * page script receives one JSON string.
	 */
	public String classSurveyCs2() {
		int schoolId = SchoolLauncher.getInstance().getSchool().getSchoolId();
		Map<String, Object> map = RestFactory.getInstance().getHttpService().classSurveyCs2(schoolId);
		map.put("uri", RestFactory.getInstance().getServerUrl());
		String json = new Gson().toJson(map);
		return json;
	}

	/**
	 * startDate, endDate and data pass unchanged to exportExcelData inside the executor's task,
	 * and the rows reach exportExcel1 only when the task finishes; this method returns before any
	 * file is written.
	 */
	public void exportExcel(String startDate, String endDate, String data, String rowStrList) {
		ExecutorsUtils.getInstance().execute(new FxTask<List<Map<String, Object>>>() {

			@Override
			protected List<Map<String, Object>> call() {

				return httpService.exportExcelData(startDate, endDate, data);
			}

			@Override
			protected void finished(List<Map<String, Object>> list) {
				exportExcel1(list, rowStrList);
			}
		});
	}

	public void exportExcel1(List<Map<String, Object>> list, String rowStrList) {
		try {
			// The suggested file name is 班级概况_ plus a 14-digit year-to-second stamp from the
			// clock.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			String fileName = df.format(new Date());
			String excelName = "班级概况_" + fileName + ".xls";
			// 选择导出路径
			FileChooser fileChooser = new FileChooser();
			fileChooser.setTitle("班级概况");
			fileChooser.setInitialFileName(excelName);
			fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("XLS Files", "*.xlsx", "*.xls"));
			// A fresh Stage that is never shown serves as the dialog's owner.
			Stage stage = new Stage();
			File file = fileChooser.showSaveDialog(stage);

			// Only the first three comma-separated pieces become group titles; extra pieces are
			// ignored and missing ones show as "-".
			String[] cellTitle = rowStrList.split(",");
			// Three groups of the same five headers; index i here lands in sheet column i+1.
			String[] columnNames = new String[] { "营收", "课收", "成本", "成本/课收", "课收/营收", "营收", "课收", "成本", "成本/课收", "课收/营收", "营收", "课收", "成本", "成本/课收", "课收/营收" };
			// Sixteen map keys, one per sheet column: column 0 reads columnName, and columns 1–5,
			// 6–10 and 11–15 read the keys ending in 1, 2 and 3.
			String[] column = new String[] { "columnName", "tuitionFee1", "curcFee1", "teacherFee1", "teacherDivClass1", "classDivTuition1", "tuitionFee2", "curcFee2", "teacherFee2", "teacherDivClass2", "classDivTuition2", "tuitionFee3",
					"curcFee3", "teacherFee3", "teacherDivClass3", "classDivTuition3" };
			// The workbook is built before the file check, so a cancelled dialog (file null) still
			// builds it but writes nothing.
			HSSFWorkbook wb = exportExcel2("班级概况", cellTitle, columnNames, column, list);

			if (file != null) {
				try (FileOutputStream fos = new FileOutputStream(file)) {
					wb.write(fos);
					fos.flush();
				}
			}
		} catch (Exception e) {
			// Any failure in the dialog, the build or the write is printed and dropped; the page
			// gets no signal.
			e.printStackTrace();
		}

	}

	/**
	 * Builds one sheet in memory and returns the workbook even if a step throws, holding whatever
	 * was written before the failure; a null list, for example, ends in the catch with only the
	 * two header rows. Data starts at row 2.
	 */
	@SuppressWarnings("unchecked")
	public static HSSFWorkbook exportExcel2(String worktableTitle, String[] cellTitle, String[] excelHeader, String[] column, List<Map<String, Object>> list) {
		// 创建工作薄
		HSSFWorkbook wb = new HSSFWorkbook();
		try {
			// 创建sheet工作表
			HSSFSheet sheet = wb.createSheet(worktableTitle);
			// 创建表格样式
			HSSFFont font = wb.createFont();
			// 设置字体样式
			font.setFontName("黑体");
			font.setFontHeightInPoints((short) 11);

			HSSFCellStyle style = wb.createCellStyle();
			style.setAlignment(HSSFCellStyle.ALIGN_CENTER);// 居中
			style.setFont(font);// 使用字体样式

			// 创建一行
			HSSFRow row = null;
			// Cell A1 spans rows 0–1 as the corner above column 0. Row 0 is split into three
			// merged five-column blocks (1–5, 6–10, 11–15) whose titles sit in their first cells.
			HSSFRow row0 = sheet.createRow(0);
			// 合并表格第一行
			sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 0));// 合并行，参数依次为起始行、结束行、起始列、结束列
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 1, 5));// 合并列
			// 创建一列表示一个单元格
			HSSFCell cell0 = row0.createCell(1);
			cell0.setCellStyle(style);
			// 为单元格赋值
			if (cellTitle.length > 0) {
				cell0.setCellValue(new HSSFRichTextString(cellTitle[0]));
			} else {
				cell0.setCellValue(new HSSFRichTextString("-"));
			}

			sheet.addMergedRegion(new CellRangeAddress(0, 0, 6, 10));// 合并列
			HSSFCell cell1 = row0.createCell(6);
			cell1.setCellStyle(style);
			if (cellTitle.length > 1) {
				cell1.setCellValue(new HSSFRichTextString(cellTitle[1]));
			} else {
				cell1.setCellValue(new HSSFRichTextString("-"));
			}

			sheet.addMergedRegion(new CellRangeAddress(0, 0, 11, 15));// 合并列
			HSSFCell cell2 = row0.createCell(11);
			cell2.setCellStyle(style);
			if (cellTitle.length > 2) {
				cell2.setCellValue(new HSSFRichTextString(cellTitle[2]));
			} else {
				cell2.setCellValue(new HSSFRichTextString("-"));
			}

			row = sheet.createRow(1);
			// Subheaders fill columns 1–15 of row 1, and autoSizeColumn fits each to its header
			// before data widths are applied.
			for (int i = 0; i < excelHeader.length; i++) {
				HSSFCell cell = row.createCell(i + 1);
				String value = excelHeader[i];
				cell.setCellValue(value);
				cell.setCellStyle(style);
				sheet.autoSizeColumn((short) (i + 1));
			}

			// 遍历集合数据，产生数据行
			int length = 0;
			for (int i = 0; i < list.size(); i++) {

				row = sheet.createRow(i + 2);
				int j = 0;
				Map<String, Object> obj = list.get(i);
				// The entry loop only counts: cell j takes the value under column[j], not the
				// entry's own value. A row ends after as many cells as the map has entries or
				// after 16, whichever comes first.
				for (Map.Entry<String, Object> entry : obj.entrySet()) {
					if (column.length == j) {
						break;
					}
					Object o = obj.get(column[j]);
					length = 0;
					if (obj != null && o != null) {
						// Length is the byte count of the string in the default charset, so
						// multibyte text counts wider than its character count.
						length = o.toString().getBytes().length;
					}
					int colWidth = sheet.getColumnWidth(j);
					// Width is in 1/256 of a character and grows to length×280 only when the value
					// is longer than the current width. Example: a width of 2048 is 8 characters,
					// so a 10-byte value sets 2800 while an 8-byte value keeps 2048.
					int col = (length > (colWidth / 256)) ? length * 280 : colWidth;
					sheet.setColumnWidth(j, col);
					HSSFCell cell = row.createCell(j);
					if (o instanceof BigDecimal || o instanceof BigInteger || o instanceof Integer || o instanceof Long || o instanceof Double || o instanceof Float) {
						// The value goes through its double, and mode 4 is half-up to two places:
						// 12.345 gives 12.35. The result is stored as text, not as a numeric cell.
						BigDecimal bd = BigDecimal.valueOf(Double.parseDouble(o.toString()));
						// Keys containing "Div" are the two ratio columns of each group; they get
						// a "%" suffix with no scaling, so 0.5 becomes "0.50%".
						if (column[j].contains("Div")) {
							cell.setCellValue(bd.setScale(2, 4) + "%");
						} else {
							cell.setCellValue(bd.setScale(2, 4) + "");
						}

					} else {
						// Other values are written via toString, and a null or missing key gives
						// an empty cell.
						cell.setCellValue(o != null ? o.toString() : "");
					}
					j++;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return wb;

	}
}
