/*
 * Hosts the payment or e-mandate web flow in a WebView and returns its outcome to the calling
 * activity. onCreate reads and normalizes the intent extras, then either sends card payments to
 * CardEntryActivity and resumes in onActivityResult, or builds the presenter and starts the
 * payment or enrollment at once. PaymentWebViewClient forwards page events to the presenter, swaps
 * the merchant return page for a bundled asset and opens certain links in other apps. Injected
 * scripts report back through JsBridge, whose form contents and cancel link feed the presenter and
 * the exit dialog.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import gateway.sdk.common.BaseWebActivity;
import gateway.sdk.common.PaymentUtils;
import gateway.sdk.common.SdkLog;
import gateway.sdk.ui.resources.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class PaymentActivity extends BaseWebActivity implements PaymentView {
    /**
     * Set by onPaymentCancelled and never cleared; from then on onPageFinished drops every page.
     */
    private boolean interrupted = false;

    private Bundle paymentParams;

    /**
     * Stored normalized from handleBundle onward and compared with each requested URL by both
     * shouldInterceptRequest overloads.
     */
    private String merchantReturnUrl = "";

    /**
     * Last URL that finished loading while not interrupted; sent with cancelUrl when the user
     * confirms exit.
     */
    private String currentPageUrl = "";

    /**
     * Filled from the page's acancel link via JsBridge.getCancelURL and kept on pages without that
     * link.
     */
    private String cancelUrl = "";
    /**
     * Maps each input name to its value in the first form, walking from last to first, so with
     * duplicate names the earliest input wins: a=1 then a=2 gives {"a":"1"}. Returns an empty
     * string when there is no form.
     */
    String jsConvertFormToJson = "function convertFormToJson() {" +
            "if (typeof document.forms[0] != \"undefined\") {" +
            "var inputs = document.forms[0].getElementsByTagName('input');" +
            "var resultObj = {};" +
            "for (var i = inputs.length - 1; i >= 0; i--) {" +
            "resultObj[inputs[i].name] = inputs[i].value;" +
            "}" +
            "return JSON.stringify(resultObj);" +
            "} return ''}";

    /**
     * Ignores its formName argument and returns the first form's inner HTML, or an empty string.
     */
    String jsGetFormContentByForm = "function getFormContent(formName) {" +
            "var form = document.forms[0];" +
            "if (typeof form != \"undefined\") {" +
            "return form.innerHTML;" +
            "}" +
            "return '';}";

    /**
     * Same function name as above, but finds the first element whose name attribute matches.
     */
    String jsGetFormContentByName = "function getFormContent(formName) {" +
            "var form = document.getElementsByName(formName)[0];" +
            "if (typeof form != \"undefined\") {" +
            "return form.innerHTML;" +
            "}" +
            "return '';}";

    /**
     * Indexes document.forms by name instead of taking the first form.
     */
    String jsConvertFormToJsonByName = "function convertFormToJson(formName) {" +
            "if (typeof document.forms[formName] != \"undefined\") {" +
            "var inputs = document.forms[formName].getElementsByTagName('input');" +
            "var resultObj = {};" +
            "for (var i = inputs.length - 1; i >= 0; i--) {" +
            "resultObj[inputs[i].name] = inputs[i].value;" +
            "}" +
            "return JSON.stringify(resultObj);" +
            "} return ''}";

    /**
     * Sends the href of the element with id acancel to getCancelURL; does nothing when that
     * element is absent.
     */
    String jsCancelUrlScript = "javascript:if (document.getElementById(\"acancel\") !== null)" +
            " { window.HtmlViewer.getCancelURL(document.getElementById(\"acancel\").href) };";
    /**
     * Only defines onLoadJs; multiple-window support changes only when the page itself calls it.
     */
    String jsSupportScript = "javascript: function onLoadJs(isSupport) { window.HtmlViewer.closeSupportMultipleWindow(isSupport); }";

    /**
     * When false, the client intercepts requests to the merchant return URL and serves the bundled
     * page instead.
     */
    private boolean triggerReturnUrl;

    String exitTitle = "";
    String exitMessage = "";

    /**
     * True when the card screen opened first; the presenter then exists only after
     * onActivityResult.
     */
    private boolean cardEntryLaunched = false;

    /**
     * True only when PaymentGateway equals one fixed URL, ignoring case; it sets the initial
     * multiple-window support and picks which set of wallet links shouldOverrideUrlLoading
     * matches.
     */
    private boolean multipleWindowsEnabled = false;
    /**
     * Both e-mandate flags are set only on the direct path, so they stay false after card entry.
     */
    private boolean isEmandate = false;
    private boolean isEmandateProduction = false;

    PaymentPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        paymentParams = intent.getExtras();
        // PaymentGateway is dereferenced directly, as are Amount and TokenType in normalizeBundle,
        // so these extras must be present.
        multipleWindowsEnabled =paymentParams.getString("PaymentGateway").equalsIgnoreCase("https://securepay.paygate.example/ipg/payment.aspx");
        boolean cardEntryEnabled = paymentParams.getBoolean("cardPageEnabled");
        String paymentType = paymentParams.getString("PymtMethod");
        String txnType = paymentParams.getString("TransactionType");

        // The bundle is changed in place before the branch, so the card screen and the presenter
        // both see the formatted values.
        normalizeBundle();

        // Card entry is used only for method cc, in any case, with cardPageEnabled set.
        if (cardEntryEnabled && paymentType.equalsIgnoreCase("cc")) {
            openCardEntry(paymentParams, this);
            cardEntryLaunched = true;
        } else {
            isEmandate = txnType.equalsIgnoreCase("emandate01");
            isEmandateProduction = paymentParams.getString("eMandateGateway")
                    .equalsIgnoreCase("https://secure2pay.gatewayhost.example/eMandateAPI/eMandate/Enrollment");
            handleBundle(paymentParams);
        }
    }

    /**
     * Shared by onCreate and onActivityResult; presenter, WebView and exit texts are all ready
     * before the flow starts.
     */
    private void handleBundle(Bundle bundle) {
        presenter = new PaymentPresenter(this, this, bundle);
        configureWebView();

        exitTitle = bundle.getString("ExitTitle");
        exitMessage = bundle.getString("ExitMessage");
        triggerReturnUrl = bundle.getBoolean("TriggerReturnURL");
        merchantReturnUrl = PaymentUtils.normalizeReturnUrl(bundle.getString("MerchantReturnURL"));
        // TextUtils.isEmpty also covers a missing extra, so null or empty texts fall back to the
        // resource defaults.
        if (TextUtils.isEmpty(exitTitle)) {
            exitTitle = getResources().getString(R.string.exit_title_default);
        }
        if (TextUtils.isEmpty(exitMessage)) {
            exitMessage = getResources().getString(R.string.exit_message_default);
        }
        // Because isEmandate is false after card entry, a bundle returned from that screen always
        // starts a payment.
        if (isEmandate) {
            presenter.startEnrollment();
        } else {
            presenter.startPayment();
        }
    }

    private void configureWebView() {
        getWebView().setWebViewClient(new PaymentWebViewClient());

        // Exposed as window.HtmlViewer, the name every injected script calls.
        getWebView().addJavascriptInterface(
                new JsBridge(), "HtmlViewer");
        // Pinch zoom is allowed while the on-screen zoom buttons stay hidden.
        getWebView().getSettings().setBuiltInZoomControls(true);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setDisplayZoomControls(false);
        // Initial value only; closeSupportMultipleWindow can change it later.
        getWebView().getSettings().setSupportMultipleWindows(multipleWindowsEnabled);
    }


    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    private void normalizeBundle() {
        // An English-locale format with pattern 0.00 always gives a dot and two decimals without
        // grouping: 10 becomes 10.00 and 1234.5 becomes 1234.50.
        DecimalFormat amountFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);

        amountFormat.applyPattern("0.00");
        // An empty amount is left as it is; a non-numeric one makes parseDouble throw.
        if (paymentParams.getString("Amount").length() > 0) {
            String newamount = amountFormat.format(Double.parseDouble(paymentParams.getString("Amount")));
            paymentParams.putString("Amount", newamount);
        }

        // Only for TokenType SOP with a non-empty Token is an empty CustIP filled from PaymentID.
        if (paymentParams.getString("TokenType").equalsIgnoreCase("SOP") &&
                !paymentParams.getString("Token").isEmpty()) {

            if (paymentParams.getString("CustIP").isEmpty()) {
                paymentParams.putString("CustIP", paymentParams.getString("PaymentID"));
            }
        }
        if (paymentParams.getBoolean("CustConsent")) {
            paymentParams.putString("CustOCP", "ON");
            paymentParams.putString("PMEntry", "1");
        }
    }

    private void openCardEntry(Bundle bundle, Activity activity) {
        Intent intent = new Intent(activity, CardEntryActivity.class);
        intent.putExtras(bundle);
        // onActivityResult looks only at the result code, not at request code 322.
        activity.startActivityForResult(intent, 322);
    }

    /**
     * E-mandate pages produce two getResult calls, one for the first form and one for
     * frmProcessPayment; other pages produce only the second.
     */
    private void runFormScripts(WebView webView) {

        if (isEmandate) { //runs if emandate
            webView.loadUrl("javascript: " +
                    jsConvertFormToJson + ";" +
                    jsGetFormContentByForm + ";window.HtmlViewer.getResult(" +
                    "convertFormToJson(), getFormContent())");
        }

        // Each javascript: URL defines its functions and calls them in the same string, so the
        // same-named functions from the script above do not affect this call.
        webView.loadUrl("javascript: " + jsConvertFormToJsonByName + ";" +
                jsGetFormContentByName + ";window.HtmlViewer.getResult(" +
                "convertFormToJson('frmProcessPayment'), getFormContent('frmProcessPayment'))");
        webView.clearCache(true);
    }

    private void runCancelScript(WebView webView) {
        webView.loadUrl(jsCancelUrlScript);
    }

    private void runFormScriptsSafely(final WebView webView) {
        // WebView calls belong on the main thread; off it the work is posted, and the posted task
        // uses getWebView() rather than the passed view.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SdkLog.info("PaymentActivity", "Run js w/d thread");
            runFormScripts(webView);
        } else {
            SdkLog.info("PaymentActivity", "Run js In thread");
            webView.post(new Runnable() {
                @Override
                public void run() {

                    runFormScripts(getWebView());
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLog.debug("PaymentActivity", "Payment Activity-onActivityResult: " + requestCode);
        // Any result other than -999 restarts the flow with the extras returned by the card
        // screen; -999 is passed back to the caller with the same data.
        if (resultCode != -999) {
            handleBundle(data.getExtras());
        } else {
            setResult(-999, data);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // On the card path the presenter may not exist yet, hence the null check there.
        if (!cardEntryLaunched) {
            presenter.onDestroy();
        } else {
            getWebView().clearCache(true);
            if (presenter != null) {
                presenter.onDestroy();
            }
        }
    }

    @Override
    public void showUnavailable() {
        Toast.makeText(this, R.string.loading_failed_generic, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorMessage() {
        Toast.makeText(this, R.string.connection_refused_generic, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showPaymentFailed() {
        Toast.makeText(this, R.string.unable_to_process_payment_generic, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showPaymentExpired() {
        Toast.makeText(this, "Payment expired.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void refreshPayment() {
        showWebView();
    }

    @Override
    public void loadUrl(final String url) {
        getWebView().loadUrl(url);
    }

    @Override
    public void onPaymentCancelled() {
        // Set before the message appears, so page finishes that arrive later are ignored.
        interrupted = true;
        showMessageView();
        getMessageView().setText(R.string.payment_cancelled);

    }

    @Override
    public void postEnrollment(String content) {
        // The flag picks one of two endpoints; the body is the content encoded with the platform
        // default charset.
        String urlLocation = isEmandateProduction ? "https://pay.paygate.example/eMandateAPI/eMandate/Enrollment" : "https://secure2pay.gatewayhost.example/eMandateAPI/eMandate/Enrollment";
        getWebView().postUrl(urlLocation, content.getBytes());
    }

    @Override
    public void injectFormScripts(WebView webView) {
        runFormScriptsSafely(webView);
    }

    @Override
    public void injectSupportScript(WebView webView) {
        webView.loadUrl(jsSupportScript);
    }

    @Override
    public void injectCancelScript(WebView webView) {
        runCancelScript(webView);
    }


    @Override
    public void showExitDialog() {
        // Not cancelable, so only the two buttons close it; Cancel only logs.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        alertDialog.setTitle(exitTitle);
        alertDialog.setMessage(exitMessage);
        alertDialog.setCancelable(false);

        String okMsg = "Exit";
        String cancelMsg = "Cancel";


        // on pressing cancel button
        DialogInterface.OnClickListener onCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SdkLog.debug("PaymentActivity", "onCancel back confirmation : ");
            }
        };

        // on pressing exit button
        DialogInterface.OnClickListener onPositiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields are read when Exit is tapped, so the latest page values are sent.
                presenter.cancelPayment(currentPageUrl, cancelUrl);
            }
        };

        alertDialog.setPositiveButton(okMsg, onPositiveListener);
        alertDialog.setNegativeButton(cancelMsg, onCancelListener);

        alertDialog.create().show();
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void finishWithResult(int result, Intent data, boolean keepLoading) {

        SdkLog.debug("PaymentActivity", "finish: " + keepLoading);
        // With keepLoading true the WebView keeps loading while the activity finishes; otherwise
        // loading is stopped on the main thread, directly or by posting.
        if (!keepLoading) {

            if (Looper.myLooper() == Looper.getMainLooper()) {
                getWebView().stopLoading();
            } else {
                getWebView().post(new Runnable() {
                    @Override
                    public void run() {

                        getWebView().stopLoading();
                    }
                });
            }
        }
        setResult(result, data);
        this.finish();
    }

    private class PaymentWebViewClient extends WebViewClient {

        private WebResourceResponse buildResponse(InputStream content) {
            return new WebResourceResponse("text/html", "UTF-8", content);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SdkLog.debug("PaymentActivity", "onPageFinished: " + url);
            SdkLog.debug("PaymentActivity", "onPageFinished: interrupt:" + interrupted);
            // After cancellation the URL is not recorded and the presenter is not told.
            if (interrupted) return;

            currentPageUrl = url;
            presenter.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Suppression is switched on for every request before the match, even when the URL is
            // not the return URL.
            presenter.setReturnUrlSuppressed(true);
            // A matching return URL goes to the presenter and is answered with the bundled
            // sdk.html, so the merchant page is never fetched.
            if (!triggerReturnUrl && PaymentUtils.normalizeUrl(request.getUrl().toString()).contains(PaymentUtils.normalizeUrl(merchantReturnUrl))) {
                presenter.handleReturnUrl(view, request.getUrl().toString());
                return loadSdkPage();
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Matches the same way but answers only with a plain In progress... page and does not
            // notify the presenter.
            if (!triggerReturnUrl && PaymentUtils.normalizeUrl(url).contains(PaymentUtils.normalizeUrl(merchantReturnUrl))) {
                return buildResponse(new StringBufferInputStream("In progress..."));
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // When multipleWindowsEnabled is false, a second set of links replaces all four; a URL
            // containing any of them opens in another app via ACTION_VIEW and the WebView does not
            // load it.
            String airpayMyWallet = "https://wsa.wallet.airpay.com.my/universal-link/wallet/pay?deep_and_deferred=1";
            String airpayIdWallet = "https://wsa.wallet.airpay.co.id/universal-link/wallet/pay?deep_and_deferred=1";
            String airpayPhWallet = "https://wsa.wallet.airpay.com.ph/universal-link/wallet/pay?deep_and_deferred=1";
            String airpayThWallet = "https://pay.airpay.in.th/h5pay/pay?type=start";
            if (!multipleWindowsEnabled) {
                airpayMyWallet = "https://wsa.uat.wallet.airpay.com.my/universal-link/wallet/pay?deep_and_deferred=1";
                airpayIdWallet = "https://wsa.uat.wallet.airpay.co.id/universal-link/wallet/pay?deep_and_deferred=1";
                airpayPhWallet = "https://wsa.uat.wallet.airpay.com.ph/universal-link/wallet/pay?deep_and_deferred=1";
                airpayThWallet = "https://pay.uat.airpay.in.th/h5pay/pay?type=start";
            }
            String[] wallets = new String[]{airpayMyWallet, airpayIdWallet, airpayPhWallet, airpayThWallet};
            for (String wallet : wallets) {
                if (url.contains(wallet)) {
                    Context context = view.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                    return true;
                }
            }
            // The terms page must match exactly, not as a substring.
            if (url.equals("https://paygate.example/terms-condition/")) {
                Context context = view.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("PaymentActivity", "onPageStarted: PAGE STARTED");
            // Unlike onPageFinished, page starts reach the presenter even after cancellation.
            presenter.onPageStarted(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            SdkLog.info("PaymentActivity", "onReceivedError: " + errorCode + ":: description: " + description);
            // Every error is forwarded; the presenter decides which ones end the screen.
            presenter.onReceivedError(view, errorCode, description, failingUrl);
        }

        private WebResourceResponse loadSdkPage() {
            try {
                // Served as UTF-8 HTML; if the asset cannot be opened, returning null lets the
                // WebView load the original request.
                return buildResponse(getAssets().open("sdk.html"));
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Its methods are called from page JavaScript on a thread other than the main one.
     */
    public class JsBridge {

        @JavascriptInterface
        public void closeSupportMultipleWindow(final boolean isSupport) {
            // WebView settings are changed on the UI thread, hence the hop.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getWebView().getSettings().setSupportMultipleWindows(isSupport);
                    SdkLog.debug("PaymentActivity", "closeSupportMultipleWindow: " + isSupport);
                }
            });

        }

        @JavascriptInterface
        public void getResult(String json, String form) {
            SdkLog.debug("PaymentActivity", "content read: " + json + " content " + form);
            // Either string may be empty when no form is found; both go to the presenter
            // unchanged, still off the main thread.
            presenter.onFormResult(json, form);
        }

        @JavascriptInterface
        public void getCancelURL(String form) {
            SdkLog.debug("PaymentActivity", "cancelURL read: " + form);
            // Overwritten on every page that has the acancel link.
            cancelUrl = form;
        }
    }
}
