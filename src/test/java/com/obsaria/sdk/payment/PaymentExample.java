/*
 * Drives a saved-card sale end to end under Robolectric. A local server holds one card by token,
 * and PaymentActivity is started with the merchant's extras. Its started card-page intent is run
 * in CardEntryActivity, which gets a CVV and a Pay click, and the result is passed back. A
 * redirect to the return URL then goes through the WebView client, and the result PaymentActivity
 * sets is printed. The server only returns the card when the request's HashValue matches one keyed
 * by the password given to it, which is also passed as the Password extra.
 */
package com.obsaria.sdk.payment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import gateway.stub.GatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A merchant's run of the SDK: a card-page payment with a saved card, against the stubs/ gateway
 * stand-in. Run it with: mvn -B test -Dtest=PaymentExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void merchantPaysWithASavedCard() throws Exception {
        // Port 0 binds any free port, and getUrl reports the one chosen.
        GatewayStub gateway = new GatewayStub(0, "merchant-password");
        // This token must equal the Token extra below; the expiry is YYYYMM.
        gateway.addCard("TK-42", "555555XXXXXX4444", "202911", "Jane Buyer", "M");
        System.out.println("Gateway stand-in: " + gateway.getUrl() + " with saved card TK-42");

        // The merchant's app.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class);
        String[][] extras = {{"PaymentGateway", gateway.getUrl()}, {"PymtMethod", "CC"}, {"TransactionType", "SALE"},
                {"Amount", "25"}, {"TokenType", "SOP"}, {"Token", "TK-42"}, {"CustIP", ""}, {"PaymentID", "ORDER-42"},
                {"eMandateGateway", ""}, {"MerchantReturnURL", "https://merchant.example/return"},
                {"ServiceID", "SHOP"}, {"CustEmail", "jane@example.com"}, {"CustPhone", "0123456789"},
                {"Password", "merchant-password"}};
        for (String[] extra : extras) {
            request.putExtra(extra[0], extra[1]);
        }
        // These extras are not strings, so they are set outside the loop.
        request.putExtra("cardPageEnabled", true).putExtra("PaymentTimeOut", -1);
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, request).setup().get();

        // The card page: prefilled from the lookup, the buyer types the CVV and presses Pay.
        Intent cardPage = shadowOf(payment).getNextStartedActivityForResult().intent;
        CardEntryActivity cardEntry = Robolectric.buildActivity(CardEntryActivity.class, cardPage).setup().get();
        // Waits before the prefilled fields are read and printed.
        CardEntryActivityTest.awaitLookup();
        System.out.println("Card page prefilled: "
                + ((EditText) cardEntry.findViewById(R.id.card_holder)).getText() + ", "
                + ((EditText) cardEntry.findViewById(R.id.card_number)).getText());
        ((EditText) cardEntry.findViewById(R.id.cvv)).setText("123");
        // Idles the main looper so queued work runs before the click.
        shadowOf(Looper.getMainLooper()).idle();
        cardEntry.findViewById(R.id.pay_button).performClick();
        // Hands the card page's result back to PaymentActivity.
        shadowOf(payment).receiveResult(cardPage, shadowOf(cardEntry).getResultCode(), shadowOf(cardEntry).getResultIntent());
        gateway.stop();

        // The web's part: the gateway's page, then its redirect to the merchant's return URL.
        System.out.println("WebView loads: " + shadowOf(payment.getWebView()).getLastLoadedUrl());
        String redirect = "https://merchant.example/return?TxnStatus=0&TxnMessage=Transaction+successful";
        shadowOf(payment.getWebView()).getWebViewClient()
                .shouldInterceptRequest(payment.getWebView(), PaymentActivityTest.get(redirect));

        // Read only after the redirect has been intercepted.
        Intent result = shadowOf(payment).getResultIntent();
        System.out.println("Merchant receives: result code " + shadowOf(payment).getResultCode()
                + ", TxnMessage \"" + result.getStringExtra("TxnMessage") + "\"");
    }
}
