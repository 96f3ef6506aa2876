/*
 * Builds a JDBC DataSource from one parsed data source definition; the implementation chooses the
 * pool type.
 */
package com.lc.ibps.base.datasource.config;

import javax.sql.DataSource;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/**
 * <pre>
 * 描述：数据源定义服务
 * </pre>
 */
public interface IDataSourceDefService {

    DataSource createDataSource(DataSourceVo dataSourceVo);
}
