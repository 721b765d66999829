/*
 * Finishes SDK creation after the configuration stage, whatever its outcome: both success and
 * failure call the adapter's createHandler with its SDK. The handle must be a PrasSDKAdapter,
 * because both methods cast it back to that type.
 */
package app.update;

import com.melravo.pras.sdk.PrasSDKAdapter;
import com.melravo.pras.sdk.network.models.WebStage;

public final class ConfigLoadCallback implements WebStageListener {

    public final StageHandle handle;

    public ConfigLoadCallback(PrasSDKAdapter handle) {
        this.handle = handle;
    }

    @Override
    public final void onStage(WebStage stage) {
        PrasSDKAdapter adapter = (PrasSDKAdapter) handle;
        adapter.createHandler.onCreate(adapter.sdk);
    }

    @Override
    public final void onFailure() {
        PrasSDKAdapter adapter = (PrasSDKAdapter) handle;
        adapter.createHandler.onCreate(adapter.sdk);
    }
}
