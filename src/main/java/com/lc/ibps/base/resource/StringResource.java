/*
 * Spring Resource over a string held in memory, so code that reads scripts from a Resource, such
 * as ScriptUtils, can run text built at runtime.
 */
package com.lc.ibps.base.resource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.springframework.core.io.AbstractResource;

/**
 * <pre>
 * 描述：字符串内容的Resource；ScriptUtils以平台默认编码读取，故以同一编码输出
 * </pre>
 */
public class StringResource extends AbstractResource {

    private final String text;

    public StringResource(String text) {
        this.text = text;
    }

    @Override
    public String getDescription() {
        return "String resource";
    }

    @Override
    public InputStream getInputStream() {
        // Each call encodes the text again into a fresh stream, so the resource can be read more
        // than once.
        return new ByteArrayInputStream(text.getBytes(Charset.defaultCharset()));
    }
}
