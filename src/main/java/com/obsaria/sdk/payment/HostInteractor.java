/*
 * Drives the payment WebView for a HostView: it builds the gateway URL once at construction, then
 * reacts to the page start, finish and error callbacks passed to it. Page starts are matched
 * against the merchant approval, unapproval and return URLs, and a return URL with a numeric
 * TxnStatus ends the screen with that status. Page finishes start a single countdown timer and
 * inject scripts. The timerActive and returnUrlSuppressed flags carry state from one callback to
 * the next.
 */
package com.obsaria.sdk.payment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gateway.sdk.common.PaymentUtils;
import gateway.sdk.common.SdkConfig;
import gateway.sdk.common.SdkLog;
import gateway.sdk.common.mvp.Interactor;

public class HostInteractor implements Interactor<HostView> {
    private final Bundle params;
    private final Context context;

    private final SdkConfig sdkConfig;
    private final String paymentUrl;
    private boolean triggerReturnUrl;
    private CountDownTimer countDownTimer;
    private boolean timerActive = false;

    private boolean returnUrlSuppressed = false;

    public HostInteractor(final Context context, final Bundle requestParams) {
        this.context = context;
        this.params = requestParams;

        sdkConfig = SdkConfig.getInstance();
        // Computed once here and reused by every loadPayment call.
        paymentUrl = sdkConfig.getPaymentUrl(context, params);
        // Passed to the view as the keepLoading flag of finishWithResult when a return URL yields
        // a result.
        triggerReturnUrl = params.getBoolean("TriggerReturnURL");
    }

    @Override
    public void handleReturnUrl(WebView webView, String url, Bundle requestParams, HostView hostView) {
        // Both URLs go through PaymentUtils.normalizeUrl and the match is a substring test, so a
        // return URL followed by extra path or query text still matches.
        if (PaymentUtils.normalizeUrl(url).contains(PaymentUtils.normalizeUrl(requestParams.getString("MerchantReturnURL")))) {

            Uri uri = Uri.parse(url);
            // isDigitsOnly rejects signs and decimal points, so TxnStatus=-1 or 1.5 skips the
            // result path and falls through to onReturnUrlReached, as does a URL with no query or
            // an empty status.
            if (uri.getEncodedQuery() != null && !TextUtils.isEmpty(uri.getQueryParameter("TxnStatus")) && TextUtils.isDigitsOnly(uri.getQueryParameter("TxnStatus"))) {
                try {
                    SdkLog.debug("HostInteractor", "beforePageStarted: Query params exist");

                    // A digits-only value can still overflow int (for example 9999999999), which
                    // throws here, is caught below and falls through to onReturnUrlReached.
                    int status = Integer.parseInt(uri.getQueryParameter("TxnStatus"));
                    // The intent carries the status, TxnMessage (null when absent) and the whole
                    // query string; ?TxnStatus=0&TxnMessage=OK finishes with status 0.
                    Intent response = PaymentUtils.buildResultIntent(status, uri.getQueryParameter("TxnMessage"), PaymentUtils.getQueryString(uri));
                    hostView.finishWithResult(status, response, triggerReturnUrl);
                    // Returning here means a parsed result never also triggers onReturnUrlReached.
                    return;

                } catch (NumberFormatException nfe) {
                    SdkLog.error("HostInteractor", "TxnStatus is not numerical ", nfe);
                }
            } else {
                SdkLog.debug("HostInteractor", "Got return url ");
            }
            hostView.onReturnUrlReached(webView);
        }
    }


    @Override
    public void loadEnrollment(HostView hostView) {
        hostView.postEnrollmentData(PaymentUtils.buildEnrollmentData(context, params));
    }

    @Override
    public void release() {
        // Stops a pending countdown so onPaymentTimeout cannot fire after release.
        cancelTimer();
    }


    @Override
    public void setReturnUrlSuppressed(boolean val) {
        returnUrlSuppressed = val;
    }

    @Override
    public void onPageFinished(WebView webView, String url, Bundle requestParams, HostView hostView) {
        SdkLog.debug("HostInteractor", "onPageFinished: " + url);
        hostView.onPageLoaded();
        // Bundle.getInt gives 0 for a missing key, and 0 passes the > -1 test, so only -1 or lower
        // disables the timer.
        int timeOut = requestParams.getInt("PaymentTimeOut");
        // timerActive keeps later page finishes from starting a second timer; it clears only on
        // timeout or cancel, after which the next finish starts a new one.
        if (timeOut > -1 && !timerActive) {
            startTimer(timeOut, hostView);
        }
        // Only the part before the first '?' is checked, ignoring case; the script depends on the
        // page defining a $ selector function.
        if (url.toLowerCase().split("\\?")[0].contains("payment.aspx")) {
            webView.loadUrl("javascript: (function a(){$(\'a[href*=inputFieldsQRPay]\').remove();})();");
        }
        hostView.injectCancelScript(webView);
        hostView.injectSupportScript(webView);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bundle requestParams, HostView hostView) {
        SdkLog.debug("HostInteractor", "onPageStarted:" + url);
        // These use raw substring matching without normalization, and both checks plus
        // handleReturnUrl can match one URL, so onReturnUrlReached may be called several times per
        // page start.
        if (!TextUtils.isEmpty(requestParams.getString("MerchantApprovalURL"))) {
            if (url.contains(requestParams.getString("MerchantApprovalURL"))) {
                SdkLog.debug("HostInteractor", "Got approval url ");
                hostView.onReturnUrlReached(webView);
            }
        }
        if (!TextUtils.isEmpty(requestParams.getString("MerchantUnApprovalURL"))) {
            if (url.contains(requestParams.getString("MerchantUnApprovalURL"))) {
                SdkLog.debug("HostInteractor", "Got unapproval url ");
                hostView.onReturnUrlReached(webView);
            }
        }
        // Once set true, return URL matching here stays off until setReturnUrlSuppressed(false);
        // the approval checks above still run.
        if (!returnUrlSuppressed) {
            handleReturnUrl(webView, url, requestParams, hostView);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl, Bundle params, HostView hostView) {
        // Only SSL handshake failures end the screen here; this method ignores every other error
        // code.
        if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            SdkLog.info("HostInteractor", "SSL handshake error");
            // keepLoading is false, the message is errorCode:description and the query string is
            // empty.
            hostView.finishWithResult(-6767, PaymentUtils.buildResultIntent(-6767, errorCode + ":" + description, ""), false);

        }
    }

    @Override
    public void loadPayment(HostView hostView) {
        // Without a network the view shows its no-connection state and nothing is requested.
        if (!PaymentUtils.isNetworkAvailable(context)) {
            hostView.showNoConnection();
            return;
        }
        hostView.loadPaymentUrl(PaymentUtils.buildRequestUrl(context, params, paymentUrl));
    }

    public void startTimer(final int seconds, final HostView hostView) {
        // Duration is seconds times 1000 ms with one-second ticks that only log; 90 gives 90000
        // ms.
        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                SdkLog.debug("HostInteractor", "onTick():: payment timer");
            }

            @Override
            public void onFinish() {

                SdkLog.debug("HostInteractor", "goFinish():: payment timer");
                hostView.onPaymentTimeout();
                timerActive = false;
            }

        };
        hostView.onTimerStarted();
        SdkLog.debug("HostInteractor", "payment time-out started");
        countDownTimer.start();
        timerActive=true;
    }

    public void cancelTimer() {
        // countDownTimer is null until the first startTimer, so cancelling before any page finish
        // does nothing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            timerActive = false;
        }
    }
}
