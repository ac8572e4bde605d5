/*
 * Hands one result of type T back to its caller.
 */
package privateAPI.callbacks;

public interface ResultCallback<T> {
    void onResult(T result);
}
