/*
 * Shows a full-screen confirmation after a promo code is claimed, reading the code from a
 * parcelable argument. Cash takes priority: a positive cash amount gets a styled cash figure.
 * Otherwise a positive Z amount switches the screen to the blue Z style, and with neither amount
 * the layout is left as inflated. The done button only dismisses the dialog.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.PromoCode;
import timber.log.Timber;
import com.lanravo.util.ViewUtils;
import com.lanravo.widget.FontTextView;

public class PromoClaimedDialog extends OverlayDialogFragment {
    
    /**
     * Written by newInstance and read in onCreate.
     */
    private static final String ARG_PROMO_CODE = ".promoCode";
    
    private PromoCode mPromoCode;
    
    public static PromoClaimedDialog newInstance(PromoCode promo) {
        PromoClaimedDialog dialog = new PromoClaimedDialog();

        dialog.setArguments(new Bundle());
        dialog.getArguments().putParcelable(ARG_PROMO_CODE, promo);
        
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPromoCode = (PromoCode) getArguments().getParcelable(ARG_PROMO_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFullscreen(true);
        
        View rootView = inflater.inflate(R.layout.dialog_promo_claimed, container, false);
        
        FontTextView amountText = (FontTextView)byId(rootView, R.id.skz_claimed_promo_amount);
        
        if (mPromoCode.getCashAmount() > 0) {
            String promoAmount = getString(R.string.skz_claimed_promo_cash_amount_fmt, mPromoCode.getCashAmount());
            SpannableStringBuilder ssb = new SpannableStringBuilder(promoAmount);
            // The first character is raised as a superscript, and the rest, from index 1 to the
            // end, is drawn at 1.47 times the size.
            ssb.setSpan(new SuperscriptSpan(), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new RelativeSizeSpan(1.47f), 1, promoAmount.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set partial size
            amountText.setText(ssb);
        } else if (mPromoCode.getZAmount() > 0) {
            // Restyles the cash layout for Z: blue background, hidden plus sign, and plain 96dp
            // text with no gradient or stroke.
            rootView.setBackgroundResource(R.drawable.bg_bluez);
            byId(rootView, R.id.skz_claimed_promo_cash_plus).setVisibility(View.GONE);
            amountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 96);
            amountText.setTextColor(getResources().getColor(R.color.skz_z_promo_claimed_amount));
            amountText.setGradient(0);
            amountText.setStrokeWidth(0f);
            // The drawable resource id is passed as a format argument before the amount, and the
            // result is rendered as HTML through ViewUtils.fromHtml, centered.
            String promoText = getString(R.string.skz_claimed_promo_z_amount_fmt, R.drawable.ic_z_xl, mPromoCode.getZAmount());
            Timber.d("Z promo amount: %s", promoText);
            ViewUtils.fromHtml(amountText, promoText, Gravity.CENTER);
        }

        byIdWithClick(rootView, R.id.skz_btn_claimed_promo_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;
    }
}
