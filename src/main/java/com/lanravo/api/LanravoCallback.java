/*
 * Adapts Retrofit callbacks so that a failed call first shows at most one standard screen and then
 * reaches the subclass as a LanravoError, while a success reaches the subclass without the raw
 * Response. The constructors capture a context and a fragment manager, either directly or from an
 * activity, plus two flags that limit which failure UI may appear. failure(RetrofitError) reads
 * these to pick among an app-disabled fragment, an account switch dialog or a general alert.
 */
package com.lanravo.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.SwitchAccounts;
import com.lanravo.util.LanravoPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Shows the standard failure UI, then always hands the error to failure(LanravoError). Subclasses
 * implement only the unwrapped success and failure methods.
 */
public abstract class LanravoCallback<T> implements Callback<T>
{
    private final Context applicationContext;
    private final FragmentManager fragmentManager;

    /**
     * When false, a failure that matches neither the blocked-app case nor the sign-on case shows
     * no dialog; the subclass still gets failure(LanravoError).
     */
    private final boolean showDefaultErrorDialog;

    //HTTP 403 Error - PERMISSION_DENIED
    private final int LANRAVO_APP_BLOCK_HTTP_ERROR = 403;

    /**
     * When true, a conversion failure or a missing grant opens the account switch dialog instead
     * of the general alert.
     */
    private final boolean allowSignOn;

    public LanravoCallback(Context aContext, FragmentManager aFM, boolean doShowDefaultErrors, boolean aAllowSignOn)
    {
        applicationContext = aContext;
        fragmentManager = aFM;
        showDefaultErrorDialog = doShowDefaultErrors;
        allowSignOn = aAllowSignOn;
    }

    public LanravoCallback(FragmentActivity activity)
    {
        this(activity, true);
    }

    public LanravoCallback(FragmentActivity activity, boolean doShowDefaultErrors)
    {
        this(activity, doShowDefaultErrors, true);
    }

    /**
     * A null activity leaves both fields null, so failure skips every dialog and only calls the
     * subclass.
     */
    public LanravoCallback(FragmentActivity activity, boolean doShowDefaultErrors, boolean aAllowSignOn)
    {
        if (activity != null) {
            applicationContext = activity.getApplicationContext();
            fragmentManager = activity.getSupportFragmentManager();
        } else {
            applicationContext = null;
            fragmentManager = null;
        }
        showDefaultErrorDialog = doShowDefaultErrors;
        allowSignOn = aAllowSignOn;
    }

    @Override
    public void success(T t, Response response)
    {
        success(t);
    }

    @Override
    public void failure(RetrofitError retrofitError)
    {
        com.lanravo.model.Error error = GeneralAlertDialog.errorFromRetrofitError(retrofitError);
        Response response = retrofitError.getResponse();
        // UI is added only while a fragment manager exists and is not destroyed; otherwise nothing
        // is shown.
        if (fragmentManager != null && !fragmentManager.isDestroyed()) {
            LanravoPreferences sp = LanravoPreferences.instance(applicationContext);
            // The checks run in order and only the first match shows anything. For example, a 403
            // named PERMISSION_DENIED opens AppDisabledFragment even when allowSignOn is true,
            // while a 403 with another name falls through to the sign-on and general checks.
            if (response != null && error != null && response.getStatus() == LANRAVO_APP_BLOCK_HTTP_ERROR
                    && "PERMISSION_DENIED".equals(error.name)) {

                //Application was generally blocked
                fragmentManager.beginTransaction().add(new AppDisabledFragment(), "appDisabledFragment").commit();
            } else if (allowSignOn && (RetrofitError.Kind.CONVERSION.equals(retrofitError.getKind())
                    || sp.getGrant() == null)) {
                SwitchAccounts switchAccounts = new SwitchAccounts();
                switchAccounts.setExitOnCancel(true);
                fragmentManager.beginTransaction().add(switchAccounts, "dialog").commit();

            } else if (showDefaultErrorDialog) {
                GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(retrofitError);
                dialog.show(fragmentManager);
            }
        }
        // Runs after any UI work, whichever branch matched and also when none did.
        failure(new LanravoError(retrofitError));
    }

    /**
     * Override this method with your logic on success.
     *
     * @param result the result
     */
    public abstract void success(T result);

    /**
     * Override this method with your logic on failure.
     *
     * @param lanravoError the generated error
     */
    public abstract void failure(LanravoError lanravoError);
}
