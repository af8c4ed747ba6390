/*
 * Stand-in for the listener of the outside chunked download manager that DownloadController
 * implements (served by no registry). DownloadEngine calls it on the main looper.
 */
package unnamed;

public interface DownloadListener {

    /** Connected: the task is downloading, its size is known if the server gave it (0 when it failed before connecting). */
    void onStart(long taskId);

    /** percent is -1 when the size is not known. */
    void onProgress(long taskId, double percent, long downloadedBytes);

    void onPause(long taskId);

    /** The task was deleted. */
    void onCancel(long taskId);

    /** Every byte is in (state 4); onSuccess follows. */
    void onComplete(long taskId);

    /** The file is finished at its path. */
    void onSuccess(long taskId);

    /** The transfer failed; onPause came just before and the task can be started again. */
    void onConnectionLost(long taskId);

    /** No byte came for the read timeout; onPause and onConnectionLost follow. */
    void onStall(long taskId);
}
