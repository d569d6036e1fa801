package gateway.sdk.common;

import android.content.Context;
import android.os.Bundle;

public final class SdkConfig {
    /**
     * One shared instance, created when the class loads.
     */
    private static final SdkConfig INSTANCE = new SdkConfig();

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return INSTANCE;
    }

    /** The gateway page that a payment request goes to: the merchant's PaymentGateway extra. */
    public String getPaymentUrl(Context context, Bundle params) {
        // Null when the request has no PaymentGateway extra.
        return params.getString("PaymentGateway");
    }
}
