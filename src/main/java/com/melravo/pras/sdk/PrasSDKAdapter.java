/*
 * StageHandle that pairs a CreateHandlerV2 callback with an SDK instance in final fields and has
 * no behaviour of its own.
 */
package com.melravo.pras.sdk;

import app.update.StageHandle;

public final class PrasSDKAdapter implements StageHandle {

    public final PrasSDK.CreateHandlerV2 createHandler;
    public final IPrasSDK sdk;

    public PrasSDKAdapter(PrasSDK.CreateHandlerV2 createHandler, PrasSDK sdk) {
        this.createHandler = createHandler;
        this.sdk = sdk;
    }
}
