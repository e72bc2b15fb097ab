package download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL in a few threads with HTTP ranges. Each thread's progress is a row (path,
 * threadid, downloadlength) of DownloadProvider, so a broken download resumes where each thread
 * stopped; the rows go once the file is whole. The handler gets what 1 (total length), 2 (bytes of
 * one chunk) and 0 (failure), obj an Integer.
 */
public class Downloader {
    private static final Uri URI = Uri.parse("content://djpokerup/djpokerup");
    private static final int THREADS = 3;
    private Context context;

    public Downloader(Context context) {
        this.context = context;
    }

    /** The app's download folder. */
    public static File folder(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Downloads url into the download folder, off the main thread. */
    public void download(String url, Handler handler) {
        download(url, folder(context), handler);
    }

    /** Downloads url into dir under the URL's last path segment, off the main thread. */
    public void download(final String url, final File dir, final Handler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    dir.mkdirs();
                    fetch(url, new File(dir, Uri.parse(url).getLastPathSegment()), handler);
                } catch (Exception e) {
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    /** Splits the file among the threads, each resuming from its row, and waits for them. */
    private void fetch(final String url, final File file, final Handler handler) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int total = conn.getResponseCode() == 200 ? conn.getContentLength() : -1;
        conn.disconnect();
        if (total <= 0) {
            throw new IOException("no file at " + url);
        }
        if (!file.exists()) {
            context.getContentResolver().delete(URI, "path=?", new String[]{url});
        }
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(total);
        raf.close();
        final int[] done = readRows(url);
        handler.obtainMessage(1, total).sendToTarget();
        int resumed = 0;
        for (int d : done) {
            resumed += d;
        }
        if (resumed > 0) {
            handler.obtainMessage(2, resumed).sendToTarget();
        }
        final int block = (total + THREADS - 1) / THREADS;
        final boolean[] failed = new boolean[1];
        Thread[] threads = new Thread[THREADS];
        for (int i = 0; i < THREADS; i++) {
            final int id = i;
            final int end = Math.min(total, (i + 1) * block) - 1;
            threads[i] = new Thread() {
                @Override
                public void run() {
                    try {
                        part(url, file, id, id * block, done[id], end, handler);
                    } catch (Exception e) {
                        failed[0] = true;
                    }
                }
            };
            threads[i].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        if (failed[0]) {
            throw new IOException("broken download of " + url);
        }
        context.getContentResolver().delete(URI, "path=?", new String[]{url});
    }

    /** Bytes each thread has done for url; new rows at 0 when there are none (or no file). */
    private int[] readRows(String url) {
        ContentResolver resolver = context.getContentResolver();
        int[] done = new int[THREADS];
        Cursor c = resolver.query(URI, new String[]{"threadid", "downloadlength"}, "path=?",
                new String[]{url}, null);
        boolean found = c.getCount() > 0;
        while (c.moveToNext()) {
            done[c.getInt(0)] = c.getInt(1);
        }
        c.close();
        if (!found) {
            for (int i = 0; i < THREADS; i++) {
                ContentValues values = new ContentValues();
                values.put("path", url);
                values.put("threadid", i);
                values.put("downloadlength", 0);
                resolver.insert(URI, values);
            }
        }
        return done;
    }

    /** Fetches start + done .. end into file, recording done in the thread's row after each read. */
    private void part(String url, File file, int id, int start, int done, int end, Handler handler)
            throws IOException {
        if (start + done > end) {
            return;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("Range", "bytes=" + (start + done) + "-" + end);
        if (conn.getResponseCode() != 206) {
            throw new IOException("no range from " + url);
        }
        InputStream in = conn.getInputStream();
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(start + done);
        ContentValues values = new ContentValues();
        String[] args = {url, String.valueOf(id)};
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = in.read(buf)) != -1) {
                raf.write(buf, 0, n);
                done += n;
                values.put("downloadlength", done);
                context.getContentResolver().update(URI, values, "path=? and threadid=?", args);
                handler.obtainMessage(2, n).sendToTarget();
            }
        } finally {
            raf.close();
            in.close();
        }
        if (start + done <= end) {
            throw new IOException("cut off: " + url);
        }
    }
}
