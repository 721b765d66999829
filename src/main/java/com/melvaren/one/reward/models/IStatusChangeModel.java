package com.melvaren.one.reward.models;

/**
 * A status change and the transaction that caused it.
 */
public interface IStatusChangeModel {
    ITransactionEventModel getEvent();

    int getPreviousStatusId();
}
