/*
 * Handles a WebStage, with a StageCallback passed to each method.
 */
package app.update;

import com.melravo.pras.sdk.network.models.WebStage;

public interface WebStageHandler {
    void onHandler(StageCallback stageHandler);

    void onStage(WebStage webStage, StageCallback stageHandler);
}
