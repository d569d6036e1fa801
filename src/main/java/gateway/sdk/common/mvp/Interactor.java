/*
 * Loads a payment or enrollment and handles WebView page events for a screen of type V. Each event
 * call carries the request Bundle and the view to call back. The shown presenter calls release
 * from onDestroy.
 */
package gateway.sdk.common.mvp;

import android.os.Bundle;
import android.webkit.WebView;

public interface Interactor<V extends BaseView> {

    void loadPayment(V view);

    void loadEnrollment(V view);

    void onPageStarted(WebView webView, String url, Bundle requestParams, V view);

    void onPageFinished(WebView webView, String url, Bundle requestParams, V view);

    void handleReturnUrl(WebView webView, String url, Bundle requestParams, V view);

    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle params, V view);

    void setReturnUrlSuppressed(boolean val);

    void release();
}
