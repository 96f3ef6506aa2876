/*
 * Builds classpath folder names for upgrade scripts by database type, and adjusts validation
 * queries. For example, dbType mysql gives sql/upgrade/mysql/ddl and sql/upgrade/mysql/dml.
 */
package com.lc.ibps.base.datasource.constants;

/**
 * <pre>
 * 描述：数据库常量
 * </pre>
 */
public class DbConstant {

    public static String getDirAutoUpgradeDDLSQL(String dbType) {
        return "sql/upgrade/" + dbType + "/ddl";
    }

    public static String getDirAutoUpgradeDMLSQL(String dbType) {
        return "sql/upgrade/" + dbType + "/dml";
    }

    /**
     * oracle的无FROM查询补上FROM DUAL
     */
    public static String getValidationQuerySQL(String dbType, String query) {
        // The (?is) flags make the FROM check case-insensitive and span lines, and \b stops words
        // such as FROMX from counting. On oracle, "select 1" becomes "select 1 FROM DUAL", while
        // "select 1 from dual" is returned unchanged, as is any query for another type.
        if ("oracle".equalsIgnoreCase(dbType) && !query.matches("(?is).*\\bFROM\\b.*")) {
            return query + " FROM DUAL";
        }
        return query;
    }
}
