/*
 * Top-level parser for a One Reward API response. It reads the version, message and timing fields
 * and builds the config. It then creates one model service that the status, promotion and
 * exchange-rate models share. The order of steps matters: the service must carry the config, the
 * obsolete-API flag and the clock offset before the models that read them are built. Mandatory
 * sections raise a JSONException when absent, while messages, the status change event, promotions
 * and app rewards are optional.
 */
package com.melvaren.one.reward.models;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains all data parsed from a One Reward API response
 */

public class OneRewardResponseModel extends BaseResponseModel implements IOneRewardResponseModel {
    private final String rawData;
    private final String apiVersion;
    private final boolean isObsoleteApi;
    private final boolean isMessagesEnabled;
    private final int unreadMessageCount;

    private final IOneRewardConfigModel config;
    private final IStatusChangeModel statusChangeEvent;
    private final IStatusModel status;
    private final IPromotionsModel promotionsModel;
    private final IExchangeRateModel exchangeRate;
    private final IAppRewardsModel appRewards;

    private final long timestamp;
    private final long expiration;

    /**
     * @param responseObject    JSONObject it's a response from One Reward API, must contain all mandatory fields
     * @param initialRawRequest initial string response
     * @throws JSONException
     */
    public OneRewardResponseModel(
            JSONObject responseObject,
            String initialRawRequest) throws JSONException {
        super();

        if (responseObject == null) {
            throw new JSONException("responseObject must be not null");
        }

        this.rawData = initialRawRequest;
        // A missing version defaults to 1.0, so a response without oneApiVersion is treated as the
        // obsolete API.
        this.apiVersion = responseObject.optString("oneApiVersion", "1.0");
        // Only 1.0 and 1.1 count as obsolete. The flag switches field names and multiplier
        // handling in the status and promotion models.
        this.isObsoleteApi = "1.0".equals(apiVersion) || "1.1".equals(apiVersion);

        JSONObject message = responseObject.optJSONObject("message");
        if (message != null) {
            // Accepts either 1 or true for isEnabled.
            this.isMessagesEnabled = message.optInt("isEnabled", 0) == 1
                    || message.optBoolean("isEnabled", false);
            int optUnreadMessageCount = message.optInt("unreadMessageCount");
            // Missing or negative counts become 0.
            this.unreadMessageCount = optUnreadMessageCount > 0 ? optUnreadMessageCount : 0;
        } else {
            this.isMessagesEnabled = false;
            this.unreadMessageCount = 0;
        }

        // The server's time in seconds; it also fixes the clock offset below.
        this.timestamp = responseObject.getLong("timestamp");
        this.expiration = responseObject.getLong("expiration");

        JSONObject configObject = responseObject.getJSONObject("config");
        this.config = new OneRewardConfigModel(configObject);

        /** Init models model service */
        OneRewardModelService oneRewardModelService = new OneRewardModelService();
        oneRewardModelService.setIsObsoleteApi(isObsoleteApi);
        oneRewardModelService.setConfig(this.config);
        // The offset is device time minus server time at parse time. Later server-time checks in
        // promotions and exchange rates therefore stay correct even when the device clock is off.
        // Example: device 1000 and timestamp 990 give 10.
        oneRewardModelService.setClientServerTimeDifference(
                oneRewardModelService.getCurrentTime() - timestamp);

        // When the key is present, its value must be an object; otherwise parsing fails.
        JSONObject statusChangeEventObject = responseObject.has("statusChangeEvent") ?
                responseObject.getJSONObject("statusChangeEvent") : null;
        this.statusChangeEvent = statusChangeEventObject == null ? null : new StatusChangeModel(statusChangeEventObject);

        JSONObject statusObject = responseObject.getJSONObject("status");
        // Status reads the obsolete-API flag while it is being built, which is why the flag is set
        // on the service first.
        this.status = new StatusModel(statusObject, oneRewardModelService);

        // A missing promotions array gives an empty list. A single bad promotion is skipped rather
        // than failing the response.
        this.promotionsModel = new PromotionsModel(
                responseObject.optJSONArray("promotions"),
                oneRewardModelService);

        JSONObject exchangeRateObject = responseObject.getJSONObject("exchangeRate");
        this.exchangeRate = new ExchangeRateModel(exchangeRateObject, oneRewardModelService);

        // A missing appRewards object gives 0 status points per level-up.
        this.appRewards = new AppRewardsModel(responseObject.optJSONObject("appRewards"));
    }

    /**
     * Shortcut to the parsed promotion list held by the promotions model.
     */
    @Override
    public List<IPromotionModel> getPromotions() {
        return getPromotionsModel().getPromotions();
    }

    @Override
    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public IAppRewardsModel getAppRewards() {
        return appRewards;
    }

    /**
     * @return Configuration, including user rewards levels
     */
    @Override
    public IOneRewardConfigModel getConfig() {
        return config;
    }

    /**
     * @return Information for converting amount to status points
     * and reward credits
     */
    @Override
    public IExchangeRateModel getExchangeRate() {
        return exchangeRate;
    }

    /**
     * @return Expiration timestamp of the response data
     */
    @Override
    public long getExpiration() {
        return expiration;
    }

    @Override
    public IPromotionsModel getPromotionsModel() {
        return promotionsModel;
    }

    /**
     * @return String representation of full request
     * response (SO WASN'T PARSED)
     */
    @Override
    public String getRawData() {
        return rawData;
    }

    @Override
    public IStatusModel getStatus() {
        return status;
    }

    @Override
    public IStatusChangeModel getStatusChangeEvent() {
        return statusChangeEvent;
    }

    /**
     * @return Timestamp in seconds, when data was retrieved from server
     */
    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    @Override
    public boolean isMessagesEnabled() {
        return isMessagesEnabled;
    }

    @Override
    public boolean isObsoleteApi() {
        return isObsoleteApi;
    }
}
