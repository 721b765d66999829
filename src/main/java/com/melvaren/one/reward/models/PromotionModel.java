/*
 * Parses one promotion and answers whether it is running on the server-corrected clock. The type
 * decides which extra field is read. STATUS_BOOST needs statusBoostFactor, while SP_MULTIPLIER and
 * RC_MULTIPLIER need a multiplier whose field name and meaning depend on the obsolete-API flag.
 * Every other type keeps neutral values, 0 for the boost and 1 for both multipliers, so it leaves
 * the combined totals unchanged.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class PromotionModel extends BaseResponseModel implements IPromotionModel {
    private final String id;
    private final String type;
    private final String name;
    private final String description;
    private final long startTime;
    private final long endTime;
    private final int statusBoostFactor;
    private final float rewardCreditsMultiplier;
    private final float statusPointsMultiplier;

    private final IOneRewardModelService oneRewardModelService;

    /**
     * @param promotionsJSONObject must be not null and contains mandatory fields:
     *                             id
     *                             type
     *                             name
     *                             description
     *                             startTime
     *                             endTime
     * @throws JSONException
     */
    PromotionModel(
            JSONObject promotionsJSONObject,
            IOneRewardModelService oneRewardModelService) throws JSONException {
        super(promotionsJSONObject);

        // Thrown as a JSONException, the same type as parse failures.
        if (oneRewardModelService == null) {
            throw new JSONException("modelService should be not null");
        }

        this.oneRewardModelService = oneRewardModelService;

        id = getMandatoryString(promotionsJSONObject, "id");
        String type_ = getMandatoryString(promotionsJSONObject, "type");
        // DOUBLE_SP is mapped to SP_MULTIPLIER, so both are stored and handled as a status points
        // multiplier; getType never returns DOUBLE_SP.
        type = "DOUBLE_SP".equals(type_) ? "SP_MULTIPLIER" : type_;
        name = getMandatoryString(promotionsJSONObject, "name");
        description = getMandatoryString(promotionsJSONObject, "description");

        if ("STATUS_BOOST".equals(type)) {
            // Required only for STATUS_BOOST; a boost promotion without it fails to parse.
            statusBoostFactor = promotionsJSONObject.getInt("statusBoostFactor");
        } else {
            statusBoostFactor = 0;
        }

        if ("SP_MULTIPLIER".equals(type)) {
            statusPointsMultiplier = getPromotionMultiplier(
                    promotionsJSONObject,
                    "statusPoints",
                    oneRewardModelService.isObsoleteApi());
        } else {
            statusPointsMultiplier = 1;
        }

        if ("RC_MULTIPLIER".equals(type)) {
            rewardCreditsMultiplier = getPromotionMultiplier(promotionsJSONObject,
                    "rewardCredits",
                    oneRewardModelService.isObsoleteApi());
        } else {
            rewardCreditsMultiplier = 1;
        }

        // Start and end are compared with getCurrentTimestampOnServer, which counts in seconds.
        startTime = promotionsJSONObject.getLong("startTime");
        endTime = promotionsJSONObject.getLong("endTime");
    }

    @Override
    public boolean isActive() {
        long currentTime = oneRewardModelService.getCurrentTimestampOnServer();
        // Uses the server-corrected clock, as getTimeTillFinish does. The start is inclusive and
        // the end exclusive.
        return startTime <= currentTime && endTime > currentTime;
    }

    /**
     * Seconds until the end on the server clock; the value turns negative once the promotion has
     * ended. Example: end 2000 and server time 1500 give 500.
     */
    @Override
    public long getTimeTillFinish() {
        return getEndTime() - oneRewardModelService.getCurrentTimestampOnServer();
    }

    /**
     * The obsolete API reads prefix plus Factor and adds 1, while the newer API reads prefix plus
     * Multiplier unchanged. Example: statusPointsFactor 1 becomes 2, the same as
     * statusPointsMultiplier 2.
     */
    private float getPromotionMultiplier(
            JSONObject promotionsJSONObject,
            String prefix,
            boolean isObsolete) throws JSONException {
        String field = prefix + (isObsolete ? "Factor" : "Multiplier");
        float multiplier = (float) promotionsJSONObject.getDouble(field);

        //The obsolete API sends a factor, which is turned into a multiplier here
        multiplier = isObsolete ? (multiplier + 1) : multiplier;

        return multiplier;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public float getRewardCreditsMultiplier() {
        return rewardCreditsMultiplier;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public int getStatusBoostFactor() {
        return statusBoostFactor;
    }

    @Override
    public float getStatusPointsMultiplier() {
        return statusPointsMultiplier;
    }

    @Override
    public String getType() {
        return type;
    }
}
