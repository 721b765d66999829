/*
 * Models an outcome as one of two final subtypes: Success holds a string cast to T, and Failure
 * holds an event batch cast to T together with the IOException raised.
 */
package common.result;

import java.io.IOException;

public abstract class Result<T> {
  public static final class Success<T> extends Result<T> {
    public final T value;
    public Success(String value) {
      this.value = (T) value;
    }
  }

  public static final class Failure<T> extends Result<T> {
    public final T value;
    public final Exception exception;
    public Failure(EventBatch value, IOException exception) {
      this.value = (T) value;
      this.exception = exception;
    }
  }

}
