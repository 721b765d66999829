package common.result;

/** Callback type passed to upload tasks. */
public interface ResultCallback<T> {
    void onComplete(T result);
}
