/*
 * Holds a result code and message set only at construction, plus a campaign-user flag that starts
 * false and may be set afterwards.
 */
package com.milevo.marketing.sdk;

/**
 * api 결과 (결과코드, 메시지, 캠페인 유저 여부)
 */
public class ApiResult {
	private Integer code;
	private String message;
	private boolean isCampaignUser = false;

	/**
	 * The message stays null with this constructor.
	 */
	public ApiResult(Integer code) {
		this.code = code;
	}

	public ApiResult(Integer code, String message) {
		this.code = code;
		this.message = message;
	}

	public Integer getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public boolean isCampaignUser() {
		return isCampaignUser;
	}

	public void setIsCampaignUser(boolean isCampaignUser) {
		this.isCampaignUser = isCampaignUser;
	}
}
