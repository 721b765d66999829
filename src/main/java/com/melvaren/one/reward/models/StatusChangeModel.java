/*
 * Holds a status change from the response: the previous status id and the nested event parsed by
 * TransactionEventModel. Both are required, and nothing above catches the error, so a malformed
 * event makes the whole response fail to parse.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class StatusChangeModel extends BaseResponseModel implements IStatusChangeModel {
    private int previousStatusId;
    private ITransactionEventModel event;

    /**
     * @param statusChangeObject must be not null and contains mandatory fields:
     *                           previousStatusId
     *                           event
     * @throws JSONException
     */
    StatusChangeModel(JSONObject statusChangeObject) throws JSONException {
        super(statusChangeObject);

        previousStatusId = statusChangeObject.getInt("previousStatusId");
        event = new TransactionEventModel(statusChangeObject.getJSONObject("event"));
    }

    @Override
    public ITransactionEventModel getEvent() {
        return event;
    }

    @Override
    public int getPreviousStatusId() {
        return previousStatusId;
    }
}
