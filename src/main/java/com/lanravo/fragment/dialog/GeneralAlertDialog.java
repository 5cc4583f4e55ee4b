/*
 * Builds and shows a modal alert. Its title, message and button label come from fragment
 * arguments, while which buttons appear, the exclamation image and the click listener come from
 * static fields that all instances share. Each newInstance overload fills a Bundle with string
 * keys or string-resource keys and may set those static fields, and onCreateDialog then reads both
 * to lay out the view. A RetrofitError becomes a message by trying three sources in turn: an error
 * array parsed from the response body, a connection message for network failures, and finally the
 * error kind and its text. A button click hands the listener this dialog once, clears the listener
 * and dismisses, and show replaces a dialog already shown under the same tag.
 */
package com.lanravo.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.Lanravo;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;

import java.io.InputStreamReader;

import retrofit.RetrofitError;

/**
 * General way to show an error message. Certain flags can be set for different behaviours.
 */
public class GeneralAlertDialog extends DialogFragment {

    /**
     * Fragment tag that show uses both to find an earlier dialog and to add this one, so a new
     * dialog replaces the one shown before it through show.
     */
    public static final String TAG = GeneralAlertDialog.class.getCanonicalName();
    /**
     * Argument keys. For the title, message and button, the string key wins over the matching
     * resource-id key when both are present (see onCreateDialog).
     */
    private static final String ARG_TITLE = ".title";
    private static final String ARG_MESSAGE = ".message";
    private static final String ARG_BUTTON = ".button";
    private static final String ARG_BUTTON_ID = ".buttonID";
    private static final String ARG_MESSAGE_ID = ".messageID";
    private static final String ARG_TITLE_ID = ".titleID";
    /**
     * These flags are static, so they are shared by every instance. Whichever factory or setter
     * ran last decides the buttons of the next dialog built, and a flag left alone keeps its value
     * from an earlier call. The listener serves one button click (takeListener): a later dialog
     * shown without one does not run an earlier caller's action.
     */
    private static boolean allowCancel = true;
    private static boolean showOkButton = false;
    private static NoticeDialogListener mListener;
    private static boolean showRetryButton = false;
    private static boolean mShowExclamator;
    private boolean showCancelButton = true;

    /**
     * Pull error message out of the friendly error object in the retrofit response
     *
     * @param retrofitError the failed request's error
     * @return Error or null if not found
     */
    public static com.lanravo.model.Error errorFromRetrofitError(final RetrofitError retrofitError) {
        final com.lanravo.model.Error error = null;
        try {
            // Reads the error response body as a JSON array of Error and returns its first
            // element. An exception anywhere in this chain, such as a missing response or body or
            // JSON that does not parse, is logged and leads to null, as does a null or empty
            // array.
            final com.lanravo.model.Error[] errors = Lanravo.GSON.fromJson(new InputStreamReader(retrofitError.getResponse().getBody().in()),
                    com.lanravo.model.Error[].class);
            if (errors != null && errors.length > 0) {
                return errors[0];
            }
        } catch (Exception e) {
            Timber.e("Error reading retrofitError");
        }
        return error;
    }

    /**
     * Simply show an error message from a string resource.
     *
     * @param messageID Resource ID of the message string
     * @return GeneralAlertDialog
     */
    public static GeneralAlertDialog newInstance(int messageID) {
        // Message by resource id with no title. It turns the exclamation image on for every later
        // dialog until something changes it, and the button flags keep their current static
        // values.
        GeneralAlertDialog instance = new GeneralAlertDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        args.putInt(ARG_MESSAGE_ID, messageID);
        mShowExclamator = true;

        return instance;
    }

    public static GeneralAlertDialog newInstance(int title, int message, int button) {
        GeneralAlertDialog instance = new GeneralAlertDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        // Title and button ids are stored only when positive. Passing 0 for the title hides it,
        // and passing 0 for the button leaves the retry button's text as it is. A stored button id
        // also makes the retry button visible in onCreateDialog.
        if (title > 0) {
            args.putInt(ARG_TITLE_ID, title);
        }
        args.putInt(ARG_MESSAGE_ID, message);

        if (button > 0) {
            args.putInt(ARG_BUTTON_ID, button);
        }

        return instance;
    }

    public static GeneralAlertDialog newInstance(int messageID, boolean showCancelMessage, boolean showRetryButton) {
        // Delegates to the four-boolean overload with exclamator set to true.
        return newInstance(messageID, showCancelMessage, showRetryButton, true);
    }

    public static GeneralAlertDialog newInstance(int messageID, boolean showCancelMessage, boolean showRetryButton, NoticeDialogListener listener) {
        GeneralAlertDialog instance = new GeneralAlertDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        // The showCancelMessage value written to the static allowCancel stays in effect for later
        // dialogs until something changes it; the listener until a button is clicked.
        setShowCancelButton(showCancelMessage);
        // Retry visibility applies only to the next dialog built, because onCreateDialog resets
        // this flag after each build.
        setShowRetryButton(showRetryButton);
        setListener(listener);
        args.putInt(ARG_MESSAGE_ID, messageID);
        return instance;
    }

    public static GeneralAlertDialog newInstance(int messageID, boolean showCancelMessage, boolean showOkButton, boolean exclamator) {
        GeneralAlertDialog instance = new GeneralAlertDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        setShowCancelButton(showCancelMessage);
        setShowOkButton(showOkButton);
        args.putInt(ARG_MESSAGE_ID, messageID);
        // Sets the shared image flag, so a later overload that does not set it inherits this
        // choice.
        GeneralAlertDialog.mShowExclamator = exclamator;
        return instance;
    }

    public static GeneralAlertDialog newInstance(String message) {
        GeneralAlertDialog instance = new GeneralAlertDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        args.putString(ARG_MESSAGE, message);
        GeneralAlertDialog.mShowExclamator = true;
        return instance;

    }

    public static GeneralAlertDialog newInstance(String title, String message, String retryCancel) {
        GeneralAlertDialog instance = new GeneralAlertDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);

        // A null title or button string is left out of the arguments, which gives no title or an
        // unchanged retry label. The message is stored even when it is null.
        if (title != null) {
            args.putString(ARG_TITLE, title);
        }
        args.putString(ARG_MESSAGE, message);

        if (retryCancel != null) {
            args.putString(ARG_BUTTON, retryCancel);
        }

        return instance;
    }

    public static GeneralAlertDialog newInstance(String message, boolean showCancelMessage, boolean showOkButton) {
        GeneralAlertDialog instance = new GeneralAlertDialog();
        Bundle args = new Bundle();
        instance.setArguments(args);
        setShowCancelButton(showCancelMessage);
        setShowOkButton(showOkButton);
        args.putString(ARG_MESSAGE, message);
        GeneralAlertDialog.mShowExclamator = true;

        return instance;

    }

    /**
     * Display the retrofit error callback error dialogue with friendly message
     */
    public static GeneralAlertDialog newInstance(RetrofitError exception) {
        // Example of the last fallback: an HTTP error whose body does not parse as an error array
        // gets the title "HTTP ERROR:" with the exception's message as the text.
        final com.lanravo.model.Error friendly = errorFromRetrofitError(exception);
        GeneralAlertDialog instance;
        if (friendly != null) {
            instance = newInstance(friendly.message);
        } else if (exception.getKind() == RetrofitError.Kind.NETWORK) {
            instance = newInstance(exception, GeneralAlertDialogType.HTTP_CONNECTION_ERROR);
        } else {
            instance = newInstance(exception.getKind() + " ERROR:", exception.getMessage(), null);
        }
        return instance;
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, GeneralAlertDialogType type) {
        int errorMessageId = 0;
        // With a null type the message id stays 0, and allowCancel and showOkButton keep their
        // earlier values. Otherwise the type supplies the message resource and both flags.
        if (type != null) {
            errorMessageId = type.getErrorMessage();
            allowCancel = type.isShowCancel();
            showOkButton = type.isShowOk();

        }
        // The resource-id overload also turns the exclamation image on.
        return newInstance(errorMessageId);
    }

    public static GeneralAlertDialog newInstance(RetrofitError retrofitError, GeneralAlertDialogType type, NoticeDialogListener listener) {
        // Stored statically until a dialog's button is clicked.
        GeneralAlertDialog.mListener = listener;
        return newInstance(retrofitError, type);
    }

    /**
     * Sets the listener notified of the dialog's button clicks
     */
    public static void setListener(NoticeDialogListener mListener) {
        GeneralAlertDialog.mListener = mListener;
    }

    /**
     * The listener for the button just clicked, cleared first so that one it sets for a next
     * dialog is kept.
     */
    private static NoticeDialogListener takeListener() {
        NoticeDialogListener listener = mListener;
        mListener = null;
        return listener;
    }

    /**
     * Like the other setters, this writes a static flag that every dialog built afterwards reads,
     * not only the instance being set up.
     */
    public static void setShowCancelButton(boolean allowCancel) {
        GeneralAlertDialog.allowCancel = allowCancel;
    }

    public static void setShowOkButton(boolean showOkButton) {
        GeneralAlertDialog.showOkButton = showOkButton;
    }

    public static void setShowRetryButton(boolean allowRetry) {
        GeneralAlertDialog.showRetryButton = allowRetry;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or other cancellation drops the pending listener so it cannot fire for a
        // later dialog. Neither listener method is called on cancel.
        mListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final Bundle arguments = getArguments();
        View view = inflater.inflate(R.layout.dialog_general_error_message, null);
        final TextView alertTitle = ViewUtils.byId(view, R.id.skz_error_title);
        TextView messageTextView = ViewUtils.byId(view, R.id.skz_error_text);
        Button cancelButton = ViewUtils.byId(view, R.id.skz_error_button_cancel);
        final Button retryButton = ViewUtils.byId(view, R.id.skz_error_button_retry);
        final Button okButton = ViewUtils.byId(view, R.id.skz_error_button_ok);
        // Button visibility is decided in order. allowCancel can hide cancel, showOkButton swaps
        // retry for OK, and then showRetryButton shows retry again. With both the OK and retry
        // flags set, OK and retry are both visible.
        if (!allowCancel) {
            cancelButton.setVisibility(View.GONE);
        }

        if (showOkButton) {
            retryButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);
        }

        if (showRetryButton) {
            retryButton.setVisibility(View.VISIBLE);
        }

        ImageView exclamatoryImage = ViewUtils.byId(view, R.id.skz_error_exclamatory_image);
        // Picasso loads the bundled drawable sized to fit the view. When the flag is off, the
        // image is GONE and takes no space.
        if (mShowExclamator) {
            Picasso.with(getActivity())
                    .load(R.drawable.exclamatory_mark)
                    .fit()
                    .into(exclamatoryImage);
        } else {
            exclamatoryImage.setVisibility(View.GONE);
        }


        // A string title wins over a resource id, and with neither key the title view is hidden.
        if (arguments.containsKey(ARG_TITLE)) {
            alertTitle.setText(arguments.getString(ARG_TITLE));
        } else if (arguments.containsKey(ARG_TITLE_ID)) {
            alertTitle.setText(arguments.getInt(ARG_TITLE_ID));
        } else {
            alertTitle.setVisibility(View.GONE);
        }

        // With neither message key, the message view is left untouched.
        if (arguments.containsKey(ARG_MESSAGE)) {
            messageTextView.setText(arguments.getString(ARG_MESSAGE));
        } else if (arguments.containsKey(ARG_MESSAGE_ID)) {
            messageTextView.setText(arguments.getInt(ARG_MESSAGE_ID));
        }

        // A button string only relabels retry and does not change its visibility. A button
        // resource id also removes the text transformation (such as all caps) and forces retry to
        // be visible.
        if (arguments.containsKey(ARG_BUTTON)) {
            retryButton.setText(arguments.getString(ARG_BUTTON));
        } else if (arguments.containsKey(ARG_BUTTON_ID)) {
            retryButton.setTransformationMethod(null);
            retryButton.setText(arguments.getInt(ARG_BUTTON_ID));
            retryButton.setVisibility(View.VISIBLE);
        }

        if (!showCancelButton) {
            cancelButton.setVisibility(View.GONE);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The listener is taken and cleared before it is called, so a listener it
                // registers for a follow-up dialog survives. The dismiss is guarded in case no
                // dialog is attached.
                final NoticeDialogListener listener = takeListener();
                if (listener != null) {
                    listener.onDialogPositiveClick(GeneralAlertDialog.this);
                }
                // Automatically dismiss the dialog without any other interaction
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final NoticeDialogListener listener = takeListener();
                if (listener != null) {
                    listener.onDialogNegativeClick(GeneralAlertDialog.this);
                }

                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                // Cancel and OK also reset the retry flag, which covers a value set after this
                // dialog was built.
                GeneralAlertDialog.setShowRetryButton(false);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final NoticeDialogListener listener = takeListener();
                if (listener != null) {
                    listener.onDialogPositiveClick(GeneralAlertDialog.this);
                }

                if (getDialog() != null) {
                    getDialog().dismiss();
                }
                GeneralAlertDialog.setShowRetryButton(false);
            }
        });
        builder.setView(view);
        Dialog dialog = builder.create();
        // Touches outside the dialog do not cancel it, but the back key still can, and that runs
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        // Reset after each build so retry visibility does not carry over to the next dialog unless
        // it is set again.
        setShowRetryButton(false);
        return dialog;
    }


    public void show(FragmentManager fragmentManager) {
        // Showing is skipped while the manager reports isDestroyed() as true, and the transaction below is
        // also guarded against IllegalStateException. Both keep an unshowable dialog from crashing
        // the caller.
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            Timber.w("FragmentManager == null, cannot show GeneralAlertDialog!");
            return;
        }
        try {
            // An earlier dialog under TAG is dismissed before this one is added, so two are not
            // stacked.
            final Fragment previousEntry = fragmentManager.findFragmentByTag(TAG);
            if ((previousEntry != null) && (previousEntry instanceof DialogFragment)) {
                ((DialogFragment) previousEntry).dismiss();
            }
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, TAG);
            transaction.commit();
        } catch (IllegalStateException ex) {
            Timber.w("FragmentManager == null, cannot show GeneralAlertDialog!", ex);
        }
    }

    /**
     * Receives the dialog's button click events.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface NoticeDialogListener {
        /**
         * Called by the retry and OK buttons.
         */
        void onDialogPositiveClick(DialogFragment dialog);

        /**
         * Called only by the cancel button. Cancelling with the back key calls neither method.
         */
        void onDialogNegativeClick(DialogFragment dialog);
    }

}
