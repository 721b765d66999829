/*
 * Shared context handed to the sub-models of one response. It holds the config, the obsolete-API
 * flag and the client/server clock offset, and it derives the server's current time in seconds
 * from the device clock. The package-private setters fill these values before any model reads
 * them.
 */
package com.melvaren.one.reward.models;

import android.util.Log;

class OneRewardModelService implements IOneRewardModelService {
    private long clientServerTimeDifference;
    private IOneRewardConfigModel config;
    private boolean isObsoleteApi;

    @Override
    public long getCurrentTime() {
        //converting milliseconds to seconds
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public long getClientServerTimeDifference() {
        return clientServerTimeDifference;
    }

    /**
     * Example: the response timestamp is 990 while the device reads 1000, so the difference is 10.
     * When the device later reads 1060, this returns 1050.
     */
    @Override
    public long getCurrentTimestampOnServer() {
        return getCurrentTime() - getClientServerTimeDifference();
    }

    @Override
    public IOneRewardConfigModel getConfig() {
        return config;
    }

    @Override
    public boolean isObsoleteApi() {
        return isObsoleteApi;
    }

    /**
     * Writes at Android debug level; PromotionsModel uses it for promotions that fail to parse.
     */
    @Override
    public void log(String message, String tag) {
        Log.d(tag, message);
    }

    /**
     * Sets clientServerTimeDifference, it's a difference between
     * client time and server time at the moment of server request.
     *
     * @param clientServerTimeDifference
     */
    void setClientServerTimeDifference(long clientServerTimeDifference) {
        this.clientServerTimeDifference = clientServerTimeDifference;
    }

    void setConfig(IOneRewardConfigModel config) {
        this.config = config;
    }

    void setIsObsoleteApi(boolean isObsoleteApi) {
        this.isObsoleteApi = isObsoleteApi;
    }
}
