/*
 * Callbacks the interactor drives on its screen: script injection into the WebView, return URL
 * arrival, timer start and timeout, and ending with a result.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.WebView;

import gateway.sdk.common.mvp.BaseView;

interface HostView extends BaseView {

    void injectSupportScript(WebView webView);


    void onReturnUrlReached(WebView webView);

    void showPaymentExpired();

    void finishWithResult(int result, Intent data, boolean keepLoading);

    void onDismiss();

    void onPaymentTimeout();

    void onTimerStarted();

    void injectCancelScript(WebView webView);

    void onSessionEnded();
}
