/*
 * Reads the database type from the db.dbType setting and uses mysql when it is unset.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * <pre>
 * 描述：数据库工具
 * </pre>
 */
public class DbUtil {

    public static String getCurDBtype() {
        return AppUtil.getProperty("db.dbType", "mysql");
    }
}
