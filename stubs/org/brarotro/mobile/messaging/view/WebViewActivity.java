/* Stand-in for the push-messaging SDK (its maker's library is not to be fetched): written from the app's calls. */
package org.brarotro.mobile.messaging.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Plain stand-in: a WebView that loads the "ib_webview_url" extra. */
public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("ib_webview_url"));
    }
}
