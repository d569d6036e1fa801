/*
 * Robolectric tests that drive PaymentActivity as a merchant would. Each test starts it from
 * request() plus extra extras, then calls its WebViewClient and the JsBridge registered as
 * HtmlViewer directly. Outcomes are read from the shadow WebView's last loaded URL, the latest
 * toast, started Intents, and the result code and TxnMessage. Nothing leaves the test process:
 * page loads are only recorded by the shadow.
 */
package com.obsaria.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * Base gateway page. Tests check that loaded URLs start with it, and pass it to page callbacks
     * as the current page.
     */
    static final String GATEWAY = "https://gateway.test/ipg/payment.aspx";
    /**
     * Expected back as the MerchantReturnURL query field, and used as the page whose arrival ends
     * the payment.
     */
    static final String RETURN_URL = "https://merchant.test/return";

    /** The extras a merchant passes for a plain hosted payment. */
    static Intent request() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
        // All values are strings. Amount 10.5 is expected to come out as 10.50. TokenType, Token
        // and CustIP start empty.
        String[][] extras = {{"PaymentGateway", GATEWAY}, {"PymtMethod", "ANY"}, {"TransactionType", "SALE"},
                {"Amount", "10.5"}, {"TokenType", ""}, {"Token", ""}, {"CustIP", ""}, {"PaymentID", "PAY-1"},
                {"eMandateGateway", ""}, {"MerchantReturnURL", RETURN_URL}, {"ServiceID", "SID"},
                {"CustEmail", "buyer@example.com"}, {"CustPhone", "0123456789"}, {"Password", "secret"}};
        for (String[] extra : extras) {
            intent.putExtra(extra[0], extra[1]);
        }
        // An int extra, unlike the rest; paymentExpiresAfterItsTimeout replaces it with 30.
        return intent.putExtra("PaymentTimeOut", -1);
    }

    private PaymentActivity activity;

    private PaymentActivity start(Intent intent) {
        activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        return activity;
    }

    private WebView webView() {
        return activity.getWebView();
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private PaymentActivity.JsBridge bridge() {
        // Looked up by the same name that injected scripts call as window.HtmlViewer.
        return (PaymentActivity.JsBridge) shadowOf(webView()).getJavascriptInterface("HtmlViewer");
    }

    /**
     * Requires the activity to be finishing, so it also proves the payment ended.
     */
    private void assertResult(int code, String message) {
        assertTrue(activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
        assertEquals(message, shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    /**
     * The amount passes through unchanged. SOP token with CustConsent gives CustOCP ON and PMEntry
     * 1, and the empty CustIP is expected to carry the PaymentID value. Password never reaches the
     * query, as appendRequestFields skips that key.
     */
    @Test
    public void hostedPaymentLoadsTheGatewayRequest() {
        start(request().putExtra("Amount", "1234567.89").putExtra("TokenType", "SOP").putExtra("Token", "TK-1")
                .putExtra("CustConsent", true));

        Uri loaded = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
        assertTrue(loaded.toString().startsWith(GATEWAY + "?"));
        assertEquals("1234567.89", loaded.getQueryParameter("Amount"));
        assertEquals("PAY-1", loaded.getQueryParameter("CustIP"));
        assertEquals("ON", loaded.getQueryParameter("CustOCP"));
        assertEquals("1", loaded.getQueryParameter("PMEntry"));
        assertEquals(RETURN_URL, loaded.getQueryParameter("MerchantReturnURL"));
        assertNull(loaded.getQueryParameter("Password"));
    }

    /**
     * Amount 7 is padded to 7.00, a given CustIP is kept, and without CustConsent no CustOCP is
     * sent.
     */
    @Test
    public void requestRulesKeepWhatTheyDoNotApplyTo() {
        start(request().putExtra("Amount", "7").putExtra("TokenType", "SOP").putExtra("Token", "TK-1")
                .putExtra("CustIP", "10.0.0.9"));

        Uri loaded = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
        assertEquals("7.00", loaded.getQueryParameter("Amount"));
        assertEquals("10.0.0.9", loaded.getQueryParameter("CustIP"));
        assertNull(loaded.getQueryParameter("CustOCP"));
    }

    @Test
    public void withoutNetworkTheConnectionMessageShows() {
        Context context = RuntimeEnvironment.getApplication();
        // With no active network, isNetworkAvailable returns false, so the test expects no URL
        // loaded and only the connection toast.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        start(request());

        assertNull(shadowOf(webView()).getLastLoadedUrl());
        assertEquals(context.getString(R.string.connection_refused_generic), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A minimal main-frame GET request, marked as a redirect with no gesture or headers, for
     * feeding shouldInterceptRequest.
     */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return true;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * The upper-case scheme and host still match RETURN_URL. The TxnStatus and TxnMessage in the
     * query end the payment, the raw query becomes RawResponse, and the intercepted response is an
     * in-progress page; the \A delimiter reads it whole.
     */
    @Test
    public void returnUrlWithStatusEndsThePayment() throws Exception {
        start(request());

        String url = "HTTP://Merchant.test/return?TxnStatus=0&TxnMessage=Approved";
        WebResourceResponse page = client().shouldInterceptRequest(webView(), get(url));

        assertTrue(new Scanner(page.getData()).useDelimiter("\\A").next().contains("in progress"));
        assertResult(0, "Approved");
        assertEquals("TxnStatus=0&TxnMessage=Approved", shadowOf(activity).getResultIntent().getStringExtra("RawResponse"));
    }

    @Test
    public void returnPageWithoutStatusIsReadThroughTheBridge() {
        start(request());

        client().onPageStarted(webView(), RETURN_URL, null);
        // A return URL without a query cannot end the payment by itself. A javascript: URL asking
        // the page for its result is loaded instead, and the payment ends only when the bridge
        // answers.
        String script = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:") && script.contains("window.HtmlViewer.getResult("));
        assertFalse(activity.isFinishing());

        bridge().getResult("{\"TxnStatus\":\"1\",\"TxnMessage\":\"Declined\"}", "<input name=\"TxnStatus\">");
        assertResult(1, "Declined");
    }

    /**
     * An empty result, a non-numeric status and text that is not JSON each show a toast, three in
     * all, and leave the activity running.
     */
    @Test
    public void unreadableFormResultsDoNotEndThePayment() {
        start(request());
        Context context = RuntimeEnvironment.getApplication();

        bridge().getResult("", "");
        assertEquals(context.getString(R.string.loading_failed_generic), ShadowToast.getTextOfLatestToast());
        bridge().getResult("{\"TxnStatus\":\"pending\"}", "");
        assertEquals(context.getString(R.string.unable_to_process_payment_generic), ShadowToast.getTextOfLatestToast());
        bridge().getResult("not json", "");
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void approvalAndUnapprovalPagesAreHandledAsReturnPages() {
        start(request().putExtra("MerchantApprovalURL", "https://merchant.test/approved"));
        client().onPageStarted(webView(), "https://merchant.test/approved?ref=1", null);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("window.HtmlViewer.getResult("));

        // Started a second time with both pages set, so that the unapproval page is checked
        // alongside an approval page. A query on either URL does not stop the match.
        start(request().putExtra("MerchantApprovalURL", "https://merchant.test/approved")
                .putExtra("MerchantUnApprovalURL", "https://merchant.test/declined"));
        client().onPageStarted(webView(), "https://merchant.test/declined?ref=1", null);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("window.HtmlViewer.getResult("));
    }

    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static, so the test can read the post after start returns.
         */
        static String postedUrl;
        static String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData, StandardCharsets.UTF_8);
        }
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void eMandateEnrollmentIsPosted() {
        start(request().putExtra("TransactionType", "eMandate01"));

        assertEquals("https://secure2pay.gatewayhost.example/eMandateAPI/eMandate/Enrollment", PostRecordingWebView.postedUrl);
        // The leading question mark lets Uri parse the form body as a query. TransactionType
        // eMandate01 posts the fields instead of loading a page, again with Amount as 10.50 and
        // without Password.
        Uri body = Uri.parse("?" + PostRecordingWebView.postedData);
        assertEquals("eMandate01", body.getQueryParameter("TransactionType"));
        assertEquals("10.50", body.getQueryParameter("Amount"));
        assertNull(body.getQueryParameter("Password"));
    }

    private void pressBackAndExit() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog title comes from the request's ExitTitle extra.
        assertEquals("Leave?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no cancel link from the page, exit ends at once with -999 and Buyer cancelled.
     */
    @Test
    public void exitWithoutCancelLinkEndsAsBuyerCancelled() {
        start(request().putExtra("ExitTitle", "Leave?"));

        pressBackAndExit();

        assertResult(-999, "Buyer cancelled");
    }

    @Test
    public void exitLoadsThePagesCancelLink() {
        start(request().putExtra("ExitTitle", "Leave?"));
        client().onPageFinished(webView(), GATEWAY);
        // The page reports its cancel link through the bridge after loading. Exit then opens that
        // link, keeps the activity open and shows payment_cancelled in the message view.
        bridge().getCancelURL("https://gateway.test/cancel?id=1");

        pressBackAndExit();

        assertEquals("https://gateway.test/cancel?id=1", shadowOf(webView()).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.payment_cancelled), activity.getMessageView().getText().toString());
    }

    @Test
    public void paymentExpiresAfterItsTimeout() {
        start(request().putExtra("PaymentTimeOut", 30));
        client().onPageFinished(webView(), GATEWAY);

        // With a 30-second timeout counted after the gateway page finishes, nothing ends at 29
        // seconds, but two more seconds, 31 in all, give the expired toast and -999 with Payment
        // expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("Payment expired.", ShadowToast.getTextOfLatestToast());
        assertResult(-999, "Payment expired");
    }

    /**
     * WebViewClient's host lookup error (-2) leaves the payment running. Its SSL handshake error
     * (-11) ends it with -6767 and the message code:description, here -11:handshake.
     */
    @Test
    public void sslHandshakeErrorEndsWith6767() {
        start(request());

        client().onReceivedError(webView(), -2, "host lookup", GATEWAY);
        assertFalse(activity.isFinishing());
        client().onReceivedError(webView(), -11, "handshake", GATEWAY);

        assertResult(-6767, "-11:handshake");
    }

    /**
     * Card entry is started for a result with the amount as 10.50. A result code 0 carrying card
     * fields makes the gateway load with CardNo and CardCVV2 in its query.
     */
    @Test
    public void cardPageResultStartsTheHostedPayment() {
        start(request().putExtra("cardPageEnabled", true).putExtra("PymtMethod", "CC"));
        Intent cardEntry = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CardEntryActivity.class.getName(), cardEntry.getComponent().getClassName());
        assertEquals("10.50", cardEntry.getStringExtra("Amount"));

        // Copied from the card-entry Intent, so the returned fields also carry every request
        // extra.
        Intent cardFields = new Intent(cardEntry).putExtra("CardNo", "4111111111111111").putExtra("CardCVV2", "123");
        shadowOf(activity).receiveResult(cardEntry, 0, cardFields);

        Uri loaded = Uri.parse(shadowOf(webView()).getLastLoadedUrl());
        assertEquals("4111111111111111", loaded.getQueryParameter("CardNo"));
        assertEquals("123", loaded.getQueryParameter("CardCVV2"));
    }

    @Test
    public void cardPageCancelEndsWithMinus999() {
        // Lower-case cc must still start card entry, or reading the started Intent below would
        // fail.
        start(request().putExtra("cardPageEnabled", true).putExtra("PymtMethod", "cc"));
        Intent cardEntry = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A -999 from card entry passes straight through as the payment's result.
        shadowOf(activity).receiveResult(cardEntry, -999, new Intent().putExtra("TxnMessage", "Buyer cancelled"));

        assertResult(-999, "Buyer cancelled");
    }

    /**
     * A wallet universal link and a terms-condition page are handled outside the WebView, through
     * a started ACTION_VIEW Intent with the link as data. A gateway URL with a query stays inside.
     */
    @Test
    public void walletAndTermsLinksOpenOutside() {
        start(request());
        String wallet = "https://wsa.uat.wallet.airpay.com.my/universal-link/wallet/pay?deep_and_deferred=1&o=9";

        assertTrue(client().shouldOverrideUrlLoading(webView(), wallet));
        assertEquals(Uri.parse(wallet), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(client().shouldOverrideUrlLoading(webView(), "https://paygate.example/terms-condition/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(client().shouldOverrideUrlLoading(webView(), GATEWAY + "?step=2"));
    }
}
