/*
 * One price band with inclusive lower and upper bounds, plus the base rate applied to prices
 * inside it.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class PricePointModel extends BaseResponseModel implements IPricePointModel {
    private final float baseRate;
    private final float lowerBound;
    private final float upperBound;

    /**
     * @param pricePointObject Must be not null and contains mandatory fields:<br>
     *                         lowerBound<br>
     *                         upperBound<br>
     *                         baseRate<br>
     * @throws JSONException
     */
    PricePointModel(JSONObject pricePointObject) throws JSONException {
        super(pricePointObject);

        this.lowerBound = getFloatValue(pricePointObject, "lowerBound");
        this.upperBound = getFloatValue(pricePointObject, "upperBound");
        this.baseRate = getFloatValue(pricePointObject, "baseRate");
    }

    @Override
    public float getBaseRate() {
        return baseRate;
    }

    @Override
    public float getLowerBound() {
        return lowerBound;
    }

    @Override
    public float getUpperBound() {
        return upperBound;
    }

    /**
     * Compares in whole cents, adding 0.1 before truncating so float error does not drop a cent.
     * For example, 4.99f times 100 may land just under 499, and the nudge keeps it at 499. Both
     * bounds are inclusive, so a price equal to upperBound matches.
     */
    @Override
    public boolean isPriceInBound(float price) {
        int cents = (int) (100 * price + 0.1f);
        int lb = (int) (100 * lowerBound + 0.1f);
        int ub = (int) (100 * upperBound + 0.1f);

        return cents >= lb && cents <= ub;
    }
}
