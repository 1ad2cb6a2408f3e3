/*
 * Robolectric test that drives MarketingSDK as an app would: init with a referrer and user key,
 * then a purchase log and a campaign check, printing each callback's code, message and campaign
 * flag. The SDK delivers its answers on the main looper, so the test sleeps and idles that looper
 * until the expected number of callbacks has arrived. It asserts nothing, so its only output is
 * what it prints.
 */
package com.milevo.marketing.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.milevo.marketing.sdk.ApiCallback;
import com.milevo.marketing.sdk.ApiResult;
import com.milevo.marketing.sdk.MarketingSDK;

import java.util.Currency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's part, with Robolectric as the SDK's host: run it as the README says, while the API
 * server's stand-in (stubs/MarketingApiServer.java) runs.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketingExample {
	/**
	 * Incremented by printer and polled by waitForAnswers, so each wait is given the running total
	 * (1, then 2), not the count for that step.
	 */
	private int answers = 0;

	private final ApiCallback printer = result -> {
		answers++;
		print("code " + result.getCode() + ", message " + result.getMessage() + ", campaign user "
				+ result.isCampaignUser());
	};

	private static void print(String line) {
		System.out.println("[app] " + line);
	}

	private void waitForAnswers(int count) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s, after which it returns without failing.
		for (int i = 0; i < 500 && answers < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		MarketingSDK sdk = MarketingSDK.getInstance();

		sdk.init(context, "issue_TS=winter2026", "user-1001", true);
		print("referrer: " + sdk.getReferrer(context));
		print("device id: " + sdk.getDeviceID(context));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		print("savePurchaseLog:");
		sdk.savePurchaseLog(context, printer, "user-1001", "gem_100", "100 gems", 1.99,
				Currency.getInstance("USD"), "order-1", System.currentTimeMillis());
		waitForAnswers(1);

		print("chcekCampaignUser:");
		sdk.chcekCampaignUser(context, printer);
		waitForAnswers(2);
	}
}
