/*
 * Shows a push message as a banner fragment slid into a given container, with its title, optional
 * message text and optional icon. The message travels in the fragment arguments and is read back
 * in onCreate. The host activity receives navigation requests only if it implements
 * NotificationCallback. Tapping the banner asks the host to navigate when the message has a
 * navigation target, and in every case slides the banner out with the same animations it came in
 * with.
 */
package com.lanravo.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.fragment.base.OverlayDialogFragment;
import com.lanravo.push.PushMessage;
import timber.log.Timber;

public class InAppNotification extends OverlayDialogFragment {

    private static final String ARG_PUSH_MSG = "push_message";

    private NotificationCallback mCallback;
    private PushMessage mMessage;

    public static void show(FragmentManager manager, final int containerId, final PushMessage message) {
        // Does nothing without a manager or a message, so an empty banner is never added.
        if (manager == null || message == null) {
            return;
        }
        final InAppNotification notification = new InAppNotification();
        notification.setArguments(new Bundle());
        // Stored as a Parcelable argument so the message can be read again if the fragment is
        // recreated.
        notification.getArguments().putParcelable(ARG_PUSH_MSG, message);
        manager.beginTransaction()
                .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top)
                .add(containerId, notification)
                .commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NotificationCallback) {
            mCallback = (NotificationCallback) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by show, since an instance created another way has none to read.
        mMessage = getArguments().getParcelable(ARG_PUSH_MSG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View content = inflater.inflate(R.layout.fragment_in_app_notification, container, false);
        final TextView title = byId(content, R.id.skz_notification_title);
        title.setText(mMessage.title);
        final TextView message = byId(content, R.id.skz_notification_message);
        if (mMessage.message != null) {
            message.setText(mMessage.message);
        } else {
            message.setVisibility(View.GONE);
        }
        final ImageView icon = byId(content, R.id.skz_notification_icon);
        // A positive icon value is used as a drawable resource id. Zero or less hides the icon
        // view.
        if (mMessage.icon > 0) {
            Timber.d("Icon: %s", getResources().getResourceEntryName(mMessage.icon));
            icon.setImageDrawable(getResources().getDrawable(mMessage.icon));
        } else {
            icon.setVisibility(View.GONE);
        }
        byIdWithClick(content, R.id.skz_notification_root, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation needs both a host callback and a navigation target, but the banner is
                // removed either way.
                if (mCallback != null && mMessage.navigation != null) {
                    mCallback.navigatePushMessage(mMessage);
                }
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top)
                        .remove(InAppNotification.this)
                        .commit();
            }
        });
        return content;
    }

    public interface NotificationCallback {
        void navigatePushMessage(PushMessage message);
    }
}
