/*
 * Drives MainActivity's download action and its update dialog in Robolectric against a local HTTP
 * server. The server serves the files map and logs each request as "path range". It answers ranged
 * requests with 206 and can cut them short. Downloads run on background threads and report back
 * through main-looper Handlers, so tests poll with waitFor. waitFor idles the looper until an
 * expected activity start, toast or row count appears.
 */
package com.example.multi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lemon.play.supertractor.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import download.Downloader;

/** The download screen against a small HTTP server with ranges, started here on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    /**
     * This is the content URI the Downloader stores its per-thread rows under, so the tests can
     * read and edit those rows directly.
     */
    private static final Uri ROWS = Uri.parse("content://djpokerup/djpokerup");
    /**
     * Maps request path to body. A path that is not in the map gets a 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized because the pool's threads log requests concurrently.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int cut = -1; // when >= 0, range replies stop after this many bytes
    private ExecutorService pool;
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Enough threads to serve the three concurrent range requests of one download.
        pool = Executors.newFixedThreadPool(6);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(ex.getRequestURI().getPath() + " " + range);
            byte[] data = files.get(ex.getRequestURI().getPath());
            if (data == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            int from = 0, to = data.length - 1, send = data.length;
            if (range != null) {
                // Expects the closed "bytes=from-to" form that Downloader sends, with both ends
                // present.
                String[] r = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(r[0]);
                to = Integer.parseInt(r[1]);
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                // For example, with cut 10000 and range 0-34133, only 10000 of the 34134 bytes are
                // written.
                send = cut >= 0 ? Math.min(cut, to - from + 1) : to - from + 1;
            }
            // The full range length is declared even when less is sent, so the client sees a body
            // that ends early.
            ex.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            OutputStream out = ex.getResponseBody();
            out.write(data, from, send);
            out.flush();
            if (send < to - from + 1) {
                throw new IOException("cut"); // the server then drops the connection
            }
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        pool.shutdownNow();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // The bytes depend on position, so a chunk written at the wrong offset makes
            // assertArrayEquals fail.
            b[i] = (byte) (i * 31 + i / 251);
        }
        return b;
    }

    /** Idles the main looper until done holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the Handler messages the download threads have posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test once the 10 s deadline passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static int rowCount(String url) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ROWS, null, "path=?", new String[]{url}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private MainActivity download(MainActivity a, String url) {
        ((EditText) a.findViewById(R.id.ed_path)).setText(url);
        a.findViewById(R.id.action_download).performClick();  // the action bar's 下载
        return a;
    }

    private static Intent nextStarted() {
        // Each call removes the intent it returns, so polling for one consumes it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void menuDownloadFillsBarAndOpensFile() throws Exception {
        // 102400 bytes split three ways gives block 34134. The ranges are 0-34133, 34134-68267 and
        // 68268-102399.
        byte[] data = bytes(100 * 1024);
        files.put("/files/data.bin", data);
        String url = base + "/files/data.bin";
        MainActivity a = download(Robolectric.buildActivity(MainActivity.class).setup().get(), url);
        ProgressBar pb = a.findViewById(R.id.pb);
        Intent[] open = new Intent[1];
        waitFor(() -> (open[0] = nextStarted()) != null);
        assertEquals(data.length, pb.getMax());
        assertEquals(data.length, pb.getProgress());
        File file = new File(Downloader.folder(a), "data.bin");
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals("下载:100%", ((TextView) a.findViewById(R.id.tv_info)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        assertEquals(Uri.fromFile(file), open[0].getData());
        assertEquals(4, requests.size()); // the length, then one range per thread
        // The rows are deleted only after all threads join, which can be after the file is opened,
        // so this waits for it.
        waitFor(() -> rowCount(url) == 0);

        // The length request gets a 404, so the download fails and a failure toast shows.
        download(a, base + "/files/missing.bin");
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void brokenDownloadResumesFromRows() throws Exception {
        byte[] data = bytes(100 * 1024);
        files.put("/big.bin", data);
        String url = base + "/big.bin";
        // Each of the three ranges stops after 10000 bytes, so each thread's row is left at 10000.
        cut = 10000;
        MainActivity a = download(Robolectric.buildActivity(MainActivity.class).setup().get(), url);
        waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        int[] done = new int[3];
        Cursor c = a.getContentResolver().query(ROWS, new String[]{"threadid", "downloadlength"},
                "path=?", new String[]{url}, null);
        assertEquals(3, c.getCount());
        while (c.moveToNext()) {
            done[c.getInt(0)] = c.getInt(1);
        }
        c.close();
        assertArrayEquals(new int[]{10000, 10000, 10000}, done);
        android.content.ContentValues same = new android.content.ContentValues();
        same.put("downloadlength", 10000);
        // An update matching the path affects 3 rows, which shows there is one row per thread for
        // this URL.
        assertEquals(3, a.getContentResolver().update(ROWS, same, "path=?", new String[]{url}));

        cut = -1;
        requests.clear();
        // The file is still there, so its rows are kept. Each thread resumes at its start plus
        // 10000; for example, thread 1 asks for bytes=44134-68267.
        download(a, url);
        waitFor(() -> nextStarted() != null);
        ProgressBar pb = a.findViewById(R.id.pb);
        assertEquals(data.length, pb.getProgress());
        assertArrayEquals(data, Files.readAllBytes(new File(Downloader.folder(a), "big.bin").toPath()));
        // Same block formula as Downloader's with three threads.
        int block = (data.length + 2) / 3;
        for (int i = 0; i < 3; i++) {
            int end = Math.min(data.length, (i + 1) * block) - 1;
            assertTrue(requests.toString(),
                    requests.contains("/big.bin bytes=" + (i * block + done[i]) + "-" + end));
        }
        waitFor(() -> rowCount(url) == 0);
    }

    @Test
    public void openingOffersNewerVersion() throws Exception {
        // That is 40967 bytes, and both sizes show as 40967 / 1024 = 40 KB.
        byte[] apk = bytes(40 * 1024 + 7);
        files.put("/up/PrajnaChess.apk", apk);
        // The test expects version 1 to offer no update here, while version 2 below does.
        files.put("/up/version.txt", "1\n".getBytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(requests.isEmpty()); // no update_url, no check

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("update_url", base + "/up").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A single version check with no Range header.
        assertEquals("[/up/version.txt null]", requests.toString());

        files.put("/up/version.txt", "2\n".getBytes());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        TextView size = dialog.findViewById(R.id.tv_info_size);
        assertNotNull(size);
        // Yes downloads the file into the download folder, and the finished .apk is opened with
        // the package-archive type.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] open = new Intent[1];
        waitFor(() -> (open[0] = nextStarted()) != null);
        assertEquals("已下载: 40KB/40KB", size.getText().toString());
        File file = new File(Downloader.folder(a), "PrajnaChess.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(Intent.ACTION_VIEW, open[0].getAction());
        assertEquals("application/vnd.android.package-archive", open[0].getType());
        assertEquals(Uri.fromFile(file), open[0].getData());
        assertFalse(dialog.isShowing());
    }
}
