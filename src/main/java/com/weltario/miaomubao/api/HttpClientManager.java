/*
 * Holds one process-wide HTTP client and keeps its standard request headers current. init must run
 * first; it creates the singleton, which keeps the application context and a numeric version
 * string. getClient then reapplies the Accept, version, User-Agent and token headers, and creates
 * the OKHttpImpl client on first use. The session token is shared through
 * AppConstants.sessionToken[0], which saveLogin writes and each header refresh reads, adding or
 * removing X-Miao-Token. getServerDate reads the server time from the client and falls back to
 * device time.
 */
package com.weltario.miaomubao.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.UserAgent;

import java.util.Date;

public class HttpClientManager {

	/**
	 * volatile so that the double-checked creation in init publishes a fully built instance to
	 * other threads.
	 */
	private volatile static HttpClientManager instance;
	private HttpRequest client = null;
	private Context context = null;
	private static String version;

	/**
	 * 构造.
	 * 
	 * @param c
	 *            上下文
	 */
	private HttpClientManager(Context c) {
		context = c.getApplicationContext();
		version = buildVersion(c);
	}

	
	/**
	 * 客户端.
	 * 
	 * @return 客户端
	 */
	public static HttpRequest getClient() {
		// This dereferences instance, so init must have run. On the first call the client is still
		// null, so this refresh does nothing and prepareClient sets the headers instead.
		refreshHeaders(instance.context);
		if (instance.client == null) {
			return instance.prepareClient();
		}

		return instance.client;
	}

	/**
	 * Turns the dotted versionName into two digits per part, then drops leading zeros: 1.2.3 gives
	 * 010203, then 10203. A non-numeric part makes Integer.parseInt throw.
	 */
	private String buildVersion(Context c) {
		String appVersion = ToastUtils.getPackageInfo(c).versionName;
		String[] vt = appVersion.split("\\.");
		StringBuilder builder = new StringBuilder();
		for (String v : vt) {
			builder.append(String.format("%02d", Integer.parseInt(v)));
		}

		return String.valueOf(Integer.valueOf(builder.toString()));
	}
	/**
	 * 初始化.
	 * 
	 * @param c
	 *            上下文
	 */
	public static void init(final Context c) {
		if (instance == null) {
			synchronized (HttpClientManager.class) {
				if (instance == null) {
					instance = new HttpClientManager(c);
				}
			}
		}
	}



	private HttpRequest prepareClient() {

		if (client == null) {
			synchronized (HttpClientManager.class) {
				if (client == null) {
                    client = new com.weltario.miaomubao.net.ok.OKHttpImpl().init(context);
				}
			}
		}
		client.addHeader("Accept", "application/json, version=200");
		client.addHeader("X-Miao-Version", version);
		client.addHeader("User-Agent", UserAgent.get(context));
		if (!TextUtils.isEmpty(AppConstants.sessionToken[0])) {
			client.addHeader("X-Miao-Token", AppConstants.sessionToken[0]);
		} else {
			client.removeHeader("X-Miao-Token");
		}
		context = null;
		return client;
	}

	/**
	 * Each call returns a new, empty parameter set; newRequestWithParam does the same with one
	 * key/value pair already put.
	 */
	public static com.weltario.miaomubao.net.http.HttpRequest.RequestParams newRequest() {
        return new com.weltario.miaomubao.net.ok.OKParamsImpl();
	}

	public static com.weltario.miaomubao.net.http.HttpRequest.RequestParams newRequestWithParam(String k, Object v) {
		final com.weltario.miaomubao.net.http.HttpRequest.RequestParams p = newRequest();
		p.put(k, v);
		return p;
	}


	/**
	 * refresh headers
	 * 
	 * @param c
	 */
	public static void refreshHeaders(Context c) {
		// Does nothing until the client exists. Like prepareClient, it removes the token header
		// when the token is cleared.
		if (instance.client != null) {
			instance.client.noCache();
			instance.client.addHeader("Accept", "application/json, version=200");
			instance.client.addHeader("X-Miao-Version", version);
			instance.client.addHeader("User-Agent", UserAgent.get(c));
			if (!TextUtils.isEmpty(AppConstants.sessionToken[0])) {
				instance.client.addHeader("X-Miao-Token", AppConstants.sessionToken[0]);
			} else {
				instance.client.removeHeader("X-Miao-Token");
			}
		}
	}

	/**
	 * 服务器时间.
	 * 
	 * @return 日期
	 */
	public static Date getServerDate() {
		// Falls back to local device time when no client or no response exists yet.
		if (instance == null || instance.client == null) {
			return new Date();
		}

		// The date is the X-Miao-Timestamp header of the last response; device time before one.
		final String serverDate = instance.client.serverDate();
		return serverDate == null ? new Date() : ToastUtils.parseDate(serverDate);
	}
	
	
	public static void saveLogin(Context c, String token, String userName) {
		SharedPreferences prefs = c.getSharedPreferences("USER_HEADER_FILE", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The in-memory token is set before the preferences commit, so the next header refresh
		// sends it. The stored copy uses the same key name, X-Miao-Token.
		AppConstants.sessionToken[0] = token;
		editor.putString("X-Miao-Token", token);
		editor.putString("CURRENT_LOGIN_ACCOUNT", userName);
		editor.commit();
		MyDBHelper.setDbName(c, userName);
		MyDBHelper.releaseInstance();
	}


	
}
