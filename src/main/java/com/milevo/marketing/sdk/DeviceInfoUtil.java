/*
 * Reads the Wi-Fi MAC address through the application context's WifiManager and returns it either
 * raw or encrypted with AESUtil.
 */
package com.milevo.marketing.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 단말 정보 조회
 */
public class DeviceInfoUtil {

	/**
	 * Wi-Fi mac address 조회
	 * 
	 * @param isEncrypt
	 *            {@link AESUtil}로 암호화할지 여부
	 */
	public static String getEncryptMacAddress(Context context, boolean isEncrypt) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wifiManager.getConnectionInfo().getMacAddress();

		if (!isEncrypt)
			return macAddress;

		// If encryption throws, the failure is only logged and null comes back, so callers asking
		// for encryption must handle null.
		try {
			return AESUtil.encrypt(macAddress);
		} catch (Exception e) {
			SDKLog.logger().d("mac address encrypt fail : " + e);
			return null;
		}
	}
}
