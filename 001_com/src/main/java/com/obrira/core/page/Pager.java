/*
 * Paging and sort settings, set through the constructor or the setters. Of these values, only the
 * page size can be read back here.
 */
package com.obrira.core.page;

/**
 * 分页参数：页码、每页条数和排序字段，随查询参数一起发给服务器
 */
public class Pager {

    private int pageOffset;

    /**
     * 30 stays in place when the no-argument constructor is used.
     */
    private int pageSize = 30;

    private String orderField;

    /**
     * true 为升序，false 为降序
     */
    private boolean orderDirection;

    public Pager() {
    }

    /**
     * Sets offset and size together. The sort field stays null and the direction false.
     */
    public Pager(int pageOffset, int pageSize) {
        this.pageOffset = pageOffset;
        this.pageSize = pageSize;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public void setOrderDirection(boolean orderDirection) {
        this.orderDirection = orderDirection;
    }
}
