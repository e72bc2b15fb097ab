package permissiondialog;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.lemon.play.supertractor.R;

/**
 * Shows the user agreement or, with "privateRule" true, the privacy policy, from the page at the
 * "url" extra.
 */
public class RuleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        boolean privateRule = getIntent().getBooleanExtra("privateRule", false);
        setTitle(privateRule ? "隐私政策" : "用户协议");
        WebView webView = findViewById(R.id.web);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
