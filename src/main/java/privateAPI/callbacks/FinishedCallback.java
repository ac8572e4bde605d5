/*
 * Single-method listener reporting whether an asynchronous action succeeded.
 */
package privateAPI.callbacks;

public interface FinishedCallback {
    public void finished(boolean success);
}
