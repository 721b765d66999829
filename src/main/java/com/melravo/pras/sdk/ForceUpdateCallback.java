/*
 * Response handler for a forced update that only logs completion and ignores the response bundle.
 */
package com.melravo.pras.sdk;

import android.os.Bundle;

import app.config.Logger;

public final class ForceUpdateCallback implements PrasSDK.ResponseHandler {
    @Override
    public final void onResponse(Bundle response) {
        Logger.debug("Force update completed");
    }
}
