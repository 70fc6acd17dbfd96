/*
 * A request built up call by call. Each condition or group added lands in the one root group
 * created with the request.
 */
package com.obrira.core.page;

/**
 * 分页查询请求：页码从1开始，每页条数，以及查询条件。
 * 所有条件都放在一个 "and" 组中，addGroupFilter 加入的组也是其中一项。
 */
public class PageRequest {

    private int page;

    private int pageSize;

    /**
     * The root has no field, value or operator. Only its logic and its children matter.
     */
    private FilterDescriptor filter = new FilterDescriptor(null, null, null, "and");

    public PageRequest() {
    }

    public PageRequest(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    public void addFilter(String field, Object value, String operator) {
        filter.addFilter(field, value, operator);
    }

    public void addGroupFilter(FilterDescriptor group) {
        // Writes straight into the root's live child list.
        filter.getFilters().add(group);
    }

    public int getPageSize() {
        return pageSize;
    }
}
