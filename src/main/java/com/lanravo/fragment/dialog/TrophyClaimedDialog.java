/*
 * Shows a trophy's prize in a fullscreen dialog and reports the claim to a listener. newInstance
 * stores the trophy in the fragment arguments, and onCreate reads it back. onAttach uses the
 * target fragment as the listener when it implements TrophyClaimListener. A prize of type "Z"
 * shows a plain amount with its image and plus text. Any other type shows a dollar amount with a
 * gradient and hides those two views. The claim button and the back key both notify the listener,
 * when there is one, and dismiss.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Trophy;
import com.lanravo.trophies.TrophyClaimListener;
import com.lanravo.util.AutoResizeTextView;

import java.text.DecimalFormat;

/**
 * Dialog that shows a trophy's prize and lets the user claim it
 */
public class TrophyClaimedDialog extends OverlayDialogFragment {

    /**
     * Key for the trophy Parcelable in the arguments Bundle.
     */
    private static final String ARG_TROPHY = ".trophy";

    /**
     * Stays null when there is no target fragment or it does not implement the interface; each
     * caller checks for that.
     */
    private TrophyClaimListener listener;
    private Trophy trophy;

    /**
     * Whole amounts print with no decimals and others with exactly two. For example, 5.0 gives
     * "5", 5.5 gives "5.50", and 0.25 gives ".25", because "#.00" has no required integer digit.
     */
    private String getFinalPrize(float amount) {
        Double dValue = (double) amount;
        return amount == Math.ceil(dValue)
                ? String.valueOf(dValue.intValue()) : String.valueOf(new DecimalFormat("#.00").format(dValue));
    }

    public static TrophyClaimedDialog newInstance(Trophy trophy) {
        TrophyClaimedDialog fragment = new TrophyClaimedDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // getArguments() returns the Bundle just set, so the trophy lands in the fragment's own
        // arguments.
        fragment.getArguments().putParcelable(ARG_TROPHY, trophy);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof TrophyClaimListener) {
            listener = (TrophyClaimListener)getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from the arguments means the trophy is restored whenever the fragment is
        // recreated.
        trophy = getArguments().getParcelable(ARG_TROPHY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFullscreen(true);

        View root = inflater.inflate(R.layout.fragment_claim_trophy, container, false);

        AutoResizeTextView cashPlusText = byId(root, R.id.skz_trophy_claimed_cash_plus);
        AutoResizeTextView cashText = byId(root, R.id.skz_trophy_claimed_cash);
        ImageView claimedImage = byId(root, R.id.skz_trophy_claimed_image_z);

        // The type is compared without regard to case.
        if (trophy.getPrize().getType().equalsIgnoreCase("Z")) {
            cashText.setText(getFinalPrize(trophy.getPrize().getAmount()));
            cashText.setMinTextSize(110f);
            cashPlusText.setMinTextSize(110f);
        } else {
            claimedImage.setVisibility(View.GONE);
            cashPlusText.setVisibility(View.GONE);
            // Non-"Z" prizes are shown as cash, with a "$" prefix and gradient styling.
            cashText.setText("$" + getFinalPrize(trophy.getPrize().getAmount()));
            cashText.setMinTextSize(110f);
            cashText.setGradient(R.array.skz_cash_bonus_gradient);
            cashText.setStrokeColor(R.color.cash_bottom);
        }


        byIdWithClick(root, R.id.skz_trophy_claim, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTrophyClaimClicked(trophy);
                dismiss();
            }
        });

        // Returns true for every key event, so the dialog's default key handling never runs. Back
        // is treated like pressing claim.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    if (listener != null)
                        listener.onTrophyClaimClicked(trophy);
                    dismiss();
                }
                return true;
            }
        });

        return root;
    }

}
