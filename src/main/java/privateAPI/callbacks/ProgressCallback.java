/*
 * Reports a running count while work goes on, then its end.
 */
package privateAPI.callbacks;

public interface ProgressCallback {
    void onProgress(int count);

    void onFinished();
}
