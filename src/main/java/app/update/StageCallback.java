package app.update;

/** Handed to each WebStageHandler; the handler moves the chain on (WebStageController.StageChain). */
public interface StageCallback {
}
