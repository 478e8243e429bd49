/*
 * Computes the MD5 digest of a string's bytes and returns it as lowercase hexadecimal, two
 * characters per byte, or an empty string when the input is empty or MD5 cannot be obtained.
 */
package com.weltario.miaomubao.utils.wechat;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	/**
	 * md5值
	 */
	public static String md5(String data) {
		if (TextUtils.isEmpty(data)) {
			return "";
		}
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			byte[] info = m.digest(data.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte anInfo : info) {
				int value = anInfo & 0xFF;
				String hex = Integer.toHexString(value);
				// toHexString drops leading zeros, so a byte of 0x0A gives "a" and is padded here
				// to "0a"; this keeps the result at 32 characters.
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				sb.append(hex);
			}
			return sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
	}
}
