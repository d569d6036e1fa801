/*
 * Sits between the payment screen and HostInteractor: each WebView event from the screen goes to
 * the interactor together with the request Bundle and the presenter itself, and the interactor
 * calls back through the HostView methods, most of which are forwarded unchanged to the
 * PaymentView. The presenter makes a few decisions of its own. Back press asks for the exit
 * dialog. Cancel either loads the page's cancel link or finishes at once. The result form read by
 * the page scripts is parsed into a result Intent. A timeout shows the expired message and then
 * finishes.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import gateway.sdk.common.PaymentUtils;
import gateway.sdk.common.SdkLog;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentPresenter implements HostView {
    private final PaymentView view;
    /**
     * The merchant's request extras. The same Bundle is given to HostInteractor at construction
     * and again with every page event, and its TriggerReturnURL flag is read when a form result
     * ends the payment.
     */
    private final Bundle params;
    private final HostInteractor interactor;

    PaymentPresenter(Context context, PaymentView view, Bundle params) {
        this.view = view;
        this.params = params;
        this.interactor = new HostInteractor(context, params);
    }

    void startPayment() {
        interactor.loadPayment(this);
    }

    void startEnrollment() {
        interactor.loadEnrollment(this);
    }

    void onPageStarted(WebView webView, String url) {
        interactor.onPageStarted(webView, url, params, this);
    }

    void onPageFinished(WebView webView, String url) {
        interactor.onPageFinished(webView, url, params, this);
    }

    void handleReturnUrl(WebView webView, String url) {
        interactor.handleReturnUrl(webView, url, params, this);
    }

    void setReturnUrlSuppressed(boolean suppressed) {
        interactor.setReturnUrlSuppressed(suppressed);
    }

    void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        interactor.onReceivedError(webView, errorCode, description, failingUrl, params, this);
    }

    void onDestroy() {
        interactor.release();
    }

    void onBackPressed() {
        view.showExitDialog();
    }

    void cancelPayment(String currentPageUrl, String cancelUrl) {
        SdkLog.debug("PaymentPresenter", "cancelPayment on " + currentPageUrl);
        // The screen hears of the cancel first in both branches. With a cancel link the payment
        // stays open on that page; without one it finishes at once with -999 and an empty raw
        // response.
        view.onPaymentCancelled();
        if (!TextUtils.isEmpty(cancelUrl)) {
            view.loadUrl(cancelUrl);
        } else {
            view.finishWithResult(-999, PaymentUtils.buildResultIntent(-999, "Buyer cancelled", ""), false);
        }
    }

    /** The result form read by the page scripts: its TxnStatus and TxnMessage end the payment. */
    void onFormResult(String json, String form) {
        if (TextUtils.isEmpty(json)) {
            view.showUnavailable();
            return;
        }
        try {
            JSONObject result = new JSONObject(json);
            String status = result.optString("TxnStatus");
            // Only a non-empty, all-digit TxnStatus ends the payment: {"TxnStatus":"1",...}
            // finishes with 1, while "pending" or a signed "-1" falls through to the failure
            // message.
            if (!TextUtils.isEmpty(status) && TextUtils.isDigitsOnly(status)) {
                int txnStatus = Integer.parseInt(status);
                Intent response = PaymentUtils.buildResultIntent(txnStatus, result.optString("TxnMessage"), json);
                // A missing TriggerReturnURL extra reads as false.
                view.finishWithResult(txnStatus, response, params.getBoolean("TriggerReturnURL"));
                return;
            }
        } catch (JSONException | NumberFormatException e) {
            SdkLog.error("PaymentPresenter", "Unreadable payment result", e);
        }
        view.showPaymentFailed();
    }

    @Override
    public void onPageLoaded() {
        view.refreshPayment();
    }

    @Override
    public void showNoConnection() {
        view.showErrorMessage();
    }

    @Override
    public void loadPaymentUrl(String url) {
        view.loadUrl(url);
    }

    @Override
    public void postEnrollmentData(String content) {
        view.postEnrollment(content);
    }

    @Override
    public void injectSupportScript(WebView webView) {
        view.injectSupportScript(webView);
    }

    @Override
    public void onReturnUrlReached(WebView webView) {
        view.injectFormScripts(webView);
    }

    @Override
    public void showPaymentExpired() {
        view.showPaymentExpired();
    }

    @Override
    public void finishWithResult(int result, Intent data, boolean keepLoading) {
        view.finishWithResult(result, data, keepLoading);
    }

    @Override
    public void onDismiss() {
        view.onDismiss();
    }

    @Override
    public void onPaymentTimeout() {
        // The expired message is shown before the -999 result, whose TxnMessage is Payment
        // expired.
        view.showPaymentExpired();
        view.finishWithResult(-999, PaymentUtils.buildResultIntent(-999, "Payment expired", ""), false);
    }

    @Override
    public void onTimerStarted() {
        SdkLog.debug("PaymentPresenter", "payment timer started");
    }

    @Override
    public void injectCancelScript(WebView webView) {
        view.injectCancelScript(webView);
    }

    @Override
    public void onSessionEnded() {
        SdkLog.debug("PaymentPresenter", "payment session ended");
    }
}
