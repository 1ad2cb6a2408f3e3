/*
 * Shared, lazily created logger that writes to Android's log under one tag, but only after
 * setPrintLog(true); while the flag is false every call is dropped.
 */
package com.milevo.marketing.sdk;

import android.util.Log;

/**
 * SDK log (printLog가 true일 때만 출력)
 */
public class SDKLog {
	private static final String TAG = "MarketingSDK";

	private static SDKLog sdkLog;

	private boolean printLog = false;

	public static SDKLog logger() {
		if (sdkLog == null)
			sdkLog = new SDKLog();

		return sdkLog;
	}

	public void setPrintLog(boolean printLog) {
		this.printLog = printLog;
	}

	public void d(String message) {
		if (printLog)
			Log.d(TAG, message);
	}

	public void i(String message) {
		if (printLog)
			Log.i(TAG, message);
	}

	/**
	 * Unlike its name suggests, this writes at warning level.
	 */
	public void inform(String message) {
		if (printLog)
			Log.w(TAG, message);
	}
}
