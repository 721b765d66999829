/*
 * Parses the user's status section: status id and points, the points needed for the next level,
 * expiry times, the status after expiry, and optional tr account fields. The model service is used
 * only to pick the field name for current-year points, so its obsolete-API flag must be set before
 * construction.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class StatusModel extends BaseResponseModel implements IStatusModel {
    private final int statusId;
    private final long statusPoints;
    private final long statusPointsUntilStatusUp;
    private final long statusExpiration;
    private final long statusPointsExpiration;
    private final long statusPointsInCurrentYear;
    private final long lastStatusChangeTime;
    private final int statusIdPostExpiration;
    private final boolean trEnabled;
    private final String trAccountId;
    private final String trNumber;

    /**
     * @param user must be not null and contains mandatory fields:
     *             statusId
     *             statusPoints
     *             statusPointsCurrentYear / statusPointsCurrent (depending to modelService.isObsoleteApi)
     *             statusPointsUntilStatusUp
     *             statusPointsExpiration
     *             statusExpiration
     *             lastStatusChangeTime
     *             statusIdPostExpiration
     * @throws JSONException
     */
    StatusModel(
            JSONObject user,
            OneRewardModelService modelService) throws JSONException {
        super(user);

        this.statusId = user.getInt("statusId");
        this.statusPoints = user.getLong("statusPoints");
        // The obsolete API sends statusPointsCurrent and newer versions send
        // statusPointsCurrentYear. The other name is not tried, so a response missing the expected
        // one fails.
        this.statusPointsInCurrentYear
                = user.getLong(modelService.isObsoleteApi() ? "statusPointsCurrent" : "statusPointsCurrentYear");
        this.statusPointsUntilStatusUp = user.getLong("statusPointsUntilStatusUp");
        this.statusExpiration = user.getLong("statusExpiration");
        this.statusPointsExpiration = user.getLong("statusPointsExpiration");
        this.lastStatusChangeTime = user.getLong("lastStatusChangeTime");
        this.statusIdPostExpiration = user.getInt("statusIdPostExpiration");

        // Enabled only when trEnabled reads as 1; a missing value or any other number means
        // disabled.
        this.trEnabled = user.optInt("trEnabled", 0) == 1;
        // A missing account id or number becomes an empty string, which
        // isTotalRewardsAccountAttached checks for.
        this.trAccountId = user.optString("trAccountId", "");
        this.trNumber = user.optString("trNumber", "");
    }

    /**
     * Returns the same value as isTrEnabled.
     */
    @Override
    public boolean getTrEnabled() {
        return isTrEnabled();
    }

    /**
     * True only when an account id was present and non-empty.
     */
    @Override
    public boolean isTotalRewardsAccountAttached() {
        return this.trAccountId != null && !"".equals(this.trAccountId);
    }

    @Override
    public long getLastStatusChangeTime() {
        return lastStatusChangeTime;
    }

    @Override
    public long getStatusExpiration() {
        return statusExpiration;
    }

    @Override
    public int getStatusId() {
        return statusId;
    }

    @Override
    public int getStatusIdPostExpiration() {
        return statusIdPostExpiration;
    }

    /**
     * @return Accumulated points
     */
    @Override
    public long getStatusPoints() {
        return statusPoints;
    }

    @Override
    public long getStatusPointsExpiration() {
        return statusPointsExpiration;
    }

    /**
     * @return Accumulated points in the current year
     */
    @Override
    public long getStatusPointsInCurrentYear() {
        return statusPointsInCurrentYear;
    }

    /**
     * @return how much status points you need to earn to up your status
     */
    @Override
    public long getStatusPointsUntilStatusUp() {
        return statusPointsUntilStatusUp;
    }

    @Override
    public String getTrAccountId() {
        return trAccountId;
    }

    @Override
    public String getTrNumber() {
        return trNumber;
    }

    @Override
    public boolean isTrEnabled() {
        return trEnabled;
    }
}
