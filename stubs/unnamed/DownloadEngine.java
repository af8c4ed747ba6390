/*
 * Stand-in for the outside chunked download manager that DownloadController drives (served by no
 * registry). Each task downloads its URL over one HttpURLConnection on a background thread into
 * the folder given to init; a start after a pause or a lost connection goes on with a Range
 * request from the bytes already in the file. The listener is called on the main looper. Task
 * ids are unique in the process.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;

public class DownloadEngine {

    /**
     * What getReport gives. state: 0 not started or deleted, 2 downloading, 3 paused, 4 every byte
     * in, 5 finished. fileSize is 0 until the server gives it; key is the url given to addTask.
     */
    public static class Report {
        public int state = 0;
        public long fileSize = 0;
        public String filePath;
        public String key;
        volatile long downloaded = 0;
        volatile Thread worker;

        public long getTotalSize() {
            return fileSize;
        }
    }

    private static int lastId = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<Integer, Report> reports = new HashMap<>();
    private String directory;
    private DownloadListener listener;

    public DownloadEngine(Context context) {
    }

    /**
     * directory ends with a separator. Every task takes one connection, whatever connections says.
     */
    public void init(String directory, int connections, DownloadListener listener) {
        this.directory = directory;
        this.listener = listener;
    }

    /**
     * The two flags are taken as the callers give them; every task resumes and overwrites.
     */
    public synchronized int addTask(String fileName, String url, boolean resumable, boolean overwrite) {
        Report report = new Report();
        report.key = url;
        report.filePath = directory + fileName;
        lastId++;
        reports.put(lastId, report);
        return lastId;
    }

    public Report getReport(int id) {
        return reports.get(id);
    }

    /**
     * Throws when the file cannot be made in the folder. A task that is downloading is left alone.
     */
    public void start(final int id) throws IOException {
        final Report report = reports.get(id);
        if (report.state == 2)
            return;

        new File(directory).mkdirs();
        RandomAccessFile file = new RandomAccessFile(report.filePath, "rw");
        file.setLength(report.downloaded);
        file.close();

        report.state = 2;
        report.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, report);
            }
        });
        report.worker.start();
    }

    public void pause(int id) {
        Report report = reports.get(id);
        if (report.state != 2)
            return;
        report.worker = null;
        report.state = 3;
        listener.onPause(id);
    }

    /**
     * Stops the task and forgets its bytes; the report stays readable.
     */
    public boolean delete(int id, boolean deleteFile) {
        Report report = reports.get(id);
        report.worker = null;
        report.state = 0;
        report.downloaded = 0;
        if (deleteFile)
            new File(report.filePath).delete();
        listener.onCancel(id);
        return true;
    }

    /**
     * Runs on the task's thread. Only the thread that is still the task's worker writes the file
     * and reports, so a paused or deleted task's old thread ends quietly.
     */
    private void download(final int id, final Report report) {
        final Thread self = Thread.currentThread();
        boolean connected = false;
        try {
            long done = report.downloaded;
            HttpURLConnection connection = (HttpURLConnection) new URL(report.key).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (done > 0)
                connection.setRequestProperty("Range", "bytes=" + done + "-");

            int code = connection.getResponseCode();
            if (code >= 400)
                throw new IOException("HTTP " + code + " for " + report.key);
            // Without 206 the server sends the whole file again.
            if (code != HttpURLConnection.HTTP_PARTIAL)
                done = 0;
            long length = connection.getContentLengthLong();
            final long total = length < 0 ? 0 : done + length;

            connected = true;
            post(report, self, new Runnable() {
                @Override
                public void run() {
                    report.fileSize = total;
                    listener.onStart(id);
                }
            });

            InputStream in = connection.getInputStream();
            RandomAccessFile file = new RandomAccessFile(report.filePath, "rw");
            try {
                file.setLength(done);
                file.seek(done);
                byte[] buffer = new byte[8192];
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (report.worker != self)
                        return;
                    file.write(buffer, 0, n);
                    done += n;
                    report.downloaded = done;
                    if (System.currentTimeMillis() - lastReport > 500) {
                        lastReport = System.currentTimeMillis();
                        final long bytes = done;
                        post(report, self, new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(id, total > 0 ? 100.0 * bytes / total : -1, bytes);
                            }
                        });
                    }
                }
            } finally {
                file.close();
                in.close();
                connection.disconnect();
            }

            post(report, self, new Runnable() {
                @Override
                public void run() {
                    report.worker = null;
                    report.state = 4;
                    listener.onComplete(id);
                    report.state = 5;
                    listener.onSuccess(id);
                }
            });
        } catch (final IOException e) {
            e.printStackTrace();
            final boolean started = connected;
            post(report, self, new Runnable() {
                @Override
                public void run() {
                    report.worker = null;
                    report.state = 3;
                    // a task that failed before connecting is started all the same (size unknown),
                    // as the listener shows a task, pauses and retries it only once it has started
                    if (!started)
                        listener.onStart(id);
                    if (e instanceof SocketTimeoutException)
                        listener.onStall(id);
                    listener.onPause(id);
                    listener.onConnectionLost(id);
                }
            });
        }
    }

    /**
     * Runs the callback on the main looper if the thread is then still the task's worker.
     */
    private void post(final Report report, final Thread self, final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (report.worker == self)
                    callback.run();
            }
        });
    }
}
