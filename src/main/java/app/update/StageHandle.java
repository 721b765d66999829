package app.update;

/** Marks what ConfigLoadCallback answers once the stage has loaded (PrasSDKAdapter). */
public interface StageHandle {
}
