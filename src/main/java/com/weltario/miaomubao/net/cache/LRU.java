/*
 * Works as a singleton made by init, and every read and write is synchronized. Entry files are
 * named by the MD5 of the URL. Their last-modified time doubles as the last-use time that eviction
 * sorts on. The cache root holds one subfolder per app version, and init deletes every other one.
 */
package com.weltario.miaomubao.net.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Response bodies kept on disk by request URL, one file per URL in the app's cache folder, so the
 * last answer can be shown before the fresh one arrives. A new app version starts empty; past
 * MAX_ENTRIES the least recently used entries are dropped.
 */
public class LRU {

    /**
     * Counted in files and enforced only after a write in setCache, never on read.
     */
    private static final int MAX_ENTRIES = 200;
    private static LRU instance;

    private final File dir;

    private LRU(File dir) {
        this.dir = dir;
    }

    /**
     * Only the first call does any work; later calls return the same instance even when given a
     * different appVersion.
     */
    public static synchronized LRU init(Context context, int appVersion) {
        if (instance == null) {
            File root = new File(context.getCacheDir(), "http");
            File[] old = root.listFiles();
            if (old != null) {
                for (File f : old) {
                    // Any file or folder not named after the current version is removed. For
                    // example, folder "41" is removed when the version is 42.
                    if (!f.getName().equals(String.valueOf(appVersion))) deleteAll(f);
                }
            }
            File dir = new File(root, String.valueOf(appVersion));
            dir.mkdirs();
            instance = new LRU(dir);
        }
        return instance;
    }

    public synchronized String getCache(String url) {
        File file = fileFor(url);
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // The int cast limits an entry to what an int can hold.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            // read may return fewer bytes than asked, so the loop runs until the buffer is full or
            // the stream ends; off is what was actually read.
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) off += n;
            // Marks the entry as just used, which moves it to the end of setCache's eviction
            // order.
            file.setLastModified(System.currentTimeMillis());
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void setCache(String url, String body) {
        // A null body stores nothing and leaves any older entry in place.
        if (body == null) return;
        // Overwrites the URL's previous entry, and the fresh modification time makes it the
        // newest.
        try (OutputStream out = new FileOutputStream(fileFor(url))) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        File[] files = dir.listFiles();
        if (files != null && files.length > MAX_ENTRIES) {
            // Sorted oldest first, so the front of the array is the least recently written or
            // read.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            // Deletes the surplus from the front. For example, 203 files with MAX_ENTRIES 200 lose
            // their 3 oldest.
            for (int i = 0; i < files.length - MAX_ENTRIES; i++) files[i].delete();
        }
    }

    /**
     * Drops every cached response of the current version (nothing to do before init).
     */
    public static synchronized void clearAll() {
        if (instance != null) {
            File[] files = instance.dir.listFiles();
            if (files != null) {
                for (File f : files) deleteAll(f);
            }
        }
    }

    private File fileFor(String url) {
        try {
            // String.valueOf turns a null url into "null", so null still maps to one fixed file.
            byte[] d = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, d) reads the digest as positive, and %032x pads with leading zeros, so
            // every name is 32 hex digits.
            return new File(dir, String.format("%032x", new BigInteger(1, d)));
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the decimal hashCode, which may be negative, names the file
            // instead.
            return new File(dir, String.valueOf(String.valueOf(url).hashCode()));
        }
    }

    private static void deleteAll(File f) {
        // Children are deleted first because File.delete fails on a folder that isn't empty.
        // listFiles is null for a plain file, which ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteAll(c);
        }
        f.delete();
    }
}
