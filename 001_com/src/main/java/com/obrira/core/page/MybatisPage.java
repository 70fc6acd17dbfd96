package com.obrira.core.page;

/**
 * 按 Pager 分页查询（参数为 Map）得到的分页结果，内容与 PageResult 相同
 */
public class MybatisPage<T> extends PageResult<T> {
}
