/*
 * Holds one transaction event from a status change: a timestamp plus source app, source, amount,
 * currency and transaction id strings, all required at construction.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class TransactionEventModel extends BaseResponseModel implements ITransactionEventModel {
    private long timestamp;
    private String sourceApp;
    private String source;
    private String amount;
    private String currency;
    private String transactionId;

    /**
     * @param statusChangeEventsObject must be not null and contains mandatory fields:
     *                                 timestamp
     *                                 sourceApp
     *                                 source
     *                                 amount
     *                                 currency
     *                                 transactionId
     * @throws JSONException
     */
    TransactionEventModel(JSONObject statusChangeEventsObject) throws JSONException {
        super(statusChangeEventsObject);

        // Read with getLong, so a missing or non-numeric timestamp makes the event, and with it
        // the status change, fail to parse.
        this.timestamp = statusChangeEventsObject.getLong("timestamp");
        this.sourceApp = getMandatoryString(statusChangeEventsObject, "sourceApp");
        this.source = getMandatoryString(statusChangeEventsObject, "source");
        // The amount is kept as the raw string from the response and is not converted to a number.
        // Callers must parse it themselves and choose their own rounding.
        this.amount = getMandatoryString(statusChangeEventsObject, "amount");
        this.currency = getMandatoryString(statusChangeEventsObject, "currency");
        this.transactionId = getMandatoryString(statusChangeEventsObject, "transactionId");
    }

    @Override
    public String getAmount() {
        return amount;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getSourceApp() {
        return sourceApp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }
}
