/*
 * True only when the text is not null and has at least one non-whitespace character.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * <pre>
 * 描述：字符串工具
 * </pre>
 */
public class StringUtil {

    public static boolean isNotBlank(CharSequence text) {
        return StrUtil.isNotBlank(text);
    }
}
