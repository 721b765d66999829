/*
 * Told either a WebStage or a failure with no details.
 */
package app.update;

import com.melravo.pras.sdk.network.models.WebStage;

public interface WebStageListener {
    void onFailure();

    void onStage(WebStage webStage);
}
