/*
 * Read-only accessors with no setters for the client configuration values of one response,
 * including retry settings and the status brackets.
 */
package com.melvaren.one.reward.models;

import java.util.List;

/**
 * Client configuration from the response's config object.
 */
public interface IOneRewardConfigModel {
    int getNewUserStatusPoints();

    int getRewardCreditsCap();

    List<IStatusBracketModel> getStatuses();

    String getCdnWebsiteUrl();

    int getRetryBackoff();

    int getStatusChangeRetryCount();

    String getTrApiKey();

    String getTrUrl();

    String getTrVersion();
}
