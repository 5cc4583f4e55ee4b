/*
 * Shows an overlay dialog with a close button and a button that routes the user to the store. From
 * PLOWActivity or EventScoreboardActivity, it finishes that screen and opens HomeActivity with a
 * deep-link extra naming the store. From HomeActivity, it switches the home tab to STORE. From any
 * other activity, it only closes.
 */
package com.lanravo.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.activity.EventScoreboardActivity;
import com.lanravo.activity.HomeActivity;
import com.lanravo.activity.PLOWActivity;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.base.OverlayDialogFragment;

public class InsufficientFundsDialog extends OverlayDialogFragment {

    public static void show(FragmentManager manager) {
        if (manager == null) {
            return;
        }
        final InsufficientFundsDialog message = new InsufficientFundsDialog();
        // Shown under the tag "funds". Unlike GeneralAlertDialog.show, no earlier copy is looked
        // up and dismissed first.
        message.show(manager, "funds");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View content = inflater.inflate(R.layout.fragment_insufficient_funds, container, false);
        byId(content, R.id.btn_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        byId(content, R.id.skz_funds_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PLOWActivity || getActivity() instanceof EventScoreboardActivity) {
                    // The current screen is finished, and HomeActivity is started with the
                    // deep-link extra so it opens the store.
                    getActivity().finish();
                    final Intent intent = new Intent(getActivity(), HomeActivity.class);
                    intent.putExtra(".lanravo_deep_link", "lanravo://showStore");
                    getActivity().startActivity(intent);
                } else if (getActivity() instanceof HomeActivity) {
                    ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
                }
                // Dismissed in every case, including when the host is another type of activity and
                // nothing else happens.
                dismiss();
            }
        });
        return content;
    }
}
