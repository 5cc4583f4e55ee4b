// Stand-in for the React Native PayPal module (br.com.caltatro.rn.paypal.PayPal), written from its
// callers: PayPalPackage creates it with the hosting activity and the request code its results come
// back under, and hands it those results. Its JavaScript method paymentRequest starts the real PayPal
// SDK's PaymentActivity; the success callback gets the payment confirmation PaymentActivity returns,
// and the error callback gets every other outcome. It never confirms a payment itself: under
// Robolectric a payment only succeeds when a test sets PaymentActivity's result.
package br.com.caltatro.rn.paypal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;

public class PayPal extends ReactContextBaseJavaModule {
    private final Context mActivityContext;
    private final int mRequestCode;
    private Intent mServiceIntent;
    private Callback mSuccessCallback;
    private Callback mErrorCallback;

    public PayPal(ReactApplicationContext reactContext, Context activityContext, int requestCode) {
        super(reactContext);
        mActivityContext = activityContext;
        mRequestCode = requestCode;
    }

    @Override
    public String getName() {
        return "PayPal";
    }

    /**
     * Asks the user to pay through PayPal. {@code request} holds "clientId", "environment" ("live",
     * "sandbox" or "mock"), "price" (a number or a decimal string), "currency" (e.g. "USD") and
     * "description". On success {@code onSuccess} gets the confirmation and the payment, each as JSON;
     * otherwise {@code onError} gets the reason.
     */
    @ReactMethod
    public void paymentRequest(ReadableMap request, Callback onSuccess, Callback onError) {
        PayPalConfiguration configuration = new PayPalConfiguration()
                .clientId(request.getString("clientId"))
                .environment(request.getString("environment"));
        BigDecimal price = request.getType("price") == ReadableType.String
                ? new BigDecimal(request.getString("price"))
                : BigDecimal.valueOf(request.getDouble("price"));
        PayPalPayment payment = new PayPalPayment(price, request.getString("currency"),
                request.getString("description"), PayPalPayment.PAYMENT_INTENT_SALE);

        mServiceIntent = new Intent(mActivityContext, PayPalService.class);
        mServiceIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, configuration);
        mActivityContext.startService(mServiceIntent);

        Intent intent = new Intent(mActivityContext, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, configuration);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        mSuccessCallback = onSuccess;
        mErrorCallback = onError;
        ((Activity) mActivityContext).startActivityForResult(intent, mRequestCode);
    }

    /** The result of PaymentActivity; results under other request codes, or with no request open, are ignored. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mSuccessCallback == null) {
            return;
        }
        Callback onSuccess = mSuccessCallback;
        Callback onError = mErrorCallback;
        mSuccessCallback = null;
        mErrorCallback = null;
        mActivityContext.stopService(mServiceIntent);

        PaymentConfirmation confirmation = data == null ? null
                : (PaymentConfirmation) data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
        if (resultCode == Activity.RESULT_OK && confirmation != null) {
            onSuccess.invoke(confirmation.toJSONObject().toString(),
                    confirmation.getPayment().toJSONObject().toString());
        } else if (resultCode == Activity.RESULT_OK) {
            onError.invoke("PayPal returned no payment confirmation");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            onError.invoke("The payment was cancelled");
        } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
            onError.invoke("An invalid payment or PayPal configuration was submitted");
        } else {
            onError.invoke("PayPal finished with result code " + resultCode);
        }
    }
}
