/*
 * Copies every public static String and String[] field of android.os.Build into the caller's
 * JSONObject, keyed by field name, and returns that same object.
 */
package com.evsafen.sdk.utils;

import android.os.Build;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildInfoUtils {

	/**
	 * 获取机器信息
	 */
	public static JSONObject collectBuildInfo(JSONObject jsonObject) {
		// 反射机制
		Field[] fields = Build.class.getFields();
		// Fields of any type other than String or String[] fall through both branches and are not
		// written.
		for (int i = 0; i < fields.length; i++) {
			try {
				if (fields[i].getType().equals(String[].class)) {
					// The receiver argument is ignored for static fields, so Build.class works
					// here; an array such as {"a","b"} is joined as "a,b".
					String[] values = (String[]) fields[i].get(Build.class);
					StringBuffer buffer = new StringBuffer();
					for (String value : values) {
						buffer.append(value + ",");
					}
					// Drops the trailing comma; an empty array appends nothing, so an empty string
					// is stored.
					if (buffer.length() > 0) {
						buffer.deleteCharAt(buffer.length() - 1);
					}

					try {
						jsonObject.put(fields[i].getName(), buffer.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (fields[i].getType().equals(String.class)) {
					try {
						jsonObject.put(fields[i].getName(), fields[i].get(Build.class).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// This is the same instance that was passed in, now filled.
		return jsonObject;
	}
}
