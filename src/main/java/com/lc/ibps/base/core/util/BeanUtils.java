/*
 * Thin wrappers over Hutool for emptiness checks and property copying.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ObjectUtil;

/**
 * <pre>
 * 描述：对象判空与属性复制
 * </pre>
 */
public class BeanUtils {

    /**
     * null、空字符串、空数组、空集合与空Map为空
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtil.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 把orig的属性复制到dest
     */
    public static void copyProperties(Object dest, Object orig) {
        // The argument order is swapped here: this method takes the destination first, while
        // Hutool's copyProperties takes the source first.
        BeanUtil.copyProperties(orig, dest);
    }
}
