/*
 * Holds one page of rows and the total match count, from which the number of pages is worked out.
 */
package com.obrira.core.page;

import java.util.List;

/**
 * 分页结果：当前页的数据和符合条件的总条数
 */
public class PageResult<T> {

    private List<T> content;

    private long totalElements;

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public void setTotalElements(long totalElements) {
        this.totalElements = totalElements;
    }

    /**
     * 按每页条数算出的总页数
     */
    public int getPageCount(int pageSize) {
        // Ceiling division in long arithmetic: totalElements 61 with pageSize 30 gives (61 + 29) /
        // 30 = 3, and 0 rows give 0. A pageSize of 0 throws ArithmeticException.
        return (int) ((totalElements + pageSize - 1) / pageSize);
    }
}
