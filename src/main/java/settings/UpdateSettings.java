package settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

import download.Downloader;

/**
 * Hands a downloaded file to the system to open (ACTION_VIEW with its type; an .apk goes to the
 * package installer).
 */
public class UpdateSettings {
    private Context context;

    public UpdateSettings(Context context) {
        this.context = context;
    }

    /**
     * Opens the file downloaded from path: a URL names the download folder + its last segment, an
     * absolute path names the file itself.
     */
    public void apply(String path) {
        File file = path.startsWith("/") ? new File(path)
                : new File(Downloader.folder(context), Uri.parse(path).getLastPathSegment());
        String name = file.getName();
        String type = name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
