/*
 * Shows a full-screen overlay dialog with an OK button that dismisses it. A game image is loaded
 * with Picasso from the string stored under IMAGE_GAME_TAG, and only when arguments are present.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;

public class GameTutorialFragment extends OverlayDialogFragment
{
    private static final String TAG = GameTutorialFragment.class.getSimpleName();

    public static final String IMAGE_GAME_TAG = "game_image_url";

    /**
     * A null manager is ignored. TAG is used as the dialog's fragment tag.
     */
    public static void show(FragmentManager fragmentManager)
    {
        if (fragmentManager != null)
        {
            GameTutorialFragment fragment = new GameTutorialFragment();
            // show() never sets arguments, so onCreateView loads no image on this path.
            fragment.show(fragmentManager, TAG);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Switches the overlay to fullscreen before the layout is inflated.
        setFullscreen(true);
        View view = inflater.inflate(R.layout.fragment_game_tutorial, container, false);

        ImageView imageView = byId(view, R.id.game_image);
        Bundle bundle = getArguments();
        // The image is loaded only when an arguments bundle is set.
        if (bundle != null)
        {
            // fit() scales the loaded image to the image view's bounds.
            Picasso.with(getActivity()).load(bundle.getString(IMAGE_GAME_TAG)).fit().into(imageView);
        }

        Button dismiss = byId(view, R.id.ok_button);
        dismiss.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Closes the overlay dialog.
                        dismiss();
                    }
                }
        );

        return view;
    }
}
