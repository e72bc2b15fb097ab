/*
 * Provides a screen with a path field, a progress bar and a text label, where the download menu
 * item hands the field's text and progressHandler to Downloader. Downloader reports back through
 * the handler. Message what 1 resets the bar to a new maximum, what 2 adds a chunk and shows the
 * percentage, and what 0 shows a failure toast. When the bar reaches its maximum, the path text
 * goes to UpdateSettings.apply. Each time the activity is created it also builds an UpdateManager
 * and starts an update if one is needed.
 */
package com.example.multi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import download.Downloader;
import settings.UpdateSettings;
import update.UpdateManager;

public class MainActivity extends Activity {
    private EditText pathInput;
    private ProgressBar progressBar;
    private TextView infoView;
    /**
     * Built with the no-argument constructor during field initialization, so it runs messages on
     * the looper of the thread that creates the activity. msg.obj must be an Integer for what 1
     * and 2, or the cast throws.
     */
    private Handler progressHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int max = (Integer) msg.obj;
                    progressBar.setMax(max);
                    // A new download (or a retry) starts the bar over.
                    progressBar.setProgress(0);
                    break;
                case 2:
                    int pro = progressBar.getProgress();
                    int add = (Integer) msg.obj;
                    progressBar.setProgress(pro + add);
                    int max_ = progressBar.getMax();
                    // The percentage includes this chunk. Example: max 200, old progress 50,
                    // chunk 30 shows 40%.
                    infoView.setText("下载:" + (int) (((float) (pro + add) / max_) * 100) + "%");
                    // Only an exact match triggers apply. The path is read from the field at that
                    // moment, so any edit made during the download is what gets applied.
                    if (max_ == pro + add) {
                        updateSettings.apply(pathInput.getText().toString());
                    }
                    break;
                case 0:
                    Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private Downloader downloader;
    private UpdateSettings updateSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pathInput = findViewById(R.id.ed_path);
        progressBar = findViewById(R.id.pb);
        infoView = findViewById(R.id.tv_info);
        downloader = new Downloader(this);
        updateSettings = new UpdateSettings(this);

        // fileName is static and savePath is per instance, and both are assigned before
        // isUpdateNeeded is checked.
        UpdateManager updateManager = new UpdateManager(this);
        UpdateManager.fileName = "PrajnaChess.apk";
        updateManager.savePath = "";
        if (updateManager.isUpdateNeeded())
            updateManager.startUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /** 下载 starts downloader on the URL in ed_path, reporting to progressHandler. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.lemon.play.supertractor.R.id.action_download) {
            downloader.download(pathInput.getText().toString(), progressHandler);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
