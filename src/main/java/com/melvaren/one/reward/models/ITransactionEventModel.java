package com.melvaren.one.reward.models;

/**
 * The transaction that caused a status change.
 */
public interface ITransactionEventModel {
    String getAmount();

    String getCurrency();

    String getSource();

    String getSourceApp();

    long getTimestamp();

    String getTransactionId();
}
