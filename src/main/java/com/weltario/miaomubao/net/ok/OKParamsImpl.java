/*
 * Collects request parameters and renders them in three ways: a URL-encoded query string for
 * paramGet and toString, a multipart form body in which File values become file parts, and a JSON
 * object. Every rendering skips entries with an empty key or a null value. OKHttpImpl uses the
 * query string both for GET URLs and as the cache key of form posts.
 */
package com.weltario.miaomubao.net.ok;

import android.text.TextUtils;

import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Keeps keys and values in two parallel lists in insertion order, so duplicate keys are all sent.
 * Also the RequestParams of HttpClientManager.newRequest().
 */
public class OKParamsImpl implements HttpCompat.ParamsCompat, HttpRequest.RequestParams {

    /**
     * Index i of each list forms one pair. put is the only writer, so both lists always have the
     * same size.
     */
    private final List<String> keys;
    private final List<Object> values;

    public OKParamsImpl() {
        keys = new ArrayList<>();
        values = new ArrayList<>();
    }

    @Override
    public OKParamsImpl put(String key, Object value) {
        keys.add(key);
        values.add(value);
        return this;
    }

    //eg,GET xxx.?a=1&b=2
    @Override
    public String paramGet() {
        return lineUp();
    }

    @Override
    public RequestBody paramForm() {
        int size = 0;
        // Only zero entries get this empty body. Entries that are all skipped still reach the
        // multipart builder with no parts added.
        if ((size = keys.size()) == 0)
            return RequestBody.create(MediaType.parse("application/json"), "");
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (int i = 0; i < size; i++) {
            String key = keys.get(i);
            Object value = values.get(i);
            if ((!TextUtils.isEmpty(key)) && value != null) {
                if (value instanceof File) {
                    File file = (File) value;
                    String fileName = file.getName();
                    // The file is read when the request is written, so it must still exist then.
                    RequestBody value2 = RequestBody.create(MediaType.parse(guessMimeType(fileName)), file);
                    builder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + key + "\"; filename=\""
                                    + fileName + "\""),
                            value2);
                } else {
                    builder.addPart(
                            Headers.of("Content-Disposition", "form-data; name=\"" + key + "\""),
                            RequestBody.create(null, value + ""));
                }
            }
        }
        return builder.build();
    }

    /**
     * The params as a JSON object; a repeated key becomes an array of its values. Entries with an
     * empty key or a null value are left out, as in the form.
     */
    @Override
    public String toJsonString() {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keys.size(); i++) {
            if (TextUtils.isEmpty(keys.get(i)) || values.get(i) == null) continue;
            try {
                // accumulate stores the first value as is and turns a repeat into an array, so
                // put("id", 1).put("id", 2) gives {"id":[1,2]}.
                json.accumulate(keys.get(i), values.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    @Override
    public RequestBody getParams() {
        // Builds a new body on each call, the same as paramForm.
        return paramForm();
    }

    @Override
    public String toString() {
        return lineUp();
    }

    /**
     * Joins the kept pairs with '&'. Values are URL-encoded, keys are not. The last pair is
     * appended without '&', but if that pair is skipped the text ends in '&': a=1 then b=null
     * gives "a=1&".
     */
    private String lineUp() {
        StringBuilder builder = new StringBuilder();
        String key = null;
        Object value = null;
        int size = keys.size();
        for (int i = 0, last = size - 1; i < last; i++) {
            key = keys.get(i);
            value = values.get(i);
            if ((!TextUtils.isEmpty(key)) && value != null) {
                builder.append(key);
                builder.append('=');
                builder.append(encode(value + ""));
                builder.append('&');
            }
        }
        // With no entries the result is the empty string.
        if (size - 1 >= 0) {
            key = keys.get(size - 1);
            value = values.get(size - 1);
            if ((!TextUtils.isEmpty(key)) && value != null) {
                builder.append(key);
                builder.append('=');
                builder.append(encode(value + ""));
            }
        }
        return builder.toString();
    }

    private static String encode(String content) {
        try {
            // Uses form encoding, so "a b&c" becomes "a+b%26c". If encoding fails, the raw text is
            // returned.
            return URLEncoder.encode(content, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }

    private static String guessMimeType(String path) {
        // Looks up the type by file extension, so "a.png" gives image/png. An unknown extension
        // falls back to application/octet-stream.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor = fileNameMap.getContentTypeFor(path);
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }

}
