/*
 * Tells whether the injected DataSource holds any tables, by asking JDBC metadata for objects of
 * type TABLE in the connection's current catalog and schema. Each call borrows a connection and
 * closes it.
 */
package com.lc.ibps.base.framework.table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.springframework.stereotype.Component;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * <pre>
 * 描述：由JDBC元数据读取应用数据库（当前catalog与schema）的表
 * </pre>
 */
@Component
public class JdbcTableMeta implements ITableMeta {

    @Resource
    private DataSource dataSource;

    @Override
    public boolean isEmpty() {
        try (Connection connection = dataSource.getConnection();
             ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(),
                     connection.getSchema(), "%", new String[]{"TABLE"})) {
            // One row is enough to decide; no row means empty.
            return !tables.next();
        } catch (SQLException e) {
            throw new BaseException(e);
        }
    }
}
