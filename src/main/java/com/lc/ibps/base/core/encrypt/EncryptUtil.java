/*
 * Static helpers: a SHA-256 hex digest of a text, and AES decryption of ciphertext with the class
 * key, returning the plaintext as a string.
 */
package com.lc.ibps.base.core.encrypt;

import java.nio.charset.StandardCharsets;

import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.symmetric.AES;

/**
 * <pre>
 * 描述：摘要与加解密
 * </pre>
 */
public class EncryptUtil {

    /**
     * AES/ECB/PKCS5Padding的16字节密钥
     */
    private static final byte[] KEY = "backend-db-key16".getBytes(StandardCharsets.UTF_8);

    /**
     * UTF-8文本的SHA-256，小写十六进制
     */
    public static String encryptSha256(String text) {
        return DigestUtil.sha256Hex(text);
    }

    /**
     * 解密Base64的AES密文
     */
    public static String decrypt(String text) {
        // A new AES instance is built from KEY on each call, so no cipher object is shared between
        // calls.
        return new AES(KEY).decryptStr(text);
    }
}
