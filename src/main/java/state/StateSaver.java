package state;

import android.os.Bundle;

import com.melravo.pras.sdk.network.segmentation.Segmentation;

import app.update.WebStageController;

/**
 * Keeps the process-wide stage and segmentation across an activity's recreation: save writes them
 * into the activity's saved state, restore puts them back before super.onCreate.
 */
public final class StateSaver {

    private static final String STAGE_KEY = "pras_sdk_state_web_stage";
    private static final String STAGE_NAME_KEY = "pras_sdk_state_stage_name";

    public static void save(Bundle bundle) {
        WebStageController controller = WebStageController.instance;
        if (controller != null) {
            bundle.putParcelable(STAGE_KEY, controller.stage);
            bundle.putString(STAGE_NAME_KEY, controller.stageName);
        }
        if (Segmentation.getInstance() != null) {
            Segmentation.save(bundle);
        }
    }

    /**
     * A null bundle (a first start) leaves everything as it is. A controller lost with the process
     * is created again without a context; it then answers from the restored stage.
     */
    public static void restore(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (WebStageController.instance == null) {
            WebStageController.init(null, bundle.getString(STAGE_NAME_KEY));
        }
        if (WebStageController.instance.stage == null) {
            WebStageController.instance.stage = bundle.getParcelable(STAGE_KEY);
        }
        // "features" is the key Segmentation.save writes; a bundle saved without a segmentation has none.
        if (bundle.containsKey("features")) {
            Segmentation.restore(bundle);
        }
    }
}
