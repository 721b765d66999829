/*
 * Holds the status points granted per level-up, read from an optional appRewards object. Any
 * missing piece yields 0 rather than an error.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class AppRewardsModel extends BaseResponseModel implements IAppRewardsModel {
    private final long statusPointsPerLevelUp;

    AppRewardsModel(JSONObject appRewards) throws JSONException {

        // Stays 0 when appRewards is null, when it has no levelUp object, or when levelUp lacks
        // statusPoints.
        long statusPointsPerLevelUpTmp = 0;

        if (appRewards != null) {
            JSONObject levelUp = appRewards.optJSONObject("levelUp");
            if (levelUp != null) {
                statusPointsPerLevelUpTmp = levelUp.optLong("statusPoints", 0);
            }
        }

        statusPointsPerLevelUp = statusPointsPerLevelUpTmp;
    }

    @Override
    public long getStatusPointsPerLevelUp() {
        return statusPointsPerLevelUp;
    }

    /**
     * Alias of getStatusPointsPerLevelUp; both return the same stored value.
     */
    @Override
    public long getLevelUpStatusPoints() {
        return getStatusPointsPerLevelUp();
    }
}
