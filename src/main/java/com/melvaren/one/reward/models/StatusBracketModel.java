/*
 * One status level from the config: an id, a display label and the minimum points for that level.
 * All three are read as required fields at construction, so a bracket missing any of them stops
 * the whole config from parsing.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class StatusBracketModel extends BaseResponseModel implements IStatusBracketModel {
    private int statusId;
    private String statusLabel;
    private long minPoints;

    /**
     * @param statusBracketObject must be not null and contains mandatory fields:
     *                            statusId
     *                            statusLabel
     *                            minPoints
     * @throws JSONException
     */
    StatusBracketModel(JSONObject statusBracketObject) throws JSONException {
        super(statusBracketObject);

        statusId = statusBracketObject.getInt("statusId");
        statusLabel = getMandatoryString(statusBracketObject, "statusLabel");
        minPoints = statusBracketObject.getLong("minPoints");
    }

    @Override
    public long getMinPoints() {
        return minPoints;
    }

    @Override
    public int getStatusId() {
        return statusId;
    }

    @Override
    public String getStatusLabel() {
        return statusLabel;
    }
}
