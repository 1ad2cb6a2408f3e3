/*
 * Keeps SDK state in one private SharedPreferences file: the referrer string, whether the referrer
 * and user key were reported, and unsent purchase bodies stored under a prefixed orderId key.
 * Every write uses commit, which finishes before returning, and the writers are called from
 * request worker threads as well as the main thread.
 */
package com.milevo.marketing.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferenceManager {
	private static final String REFERRER_SHARED_PREFERENCE = "milevo_referrer";
	private static final String KEY_REFERRER = "referrer";
	private static final String KEY_REPORT_REFERRER = "report_referrer";
	private static final String KEY_REPORT_USERKEY = "report_userkey";
	
	/**
	 * Purchase entries share the file with the referrer keys and are told apart only by this
	 * prefix; orderId A1 is stored as PURHCASE_A1.
	 */
	private static final String KEY_PREFIX_PURCHASE = "PURHCASE_";

	protected static void putReferrerString(Context context,
			String referrerString) {
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		pref.edit().putString(KEY_REFERRER, referrerString).commit();
	}

	protected static String getReferrerString(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		// Returns null until a referrer has been stored, which MarketingSDK treats as having no
		// referrer.
		return pref.getString(KEY_REFERRER, null);
	}

	protected static boolean getReferrerReported(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		// Defaults to false, so on a fresh install the referrer is still eligible to be sent once.
		return pref.getBoolean(KEY_REPORT_REFERRER, false);
	}

	protected static boolean getUserKeyReported(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		// Defaults to false, so on a fresh install the user key is still eligible to be sent once.
		return pref.getBoolean(KEY_REPORT_USERKEY, false);
	}

	protected static void putReferrerReported(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		pref.edit().putBoolean(KEY_REPORT_REFERRER, value).commit();
	}

	protected static void putUserKeyReported(Context context, boolean value) {
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		pref.edit().putBoolean(KEY_REPORT_USERKEY, value).commit();
	}
	
	protected static void putPurchaseLog(Context context, String orderId, String postData) {

		SDKLog.logger().d("Add Purchase Log : " + orderId);
		
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		// Keyed by orderId, so storing a failed order again overwrites its earlier body instead of
		// adding a second entry.
		pref.edit().putString(KEY_PREFIX_PURCHASE + orderId, postData).commit();
	}
	
	protected static void removeUnsentPurchaseLog(Context context, String orderId) {
		SDKLog.logger().d("Remove Purchase Log : " + orderId);
		
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		// Removing an orderId that has no entry leaves the file unchanged.
		pref.edit().remove(KEY_PREFIX_PURCHASE + orderId).commit();
	}
	
	protected static Map<String, String> getUnsentPurchaseLog(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				REFERRER_SHARED_PREFERENCE, Context.MODE_PRIVATE);

		// Scans every entry and keeps only the prefixed ones, mapping orderId to its stored body;
		// the map is empty when nothing is pending.
		Map<String, ?> allEntries = pref.getAll();
		Map<String, String> unSentPurchaseLogMap = new HashMap<String, String>();
		
		for(Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if(entry.getKey().startsWith(KEY_PREFIX_PURCHASE))
            	unSentPurchaseLogMap.put(entry.getKey().replace(KEY_PREFIX_PURCHASE, ""), entry.getValue().toString());
        }
		
		return unSentPurchaseLogMap;
	}
}
