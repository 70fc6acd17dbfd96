/*
 * A tree of query conditions. A leaf holds a field, a value and an operator; a group holds a logic
 * and its children in filters, and those children may be groups themselves.
 */
package com.obrira.core.page;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件：一个条件（字段、值、比较方式）或一组条件（logic 为 "and" 或 "or"，条件在 filters 中）。
 * 比较方式有 eq、neq、gte、lte、contains。
 */
public class FilterDescriptor {

    private String field;

    private Object value;

    private String operator;

    private String logic;

    /**
     * Starts empty rather than null, so a group can take children at once. getFilters hands out
     * this same live list.
     */
    private List<FilterDescriptor> filters = new ArrayList<>();

    public FilterDescriptor(String field, Object value, String operator, String logic) {
        this.field = field;
        this.value = value;
        this.operator = operator;
        this.logic = logic;
    }

    /**
     * 向本组加入一个条件
     */
    public void addFilter(String field, Object value, String operator) {
        // Children added this way are leaves with no logic of their own.
        filters.add(new FilterDescriptor(field, value, operator, null));
    }

    public List<FilterDescriptor> getFilters() {
        return filters;
    }
}
