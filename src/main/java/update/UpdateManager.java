package update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.multi.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import download.Downloader;
import settings.UpdateSettings;

/**
 * Checks the update URL (default SharedPreferences key update_url) for a newer version code in
 * version.txt and offers to download and install fileName from there.
 */
public class UpdateManager {
    public static String fileName;
    /** Folder the update goes to; "" = the download folder. */
    public String savePath;
    private Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /** The update URL, or null when none is set. */
    private String updateUrl() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("update_url", null);
    }

    /** True when update_url/version.txt, read off the main thread, is above this app's version. */
    public boolean isUpdateNeeded() {
        final String url = updateUrl();
        if (url == null || url.isEmpty()) {
            return false;
        }
        FutureTask<Integer> task = new FutureTask<>(() -> {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(url + "/version.txt").openStream()));
            try {
                return Integer.parseInt(in.readLine().trim());
            } finally {
                in.close();
            }
        });
        new Thread(task).start();
        try {
            int current = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            return task.get(5, TimeUnit.SECONDS) > current;
        } catch (Exception e) {
            return false;
        }
    }

    /** Offers the update; yes downloads it, shows the size done and then hands it on. */
    public void startUpdate() {
        View view = LayoutInflater.from(context).inflate(R.layout.updiglog, null);
        final TextView sizeView = view.findViewById(R.id.tv_info_size);
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("发现新版本")
                .setView(view).setPositiveButton("更新", null).setNegativeButton("以后再说", null)
                .show();
        final Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Set here so that yes keeps the dialog open while tv_info_size shows the progress.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yes.setEnabled(false);
                final String url = updateUrl() + "/" + fileName;
                final File dir = savePath.isEmpty() ? Downloader.folder(context) : new File(savePath);
                new Downloader(context).download(url, dir, new Handler(Looper.getMainLooper()) {
                    private int max;
                    private int done;

                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            max = (Integer) msg.obj;
                            done = 0;
                        } else if (msg.what == 2) {
                            done += (Integer) msg.obj;
                            sizeView.setText("已下载: " + done / 1024 + "KB/" + max / 1024 + "KB");
                            if (done == max) {
                                dialog.dismiss();
                                new UpdateSettings(context).apply(savePath.isEmpty() ? url
                                        : new File(dir, fileName).getAbsolutePath());
                            }
                        } else {
                            sizeView.setText("下载失败");
                            yes.setEnabled(true);
                        }
                    }
                });
            }
        });
    }
}
