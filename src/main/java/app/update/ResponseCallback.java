/*
 * Single-method callback that receives one result value.
 */
package app.update;

public interface ResponseCallback<T> {
    void onResponse(T t);
}
