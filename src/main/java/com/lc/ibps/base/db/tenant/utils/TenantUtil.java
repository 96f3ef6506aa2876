/*
 * Reports tenant mode from tenant.enabled; any value other than true, in any letter case, counts
 * as false.
 */
package com.lc.ibps.base.db.tenant.utils;

import com.lc.ibps.base.core.util.AppUtil;

/**
 * <pre>
 * 描述：租户工具
 * </pre>
 */
public class TenantUtil {

    public static boolean isTenantEnabled() {
        return Boolean.parseBoolean(AppUtil.getProperty("tenant.enabled", "false"));
    }
}
