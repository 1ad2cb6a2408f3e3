/*
 * Reports install referrers, member user keys and purchases for a marketing campaign to a remote
 * API, and asks whether the user joined a campaign. The singleton's public methods check their
 * input and build a fresh ApiRequestor for each call. Each requestor starts a worker thread that
 * appends the device ID and package name to the body, encrypts it with AESUtil, POSTs it and
 * parses the JSON reply. It then hands a Message to a main-looper Handler, which persists the
 * reported flags and calls the ApiCallback. Purchase bodies that do not get a server code of 200
 * are kept in SharedPreferenceManager by orderId, and each init call resends up to three of them.
 */
package com.milevo.marketing.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MarketingSDK {
	private static final String API_URL_REFERRER = "http://api.sdkhost.example/marketing/saveReferer.json";
	private static final String API_URL_BILLING = "http://api.sdkhost.example/marketing/savePurchaseLog.json";
	private static final String API_URL_CHECK_USERTYPE = "http://api.sdkhost.example/marketing/isChnlMbr.json";
	/**
	 * A stored referrer is sent only when it contains this marker; any other non-null referrer is
	 * logged as a format mismatch and never sent.
	 */
	private static final String MILEVO_REFERRER_IDENTIFIER = "issue_TS";

	/**
	 * API 결과코드 중 성공
	 */
	public static final int RESULTCODE_OK = 0;

	/**
	 * Created on the first getInstance call; it also holds the cached deviceId and packageName, so
	 * each is computed once per process.
	 */
	private static MarketingSDK marketingSDK;

	private String deviceId;
	private String packageName;

	private MarketingSDK() {

	}

	/**
	 * MarketingSDK 객체를 전달합니다.
	 * 
	 * @return {@link MarketingSDK}
	 */
	public static MarketingSDK getInstance() {
		if (marketingSDK == null)
			marketingSDK = new MarketingSDK();

		return marketingSDK;
	}

	/**
	 * 해당 단말에 대한 deviceID(mac address 기반) 조회
	 * 
	 * @param context
	 *            parent가 되는 Activity의 context
	 * @return 암호화된 mac address 기반 deviceId
	 */
	public String getDeviceID(Context context) {
		// After the first call the cached value is returned and later contexts are ignored;
		// request threads also read it when they build bodies.
		if (deviceId == null)
			deviceId = DeviceInfoUtil.getEncryptMacAddress(context, true);

		return deviceId;
	}

	/**
	 * 단말에 초기에 저장 된 referrer값을 반환(null 포함)
	 * 
	 * @param context
	 *            parent가 되는 Activity의 context
	 * @return referre 값
	 */
	public String getReferrer(Context context) {
		return SharedPreferenceManager.getReferrerString(context);
	}

	/**
	 * referrer를 저장한 뒤 SDK를 초기화합니다.
	 * 
	 * @param context
	 *            parent가 되는 Activity의 context
	 * @param campaginString
	 *            저장할 referrer 값
	 * @param storeToastUserKey
	 *            회원번호(userKey)
	 * 
	 * @param isDebug
	 *            log 찍을지 여부(테스트시 true)
	 */
	public void init(Context context, String campaginString,
			String storeToastUserKey, boolean isDebug) {
		// The referrer is committed before delegating. This overload goes through the user-key
		// init, which reports the user key and retries purchases but does not send the referrer
		// itself.
		SharedPreferenceManager.putReferrerString(context, campaginString);
		this.init(context, storeToastUserKey, isDebug);
	}

	/**
	 * SDK를 초기화합니다.
	 * 
	 * @param context
	 *            parent가 되는 Activity의 context
	 * @param isDebug
	 *            log 찍을지 여부(테스트시 true)
	 */
	public void init(Context context, boolean isDebug) {
		// Sends the stored referrer if it was never reported, then retries pending purchases; both
		// run on their own threads, so init returns before any reply arrives.
		SDKLog.logger().setPrintLog(isDebug);

		ApiRequestor apiRequest = new ApiRequestor(null, context);
		apiRequest.sendReferrerRequestor();

		reSendFailedPurchaseLog(context);
	}

	/**
	 * SDK를 초기화합니다.
	 * 
	 * @param context
	 *            parent가 되는 Activity의 context
	 * @param storeToastUserKey
	 *            회원번호(userKey)
	 * @param isDebug
	 *            log 찍을지 여부(테스트시 true)
	 */
	public void init(Context context, String storeToastUserKey, boolean isDebug) {
		// The user key is only sent when a referrer is already stored, so it goes out only after a
		// referrer has been saved.
		SDKLog.logger().setPrintLog(isDebug);

		saveUserKey(context, storeToastUserKey);

		reSendFailedPurchaseLog(context);
	}

	private void reSendFailedPurchaseLog(Context context) {
		// 미전송 구매로그
		Map<String, String> unSentPurchaseLogMap = SharedPreferenceManager
				.getUnsentPurchaseLog(context);

		// 한 번에 최대 3건까지 재전송
		int retryCnt = 0;
		// The map is a HashMap, so which three pending logs get resent is unspecified and the rest
		// wait for a later init. Each key is an orderId and each value the already formatted plain
		// body, which is resent as is.
		for (Map.Entry<String, String> mapEntry : unSentPurchaseLogMap.entrySet()) {
			SDKLog.logger().d(
					"[Retry Payment Info] " + mapEntry.getKey() + " ==> "
							+ mapEntry.getValue());

			// Null callback: retry results only update storage and nothing is reported to the app.
			ApiRequestor apiRequest = new ApiRequestor(null, context);
			apiRequest.sendPurchaseLog(mapEntry.getValue(),
					mapEntry.getKey());

			retryCnt++;

			if (retryCnt >= 3)
				break;
		}
	}

	/**
	 * UserKey를 저장 합니다.
	 * 
	 * @param storeToastUserKey
	 *            회원번호
	 */
	public void saveUserKey(Context context, String storeToastUserKey) {

		ApiRequestor apiRequest = new ApiRequestor(null, context);
		apiRequest.sendUserKeyRequestor(storeToastUserKey);
	}

	/**
	 * 구매정보를 저장합니다.
	 * 
	 * @param context
	 *            parent가 되는 Activity의 context
	 * @param storeToastUserKey
	 *            회원번호
	 * @param productId
	 *            상품 코드
	 * @param productName
	 *            상품명
	 * @param price
	 *            가격 / price는 0이 될 수 없습니다.
	 * @param orderId
	 *            고객 주문번호 (상점 Unique ID)
	 * @param purchaseTime
	 *            구매 시간(Long)
	 */
	public void savePurchaseLog(Context context, ApiCallback apiCallback,
			String storeToastUserKey, String productId, String productName,
			double price, Currency currency, String orderId, long purchaseTime) {

		// Checks run in this order, and the first failure is reported at once through apiCallback
		// with no network call. For example, an empty productId together with a null currency
		// yields 1101, not 1103. productName is not checked.
		if (storeToastUserKey == null || storeToastUserKey.length() == 0) {
			ApiResult result = new ApiResult(1100);
			apiCallback.onApiResult(result);

			return;
		}

		if (productId == null || productId.length() == 0) {
			ApiResult result = new ApiResult(1101);
			apiCallback.onApiResult(result);

			return;
		}

		if (orderId == null || orderId.length() == 0) {
			ApiResult result = new ApiResult(1104);
			apiCallback.onApiResult(result);

			return;
		}

		if (currency == null) {
			ApiResult result = new ApiResult(1103);
			apiCallback.onApiResult(result);

			return;
		}

		// Only exactly zero is rejected; negative prices pass through.
		if (price == 0) {
			ApiResult result = new ApiResult(1102);
			apiCallback.onApiResult(result);

			return;
		}

		if (purchaseTime == 0) {
			ApiResult result = new ApiResult(1105);
			apiCallback.onApiResult(result);

			return;
		}

		// Valid input goes to a requestor that keeps apiCallback, so the server result arrives
		// later on the main thread.
		ApiRequestor apiRequest = new ApiRequestor(apiCallback, context);
		apiRequest.sendPurchaseLog(storeToastUserKey, productId, productName,
				price, currency, orderId, purchaseTime);
	}

	/**
	 * 유저가 참여한 캠페인이 있는지 체크합니다.
	 * 
	 * @param context
	 *            parent가 되는 Activity의 context
	 * @param apiCallback
	 *            결과를 전달받을 {@link ApiCallback}
	 */
	public void chcekCampaignUser(Context context, ApiCallback apiCallback) {
		// The reply's boolean result field turns into the ApiResult campaign-user flag when it is
		// true.
		ApiRequestor apiRequest = new ApiRequestor(apiCallback, context);
		apiRequest.sendCheckCampaignUser();
	}

	/**
	 * Cached like deviceId, so it is read from the first context only.
	 */
	private String getPackageName(Context context) {
		if (packageName == null)
			packageName = context.getPackageName();

		return packageName;
	}

	/**
	 * api 호출, 결과 전달 클래스
	 */
	private class ApiRequestor {
		ApiCallback apiCallback;
		Context context;

		/**
		 * Each requestor sends at most one referrer or user-key request, so these flags tell the
		 * handler which reported flag to persist when the server returns code 200.
		 */
		boolean referrerRequest = false;
		boolean userKeyRequest = false;

		/**
		 * api request class
		 * 
		 * @param apiCallback
		 *            {@link ApiCallback}
		 * @param context
		 *            parent가 되는 Activity의 context
		 */
		public ApiRequestor(ApiCallback apiCallback, Context context) {
			this.apiCallback = apiCallback;
			this.context = context;
		}

		/**
		 * referrer 전송 http 요청
		 */
		public void sendReferrerRequest(String referrer) {
			referrerRequest = true;
			sendHttpRequest(API_URL_REFERRER, "referer=" + Uri.encode(referrer), null);
		}

		/**
		 * userKey 전송 http 요청
		 */
		public void sendUserKeyRequest(String referrer, String storeToastUserKey) {
			userKeyRequest = true;
			// Posted to the same endpoint as the referrer, with the stored referrer sent alongside
			// the key.
			sendHttpRequest(API_URL_REFERRER, "referer=" + Uri.encode(referrer)
					+ "&userKey=" + Uri.encode(storeToastUserKey), null);
		}

		/**
		 * referrer, 캠페인 정보 전송 체크
		 */
		public void sendReferrerRequestor() {
			// 전송여부체크(referrer)
			boolean isSendReferrer = SharedPreferenceManager
					.getReferrerReported(context);
			String referrer = SharedPreferenceManager.getReferrerString(context);

			SDKLog.logger().d("[Referrer] " + referrer);
			SDKLog.logger().d("[Referrer Reported] " + isSendReferrer);

			// Branch order matters: a referrer without the marker is never sent, and the mismatch
			// message is logged even when the reported flag is already true.
			if (referrer != null && !referrer.contains(MILEVO_REFERRER_IDENTIFIER)) {
				SDKLog.logger().inform("referrer format mismatch!!");
			} else if (!isSendReferrer && referrer != null) { // referrer를 보낸 적이 없을 때
				SDKLog.logger().inform("send referrer info!!");
				sendReferrerRequest(referrer);
				
			} else if (isSendReferrer) {
				SDKLog.logger().i("already sent referrer info!!!!");
				
			} else if (referrer == null) {
				SDKLog.logger().i("referrer is null!!!!");
			}
		}

		/**
		 * userKey 정보 전송 체크
		 */
		public void sendUserKeyRequestor(String storeToastUserKey) {
			// 전송여부체크(userKey, referrer)
			boolean isSendUserKey = SharedPreferenceManager
					.getUserKeyReported(context);
			String referrer = SharedPreferenceManager.getReferrerString(context);

			// userkey를 보낸 적 없고 referrer는 null이 아닐 때
			if (!isSendUserKey && storeToastUserKey != null
					&& referrer != null) {
				// Reached only when the key was never reported and both the key and a stored
				// referrer exist; an empty key string still counts as present. With a key but no
				// referrer, nothing is sent or logged, and a later call can send it once a
				// referrer is stored.
				SDKLog.logger().inform("send userKey info!!");
				sendUserKeyRequest(referrer, storeToastUserKey);
			} else if (isSendUserKey) {
				SDKLog.logger().i("already sent userkey info!!!!");
			} else if (storeToastUserKey == null) {
				SDKLog.logger().i("userkey is null!!!!");
			}
		}

		/**
		 * 구매 로그 전송
		 * 
		 * @param storeToastUserKey
		 * @param productId
		 * @param productName
		 * @param price
		 * @param orderId
		 * @param purchaseTime
		 */
		public void sendPurchaseLog(String storeToastUserKey,
				String productId, String productName, double price,
				Currency currency, String orderId, long purchaseTime) {

			// Locale.US keeps a dot as the decimal mark and %f writes six decimals, so a price of
			// 1.5 becomes price=1.500000. Text fields are URI-encoded, and currency is the ISO
			// 4217 code such as KRW.
			String postData = String
					.format(Locale.US, "itemCode=%s&itemName=%s&price=%f&orderNo=%s&userKey=%s&purchaseTime=%d&currency=%s",
							Uri.encode(productId), Uri.encode(productName), price, Uri.encode(orderId),
							Uri.encode(storeToastUserKey), purchaseTime, currency.getCurrencyCode());

			// Passing orderId lets the request thread remove this body, or store it, under that
			// orderId.
			sendPurchaseLog(postData, orderId);
		}

		/**
		 * 구매 로그 전송
		 * 
		 * @param postData
		 * @param orderId
		 */
		public void sendPurchaseLog(String postData, String orderId) {
			sendHttpRequest(API_URL_BILLING, postData, orderId);
		}

		public void sendCheckCampaignUser() {
			// Empty body, so the thread sends only deviceId and packageName.
			sendHttpRequest(API_URL_CHECK_USERTYPE, "", null);
		}

		/**
		 * http 요청
		 * 
		 * @param apiUrl
		 * @param postData
		 */
		private void sendHttpRequest(final String apiUrl,
				final String postData, final String orderId) {
			// Network work runs off the caller's thread, and outcomes are reported by sending the
			// Message obtained here to httpHandler.
			new Thread() {
				@Override
				public void run() {
					Message msg = httpHandler.obtainMessage();

					HttpURLConnection urlConnection = null;
					BufferedReader bufferedReader = null;
					try {

						String addtionPostData;

						// For example, postData "referer=x" becomes
						// "referer=x&deviceId=...&packageName=...", while null or empty postData
						// yields only the last two pairs.
						if (postData != null && postData.length() > 0) {
							addtionPostData = postData + "&deviceId="
									+ getDeviceID(context) + "&packageName="
									+ getPackageName(context);
						} else {
							addtionPostData = "deviceId=" + getDeviceID(context)
									+ "&packageName=" + getPackageName(context);
						}

						// The whole plain body, device fields included, travels as one encrypted
						// param field.
						String encryptData = "param="
								+ AESUtil.encrypt(addtionPostData);

						SDKLog.logger().d("Plain : " + addtionPostData);
						SDKLog.logger().d("Encrypt : " + encryptData);

						URL objUrl = new URL(apiUrl);
						SDKLog.logger().d(objUrl.toString());
						urlConnection = (HttpURLConnection) objUrl
								.openConnection();
						// Ten-second limits for both connecting and reading; when one expires the
						// request ends in the SocketTimeoutException branch with code 1000.
						urlConnection.setReadTimeout(10000);
						urlConnection.setConnectTimeout(10000);

						urlConnection.setRequestMethod("POST");
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						// Redirects are not followed, so a 3xx reply counts as a non-200 response
						// and gets code 1001.
						urlConnection.setInstanceFollowRedirects(false);

						OutputStream os = urlConnection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(os, "UTF-8"));

						writer.write(encryptData);
						writer.flush();
						writer.close();
						os.close();

						if (HttpURLConnection.HTTP_OK == urlConnection
								.getResponseCode()) {
							StringBuilder apiResultString = new StringBuilder();

							bufferedReader = new BufferedReader(
									new InputStreamReader(
											urlConnection.getInputStream()));
							String line;

							while ((line = bufferedReader.readLine()) != null) {
								apiResultString.append(line + "\n");
							}

							SDKLog.logger().d(
									"Response : " + apiResultString);

							JSONObject response = new JSONObject(
									apiResultString.toString());

							// arg1 carries the server's own code from the JSON, not the HTTP
							// status; a missing code or message field throws and ends with code
							// 1900.
							msg.arg1 = response.getInt("code");
							msg.obj = response.getString("message");

							// Only purchase requests pass an orderId. A server code of 200 clears
							// the pending entry, and any other code keeps the body for a later
							// retry.
							if (orderId != null) {
								if (response.getInt("code") == HttpURLConnection.HTTP_OK) {
									SharedPreferenceManager
											.removeUnsentPurchaseLog(context,
													orderId);
								} else {
									SharedPreferenceManager.putPurchaseLog(
											context, orderId, postData);
								}
							}

							// arg2 stays 0 from obtainMessage unless this is the campaign check
							// and result is true.
							if (apiUrl.equals(API_URL_CHECK_USERTYPE)) {
								msg.arg2 = response.getBoolean("result") ? 1
										: 0;
							}
						} else {
							msg.arg1 = 1001; // response code가 200이 아님

							if (orderId != null)
								SharedPreferenceManager.putPurchaseLog(context,
										orderId, postData);
						}

						httpHandler.sendMessage(msg);
					} catch (SocketTimeoutException ste) {
						msg.arg1 = 1000; // 타임 아웃

						if (orderId != null)
							SharedPreferenceManager.putPurchaseLog(context,
									orderId, postData);
						
						httpHandler.sendMessage(msg);
					} catch (Exception e) {
						msg.arg1 = 1900; // 기타 오류

						if (orderId != null)
							SharedPreferenceManager.putPurchaseLog(context,
									orderId, postData);
						
						httpHandler.sendMessage(msg);
					} finally {
						try {
							if (bufferedReader != null) {
								bufferedReader.close();
							}
						} catch (IOException ioEx) {
							msg.arg1 = 1900;
							httpHandler.sendMessage(msg);
						}

						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			}.start();
		}

		/**
		 * server request result
		 */
		@SuppressLint("HandlerLeak")
		Handler httpHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// Handled on the main looper, so results delivered here reach ApiCallback on the
				// main thread.
				String message = (String) msg.obj;
				int code = msg.arg1;

				// Server code 200 marks the referrer or the user key as reported so later init
				// calls skip it. Other codes leave the flag unset, and the next init tries again.
				if (code == HttpURLConnection.HTTP_OK) {
					if (referrerRequest)
						SharedPreferenceManager.putReferrerReported(context,
								true);
					else if (userKeyRequest)
						SharedPreferenceManager
								.putUserKeyReported(context, true);
				}

				// Null for referrer, user-key and retry requests: storage is updated but nothing
				// is reported.
				if (apiCallback == null)
					return;

				ApiResult apiResult;

				// Transport failures set no obj, so their ApiResult carries only a code.
				if (message != null) {
					apiResult = new ApiResult(code, message);
				} else {
					apiResult = new ApiResult(code);
				}

				if (msg.arg2 == 1)
					apiResult.setIsCampaignUser(true);

				apiCallback.onApiResult(apiResult);
			}
		};
	}
}
