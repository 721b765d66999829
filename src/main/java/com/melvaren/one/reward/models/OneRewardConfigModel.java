/*
 * Parses the config section: retry settings, strings keyed tr*, a CDN website address, the reward
 * credit cap, the points given to new users, and the ordered list of status brackets. All fields
 * are read once in the constructor and exposed through getters. A missing numeric field or
 * statuses array makes construction fail with a JSONException.
 */
package com.melvaren.one.reward.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OneRewardConfigModel extends BaseResponseModel implements IOneRewardConfigModel {
    private int statusChangeRetryCount;
    private int retryBackoff;
    private int rewardCreditsCap;

    private String trVersion;
    private String cdnWebsiteUrl;
    private String trApiKey;
    private String trUrl;

    /**
     * Brackets are held in the same order as the statuses array; the order is neither checked nor
     * sorted here.
     */
    private List<IStatusBracketModel> statuses;
    private int newUserStatusPoints;

    /**
     * @param config Must be not null and contains mandatory fields:
     *               statusChangeRetryCount
     *               retryBackoff
     *               trVersion
     *               trApiKey
     *               trUrl
     *               cdnWebsiteUrl
     *               statuses
     *               newUserStatusPoints
     *               rewardCreditsCap
     * @throws JSONException
     */
    OneRewardConfigModel(JSONObject config) throws JSONException {
        super(config);

        this.trVersion = getMandatoryString(config, "trVersion");
        this.cdnWebsiteUrl = getMandatoryString(config, "cdnWebsiteUrl");
        this.statusChangeRetryCount = config.getInt("statusChangeRetryCount");
        this.retryBackoff = config.getInt("retryBackoff");
        this.trUrl = getMandatoryString(config, "trUrl");
        this.trApiKey = getMandatoryString(config, "trApiKey");
        this.newUserStatusPoints = config.getInt("newUserStatusPoints");

        this.statuses = extractStatuses(config.getJSONArray("statuses"));
        this.rewardCreditsCap = config.getInt("rewardCreditsCap");
    }

    /**
     * The exception is not caught here, so any element that is not an object, or that fails
     * bracket parsing, aborts the whole config. An empty array gives an empty list.
     */
    private List<IStatusBracketModel> extractStatuses(JSONArray statusArray)
            throws JSONException {
        List<IStatusBracketModel> statuses = new ArrayList<>();

        if (statusArray == null) {
            throw new JSONException("statuses can't be null");
        }

        for (int i = 0, length = statusArray.length(); i < length; i++) {
            JSONObject oneStatuses = statusArray.getJSONObject(i);

            statuses.add(new StatusBracketModel(oneStatuses));
        }

        return statuses;
    }

    @Override
    public int getNewUserStatusPoints() {
        return this.newUserStatusPoints;
    }

    /**
     * Upper limit that ExchangeRateModel applies to the reward credits earned for an amount.
     */
    @Override
    public int getRewardCreditsCap() {
        return rewardCreditsCap;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes are seen by every other
     * holder of this config.
     */
    @Override
    public List<IStatusBracketModel> getStatuses() {
        return statuses;
    }

    @Override
    public String getCdnWebsiteUrl() {
        return cdnWebsiteUrl;
    }

    @Override
    public int getRetryBackoff() {
        return retryBackoff;
    }

    @Override
    public int getStatusChangeRetryCount() {
        return statusChangeRetryCount;
    }

    @Override
    public String getTrApiKey() {
        return trApiKey;
    }

    @Override
    public String getTrUrl() {
        return trUrl;
    }

    @Override
    public String getTrVersion() {
        return trVersion;
    }
}
