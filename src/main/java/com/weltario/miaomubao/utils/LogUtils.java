/*
 * Logs debug, warn and error messages, tagged with the calling class, method and line. Long text
 * is split into 3000-character chunks, and each chunk goes to a replaceable LogPrinter or to
 * android.util.Log. Static flags switch levels off, and empty messages are dropped.
 */
package com.weltario.miaomubao.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * 此类封装了设备日志打印工具
 * 
 **/
public class LogUtils {

	/**
	 * When not empty, it is put before every tag with a colon, as in "app:Foo.bar(L:12)".
	 */
	public static String tagPrefix = "";

	/**
	 * When set, it receives every chunk in place of android.util.Log.
	 */
	public static LogPrinter printer;

	public interface LogPrinter {

		void debug(String tag, String msg);

		void warn(String tag, String msg);

		void error(String tag, String msg);
	}

	/**
	 * Sets all six level flags at once.
	 */
	public static void setAllEnabled(boolean enabled) {

		debugEnabled = enabled;
		errorEnabled = enabled;
		infoEnabled = enabled;
		verboseEnabled = enabled;
		warnEnabled = enabled;
		wtfEnabled = enabled;
	}

	public static boolean debugEnabled = true;

	public static void debug(String msg) {
		if (!debugEnabled) {
			return;
		}

		if (TextUtils.isEmpty(msg))
			return;
		StackTraceElement element = getCallerElement();
		String tag = buildTag(element);
		if (printer != null) {
			String[] strings = splitMessage(msg);
			for (String s : strings) {
				printer.debug(tag, s);
			}
		} else {
			String[] strings = splitMessage(msg);
			for (String s : strings) {
				Log.d(tag, s);
			}
		}
	}

	public static boolean errorEnabled = true;

	public static void error(String msg) {
		if (!errorEnabled) {
			return;
		}

		if (TextUtils.isEmpty(msg))
			return;
		StackTraceElement element = getCallerElement();
		String tag = buildTag(element);
		if (printer != null) {
			String[] strings = splitMessage(msg);
			for (String s : strings) {
				printer.error(tag, s);
			}
		} else {
			String[] strings = splitMessage(msg);
			for (String s : strings) {
				Log.e(tag, s);
			}
		}
	}

	private static String buildTag(StackTraceElement element) {
		String className = element.getClassName();
		String classSimpleName = className.substring(className.lastIndexOf(".") + 1);
		String message = String.format("%s.%s(L:%d)", classSimpleName, element.getMethodName(),
				element.getLineNumber());
		if (!TextUtils.isEmpty(tagPrefix)) {
			message = tagPrefix + ":" + message;
		}
		return message;
	}

	/**
	 * On Android, index 4 skips the stack-walk frames, this method, and the debug, warn or error
	 * method that called it, reaching the code that called that logging method. The index
	 * therefore depends on the exact call depth.
	 */
	public static StackTraceElement getCallerElement() {
		return Thread.currentThread().getStackTrace()[4];
	}

	/**
	 * Cuts text into ceil(length/3000) pieces: 7000 characters give 0-3000, 3000-6000 and
	 * 6000-7000, and exactly 6000 give two full pieces. Callers drop empty messages first, so size
	 * is at least 1 and the last index is valid.
	 */
	private static String[] splitMessage(String message) {
		int length = 3000;
		int totalLength = message.length();
		int size;
		if (totalLength % length > 0) {
			size = (totalLength / length) + 1;
		} else {
			size = totalLength / length;
		}

		String[] strings = new String[size];
		for (int i = 0; i < size - 1; i++) {
			strings[i] = message.substring(i * length, (i + 1) * length);
		}
		strings[size - 1] = message.substring((size - 1 >= 0 ? size - 1 : 0) * length,
				(size * length) < totalLength ? (size * length) : totalLength);
		return strings;
	}

	public static boolean infoEnabled = true;

	public static boolean verboseEnabled = true;

	public static boolean warnEnabled = true;

	public static boolean wtfEnabled = true;

	public static void warn(String msg) {
		if (!warnEnabled) {
			return;
		}

		if (TextUtils.isEmpty(msg))
			return;
		StackTraceElement element = getCallerElement();
		String tag = buildTag(element);
		if (printer != null) {
			String[] strings = splitMessage(msg);
			for (String s : strings) {
				printer.warn(tag, s);
			}
		} else {
			String[] strings = splitMessage(msg);
			for (String s : strings) {
				Log.w(tag, s);
			}
		}
	}

	// the names callers use for debug and error

	public static void log(String msg) {
		debug(msg);
	}

	public static void d(String msg) {
		debug(msg);
	}

	public static void e(String msg) {
		error(msg);
	}
}
