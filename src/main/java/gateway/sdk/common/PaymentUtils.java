package gateway.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class PaymentUtils {

    private PaymentUtils() {
    }

    /** The URL without its scheme, in lower case, so that http/https and letter case match. */
    public static String normalizeUrl(String url) {
        return url.replaceFirst("(?i)^https?://", "").toLowerCase(Locale.ROOT);
    }

    /** The return URL without its query. */
    public static String normalizeReturnUrl(String url) {
        return url.split("\\?")[0];
    }

    /**
     * Still percent-encoded, and null when the URI has no query.
     */
    public static String getQueryString(Uri uri) {
        return uri.getEncodedQuery();
    }

    public static Intent buildResultIntent(int status, String message, String raw) {
        return new Intent()
                .putExtra("TxnStatus", status)
                .putExtra("TxnMessage", message)
                .putExtra("RawResponse", raw);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as offline.
        return network != null && network.isConnected();
    }

    /** The gateway URL with the request's string extras, all but Password, as its query. */
    public static String buildRequestUrl(Context context, Bundle params, String paymentUrl) {
        return appendRequestFields(Uri.parse(paymentUrl).buildUpon(), params).build().toString();
    }

    /** The request's string extras, all but Password, as a form body. */
    public static String buildEnrollmentData(Context context, Bundle params) {
        return appendRequestFields(new Uri.Builder(), params).build().getEncodedQuery();
    }

    private static Uri.Builder appendRequestFields(Uri.Builder builder, Bundle params) {
        for (String key : params.keySet()) {
            Object value = params.get(key);
            // Only String values are sent, so int and boolean extras such as PaymentTimeOut never
            // reach the query or body. The builder encodes each value.
            if (value instanceof String && !key.equals("Password")) {
                builder.appendQueryParameter(key, (String) value);
            }
        }
        return builder;
    }

    /** SHA-256 of the text, as lower-case hex. */
    public static String computeHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive, and %064x pads leading zeros so the result is
            // always 64 characters.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this is wrapped as unchecked rather
            // than declared.
            throw new IllegalStateException(e);
        }
    }
}
