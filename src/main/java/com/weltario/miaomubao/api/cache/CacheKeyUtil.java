/*
 * Builds fixed-length cache keys and clears the cached responses. keyFor is static and needs no
 * instance; clear goes through the singleton and hands the work to LRU.
 */
package com.weltario.miaomubao.api.cache;

import com.weltario.miaomubao.net.cache.LRU;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache keys made from paths or URLs, and clearing the cached HTTP responses (settings' 清除缓存).
 */
public class CacheKeyUtil {
    private static final CacheKeyUtil INSTANCE = new CacheKeyUtil();

    private CacheKeyUtil() {
    }

    public static CacheKeyUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The MD5 of the path in hex, so any path gives a fixed-length key; a path without MD5 falls
     * back to its hash code.
     */
    public static String keyFor(String path) {
        try {
            // String.valueOf turns a null path into the text "null", so null still gets a key.
            byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(path).getBytes(StandardCharsets.UTF_8));
            // The sign argument 1 makes the digest a positive number, and %032x pads it with
            // leading zeros to 32 hex digits.
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(String.valueOf(path).hashCode());
        }
    }

    public void clear() {
        // Clearing is done entirely by LRU.clearAll.
        LRU.clearAll();
    }
}
