package app.update;

import com.melravo.pras.sdk.network.models.WebStage;

public interface WebStageHandler {
    void onHandler(StageHandler stageHandler);

    void onStage(WebStage webStage, StageHandler stageHandler);
}
