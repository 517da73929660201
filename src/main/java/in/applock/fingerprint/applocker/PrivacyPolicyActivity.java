/*
 * Shows the bundled privacy.htm asset in a WebView, with ads, theme and toolbar handling inherited
 * from ParentActivity.
 */
package in.applock.fingerprint.applocker;

import android.os.Bundle;
import android.webkit.WebView;

public class PrivacyPolicyActivity extends ParentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/privacy.htm");
    }
}
