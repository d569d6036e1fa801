/*
 * Collects card details for a payment, either typed by the buyer or, when the TokenType and Token
 * extras are both non-empty, fetched from the gateway with a signed GET and shown read-only.
 * onCreate reads the launching intent's extras and starts that fetch in token mode. It then fixes
 * the current year and month, builds the views and wires the listeners. As the buyer types, the
 * card number watcher regroups digits with dashes and sets the brand icons and number error, and
 * the expiry spinners mark a past date. onPayClicked checks every field, writes the accepted
 * values into the same extras bundle and returns it as the activity result, while the back key
 * leads to a dialog that can return a cancel result instead.
 */
package com.obsaria.sdk.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import gateway.sdk.common.PaymentUtils;
import gateway.sdk.common.SdkConfig;
import gateway.sdk.common.SdkLog;
import gateway.sdk.resources.R;
import gateway.sdk.utils.CardValidator;
import gateway.sdk.utils.TlsSocketFactory;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CardEntryActivity extends AppCompatActivity {
    /**
     * Each name is read from the extras and appended to the fetch URL in this order; TokenType is
     * sent but is not part of the hash.
     */
    private static final String[] queryParamNames = new String[]{"CustEmail", "CustPhone", "ServiceID", "Token", "TokenType"};
    /**
     * Concatenation order for the hash after the password; the order differs from queryParamNames,
     * so the two arrays cannot be merged without changing the hash input.
     */
    private static final String[] hashFieldNames = new String[]{"ServiceID", "CustEmail", "CustPhone", "Token"};
    /**
     * Shared state for the whole screen: it supplies options and request values, receives the
     * fetched card data and the entered fields, and is handed back in returnResult.
     */
    private Bundle extras;
    private ImageView mastercardIcon;
    private ImageView visaIcon;
    private EditText cardHolderInput;
    private EditText cardNumberInput;
    private EditText cvvInput;
    private Spinner expiryMonthSpinner;
    private Spinner expiryYearSpinner;
    private CheckBox ocpCheckBox;
    private Button payButton;
    /**
     * Month is 1 to 12 and year is four digits, set by initCurrentDate before the year spinner is
     * built.
     */
    private int currentMonth;
    private int currentYear;
    /**
     * Index 0 of both option lists is the prompt text, so real entries start at index 1.
     */
    private List<String> yearOptions;
    private List<String> monthOptions;
    /**
     * True only while card data comes from the token; fetch failures and unreadable answers reset
     * it, which turns the card number check in onPayClicked back on.
     */
    private boolean tokenMode;
    private boolean cvvOptional;
    /**
     * Decides in CardNumberWatcher whether the two test card numbers must also pass the validator.
     */
    private boolean secureUrl;
    private boolean cardHolderOptional;
    private boolean tokenizeRequired;
    /**
     * Set only by updateCardType from a leading digit; a number with neither flag fails
     * onPayClicked outside token mode.
     */
    private boolean isVisa;
    private boolean isMastercard;
    private ProgressDialog loadingDialog;

    /**
     * Shows the fetched card read-only. It runs from onCardInfoResponse after the CardNo, CardExp,
     * CardHolder and possibly CardType extras have been stored.
     */
    private void prefillCardForm() {
        this.cardHolderInput.setText(this.extras.getString("CardHolder"));
        this.cardHolderInput.setEnabled(false);
        String cardNo = this.extras.getString("CardNo");
        if (cardNo.length() > 0) {
            // Splits at 4, 8 and 12 into the same dashed form the watcher produces, e.g. sixteen
            // characters become "xxxx-xxxx-xxxx-xxxx" (19 characters).
            String dashedCardNo = cardNo.substring(0, 4) + "-" + cardNo.substring(4, 8) + "-" + cardNo.substring(8, 12) + "-" + cardNo.substring(12);
            this.cardNumberInput.setText(dashedCardNo);
            // CardType holds "4" or "2" as mapped in onCardInfoResponse, so the leading-digit
            // switch picks Visa or Mastercard; a missing CardType reaches the null branch and
            // marks the field.
            this.updateCardType(this.extras.getString("CardType"));
        }
        this.cardNumberInput.setEnabled(false);
        String cardExp = this.extras.getString("CardExp");
        // CardExp is in YYYYMM form, the same form onPayClicked builds from the spinners.
        if (cardExp.length() == 6) {
            this.expiryMonthSpinner.setSelection(this.monthOptions.indexOf(cardExp.substring(4)));
            // A stored year outside the listed range is inserted right after the prompt so indexOf
            // can find and select it.
            if (!this.yearOptions.contains(cardExp.substring(0, 4))) {
                this.yearOptions.add(1, cardExp.substring(0, 4));
            }
            this.expiryYearSpinner.setSelection(this.yearOptions.indexOf(cardExp.substring(0, 4)));
        }
        // Hiding the box does not uncheck it, so its checked state still decides CustOCP in
        // onPayClicked.
        this.ocpCheckBox.setVisibility(View.GONE);
        this.cardHolderInput.clearFocus();
        this.cardNumberInput.clearFocus();
        this.ocpCheckBox.clearFocus();
        this.cardHolderInput.setFocusable(false);
        this.cardNumberInput.setFocusable(false);
        this.ocpCheckBox.setFocusable(false);
    }

    /**
     * Builds the fetch URL: the five extras values, then TransactionType, DateTime, sdk version
     * and HashValue, appended in that order.
     */
    private String buildPaymentUrl(String baseUrl) {
        // Unix time in whole seconds as a decimal string.
        String currentTime = (System.currentTimeMillis() / 1000L) + "";

        // The hash and the DateTime parameter use this one time value, so both always carry the
        // same seconds.
        String hashValue = this.computeHashValue(currentTime);
        Uri.Builder urlBuilder = Uri.parse(baseUrl).buildUpon();

        for (String paramName : queryParamNames) {
            urlBuilder.appendQueryParameter(paramName, this.extras.getString(paramName));
        }

        urlBuilder.appendQueryParameter("TransactionType", "SOPCard");
        urlBuilder.appendQueryParameter("DateTime", currentTime);
        urlBuilder.appendQueryParameter("sdk", this.getApplicationContext().getString(R.string.sdk_version));
        urlBuilder.appendQueryParameter("HashValue", hashValue);
        return urlBuilder.build().toString();
    }

    /**
     * Sets the brand flags from the first character: "2" or "5" gives Mastercard, "4" gives Visa,
     * anything else neither, and the two icons switch between their on and off images to match.
     */
    private void updateCardType(String cardNumber) {
        this.isVisa = false;
        this.isMastercard = false;
        // Null clears both flags and sets an error but leaves the icons as they were.
        if (cardNumber == null) {
            try {
                this.cardNumberInput.setError("Invalid Card");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            // Needs at least one character; the watcher passes "0" for an empty field for this
            // reason.
            String leadingDigit = cardNumber.substring(0, 1);

            switch (leadingDigit) {
                case "2":
                case "5":
                    this.isMastercard = true;
                    break;
                case "4":
                    this.isVisa = true;
                    break;
                default:
                    break;
            }

            this.visaIcon.setImageResource(this.isVisa ? R.drawable.visa_on : R.drawable.visa_off);
            this.mastercardIcon.setImageResource(this.isMastercard ? R.drawable.mastercard_on : R.drawable.mastercard_off);
        }

    }

    /**
     * Sends the signed GET for the token's card data; the answer goes to onCardInfoResponse and a
     * failure to onRequestError, and each path dismisses the loading dialog.
     */
    private void fetchCardDetails() {
        RequestQueue queue;
        // On API 19 and lower the queue uses the stack from createRequestStack; newer versions use
        // Volley's default stack.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            queue = Volley.newRequestQueue(this.getApplicationContext(), this.createRequestStack());
        } else {
            queue = Volley.newRequestQueue(this.getApplicationContext());
        }

        String url = this.buildPaymentUrl(this.extras.getString("PaymentGateway"));
        // Volley delivers both callbacks on the main thread, so they may touch views directly.
        StringRequest jsonRequest = new StringRequest(Request.Method.GET, url, (response) -> {
            this.onCardInfoResponse(response);
        }, (error) -> {
            this.onRequestError(error);
        });
        queue.add(jsonRequest);
    }

    /**
     * Hashes Password, then ServiceID, CustEmail, CustPhone and Token, then the time string,
     * joined with no separators.
     */
    private String computeHashValue(String currentTime) {
        StringBuilder hashBuilder = new StringBuilder();
        hashBuilder.append(this.extras.getString("Password"));

        for (String fieldName : hashFieldNames) {
            hashBuilder.append(this.extras.getString(fieldName));
        }

        hashBuilder.append(currentTime);
        return PaymentUtils.computeHash(hashBuilder.toString());
    }

    /**
     * Builds an HTTP stack on TlsSocketFactory; if that factory cannot be created, it logs and
     * falls back to a plain HurlStack so the request is still sent.
     */
    private BaseHttpStack createRequestStack() {
        HurlStack stack;
        try {
            stack = new HurlStack(null, new TlsSocketFactory());
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            SdkLog.error("CardEntryActivity", "Could not create new stack for TLS v1.2");
            stack = new HurlStack();
        }

        return stack;
    }

    // True when the selected year is past, or it is the current year and the month is past
    private boolean isExpired() {
        // With current year Y and month 3, choosing 02 and Y is expired, while 03 and Y or any
        // later year is not.
        boolean expired = false;
        // Position 0 is the prompt, so an incomplete choice never counts as expired; the prompt
        // case is caught separately in onPayClicked.
        if (this.expiryMonthSpinner.getSelectedItemPosition() > 0 && this.expiryYearSpinner.getSelectedItemPosition() > 0) {
            int expiryMonth = Integer.parseInt(this.expiryMonthSpinner.getSelectedItem().toString());
            int expiryYear = Integer.parseInt(this.expiryYearSpinner.getSelectedItem().toString());
            if (expiryYear < this.currentYear || expiryYear == this.currentYear && expiryMonth < this.currentMonth) {
                expired = true;
            }
        }

        return expired;
    }

    /**
     * Sets currentYear and currentMonth, which setupYearSpinner and isExpired depend on, so it
     * must run before bindViews.
     */
    private void initCurrentDate() {
        TimeZone tz = TimeZone.getTimeZone("GMT+8");
        int offsetInMillis = tz.getRawOffset();
        // Exits unless the GMT+8 zone resolves to its expected offset
        if (offsetInMillis != 28800000) {
            System.exit(0);
        }

        // This zone keeps the ID but has a zero raw offset, so year and month are computed at
        // UTC+0.
        SimpleTimeZone stz = new SimpleTimeZone(0, tz.getID());
        Calendar calendar = new GregorianCalendar(stz);
        this.currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January becomes 1 to match the "01".."12" spinner
        // entries.
        this.currentMonth = calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Attaches the card number watcher, the expiry checks, the OCP rule and the pay action.
     */
    private void setupListeners() {
        this.cardNumberInput.addTextChangedListener(new CardEntryActivity.CardNumberWatcher());
        this.expiryMonthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView expiryYearSpinnerView = (TextView) CardEntryActivity.this.expiryYearSpinner.getSelectedView();
                TextView expiryMonthSpinnerView = (TextView) CardEntryActivity.this.expiryMonthSpinner.getSelectedView();
                // An empty error string shows the error marker with no text; null clears it, so
                // choosing a valid date removes an earlier mark.
                String errorMsg = CardEntryActivity.this.isExpired() ? "" : null;
                expiryMonthSpinnerView.setError(errorMsg);
                expiryYearSpinnerView.setError(errorMsg);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same check as the month listener, so a change on either spinner re-marks or clears both
        // views.
        this.expiryYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView expiryYearSpinnerView = (TextView) CardEntryActivity.this.expiryYearSpinner.getSelectedView();
                TextView expiryMonthSpinnerView = (TextView) CardEntryActivity.this.expiryMonthSpinner.getSelectedView();
                String errorMsg = CardEntryActivity.this.isExpired() ? "" : null;
                expiryMonthSpinnerView.setError(errorMsg);
                expiryYearSpinnerView.setError(errorMsg);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.ocpCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            this.onOcpCheckedChanged(buttonView, isChecked);
        });
        this.payButton.setOnClickListener((view) -> {
            this.onPayClicked(view);
        });
    }

    /**
     * Finds every view and sets input limits and defaults; the spinners need currentYear, so
     * initCurrentDate runs first.
     */
    private void bindViews() {
        this.visaIcon = this.findViewById(R.id.visa_icon);
        this.mastercardIcon = this.findViewById(R.id.mastercard_icon);
        // "0" matches neither brand, so both icons start in their off state.
        this.updateCardType("0");
        this.cardHolderInput = this.findViewById(R.id.card_holder);
        // setFilters replaces any filters set elsewhere; 22 characters leaves room beyond the 19
        // of a dashed 16-digit number.
        this.cardHolderInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        this.cardNumberInput = this.findViewById(R.id.card_number);
        this.cardNumberInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(22)});
        this.cvvInput = this.findViewById(R.id.cvv);
        this.cvvInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        this.expiryMonthSpinner = this.findViewById(R.id.expiry_month);
        this.setupMonthSpinner();
        this.expiryYearSpinner = this.findViewById(R.id.expiry_year);
        this.setupYearSpinner();
        this.ocpCheckBox = this.findViewById(R.id.ocp_checkbox);
        // Checked by default, so the pay button starts enabled even when tokenizeRequired is set.
        this.ocpCheckBox.setChecked(true);
        this.payButton = this.findViewById(R.id.pay_button);
    }

    /**
     * Handles the token lookup answer: a status of "0" stores the card fields and shows them
     * read-only, while any other status switches to manual entry.
     */
    private void onCardInfoResponse(String response) {

        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("ErrStatus").equals("0")) {
                String cardNoMasked = json.getString("CardNoMask");
                String cardExp = json.getString("CardExp");
                String cardHolder = json.getString("CardHolder");
                String cardType = json.getString("CardType");
                this.extras.putString("CardNo", cardNoMasked);
                this.extras.putString("CardExp", cardExp);
                this.extras.putString("CardHolder", cardHolder);
                // Maps the letter codes to a leading digit that updateCardType understands; other
                // codes leave CardType unchanged.
                if (cardType.equals("V")) {
                    this.extras.putString("CardType", "4");
                } else if (cardType.equals("M")) {
                    this.extras.putString("CardType", "2");
                }

                this.prefillCardForm();
            } else {
                // Clears the token values in the extras so the returned bundle carries no token
                // for a manually entered card.
                this.tokenMode = false;
                this.extras.putString("Token", "");
                this.extras.putString("TokenType", "");
            }

            this.loadingDialog.dismiss();
        } catch (JSONException e) {
            Log.d("CardEntryActivity", e.toString());
            // An unreadable answer drops to manual entry, as a failed request does.
            this.tokenMode = false;
            this.loadingDialog.dismiss();
        }

    }

    /**
     * Falls back to manual entry; the error text is only logged, never shown to the buyer.
     */
    private void onRequestError(VolleyError error) {
        this.tokenMode = false;
        this.loadingDialog.dismiss();
        String errorMsg = this.buildErrorMessage(error);
        Log.e("CardEntryActivity", errorMsg);
    }

    /**
     * Only when tokenizeRequired is set does unchecking the box disable payment.
     */
    private void onOcpCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (this.tokenizeRequired) {
            this.payButton.setEnabled(isChecked);
        }

    }

    /**
     * Validates every field and marks each failing one before deciding, so one tap reports all
     * errors at once; only a fully valid form writes the extras and returns.
     */
    private void onPayClicked(View source) {
        String cardHolder = this.cardHolderInput.getText().toString();
        String cardNumber = this.cardNumberInput.getText().toString();
        String cardCvv2 = this.cvvInput.getText().toString();
        boolean validated = true;
        // The holder check applies only when the field is shown.
        if (!this.cardHolderOptional && cardHolder.isEmpty()) {
            this.cardHolderInput.setError(this.getResources().getString(R.string.error_card_holder));
            validated = false;
        }

        // The error is set when the field already shows one (such as the watcher's checksum
        // error), is empty, shorter than 19 characters, or of an unrecognised brand.
        if (!this.tokenMode && (this.cardNumberInput.getError() != null || cardNumber.isEmpty() || cardNumber.length() < 19 || !this.isMastercard && !this.isVisa)) {
            this.cardNumberInput.setError(this.getResources().getString(R.string.error_card_number));
            validated = false;
        }

        TextView expiryMonthSpinnerView;
        TextView expiryYearSpinnerView;
        // Index 0 is the prompt, so no month chosen; the red text and empty error mark the
        // spinner.
        if (this.expiryMonthSpinner.getSelectedItemPosition() == 0) {
            expiryMonthSpinnerView = (TextView) this.expiryMonthSpinner.getSelectedView();
            expiryMonthSpinnerView.setError("");
            expiryMonthSpinnerView.setTextColor(Color.RED);
            validated = false;
        }

        if (this.expiryYearSpinner.getSelectedItemPosition() == 0) {
            expiryYearSpinnerView = (TextView) this.expiryYearSpinner.getSelectedView();
            expiryYearSpinnerView.setError("");
            expiryYearSpinnerView.setTextColor(Color.RED);
            validated = false;
        }

        // With the length filter of 5, an accepted CVV has 3 to 5 characters.
        if (!this.cvvOptional && (cardCvv2.isEmpty() || cardCvv2.length() < 3)) {
            this.cvvInput.setError(this.getResources().getString(R.string.error_cvv));
            validated = false;
        }

        // No new message here, since the spinner listeners already mark an expired date.
        if (this.isExpired()) {
            validated = false;
        }

        if (validated) {
            // Year text then month text gives YYYYMM, e.g. year Y and "07" give Y followed by 07,
            // matching the form prefillCardForm parses.
            String cardExp = ((TextView) this.expiryYearSpinner.getSelectedView()).getText().toString() + ((TextView) this.expiryMonthSpinner.getSelectedView()).getText().toString();
            String cardNo = cardNumber.replaceAll("-", "");
            // In token mode the masked number is not sent; CardNo becomes empty and the token
            // extras carry the card.
            if (this.tokenMode) {
                this.extras.putString("TokenType", this.extras.getString("TokenType"));
                this.extras.putString("Token", this.extras.getString("Token"));
                this.extras.putString("CardNo", "");
            } else {
                this.extras.putString("CardNo", cardNo);
            }

            // Optional fields are hidden and their extras keys are left as they were.
            if (!this.cardHolderOptional) {
                this.extras.putString("CardHolder", cardHolder);
            }

            this.extras.putString("CardExp", cardExp);
            if (!this.cvvOptional) {
                this.extras.putString("CardCVV2", cardCvv2);
            }

            // Unchecked leaves CustOCP and PMEntry unset.
            if (this.ocpCheckBox.isChecked()) {
                this.extras.putString("CustOCP", "ON");
                this.extras.putString("PMEntry", "1");
            }

            this.returnResult(this.extras, this);
        }

    }

    /**
     * Returns result code -999 with a "Buyer cancelled" intent built by PaymentUtils and closes
     * the screen.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        this.setResult(-999, PaymentUtils.buildResultIntent(-999, "Buyer cancelled", ""));
        this.finish();
    }

    /**
     * Prompt followed by "01" to "12", so the index of each entry equals its month number, e.g.
     * "07" is at index 7.
     */
    private void setupMonthSpinner() {
        this.monthOptions = new ArrayList<>();
        this.monthOptions.add(this.getString(R.string.expiry_month_prompt));

        for (int month = 1; month < 13; ++month) {
            this.monthOptions.add(String.format("%02d", month));
        }

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.monthOptions);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.expiryMonthSpinner.setAdapter(monthAdapter);
    }

    /**
     * Prompt followed by sixteen years starting at currentYear, at indexes 1 to 16.
     */
    private void setupYearSpinner() {
        this.yearOptions = new ArrayList<>();
        this.yearOptions.add(this.getString(R.string.expiry_year_prompt));

        for (int increment = 0; increment < 16; ++increment) {
            this.yearOptions.add("" + (this.currentYear + increment));
        }

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.yearOptions);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.expiryYearSpinner.setAdapter(yearAdapter);
    }

    /**
     * Hands the updated extras back with result code 0 and closes the screen.
     */
    private void returnResult(Bundle extras, Activity source) {
        Intent resultIntent = new Intent(source, PaymentActivity.class);
        resultIntent.putExtras(extras);
        this.setResult(0, resultIntent);
        this.finish();
    }

    /**
     * Builds a log message from the Volley error type, putting the HTTP status first for auth,
     * server and network errors.
     */
    private String buildErrorMessage(VolleyError error) {
        String errorMessage;
        // TimeoutError and NoConnectionError are checked before the other error types and share
        // one message; they carry no network response, so no status code.
        if (!(error instanceof TimeoutError) && !(error instanceof NoConnectionError)) {
            if (error instanceof AuthFailureError) {
                errorMessage = error.networkResponse.statusCode + " : Auth error";
            } else if (error instanceof ServerError) {
                errorMessage = error.networkResponse.statusCode + " : Server Error";
            } else if (error instanceof NetworkError) {
                errorMessage = error.networkResponse.statusCode + " : Network Error";
            } else {
                errorMessage = "Something's went wrong.";
            }
        } else {
            errorMessage = "Network connection error";
        }

        return errorMessage;
    }

    /**
     * The ExitTitle and ExitMessage extras replace the default texts when non-empty; the dialog
     * can only be closed by its buttons, and Cancel just logs and stays on the screen.
     */
    public void showExitDialog() {
        String title = this.extras.getString("ExitTitle");
        String message = this.extras.getString("ExitMessage");
        if (TextUtils.isEmpty(title)) {
            title = this.getResources().getString(R.string.exit_title);
        }

        if (TextUtils.isEmpty(message)) {
            message = this.getResources().getString(R.string.exit_message);
        }

        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);
        alertBox.setTitle(title);
        alertBox.setMessage(message);
        alertBox.setCancelable(false);
        alertBox.setPositiveButton("Exit", (dialog, which) -> {
            this.onExitConfirmed(dialog, which);
        });
        alertBox.setNegativeButton("Cancel", (dialog, which) -> {
            SdkLog.debug("CardEntryActivity", "onCancel back confirmation : ");
        });
        alertBox.create().show();
    }

    /**
     * Back never closes the screen directly; leaving goes through the exit dialog and its cancel
     * result.
     */
    public void onBackPressed() {
        this.showExitDialog();
    }

    /**
     * The fetch starts before the views exist; its answer is delivered on the main thread after
     * onCreate returns, by which point bindViews has run.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_card_entry);
        this.extras = this.getIntent().getExtras();
        // Both values must be non-empty for token mode.
        this.tokenMode = this.extras.getString("TokenType").length() > 0 && this.extras.getString("Token").length() > 0;
        if (this.tokenMode) {
            // Shown before the request and not cancelable, so the form cannot be used until the
            // answer or error dismisses it.
            this.loadingDialog = new ProgressDialog(this);
            this.loadingDialog.setTitle("Loading");
            this.loadingDialog.setMessage("Fetching card information...");
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.show();
            this.fetchCardDetails();
        }

        this.tokenizeRequired = this.extras.getBoolean("TokenizeRequired");
        // The payment URL is compared, ignoring case, with one fixed production address.
        this.secureUrl = SdkConfig.getInstance().getPaymentUrl(this, this.extras).toLowerCase().equalsIgnoreCase("https://gateway.example/ipg/payment.aspx");
        this.initCurrentDate();
        this.bindViews();
        this.setupListeners();
        // CVV and holder fields are hidden after binding, and onPayClicked then skips their checks
        // and extras keys.
        this.cvvOptional = this.extras.getBoolean("CVVOptional");
        if (this.cvvOptional) {
            this.cvvInput.setVisibility(View.GONE);
        }

        this.cardHolderOptional = this.extras.getBoolean("CardHolderOptional");
        if (this.cardHolderOptional) {
            this.cardHolderInput.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps the card number as digit groups of four joined by dashes, updates the brand icons from
     * the first character, and sets the number error once 16 digits are typed.
     */
    public class CardNumberWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            String firstDigit;
            // An empty field maps to "0" so updateCardType always gets one character.
            switch (s.length()) {
                case 0:
                    firstDigit = "0";
                    break;
                case 1:
                    firstDigit = s.toString();
                    break;
                default:
                    firstDigit = String.valueOf(s.charAt(0));
            }

            CardEntryActivity.this.updateCardType(firstDigit);
            int i = 0;

            // Removes dashes that are not after a group of four digits, then inserts the missing ones
            while (i < s.length()) {
                if ('-' == s.charAt(i)) {
                    int afterDash = i + 1;
                    // A dash is kept only where it follows a full group of four (indexes 4, 9 and
                    // 14) and is not the last character, e.g. "1234-" becomes "1234".
                    if (afterDash % 5 == 0 && afterDash != s.length()) {
                        ++i;
                        continue;
                    }

                    s.delete(i, afterDash);
                    continue;
                }

                ++i;
            }

            // Inserts a dash before a digit at index 4, 9 or 14, e.g. "12345" becomes "1234-5";
            // each edit calls this watcher again, and for that result both passes change nothing.
            for (int position = 4; position < s.length(); position += 5) {
                // Fewer than four parts means fewer than three dashes, so no dash is added after
                // the fourth group.
                if (Character.isDigit(s.charAt(position)) && TextUtils.split(s.toString(), "-").length <= 3) {
                    s.insert(position, "-");
                }
            }

            // 19 characters is 16 digits with three dashes; in token mode the masked number is
            // never checked.
            if (!CardEntryActivity.this.tokenMode && s.length() >= 19) {
                String cardDigits = s.toString().replaceAll("-", "");
                // Test card numbers skip the check unless the production gateway is used
                if ((CardEntryActivity.this.secureUrl || (!cardDigits.equals("5555444433332222") && !cardDigits.equals("4444333322221414")))
                        && !CardValidator.isValid(cardDigits)) {
                    CardEntryActivity.this.cardNumberInput.setError(CardEntryActivity.this.getResources().getString(R.string.error_card_number));
                }
            }

        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
