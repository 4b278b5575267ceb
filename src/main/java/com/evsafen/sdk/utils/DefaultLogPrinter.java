/*
 * Default LogPrinter that sends each level method to android.util.Log only when
 * GlobalEnv.isProduct() is false, so in a product build the plain level methods print nothing.
 * report, logKeyValue, logJson and logRnxMessage echo through the gated info method and also hand
 * their data to the UELogHelper singleton in every build.
 */
package com.evsafen.sdk.utils;

import android.util.Log;

import com.evsafen.GlobalEnv;
import com.evsafen.network.ExceptionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultLogPrinter implements LogFacade.LogPrinter {
	public static final String DEFAULT_TAG = "Default";

	@Override
	public void d(String tag, String msg, Throwable throwable) {
		if (!GlobalEnv.isProduct())
			Log.d( tag, msg, throwable);
	}

	@Override
	public void w(String tag, String msg, Throwable throwable) {
		if (!GlobalEnv.isProduct())
			Log.w( tag, msg, throwable);
	}

	@Override
	public void e(String tag, String msg, Throwable throwable) {
		if (!GlobalEnv.isProduct())
			Log.e( tag, msg, throwable);
	}

	@Override
	public void d(String tag, String msg) {
		if (!GlobalEnv.isProduct())
			Log.d( tag, msg);
	}

	@Override
	public void i(String tag, String msg, Throwable throwable) {
		if (!GlobalEnv.isProduct())
			Log.i( tag, msg, throwable);
	}

	@Override
	public void report(String tag, String msg, Throwable throwable) {
		// Only this echo is gated by the build type; the write to UELogHelper below always runs.
		i(tag,msg,throwable);
		JSONObject jo=new JSONObject();
		try {
			// The message is stored under the tag itself as the key, not under a fixed key. A
			// JSONException is swallowed, and whatever was put before it is still written.
			jo.put(tag,msg);
			jo.put("throwInfo", ExceptionUtils.getStackTraceString(throwable));
		} catch (JSONException e) {
		}
		com.evsafen.sdk.uelog.UELogHelper.getInstance().writeLog(jo);
 	}

	@Override
	public void i(String tag, String msg) {
		if (!GlobalEnv.isProduct())
			Log.i( tag, msg);
	}

	@Override
	public void v(String tag, String msg) {
		if (!GlobalEnv.isProduct())	Log.v( tag, msg);
	}

	@Override
	public void w(String tag, String msg) {
		if (!GlobalEnv.isProduct())
			Log.w( tag, msg);
	}

	@Override
	public void println(int lv, String tag, String msg) {
		if (!GlobalEnv.isProduct())
			Log.println(lv, tag, msg);
	}

	@Override
	public void v(String tag, String msg, Throwable tr) {
		if (!GlobalEnv.isProduct())
			Log.v(tag, msg, tr);
	}

	@Override
	public void e(String tag, String msg) {
		if (!GlobalEnv.isProduct())
			Log.e(tag, msg);
	}
	@Override
	public void logKeyValue(String tag, String msg) {
		i(tag,msg);
		// Saves the pair as a native key/value through UELogHelper; the echo above uses the key as
		// the logcat tag.
		com.evsafen.sdk.uelog.UELogHelper.getInstance().saveNativeKeyValue(tag, msg);
	}

	@Override
	public void logJson(JSONObject jsonObject) {
		// JSON objects and rnx messages are both echoed under the fixed tag "rnx_msg" before being
		// stored.
		i("rnx_msg", jsonObject.toString());
		com.evsafen.sdk.uelog.UELogHelper.getInstance().writeLog(jsonObject);
	}

	@Override
	public void logRnxMessage(String rnx) {
		i("rnx_msg", rnx);
		com.evsafen.sdk.uelog.UELogHelper.getInstance().saveRnxMessage(rnx);
	}
}
