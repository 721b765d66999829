/*
 * Turns a payment amount into a reward value. A list of price bands, each with a base rate,
 * supplies the rate for a price, and the bonus multiplier then scales the product.
 * ExchangeRateModel builds one of these for status points and one for reward credits.
 */
package com.melvaren.one.reward.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BonusMultiplierModel extends BaseResponseModel implements IBonusMultiplierModel {
    private final float bonusMultiplier;
    private final ArrayList<IPricePointModel> rates;

    /**
     * @param bonusMultiplierObject must be not null and contains mandatory fields:
     *                              bonusMultiplier
     *                              rates
     * @throws JSONException
     */
    BonusMultiplierModel(
            JSONObject bonusMultiplierObject,
            IOneRewardModelService one) throws JSONException {
        super(bonusMultiplierObject);

        bonusMultiplier = (float) bonusMultiplierObject.getDouble("bonusMultiplier");

        // Bands keep the order of the rates array, and lookup depends on that order: the first
        // matching band wins and the last band catches everything else.
        ArrayList<IPricePointModel> rates = new ArrayList<>();
        JSONArray ratesJSON = bonusMultiplierObject.getJSONArray("rates");
        for (int i = 0, length = ratesJSON.length(); i < length; i++) {
            rates.add(new PricePointModel(ratesJSON.getJSONObject(i)));
        }
        this.rates = rates;
    }

    /**
     * Returns a copy, so callers cannot change the bands used for lookups.
     */
    @Override
    public ArrayList<IPricePointModel> getRates() {
        return new ArrayList<>(rates);
    }

    /**
     * Returns the rate of the first band whose bounds contain the price. If none match, the last
     * band's rate is used, so prices above every band still earn. The result is null only when
     * rates is empty. Example: with bands 0–0.99 at 10 and 1–4.99 at 12, a price of 10 gives 12.
     */
    @Override
    public Float getBaseRateForPrice(float price) {
        for (int i = 0, length = rates.size(); i < length; i++) {
            IPricePointModel pricePoint = rates.get(i);
            if (pricePoint.isPriceInBound(price) || i == length - 1) {
                return pricePoint.getBaseRate();
            }
        }
        return null;
    }

    @Override
    public float getBonusMultiplier() {
        return bonusMultiplier;
    }

    /**
     * Example: price 2.0, base rate 10 and bonus multiplier 0.5 give round(2 × 10 × 1.5) = 30.
     * With no bands the result is 0.
     */
    @Override
    public int getValueForPrice(float price) {
        Float baseRate = getBaseRateForPrice(price);
        if (baseRate == null) {
            return 0;
        }
        return Math.round(price * baseRate * (1 + bonusMultiplier));
    }
}
