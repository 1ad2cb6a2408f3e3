/*
 * Robolectric tests of MarketingSDK against a local HTTP server. Each test gets a fresh
 * TestApiServer, which also points the JVM's http proxy at itself so the SDK's requests reach it,
 * and each test stops that server afterwards. The server decrypts every request into a field map,
 * so tests assert on paths and fields. Answers reach callbacks on the main looper: await polls
 * while idling that looper, and settle waits a fixed half second where a test expects nothing to
 * be sent. Tests also seed and read stored state through SharedPreferenceManager.
 */
package com.milevo.marketing.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MarketingSDKTest {
	/**
	 * Compared in full against get("path"), or passed to server.count, which matches on the path
	 * suffix.
	 */
	private static final String REFERER = "/marketing/saveReferer.json";
	private static final String PURCHASE = "/marketing/savePurchaseLog.json";
	private static final Currency USD = Currency.getInstance("USD");

	private final MarketingSDK sdk = MarketingSDK.getInstance();
	private final List<ApiResult> results = new ArrayList<>();
	/**
	 * Every ApiResult in arrival order, so tests index results by the order of their calls.
	 */
	private final ApiCallback callback = results::add;
	private Context context;
	private TestApiServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new TestApiServer();
	}

	@After
	public void tearDown() {
		// This frees the port; the proxy system properties stay set until the next server
		// overwrites them.
		server.stop();
	}

	/** Runs the main looper, where the SDK's answers arrive, until the condition holds. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of 10 ms allow about 10 s before the final assert fails with "timed out".
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Gives a request that should not be sent the time to arrive. */
	private void settle() throws InterruptedException {
		// This only shows that nothing arrived within 500 ms.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void buy(String userKey, String productId, double price, Currency currency, String orderId, long time) {
		// Every purchase uses an item name containing &, so the purchase test can check that it
		// survives encoding into the request.
		sdk.savePurchaseLog(context, callback, userKey, productId, "Sword & Shield", price, currency, orderId, time);
	}

	@Test
	public void deviceIdIsTheEncryptedWifiMacOnEveryCall() throws Exception {
		// The raw MAC must differ from the device id, decrypt back from it, and a second
		// getInstance call must give the same id.
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String mac = wifi.getConnectionInfo().getMacAddress();
		String deviceId = sdk.getDeviceID(context);

		assertNotEquals(mac, deviceId);
		assertEquals(mac, TestApiServer.decrypt(deviceId));
		assertEquals(deviceId, MarketingSDK.getInstance().getDeviceID(context));
	}

	@Test
	public void initWithCampaignKeepsTheReferrerAndSendsItWithTheUserKey() throws Exception {
		// The four-argument init stores the referrer and reports it together with the user key.
		// The first request must carry referer, userKey and packageName.
		sdk.init(context, "issue_TS=abc&utm_source=ad", "user1", true);

		assertEquals("issue_TS=abc&utm_source=ad", sdk.getReferrer(context));
		await(() -> SharedPreferenceManager.getUserKeyReported(context));
		Map<String, String> request = server.requests.get(0);
		assertEquals(REFERER, request.get("path"));
		assertEquals("issue_TS=abc&utm_source=ad", request.get("referer"));
		assertEquals("user1", request.get("userKey"));
		assertEquals(context.getPackageName(), request.get("packageName"));
	}

	@Test
	public void storedReferrerIsSentOnceAfterA200Answer() throws Exception {
		SharedPreferenceManager.putReferrerString(context, "issue_TS=abc&utm_source=ad");
		// A body code of 500, sent with HTTP 200, leaves the referrer unreported, so the next init
		// retries. After a code 200 the flag is set and a third init sends nothing, which gives
		// exactly two requests; the second has no userKey because none was saved.
		server.body = "{\"code\":500,\"message\":\"later\"}";
		sdk.init(context, true);
		await(() -> server.count(REFERER) == 1);
		settle();
		assertFalse(SharedPreferenceManager.getReferrerReported(context));

		server.body = "{\"code\":200,\"message\":\"ok\"}";
		sdk.init(context, true);
		await(() -> SharedPreferenceManager.getReferrerReported(context));
		sdk.init(context, true);
		settle();

		assertEquals(2, server.count(REFERER));
		assertEquals("issue_TS=abc&utm_source=ad", server.requests.get(1).get("referer"));
		assertNull(server.requests.get(1).get("userKey"));
	}

	@Test
	public void referrerWithoutIdentifierOrNoReferrerIsNotSent() throws Exception {
		// First there is no stored referrer, then one without issue_TS; neither is sent. The
		// mismatch appears only in the log, which needs the debug flag true.
		sdk.init(context, true);
		SharedPreferenceManager.putReferrerString(context, "utm_source=abc");
		sdk.init(context, true);
		settle();

		assertEquals(0, server.requests.size());
		assertTrue(ShadowLog.getLogsForTag("MarketingSDK").stream()
				.anyMatch(log -> log.msg.equals("referrer format mismatch!!")));
	}

	@Test
	public void userKeyIsSentOnceWithTheStoredReferrer() throws Exception {
		// With no stored referrer, saveUserKey sends nothing. Once a referrer exists it sends
		// both, and a later init with the same key must not send again.
		sdk.saveUserKey(context, "user1");
		settle();
		assertEquals(0, server.requests.size());

		SharedPreferenceManager.putReferrerString(context, "issue_TS=abc");
		sdk.saveUserKey(context, "user1");
		await(() -> SharedPreferenceManager.getUserKeyReported(context));
		sdk.init(context, "user1", true);
		settle();

		assertEquals(1, server.requests.size());
		assertEquals("issue_TS=abc", server.requests.get(0).get("referer"));
		assertEquals("user1", server.requests.get(0).get("userKey"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void purchaseIsSentAndTheCallbackGetsTheAnswer() throws Exception {
		// Under the German locale, where decimals are written with a comma, the price must still
		// arrive in a form Double.parseDouble reads as 1.5.
		buy("user1", "item1", 1.5, USD, "order1", 1234L);
		await(() -> results.size() == 1);

		assertEquals(Integer.valueOf(200), results.get(0).getCode());
		assertEquals("ok", results.get(0).getMessage());
		Map<String, String> request = server.requests.get(0);
		assertEquals(PURCHASE, request.get("path"));
		assertEquals("item1", request.get("itemCode"));
		assertEquals("Sword & Shield", request.get("itemName"));
		assertEquals(1.5, Double.parseDouble(request.get("price")), 0);
		assertEquals("order1", request.get("orderNo"));
		assertEquals("user1", request.get("userKey"));
		assertEquals("1234", request.get("purchaseTime"));
		assertEquals("USD", request.get("currency"));
		// A purchase answered with code 200 leaves nothing in the unsent store.
		assertTrue(SharedPreferenceManager.getUnsentPurchaseLog(context).isEmpty());
	}

	@Test
	public void purchaseWithAMissingFieldGetsItsCodeAndSendsNothing() throws Exception {
		// Each call breaks one field, and the codes come back in call order: empty user key 1100,
		// null product 1101, empty order 1104, null currency 1103, zero price 1102, zero time
		// 1105. None of these reaches the server.
		buy("", "item1", 1.5, USD, "order1", 1234L);
		buy("user1", null, 1.5, USD, "order1", 1234L);
		buy("user1", "item1", 1.5, USD, "", 1234L);
		buy("user1", "item1", 1.5, null, "order1", 1234L);
		buy("user1", "item1", 0, USD, "order1", 1234L);
		buy("user1", "item1", 1.5, USD, "order1", 0);
		settle();

		List<Integer> codes = new ArrayList<>();
		results.forEach(result -> codes.add(result.getCode()));
		assertEquals(Arrays.asList(1100, 1101, 1104, 1103, 1102, 1105), codes);
		assertEquals(0, server.requests.size());
	}

	@Test
	public void purchaseWhoseSendFailsIsKept() throws Exception {
		// Three failure kinds each keep their purchase: HTTP 500 gives 1001, a body code of 300 is
		// passed through with its message, and a stopped server gives 1900. All three orders stay
		// unsent.
		server.httpStatus = 500;
		buy("user1", "item1", 1.5, USD, "order1", 1234L);
		await(() -> results.size() == 1);

		server.httpStatus = 200;
		server.body = "{\"code\":300,\"message\":\"refused\"}";
		buy("user1", "item1", 1.5, USD, "order2", 1234L);
		await(() -> results.size() == 2);

		server.stop();
		buy("user1", "item1", 1.5, USD, "order3", 1234L);
		await(() -> results.size() == 3);

		assertEquals(Integer.valueOf(1001), results.get(0).getCode());
		assertEquals(Integer.valueOf(300), results.get(1).getCode());
		assertEquals("refused", results.get(1).getMessage());
		assertEquals(Integer.valueOf(1900), results.get(2).getCode());
		assertEquals(3, SharedPreferenceManager.getUnsentPurchaseLog(context).size());
	}

	@Test
	public void initResendsUpToThreeKeptPurchasesAndDropsThoseTaken() throws Exception {
		// Seeds four unsent purchases, keyed by order number and stored as query strings.
		for (int i = 1; i <= 4; i++)
			SharedPreferenceManager.putPurchaseLog(context, "order" + i,
					"itemCode=item1&price=1.5&orderNo=order" + i + "&userKey=user1&purchaseTime=1234&currency=USD");
		// init resends at most three, and only those taken leave the store, so one remains and the
		// server never saw its order number.
		sdk.init(context, true);
		await(() -> SharedPreferenceManager.getUnsentPurchaseLog(context).size() == 1);
		settle();

		assertEquals(3, server.count(PURCHASE));
		String left = SharedPreferenceManager.getUnsentPurchaseLog(context).keySet().iterator().next();
		assertTrue(server.requests.stream().noneMatch(r -> left.equals(r.get("orderNo"))));
	}

	@Test
	public void campaignCheckTellsWhetherTheDeviceIsACampaignUser() throws Exception {
		// The default body answers result true, so the first call flags a campaign user; the
		// second call gets result false. The request goes to isChnlMbr.json with the same
		// encrypted id that getDeviceID returns.
		sdk.chcekCampaignUser(context, callback);
		await(() -> results.size() == 1);
		server.body = "{\"code\":200,\"message\":\"ok\",\"result\":false}";
		sdk.chcekCampaignUser(context, callback);
		await(() -> results.size() == 2);

		assertTrue(results.get(0).isCampaignUser());
		assertFalse(results.get(1).isCampaignUser());
		assertEquals(Integer.valueOf(200), results.get(1).getCode());
		assertTrue(server.requests.get(0).get("path").endsWith("/isChnlMbr.json"));
		assertEquals(sdk.getDeviceID(context), server.requests.get(0).get("deviceId"));
	}

	@Test
	public void debugFlagTurnsTheLogOnAndOff() {
		// With debug false, init leaves no MarketingSDK-tagged log. With true and no stored
		// referrer, it logs "referrer is null!!!!".
		sdk.init(context, false);
		assertTrue(ShadowLog.getLogsForTag("MarketingSDK").isEmpty());

		sdk.init(context, true);
		assertTrue(ShadowLog.getLogsForTag("MarketingSDK").stream()
				.anyMatch(log -> log.msg.equals("referrer is null!!!!")));
	}
}
