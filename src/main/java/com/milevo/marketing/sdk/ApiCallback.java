/*
 * The app implements this to receive each ApiResult.
 */
package com.milevo.marketing.sdk;

/**
 * api 결과를 전달받을 callback (앱이 구현)
 */
public interface ApiCallback {
	void onApiResult(ApiResult result);
}
