package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Total Rewards API answer: {"header":{...,"resultCode":0},"body":{...}}.
 */
public class TotalRewardsResponseModel extends BaseResponseModel {
    public String rawData;
    private final int resultCode;

    /**
     * @param responseObject must be not null and contain header.resultCode
     * @throws JSONException
     */
    public TotalRewardsResponseModel(JSONObject responseObject) throws JSONException {
        super(responseObject);

        resultCode = responseObject.getJSONObject("header").getInt("resultCode");
    }

    /**
     * @return header.resultCode, 0 for success
     */
    public int getResultCode() {
        return resultCode;
    }
}
