/*
 * Stand-in for the school's server: the chart pages that the reports load into a WebView from
 * <server_url>chart/... , each drawing figures summed from the stored data.
 */
package com.obrira.koala.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrira.koala.entity.ChargeRecord;
import com.obrira.koala.entity.Course;
import com.obrira.koala.entity.StudentClass;
import com.obrira.koala.entity.Tuition;
import com.obrira.koala.entity.meta.PayTypeEnum;
import com.obrira.koala.rest.RestFactory;
import com.obrira.koala.view.StudentCourse;
import com.obrira.koala.vo.ChargeType;
import com.obrira.koala.vo.ConsumeType;
import com.obrira.koala.vo.CurriculumCourse;
import com.obrira.koala.vo.TeacherRewardVo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A page is named by the last part of its path (the client writes some as chart//x.do) and
 * chooses its figures by chartName and the filters of its query; its createChart() draws them as
 * an SVG bar chart. classSurveyCs.do is the class survey table with its export through the
 * client's bridge object "app". Other paths under chart/ are REST calls and go to the
 * dispatcher; a chart of no known name gets a page titled 404. newModule/client/test.htm is the
 * course consumption page (see courseConsumes).
 */
class ChartPages implements HttpHandler {

	private static final Map<String, String> TITLES = Map.ofEntries(
			Map.entry("payTypeCharge", "充值方式分布"), Map.entry("returnTypeCharge", "退费方式分布"),
			Map.entry("gradeCharge", "年级充值分布"), Map.entry("gradeJoint", "年级联报人数"),
			Map.entry("subjectJoint", "科目联报人数"), Map.entry("gradeTuiton", "年级学费收入"),
			Map.entry("courseTuiton", "课程学费收入"), Map.entry("classGradeTuiton", "年级新报收入"),
			Map.entry("subjectTuiton", "科目新报收入"), Map.entry("reportOverview", "营业概况"));

	private final Store store;

	private final ReportCalls report;

	private final HttpHandler dispatcher;

	ChartPages(Store store, HttpHandler dispatcher) {
		this.store = store;
		this.report = new ReportCalls(store);
		this.dispatcher = dispatcher;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = new HashMap<>();
		Dispatcher.form(exchange.getRequestURI().getRawQuery()).forEach((k, v) -> query.put(k, v.get(0)));
		String html;
		try {
			if (page.equals("classSurveyCs.do")) {
				html = survey(query);
			} else if (page.endsWith("ByCS.do")) {
				Map<String, Double> figures = figures(page, query);
				String title = page.equals("chartPageByCS.do") || page.equals("chartNewPageByCS.do") || page.equals("reportOverviewChartByCS.do")
						? TITLES.get(query.get("chartName")) : page.startsWith("getTeacherReward") ? "年级课酬" : "年级课程收入";
				if ("2".equals(query.get("type"))) {
					title = "年级退费分布";
				}
				html = figures == null ? "<html><head><title>404</title></head><body>No chart " + query.get("chartName") + "</body></html>"
						: chart(title, figures, query.get("chartName").endsWith("Joint") ? 0 : 2);
			} else {
				dispatcher.handle(exchange);
				return;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			html = "<html><head><title>500</title></head><body>" + e + "</body></html>";
		}
		Dispatcher.send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The hours of the lessons held in a year per course, for the school and year of the cookie
	 * "name" ({"schoolId":..,"year":..}; without it the first school and this year), drawn on load.
	 */
	void courseConsumes(HttpExchange exchange) throws IOException {
		JsonObject cookie = new JsonObject();
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String pair : header.split(";")) {
				if (pair.trim().startsWith("name=")) {
					cookie = JsonParser.parseString(pair.trim().substring(5)).getAsJsonObject();
				}
			}
		}
		int schoolId = cookie.has("schoolId") ? cookie.get("schoolId").getAsInt() : store.schools.get(0).getSchoolId();
		int year = cookie.has("year") ? cookie.get("year").getAsInt() : LocalDate.now().getYear();
		Map<String, Double> figures = ReportCalls.sums(report.getCurriculumCourseByYearGroupByCourse(schoolId, year),
				CurriculumCourse::getCourseName, c -> (double) c.getCourseHour());
		String html = chart(year + "年各课程耗课（课时）", figures, 0).replace("<body ", "<body onload=\"createChart()\" ");
		Dispatcher.send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The figures of the page and chart, label to amount; null for a chart of no known name.
	 */
	private Map<String, Double> figures(String page, Map<String, String> query) {
		int schoolId = query.containsKey("schoolId") ? Integer.parseInt(query.get("schoolId")) : store.schools.get(0).getSchoolId();
		// the overview sends whole times (yyyy-MM-dd HH:mm:ss); the sums take days
		String start = query.containsKey("startDate") ? query.get("startDate").substring(0, 10) : null;
		String end = query.containsKey("endDate") ? query.get("endDate").substring(0, 10) : null;
		Map<String, Object> params = new HashMap<>(query);
		params.put("schoolId", schoolId);
		params.put("startDate", start);
		params.put("endDate", end);
		if (page.equals("getCourseIncomeChartPageByCS.do")) {
			return ReportCalls.sums(report.incomeLessons(params), c -> course(c.getCourseId()).getGradeNames(), StudentCourse::getIncome);
		}
		if (page.equals("getTeacherRewardChartPageByCS.do")) {
			return ReportCalls.sums(report.getTeacherRewardGroupByTeachClass(params), r -> course(r.getCourseId()).getGradeNames(), TeacherRewardVo::getRewardMoney);
		}
		if (page.equals("chartNewPageByCS.do")) {
			if (query.containsKey("teachMethod")) {
				params.put("teachType", query.get("teachMethod"));
			}
			List<Tuition> reports = report.newTuitions(params).stream().filter(t -> t.getConsumeType() == ConsumeType.ClASSREPORT).toList();
			return switch (query.get("chartName")) {
				case "classGradeTuiton" -> ReportCalls.sums(reports, t -> course(t).getGradeNames(), Tuition::getFee);
				case "subjectTuiton" -> ReportCalls.sums(reports, t -> course(t).getSubjectNames(), Tuition::getFee);
				default -> null;
			};
		}
		if (page.equals("reportOverviewChartByCS.do")) {
			Map<String, Double> sums = report.getBusinessIncomeSumBySchoolId(schoolId, start, end);
			Map<String, Double> figures = new LinkedHashMap<>();
			figures.put("充值", sums.get("chargeSum"));
			figures.put("退费", -sums.get("refoundSum"));
			figures.put("营业收入", sums.get("chargeSum") + sums.get("refoundSum"));
			figures.put("课程收入", report.getIncomeFeeByDate(schoolId, start, end));
			figures.put("课酬", report.getTeacherRewardGroupByTeachClass(params).stream().mapToDouble(TeacherRewardVo::getRewardMoney).sum());
			return figures;
		}
		if (!page.equals("chartPageByCS.do")) {
			return null;
		}
		switch (query.get("chartName")) {
		case "payTypeCharge", "returnTypeCharge", "gradeCharge":
			int type = query.get("chartName").equals("payTypeCharge") || query.get("chartName").equals("gradeCharge") && !"2".equals(query.get("type"))
					? ChargeType.CHARGE : ChargeType.RETURNs;
			List<ChargeRecord> charges = report.charges(schoolId, start, end).stream().filter(c -> c.getType() == type).toList();
			return query.get("chartName").equals("gradeCharge")
					? ReportCalls.sums(charges, c -> report.gradeName(store.student(c.getStudent().getStudentId())), c -> Math.abs(c.getMoney()))
					: ReportCalls.sums(charges, c -> payType(c.getPayType()), c -> Math.abs(c.getMoney()));
		case "gradeJoint", "subjectJoint":
			params.put("teachMethod", Integer.parseInt(query.get("teachMethod")));
			List<StudentClass> joint = report.attending(params).stream().filter(sc -> report.isJoint(sc.getStudentId())).toList();
			Map<String, List<Integer>> students = new LinkedHashMap<>();
			for (StudentClass sc : joint) {
				String label = query.get("chartName").equals("gradeJoint") ? report.gradeName(store.student(sc.getStudentId()))
						: store.course(store.teachClass(sc.getClassId())).getSubjectNames();
				List<Integer> ids = students.computeIfAbsent(label, k -> new ArrayList<>());
				if (!ids.contains(sc.getStudentId())) {
					ids.add(sc.getStudentId());
				}
			}
			Map<String, Double> counts = new LinkedHashMap<>();
			students.forEach((label, ids) -> counts.put(label, (double) ids.size()));
			return counts;
		case "gradeTuiton", "courseTuiton":
			List<Tuition> tuitions = store.tuitions.stream()
					.filter(t -> ReportCalls.inRange(t.getFeeDate(), start, end)
							&& store.teachClass(t.getTeachClass().getClassId()).getSchool().getSchoolId() == schoolId)
					.toList();
			return query.get("chartName").equals("gradeTuiton")
					? ReportCalls.sums(tuitions, t -> report.gradeName(store.student(t.getStudent().getStudentId())), ChartPages::netFee)
					: ReportCalls.sums(tuitions, t -> course(t).getCourseName(), ChartPages::netFee);
		default:
			return null;
		}
	}

	/** A tuition's fee, negative for a refund (退课时), as the tuition report sums it. */
	private static double netFee(Tuition tuition) {
		return tuition.getConsumeType() == ConsumeType.RERURN ? -tuition.getFee() : tuition.getFee();
	}

	private static String payType(int payType) {
		PayTypeEnum type = PayTypeEnum.getPayTypeEnumByPayType(payType);
		return type == null || type == PayTypeEnum.ALL ? "其他" : type.getPayTypeText();
	}

	private Course course(int courseId) {
		return store.courses.stream().filter(c -> c.getCourseId() == courseId).findFirst().orElse(null);
	}

	private Course course(Tuition tuition) {
		return store.course(store.teachClass(tuition.getTeachClass().getClassId()));
	}

	/**
	 * A page whose createChart() draws one bar per figure, with its label and amount (shown with
	 * the given decimals).
	 */
	private static String chart(String title, Map<String, Double> figures, int decimals) {
		return """
				<html><head><meta charset="UTF-8"><title>%s</title></head>
				<body style="margin:0;font-family:sans-serif"><div id="chart"></div>
				<script>
				var title = %s, labels = %s, values = %s, decimals = %d;
				function createChart() {
					var width = Math.max(300, window.innerWidth - 20), left = 110, barWidth = width - left - 90;
					var max = 0;
					for (var i = 0; i < values.length; i++) { max = Math.max(max, Math.abs(values[i])); }
					var svg = '<svg xmlns="http://www.w3.org/2000/svg" width="' + width + '" height="' + (40 + Math.max(1, labels.length) * 30) + '">'
						+ '<text x="10" y="20" font-size="15" font-weight="bold">' + title + '</text>';
					if (labels.length == 0) {
						svg += '<text x="10" y="50" font-size="13" fill="#888">暂无数据</text>';
					}
					for (var i = 0; i < labels.length; i++) {
						var y = 35 + i * 30, w = max == 0 ? 0 : Math.round(Math.abs(values[i]) / max * barWidth);
						svg += '<text x="10" y="' + (y + 15) + '" font-size="13">' + labels[i] + '</text>'
							+ '<rect x="' + left + '" y="' + y + '" width="' + w + '" height="20" fill="#4a90d9"/>'
							+ '<text x="' + (left + w + 5) + '" y="' + (y + 15) + '" font-size="13">' + values[i].toFixed(decimals) + '</text>';
					}
					document.getElementById('chart').innerHTML = svg + '</svg>';
				}
				</script></body></html>
				""".formatted(title, RestFactory.GSON.toJson(title), RestFactory.GSON.toJson(new ArrayList<>(figures.keySet())),
				RestFactory.GSON.toJson(new ArrayList<>(figures.values())), decimals);
	}

	/**
	 * The class survey (班级概况): per month of the range (startDate, endDate; when left out or blank,
	 * from the first day of the month two months back to today) the figures of exportExcelData for the three
	 * teach methods, and buttons to query another range and to export it (app.exportExcel).
	 */
	private String survey(Map<String, String> query) {
		LocalDate today = LocalDate.now();
		String start = query.getOrDefault("startDate", "").isBlank() ? today.minusMonths(2).withDayOfMonth(1).toString() : query.get("startDate");
		String end = query.getOrDefault("endDate", "").isBlank() ? today.toString() : query.get("endDate");
		String[] groups = {"一对一", "小组课", "多科强化班"};
		String[] heads = {"营收", "课收", "成本", "成本/课收", "课收/营收"};
		String[] keys = {"tuitionFee", "curcFee", "teacherFee", "teacherDivClass", "classDivTuition"};
		StringBuilder table = new StringBuilder("<table id=\"survey\" border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr><th rowspan=\"2\">月份</th>");
		for (String group : groups) {
			table.append("<th colspan=\"5\">").append(group).append("</th>");
		}
		table.append("</tr><tr>");
		for (int g = 0; g < groups.length; g++) {
			for (String head : heads) {
				table.append("<th>").append(head).append("</th>");
			}
		}
		table.append("</tr>");
		for (Map<String, Object> row : report.exportExcelData(start, end, "0,1,2")) {
			table.append("<tr><td>").append(row.get("columnName")).append("</td>");
			for (int g = 1; g <= groups.length; g++) {
				for (String key : keys) {
					table.append("<td>").append(String.format(key.contains("Div") ? "%.2f%%" : "%.2f", (Double) row.get(key + g))).append("</td>");
				}
			}
			table.append("</tr>");
		}
		table.append("</table>");
		return """
				<html><head><meta charset="UTF-8"><title>班级概况</title>
				<style>input, button { border: 1px solid #999; padding: 2px 6px; }</style></head>
				<body style="font-family:sans-serif;font-size:13px">
				<h3>班级概况</h3>
				<p>开始日期 <input id="startDate" value="%s"> 结束日期 <input id="endDate" value="%s">
				<button id="query" onclick="query()">查询</button> <button id="export" onclick="exportExcel()">导出</button></p>
				%s
				<script>
				function query() {
					location.href = location.pathname + '?schoolId=%s&startDate=' + document.getElementById('startDate').value
						+ '&endDate=' + document.getElementById('endDate').value;
				}
				function exportExcel() {
					app.exportExcel(document.getElementById('startDate').value, document.getElementById('endDate').value, '0,1,2', '%s');
				}
				</script></body></html>
				""".formatted(start, end, table, query.get("schoolId"), String.join(",", groups));
	}
}
