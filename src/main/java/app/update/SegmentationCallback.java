/*
 * Resumes the stage chain once segmentation finishes. Success and failure both proceed with the
 * same stage, so segmentation never stops the chain. The callback must be a
 * WebStageController.StageChain, because both methods cast it.
 */
package app.update;

import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.segmentation.Segmentation;

public final class SegmentationCallback implements Segmentation.SegmentationListener {

    public final StageCallback callback;
    public final WebStage webStage;

    public SegmentationCallback(StageCallback handler, WebStage stage) {
        this.callback = handler;
        this.webStage = stage;
    }

    @Override
    public final void onSuccess() {
        ((WebStageController.StageChain) callback).proceed(webStage);
    }

    @Override
    public final void onFailure() {
        ((WebStageController.StageChain) callback).proceed(webStage);
    }
}
