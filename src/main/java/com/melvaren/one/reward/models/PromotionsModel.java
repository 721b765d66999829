/*
 * Builds the promotion list from an optional JSON array and combines the currently active
 * promotions into totals. These totals are whether any status boost runs, the summed boost factor,
 * and the status point and reward credit multipliers. Activity is checked on each call, so the
 * results change as the server-corrected clock moves.
 */
package com.melvaren.one.reward.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class PromotionsModel extends BaseResponseModel implements IPromotionsModel {
    private final List<IPromotionModel> promotions;
    private final IOneRewardModelService modelService;

    PromotionsModel(JSONArray promotions, IOneRewardModelService modelService) {
        // Throws IllegalArgumentException, not JSONException, so a caller that catches only parse
        // errors will not catch it.
        if (modelService == null) {
            throw new IllegalArgumentException("modelService must be not null.");
        }

        this.modelService = modelService;

        // A null array is treated as empty.
        int length = promotions != null ? promotions.length() : 0;
        ArrayList<IPromotionModel> promotionModels
                = new ArrayList<>();
        for (int i = 0; i < length; i++) {

            PromotionModel promotionModel = null;

            // Each promotion is parsed on its own. A failing one is logged with its 1-based
            // position and skipped, so the others still load.
            try {
                promotionModel = new PromotionModel(
                        promotions.getJSONObject(i), modelService);
            } catch (JSONException jsonException) {
                modelService.log("Can't parse promotion #" + (i + 1) + "."
                        + jsonException.getMessage(), "PromotionsModel");
            }

            if (promotionModel != null) {
                promotionModels.add(promotionModel);
            }
        }

        this.promotions = promotionModels;
    }

    @Override
    public boolean isStatusBoostActive() {
        for (IPromotionModel promotionsModel : getPromotions()) {
            if ("STATUS_BOOST".equals(promotionsModel.getType())
                    && promotionsModel.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds up the factors of all active STATUS_BOOST promotions, or returns 0 when none are
     * running. Example: active factors 2 and 3 give 5.
     */
    @Override
    public int getStatusBoostPromotionsFactor() {
        int sum = 0;
        for (IPromotionModel promotionsModel : getPromotions()) {
            if ("STATUS_BOOST".equals(promotionsModel.getType())
                    && promotionsModel.isActive()) {
                sum += promotionsModel.getStatusBoostFactor();
            }
        }
        return sum;
    }

    /**
     * Starts from 1. The obsolete API adds each stored multiplier minus 1, which sums the original
     * factors: factors 1 and 0.5 give 1 + 1 + 0.5 = 2.5. The newer API multiplies: multipliers 2
     * and 1.5 give 3. With no active promotion the result is 1.
     */
    @Override
    public float getMultiplyStatusPointsPromotionsMultiplier() {
        float multiplier = 1.f;

        boolean isObsolete = modelService.isObsoleteApi();

        for (IPromotionModel promotionsModel : getPromotions()) {
            if ("SP_MULTIPLIER".equals(promotionsModel.getType())
                    && promotionsModel.isActive()) {

                if (isObsolete) {
                    multiplier += promotionsModel.getStatusPointsMultiplier() - 1.f;
                } else {
                    multiplier *= promotionsModel.getStatusPointsMultiplier();
                }
            }
        }

        return multiplier;
    }

    /**
     * Uses the same combination rules as the status point multiplier, applied to active
     * RC_MULTIPLIER promotions.
     */
    @Override
    public float getMultiplyRewardCreditsPromotionsMultiplier() {
        float multiplier = 1.f;

        boolean isObsolete = modelService.isObsoleteApi();

        for (IPromotionModel promotionsModel : getPromotions()) {
            if ("RC_MULTIPLIER".equals(promotionsModel.getType())
                    && promotionsModel.isActive()) {
                if (isObsolete) {
                    multiplier += promotionsModel.getRewardCreditsMultiplier() - 1.f;
                } else {
                    multiplier *= promotionsModel.getRewardCreditsMultiplier();
                }
            }
        }

        return multiplier;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    @Override
    public List<IPromotionModel> getPromotions() {
        return promotions;
    }
}
