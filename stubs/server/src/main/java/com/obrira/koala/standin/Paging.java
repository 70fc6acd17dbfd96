/*
 * Stand-in for the school's server: the paging and filtering of PageRequest and map query calls.
 */
package com.obrira.koala.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.obrira.core.page.MybatisPage;
import com.obrira.core.page.PageRequest;
import com.obrira.core.page.PageResult;
import com.obrira.koala.rest.RestFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A PageRequest is read as its JSON (page, pageSize, filter) and each row as its JSON, so a filter
 * field names a property path of the row as the client sends it ("school.schoolId"). Values compare
 * as numbers when both are numbers (true and false as 1 and 0), else as text (dates are
 * "yyyy-MM-dd HH:mm:ss", so text order is time order). A group's logic is "and" unless it says
 * "or"; a missing property matches no test.
 */
final class Paging {

	private Paging() {
	}

	/**
	 * The rows that pass the request's filter, cut to its page (1-based).
	 */
	static <T> PageResult<T> page(PageRequest request, List<T> rows) {
		JsonObject json = RestFactory.GSON.toJsonTree(request).getAsJsonObject();
		JsonObject filter = json.getAsJsonObject("filter");
		List<T> passed = rows.stream().filter(row -> filter == null || passes(filter, RestFactory.GSON.toJsonTree(row))).toList();
		return page(json.get("page").getAsInt(), json.get("pageSize").getAsInt(), passed);
	}

	/**
	 * The rows of one page (1-based) of the given size, with the count of all rows.
	 */
	static <T> PageResult<T> page(int page, int pageSize, List<T> rows) {
		PageResult<T> result = new PageResult<>();
		int from = Math.min(rows.size(), Math.max(0, (page - 1) * pageSize));
		result.setContent(rows.subList(from, Math.min(rows.size(), from + pageSize)));
		result.setTotalElements(rows.size());
		return result;
	}

	/**
	 * The rows from index from up to (not including) to, with the count of all rows.
	 */
	static <T> MybatisPage<T> mybatisPage(List<T> rows, int from, int to) {
		MybatisPage<T> page = new MybatisPage<>();
		int start = Math.min(rows.size(), Math.max(0, from));
		page.setContent(new ArrayList<>(rows.subList(start, Math.max(start, Math.min(rows.size(), to)))));
		page.setTotalElements(rows.size());
		return page;
	}

	/**
	 * The page of the rows that a map query's pager names (pageOffset: the page, from 0; pageSize).
	 */
	static <T> MybatisPage<T> mybatisPage(Map<?, ?> pager, List<T> rows) {
		int pageSize = (int) Double.parseDouble(pager.get("pageSize").toString());
		int from = (int) Double.parseDouble(pager.get("pageOffset").toString()) * pageSize;
		return mybatisPage(rows, from, from + pageSize);
	}

	/** Whether the text holds the part of a map query; a missing or blank part holds in any. */
	static boolean contains(String text, Object part) {
		return part == null || part.toString().isBlank() || text != null && text.contains(part.toString().trim());
	}

	static boolean passes(JsonObject filter, JsonElement row) {
		if (filter.has("field") && !filter.get("field").isJsonNull()) {
			return test(row, filter.get("field").getAsString(), filter.get("value"), filter.get("operator").getAsString());
		}
		boolean or = filter.has("logic") && "or".equals(filter.get("logic").getAsString());
		for (JsonElement sub : filter.getAsJsonArray("filters")) {
			if (passes(sub.getAsJsonObject(), row) == or) {
				return or;
			}
		}
		return !or;
	}

	private static boolean test(JsonElement row, String field, JsonElement value, String operator) {
		JsonElement actual = row;
		for (String name : field.split("\\.")) {
			actual = actual != null && actual.isJsonObject() ? actual.getAsJsonObject().get(name) : null;
		}
		if (actual == null || actual.isJsonNull() || value == null || value.isJsonNull()) {
			return false;
		}
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && actual.isJsonPrimitive()
				&& actual.getAsJsonPrimitive().isNumber()) {
			value = new JsonPrimitive(value.getAsBoolean() ? 1 : 0);
		}
		if (actual.isJsonPrimitive() && value.getAsString().matches("\\d{4}-\\d{2}-\\d{2}") && actual.getAsString().length() > 10) {
			// a day bound ("yyyy-MM-dd") takes the whole day of a time: compare the days
			actual = new JsonPrimitive(actual.getAsString().substring(0, 10));
		}
		if ("contains".equals(operator)) {
			return actual.getAsString().contains(value.getAsString());
		}
		int order;
		try {
			order = Double.compare(actual.getAsDouble(), value.getAsDouble());
		} catch (NumberFormatException | UnsupportedOperationException e) {
			order = actual.getAsString().compareTo(value.getAsString());
		}
		return switch (operator) {
			case "neq" -> order != 0;
			case "gte" -> order >= 0;
			case "lte" -> order <= 0;
			default -> order == 0;
		};
	}
}
