/*
 * Robolectric tests of the card entry screen. Each test has PaymentActivity launch card entry,
 * starts CardEntryActivity with the Intent it was given, then types or looks up card fields. It
 * then checks the result Intent, the field errors and the brand icons, and treats a null result
 * from pay as a rejection. Saved-card tests look the token up against a local GatewayStub or a
 * bare HTTP server, and the @After method stops any stub still held.
 */
package com.obsaria.sdk.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import gateway.stub.GatewayStub;
import gateway.sdk.utils.CardValidator;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CardEntryActivityTest {
    private CardEntryActivity activity;
    /**
     * Set only by the saved-card tests. It stays null elsewhere, and stopGateway skips it when
     * null.
     */
    private GatewayStub gateway;

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** The Intent that PaymentActivity gives CardEntryActivity for a card-page payment. */
    static Intent cardEntryIntent(Intent request) {
        // cardPageEnabled with PymtMethod CC makes PaymentActivity start card entry for a result,
        // and setup runs it through create, start and resume.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class,
                request.putExtra("cardPageEnabled", true).putExtra("PymtMethod", "CC")).setup().get();
        // Tests receive the extras as PaymentActivity passes them on, not as requested, so Amount
        // 10.5 arrives as 10.50.
        return shadowOf(payment).getNextStartedActivityForResult().intent;
    }

    private CardEntryActivity start(Intent request) {
        activity = Robolectric.buildActivity(CardEntryActivity.class, cardEntryIntent(request)).setup().get();
        return activity;
    }

    /** Waits for the card lookup's answer, which Volley hands to the main thread. */
    static void awaitLookup() throws InterruptedException {
        // The latest dialog is taken to be the loading dialog. The loop polls up to 200 times
        // every 50 ms, about ten seconds, idling the main looper each round so the posted answer
        // is delivered; the assertion fails if the dialog is still showing after that.
        Dialog loading = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && loading.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(loading.isShowing());
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * month and yearIndex are spinner positions, not values. The looper is idled so work posted by
     * these edits runs before the test reads the fields.
     */
    private void fill(String holder, String number, int month, int yearIndex, String cvv) {
        ((EditText) view(R.id.card_holder)).setText(holder);
        ((EditText) view(R.id.card_number)).setText(number);
        ((Spinner) view(R.id.expiry_month)).setSelection(month);
        ((Spinner) view(R.id.expiry_year)).setSelection(yearIndex);
        ((EditText) view(R.id.cvv)).setText(cvv);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent pay() {
        view(R.id.pay_button).performClick();
        // Null means the click left the screen open, which the tests use to assert a rejected
        // entry.
        return activity.isFinishing() ? shadowOf(activity).getResultIntent() : null;
    }

    private String nextYear() {
        // The item at position 2. Manual-entry tests select that position, so with month position
        // 3 the expected CardExp is this item followed by 03.
        return ((Spinner) view(R.id.expiry_year)).getItemAtPosition(2).toString();
    }

    private int iconOf(int id) {
        // The resource id the icon's drawable came from, so on and off brand icons can be told
        // apart.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The number is shown in dashed groups of four and lights only the Visa icon. The result
     * carries code 0, the number without dashes, expiry year then month, CVV, holder, CustOCP ON
     * and the amount as 10.50.
     */
    @Test
    public void manualEntryReturnsTheCardFields() {
        start(PaymentActivityTest.request());

        fill("Jane Buyer", "4111111111111111", 3, 2, "123");
        assertEquals("4111-1111-1111-1111", ((EditText) view(R.id.card_number)).getText().toString());
        assertEquals(R.drawable.visa_on, iconOf(R.id.visa_icon));
        assertEquals(R.drawable.mastercard_off, iconOf(R.id.mastercard_icon));
        Intent result = pay();

        assertEquals(0, shadowOf(activity).getResultCode());
        assertEquals("4111111111111111", result.getStringExtra("CardNo"));
        assertEquals(nextYear() + "03", result.getStringExtra("CardExp"));
        assertEquals("123", result.getStringExtra("CardCVV2"));
        assertEquals("Jane Buyer", result.getStringExtra("CardHolder"));
        assertEquals("ON", result.getStringExtra("CustOCP"));
        assertEquals("10.50", result.getStringExtra("Amount"));
    }

    /**
     * Three rounds on one screen: a Luhn failure marks the number; blanks, a four-digit number, a
     * two-digit CVV and both spinners at position 0 mark every field; a number starting with 9 is
     * also rejected.
     */
    @Test
    public void invalidEntriesShowErrorsAndReturnNothing() {
        start(PaymentActivityTest.request());

        fill("Jane Buyer", "4111111111111112", 3, 2, "123");
        assertNotNull("Luhn", ((EditText) view(R.id.card_number)).getError());
        assertNull("Luhn", pay());

        fill("", "4111", 0, 0, "12");
        assertNull(pay());
        assertNotNull(((EditText) view(R.id.card_holder)).getError());
        assertNotNull(((EditText) view(R.id.card_number)).getError());
        assertNotNull(((EditText) view(R.id.cvv)).getError());
        assertNotNull(((TextView) ((Spinner) view(R.id.expiry_month)).getSelectedView()).getError());
        assertNotNull(((TextView) ((Spinner) view(R.id.expiry_year)).getSelectedView()).getError());

        fill("Jane Buyer", "9111111111111111", 3, 2, "123");
        assertNull("unknown brand", pay());
    }

    @Test
    public void cardsExpireAfterTheirMonth() throws Exception {
        start(PaymentActivityTest.request());
        // Calendar.MONTH is zero-based, so adding 1 gives the position of this month. In the ninth
        // month that is 8 + 1 = 9, paired with year position 1.
        int thisMonth = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MONTH) + 1;

        fill("Jane Buyer", "5555555555554444", thisMonth, 1, "123");
        assertNull(((TextView) ((Spinner) view(R.id.expiry_month)).getSelectedView()).getError());
        assertNotNull("this month", pay());

        gateway = new GatewayStub(0, "secret");
        // The stub's card has a past expiry year, so after the lookup the year spinner shows an
        // error and pay is refused even with a CVV.
        gateway.addCard("TK-1", "555555XXXXXX4444", "202012", "Jane Buyer", "M");
        start(savedCardRequest(gateway.getUrl()));
        awaitLookup();
        assertNotNull(((TextView) ((Spinner) view(R.id.expiry_year)).getSelectedView()).getError());
        ((EditText) view(R.id.cvv)).setText("321");
        assertNull("a past year", pay());
    }

    /**
     * With CVVOptional and CardHolderOptional, both fields are hidden and left empty, yet the
     * payment goes through, and the result has no CardCVV2 extra at all.
     */
    @Test
    public void optionalCvvAndHolderAreHiddenAndNotAsked() {
        start(PaymentActivityTest.request().putExtra("CVVOptional", true).putExtra("CardHolderOptional", true));
        assertEquals(View.GONE, view(R.id.cvv).getVisibility());
        assertEquals(View.GONE, view(R.id.card_holder).getVisibility());

        fill("", "5555555555554444", 12, 2, "");
        Intent result = pay();

        assertEquals("5555555555554444", result.getStringExtra("CardNo"));
        assertFalse(result.hasExtra("CardCVV2"));
        assertEquals(R.drawable.mastercard_on, iconOf(R.id.mastercard_icon));
    }

    /**
     * Points PaymentGateway at the stub and asks for token TK-1 of type SOP, the key the stub's
     * card is added under, so the screen looks the card up.
     */
    private Intent savedCardRequest(String gatewayUrl) {
        return PaymentActivityTest.request().putExtra("PaymentGateway", gatewayUrl)
                .putExtra("TokenType", "SOP").putExtra("Token", "TK-1");
    }

    /**
     * The masked number is shown dashed as 4111-11XX-XXXX-1111. The six-digit stored expiry, year
     * then month, fills the month spinner with 04 and the year spinner with its year. The OCP
     * checkbox is hidden.
     */
    @Test
    public void savedCardIsLookedUpAndPrefilled() throws Exception {
        gateway = new GatewayStub(0, "secret");
        gateway.addCard("TK-1", "411111XXXXXX1111", "203004", "Jane Buyer", "V");
        start(savedCardRequest(gateway.getUrl()));
        awaitLookup();

        assertEquals("Jane Buyer", ((EditText) view(R.id.card_holder)).getText().toString());
        assertEquals("4111-11XX-XXXX-1111", ((EditText) view(R.id.card_number)).getText().toString());
        assertEquals("04", ((Spinner) view(R.id.expiry_month)).getSelectedItem());
        assertEquals("2030", ((Spinner) view(R.id.expiry_year)).getSelectedItem());
        assertEquals(View.GONE, view(R.id.ocp_checkbox).getVisibility());

        ((EditText) view(R.id.cvv)).setText("321");
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = pay();
        // A saved card returns an empty CardNo with the token and the stored expiry unchanged.
        assertEquals("", result.getStringExtra("CardNo"));
        assertEquals("TK-1", result.getStringExtra("Token"));
        assertEquals("203004", result.getStringExtra("CardExp"));
    }

    /**
     * Three failed lookups must each close the loading dialog and leave manual entry usable: a
     * stub whose second argument differs from the request's Password extra, which leaves the
     * holder empty; a stopped stub; and a plain HTML page.
     */
    @Test
    public void failedLookupsFallBackToManualEntry() throws Exception {
        gateway = new GatewayStub(0, "other password");
        gateway.addCard("TK-1", "411111XXXXXX1111", "203004", "Jane Buyer", "V");
        start(savedCardRequest(gateway.getUrl()));
        awaitLookup();
        assertEquals("", ((EditText) view(R.id.card_holder)).getText().toString());

        String url = gateway.getUrl();
        gateway.stop();
        // Cleared so that stopGateway does not stop the stub a second time.
        gateway = null;
        start(savedCardRequest(url));
        awaitLookup();

        fill("Jane Buyer", "4111111111111111", 3, 2, "123");
        assertEquals("4111111111111111", pay().getStringExtra("CardNo"));

        // Port 0 lets the system pick a free port, which the request URL reads back from
        // getAddress.
        HttpServer maintenancePage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        maintenancePage.createContext("/", exchange -> {
            // A length of 0 sends the body chunked, so it can be written after the headers.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>Back soon</html>".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        maintenancePage.start();
        start(savedCardRequest("http://127.0.0.1:" + maintenancePage.getAddress().getPort() + "/payment"));
        awaitLookup();
        maintenancePage.stop(0);

        fill("Jane Buyer", "4111111111111111", 3, 2, "123");
        assertEquals("4111111111111111", pay().getStringExtra("CardNo"));
    }

    /**
     * With TokenizeRequired, the pay button follows the save checkbox, enabled only while it is
     * checked.
     */
    @Test
    public void tokenizeRequiredPaysOnlyWhileSaveIsChecked() {
        start(PaymentActivityTest.request().putExtra("TokenizeRequired", true));
        CheckBox save = view(R.id.ocp_checkbox);
        Button pay = view(R.id.pay_button);

        save.setChecked(false);
        assertFalse(pay.isEnabled());
        save.setChecked(true);
        assertTrue(pay.isEnabled());
    }

    /**
     * Confirming the exit dialog ends with -999 and Buyer cancelled.
     */
    @Test
    public void exitReturnsBuyerCancelled() {
        start(PaymentActivityTest.request());

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-999, shadowOf(activity).getResultCode());
        assertEquals("Buyer cancelled", shadowOf(activity).getResultIntent().getStringExtra("TxnMessage"));
    }

    /**
     * Appending digits one at a time inserts a dash after each fourth. Set text with a misplaced
     * dash is regrouped: 55-554444333 becomes 5555-4444-333.
     */
    @Test
    public void cardNumberIsDashedAsTyped() {
        start(PaymentActivityTest.request());
        EditText number = view(R.id.card_number);

        for (char digit : "55554444".toCharArray()) {
            number.append(String.valueOf(digit));
        }
        assertEquals("5555-4444", number.getText().toString());
        number.setText("55-554444333");
        assertEquals("5555-4444-333", number.getText().toString());
    }

    @Test
    public void luhnCheck() {
        assertTrue(CardValidator.isValid("4111111111111111"));
        assertTrue(CardValidator.isValid("5555555555554444"));
        assertFalse(CardValidator.isValid("4111111111111112"));
        assertFalse(CardValidator.isValid("41111111111111a1"));
    }
}
