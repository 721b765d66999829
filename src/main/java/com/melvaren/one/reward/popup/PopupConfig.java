/*
 * An immutable holder: the constructor copies its thirteen arguments into public final fields of
 * the same names, so a config cannot change once built. Nothing here checks for null or range.
 */
package com.melvaren.one.reward.popup;

/**
 * The values the popup needs: its margins (dp), the page URL and the values passed to the page.
 */
public class PopupConfig {

	public final float margins;
	public final String cdnWebsiteUrl;
	public final String oneRewardUrl;
	public final String appKey;
	public final String userId;
	public final String sessionId;
	public final String currency;
	public final String platform;
	public final String action;
	public final int versionCode;
	public final int statusId;
	public final int sdkId;
	public final String lang;

	/**
	 * The arguments follow the field order. versionCode, statusId and sdkId are three adjacent
	 * ints, so passing them in the wrong order still compiles.
	 */
	public PopupConfig(float margins, String cdnWebsiteUrl, String oneRewardUrl, String appKey, String userId, String sessionId, String currency, String platform, String action, int versionCode, int statusId, int sdkId, String lang) {
		this.margins = margins;
		this.cdnWebsiteUrl = cdnWebsiteUrl;
		this.oneRewardUrl = oneRewardUrl;
		this.appKey = appKey;
		this.userId = userId;
		this.sessionId = sessionId;
		this.currency = currency;
		this.platform = platform;
		this.action = action;
		this.versionCode = versionCode;
		this.statusId = statusId;
		this.sdkId = sdkId;
		this.lang = lang;
	}
}
