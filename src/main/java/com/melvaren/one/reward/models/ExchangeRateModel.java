/*
 * Parses the exchange rate section into separate status-point and reward-credit calculators and
 * answers how much of each a paid amount earns. Expiry checks and the reward-credit cap both come
 * from the shared model service. That service must already hold the config and the client/server
 * time difference when these methods run.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class ExchangeRateModel extends BaseResponseModel implements IExchangeRateModel {
    private final String currency;
    private final long expiration;
    private final IBonusMultiplierModel statusPoints;
    private final IBonusMultiplierModel rewardCredits;
    private final IOneRewardModelService oneRewardModel;

    /**
     * @param exchangeRateObject must be not null and contains mandatory fields:
     *                           expiration
     *                           currency
     *                           statusPoints
     *                           rewardCredits
     * @throws JSONException
     */
    ExchangeRateModel(
            JSONObject exchangeRateObject,
            IOneRewardModelService oneRewardModel) throws JSONException {
        super(exchangeRateObject);

        // Rejected with a JSONException, like a parse failure, because expiry checks and the
        // credit cap cannot work without the service.
        if (oneRewardModel == null) {
            throw new JSONException("oneRewardModel must be not null");
        }

        this.oneRewardModel = oneRewardModel;

        expiration = exchangeRateObject.getLong("expiration");
        currency = getMandatoryString(exchangeRateObject, "currency");

        JSONObject statusPointsRateObject = exchangeRateObject.getJSONObject("statusPoints");
        statusPoints = new BonusMultiplierModel(statusPointsRateObject, oneRewardModel);

        JSONObject rewardCreditsRateObject = exchangeRateObject.getJSONObject("rewardCredits");
        rewardCredits = new BonusMultiplierModel(rewardCreditsRateObject, oneRewardModel);
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public long getExpiration() {
        return expiration;
    }

    @Override
    public boolean isExchangeRateExpired() {
        return isExpired();
    }

    /**
     * Compares against the server-corrected clock. The rate counts as expired from the expiration
     * second itself onward.
     */
    @Override
    public boolean isExpired() {
        return oneRewardModel.getCurrentTimestampOnServer() >= expiration;
    }

    /**
     * Caps the computed credits at the config's rewardCreditsCap. Example: a computed 700 with a
     * cap of 500 returns 500.
     */
    @Override
    public int getRewardCreditsForAmount(float paidAmount) {
        int rcAmount = rewardCredits.getValueForPrice(paidAmount);
        int maxRC = oneRewardModel.getConfig().getRewardCreditsCap();

        return rcAmount > maxRC ? maxRC : rcAmount;
    }

    /**
     * Applies the same capping as the one-argument form, but also reports through isCap whether
     * the cap was hit. isCap must be non-null, and its value is reset to false on each call before
     * the check.
     */
    @Override
    public int getRewardCreditsForAmount(float paidAmount, BoolWrapper isCap) {
        int returnAmount = rewardCredits.getValueForPrice(paidAmount);
        isCap.value = false;
        int maxRC = oneRewardModel.getConfig().getRewardCreditsCap();

        if (returnAmount > maxRC) {
            isCap.value = true;
            returnAmount = maxRC;
        }

        return returnAmount;
    }

    @Override
    public IBonusMultiplierModel getRewardCredits() {
        return rewardCredits;
    }

    /**
     * Passes the value straight on as the price for the status point bands. Unlike reward credits,
     * no cap is applied.
     */
    @Override
    public int getStatusPointsForAmount(float baseRate) {
        return statusPoints.getValueForPrice(baseRate);
    }

    @Override
    public IBonusMultiplierModel getStatusPoints() {
        return statusPoints;
    }
}
