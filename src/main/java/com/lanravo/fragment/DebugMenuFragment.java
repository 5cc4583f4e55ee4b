/*
 * Shows a read-only debug summary of app, environment, user, push token, device and remote URL
 * settings, with a button to register for push again. updateDebugText builds the text from
 * preferences, Build fields and device utilities through two formatted resource strings, and joins
 * them. It runs again after registration, so the shown token state can change. The okay button
 * hands control to the activity's back handling.
 */
package com.lanravo.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanravo.R;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.Fingerprint;
import com.lanravo.util.GameSetting;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;

/**
 * Debug menu.
 */
public class DebugMenuFragment extends BaseLanravoFragment {

    private void updateDebugText(View view) {
        LanravoUserPreferences lanravoUserPreferences = LanravoUserPreferences.instance(
                getActivity().getApplicationContext());
        LanravoPreferences lanravoPreferences = LanravoPreferences.instance(getActivity().getApplicationContext());
        DeviceUtils deviceUtils = new DeviceUtils(getActivity().getApplicationContext());

        String baseOTAUrl = lanravoPreferences.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        String customThemeUrl = lanravoPreferences.getSetting(GameSetting.CUSTOM_THEME_URL);
        // Placeholder reused for whichever of the two URL settings is unset.
        String text = "None";

        TextView content = (TextView) byId(view, R.id.debug_menu_text);

        // With no stored user, the name and id show as empty strings instead of failing.
        User user = lanravoUserPreferences.getUser();
        String userName = user == null ? "" : user.getUsername();
        String userId = user == null ? "" : user.getId();

        // The argument order must match the placeholders in each format resource; the push token
        // shows "(NONE)" when preferences hold none.
        String debugText = getString(R.string.skz_debug_menu_message_1,
                "3.0.4.12",
                lanravoPreferences.getOTAVersion(),
                lanravoPreferences.getApplicationVersion(),
                lanravoPreferences.getEnvironmentName(),
                lanravoPreferences.getGameId(),
                userName,
                userId,
                lanravoPreferences.getPushToken() == null ? "(NONE)" : lanravoPreferences.getPushToken().token,
                Fingerprint.fingerprint(view.getContext()),
                Build.MANUFACTURER);

        text = getString(R.string.skz_debug_menu_message_2,
                Build.MODEL,
                Build.VERSION.RELEASE,
                deviceUtils.getDeviceId(),
                baseOTAUrl != null ? baseOTAUrl : text,
                customThemeUrl != null ? customThemeUrl : text);

        debugText += text;

        content.setText(debugText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debug_menu, container, false);
        updateDebugText(view);

        byIdWithClick(view, R.id.debug_menu_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        byIdWithClick(view, R.id.debug_menu_register, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the push token state before starting registration, then redraws the text
                // from the fragment's current root view.
                LanravoPreferences.instance(getActivity()).savePushTokenState(true);
                PushRegistrationService.register(getActivity().getApplicationContext());
                Toast.makeText(getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();
                // refresh text
                updateDebugText(getView());
            }
        });

        return view;
    }
}
