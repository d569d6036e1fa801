/*
 * Screen operations the payment presenter drives: messages, page loads and posts, script
 * injection, the exit dialog and finishing with a result.
 */
package com.obsaria.sdk.payment;

import android.content.Intent;
import android.webkit.WebView;

interface PaymentView {

    void showUnavailable();

    void showErrorMessage();

    void showPaymentFailed();

    void showPaymentExpired();

    void refreshPayment();

    void loadUrl(String url);

    void onPaymentCancelled();

    void postEnrollment(String content);

    void injectFormScripts(WebView webView);

    void injectSupportScript(WebView webView);

    void injectCancelScript(WebView webView);

    void showExitDialog();

    void onDismiss();

    /**
     * PaymentPresenter passes the TriggerReturnURL flag as keepLoading for form results, and false
     * for cancel and timeout.
     */
    void finishWithResult(int result, Intent data, boolean keepLoading);
}
