package com.obrira.core;

/**
 * 系统资源操作权限 枚举类型
 */
public enum Curd {

    /**
     * Each constant names one kind of operation a resource permission can grant.
     */
    CREATE, //增加
    UPDATE, //修改
    READ,   //查询
    DELETE;  //删除

}
