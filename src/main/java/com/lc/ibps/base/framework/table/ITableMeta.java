package com.lc.ibps.base.framework.table;

/**
 * <pre>
 * 描述：表元数据
 * </pre>
 */
public interface ITableMeta {

    /**
     * 应用数据库中没有表时为true
     */
    boolean isEmpty();
}
