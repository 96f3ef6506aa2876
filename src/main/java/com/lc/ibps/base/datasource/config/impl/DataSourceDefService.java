/*
 * Turns one data source definition into a new Hikari pool. It copies the driver, URL and
 * credentials, and takes the connection test query from the definition's variables.
 */
package com.lc.ibps.base.datasource.config.impl;

import javax.sql.DataSource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.zaxxer.hikari.HikariDataSource;

/**
 * <pre>
 * 描述：由数据源定义创建Hikari连接池
 * </pre>
 */
@Service
public class DataSourceDefService implements IDataSourceDefService {

    @Override
    public DataSource createDataSource(DataSourceVo dataSourceVo) {
        // Each call creates a separate pool; the caller owns it and must close it to release its
        // connections.
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setDriverClassName(dataSourceVo.getDriverClass());
        dataSource.setJdbcUrl(dataSourceVo.getDriverUrl());
        dataSource.setUsername(dataSourceVo.getUserName());
        dataSource.setPassword(dataSourceVo.getPassword());
        // Without a validationQuery variable this passes null, and Hikari then checks connections
        // with JDBC isValid; a value that is not a String fails the cast.
        dataSource.setConnectionTestQuery((String) dataSourceVo.getVariables().get("validationQuery"));
        return dataSource;
    }
}
