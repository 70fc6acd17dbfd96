/*
 * Stand-in for the school's server: the calls of the evaluation reports (测评).
 */
package com.obrira.koala.standin;

import com.obrira.core.page.MybatisPage;
import com.obrira.koala.entity.EvaluationBlockInfo;
import com.obrira.koala.entity.EvaluationItemInfo;
import com.obrira.koala.entity.EvaluationReportInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Methods mirror HttpService.
 */
class EvaluationCalls {

	private final Store store;

	EvaluationCalls(Store store) {
		this.store = store;
	}

	/**
	 * The reports of the school, newest first, narrowed to the user (the teacher who set them), the
	 * student (studentKuId) and the answer name and marking teacher containing the given text; the
	 * rows from firstIndex up to lastIndex.
	 */
	public MybatisPage<EvaluationReportInfo> pagedEvaluationReportes(Map<String, Object> paramMap) {
		List<EvaluationReportInfo> rows = store.evaluationReports.stream()
				.filter(r -> !paramMap.containsKey("schoolId") || r.getSchoolId() == number(paramMap, "schoolId"))
				.filter(r -> !paramMap.containsKey("userId") || r.getUserId() == number(paramMap, "userId"))
				.filter(r -> !paramMap.containsKey("studentId") || r.getStudentKuId() == number(paramMap, "studentId"))
				.filter(r -> contains(r.getAnswerName(), paramMap.get("answerName")))
				.filter(r -> contains(r.getReadOverTeacher(), paramMap.get("readOverTeacher")))
				.sorted(Comparator.comparing(EvaluationReportInfo::getReportId).reversed()).toList();
		int from = Math.min(rows.size(), (int) number(paramMap, "firstIndex"));
		int to = Math.min(rows.size(), (int) number(paramMap, "lastIndex"));
		MybatisPage<EvaluationReportInfo> page = new MybatisPage<>();
		page.setContent(rows.subList(from, Math.max(from, to)));
		page.setTotalElements(rows.size());
		return page;
	}

	public EvaluationReportInfo queryEvaluationReportInfo(long reportId) {
		return store.evaluationReports.stream().filter(r -> r.getReportId() == reportId).findFirst().orElse(null);
	}

	public List<EvaluationBlockInfo> queryEvaluationBlockInfo(long reportId) {
		return store.evaluationBlocks.stream().filter(b -> b.getReportId() == reportId).toList();
	}

	public List<EvaluationItemInfo> queryEvaluationItemInfo(long reportId) {
		return store.evaluationItems.stream().filter(i -> i.getReportId() == reportId).toList();
	}

	private static long number(Map<String, Object> paramMap, String key) {
		return ((Number) paramMap.get(key)).longValue();
	}

	private static boolean contains(String value, Object text) {
		return text == null || text.toString().isEmpty() || value != null && value.contains(text.toString());
	}
}
