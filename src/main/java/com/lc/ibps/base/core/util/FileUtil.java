/*
 * Reads a whole classpath resource into one string through Hutool's ResourceUtil.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.io.resource.ResourceUtil;

/**
 * <pre>
 * 描述：文件工具
 * </pre>
 */
public class FileUtil {

    /**
     * 读取classpath下文件的UTF-8文本，不存在时抛出异常
     */
    public static String readByClassPath(String path) {
        return ResourceUtil.readUtf8Str(path);
    }
}
