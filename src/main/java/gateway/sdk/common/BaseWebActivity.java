/*
 * Builds its layout in code: a JavaScript-enabled WebView and a padded TextView stacked in one
 * FrameLayout. Subclasses reach both through the getters and switch between them with the two show
 * methods, each of which makes one view visible and hides the other.
 */
package gateway.sdk.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

/** An Activity that shows the gateway's pages in a WebView, or a message in their place. */
public class BaseWebActivity extends Activity {
    private WebView webView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        messageView = new TextView(this);
        messageView.setPadding(48, 48, 48, 48);
        FrameLayout content = new FrameLayout(this);
        content.addView(webView);
        content.addView(messageView);
        setContentView(content);
        // Without this call both views would be visible, with the message view drawn over the page
        // because it was added last.
        showWebView();
    }

    public WebView getWebView() {
        return webView;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public void showWebView() {
        webView.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);
    }

    public void showMessageView() {
        messageView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
    }
}
