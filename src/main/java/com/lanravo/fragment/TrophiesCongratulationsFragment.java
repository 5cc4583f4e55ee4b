/*
 * Shows a full-screen overlay announcing a trophy. newInstance stores the trophy as a parcelable
 * argument, and onCreate reads it back, so it survives recreation. onCreateView loads the trophy
 * picture and name, and a tap on the next button dismisses the overlay.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.model.Trophy;
import com.lanravo.widget.FontTextView;

public class TrophiesCongratulationsFragment extends OverlayDialogFragment
    implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the trophy and onCreate reads it.
     */
    private static final String TROPHY = ".trophy";

    private Trophy trophy;

    public static TrophiesCongratulationsFragment newInstance(final Trophy trophy) {
        final TrophiesCongratulationsFragment fragment = new TrophiesCongratulationsFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putParcelable(TROPHY, trophy);
        return fragment;
    }

    @Override
    public void onClick(final View v) {
        dismiss();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen(true);

        trophy = getArguments().getParcelable(TROPHY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Full-screen mode is set again after the superclass has built its view.
        setFullscreen(true);

        final View view = inflater.inflate(R.layout.skz_trophies_modal_congratulations, container,
            false);

        final ImageView trophyIcon = (ImageView) byId(view, R.id.skz_trophies_congratulations_icon);
        // Picasso loads the picture from the trophy's URL asynchronously into the icon.
        Picasso.with(trophyIcon.getContext()).load(trophy.getPictureUrl())
            .into(trophyIcon);

        ((FontTextView) byId(view, R.id.skz_trophies_congratulations_trophy_name))
            .setText(trophy.getName());

        // The fragment is its own click listener, so the next button calls onClick, which
        // dismisses the overlay.
        byIdWithClick(view, R.id.skz_trophies_congratulations_next, this);

        return view;
    }

}
