package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the response models: helpers that read mandatory values, throwing JSONException when a
 * value is missing.
 */
public abstract class BaseResponseModel {

    protected BaseResponseModel() {
    }

    /**
     * @param object the JSON object the model is read from, must be not null
     * @throws JSONException
     */
    protected BaseResponseModel(JSONObject object) throws JSONException {
        if (object == null) {
            throw new JSONException(getClass().getSimpleName() + ": object must be not null");
        }
    }

    /**
     * @return the string value of name; a missing or null value throws JSONException
     */
    protected String getMandatoryString(JSONObject object, String name) throws JSONException {
        if (object.isNull(name)) {
            throw new JSONException(name + " is mandatory");
        }
        return object.getString(name);
    }

    /**
     * @return the value of name as a float; a missing or non-numeric value throws JSONException
     */
    protected float getFloatValue(JSONObject object, String name) throws JSONException {
        return (float) object.getDouble(name);
    }
}
