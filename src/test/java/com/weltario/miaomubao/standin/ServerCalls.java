/*
 * Sends form-encoded POSTs straight to StandInServer with the JDK HttpClient, without going
 * through the app's own client. One shared HttpClient serves every call.
 */
package com.weltario.miaomubao.standin;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/** Tests' calls straight to the stand-in server, as another client makes them: a form POST with the token header. */
public final class ServerCalls {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private ServerCalls() {
    }

    /** POSTs the key/value pairs to the server's path, with the token when there is one. */
    public static HttpResponse<String> post(StandInServer server, String token, String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        // kv is read in pairs, key then value, and only the values are URL-encoded. For example,
        // ("a","x y","b","1") gives "a=x+y&b=1". An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.url() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        // A null token sends no header, and the server then answers protected paths with 403.
        if (token != null) b.header("X-Miao-Token", token);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
