/*
 * Shows the signed-in user's support tickets in a vertical list, fetched once each time the view
 * is created. onCreateView reads the stored user, sets up the RecyclerView, shows a modal progress
 * dialog and requests the tickets by user id. The callback either installs a new adapter over the
 * result or logs the error, and both paths dismiss the dialog.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanravo.R;
import com.lanravo.api.ApiClient;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.SupportTicket;
import com.lanravo.model.User;
import com.lanravo.support.SupportMessageAdapter;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SupportMessagesFragment extends BaseHomeFragment {
    RecyclerView mList;
    /**
     * Created and shown in onCreateView and dismissed by whichever request callback runs.
     */
    ProgressModalDialog progressModalDialog;
    private static final String TAG_CHECK_CODE = "CHECK_CODE";
    UserApi mUserApi;
    User mUser;

    public static SupportMessagesFragment newInstance() {
        SupportMessagesFragment fragment = new SupportMessagesFragment();
        return fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.skz_menu_support_messages);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.skz_fragment_support_messages, container, false);
        // The stored user is read on every view creation, and its id keys the ticket request
        // below.
        mUser = new LanravoUserPreferences(getActivity().getApplicationContext()).getUser();
        mList = byId(rootView, R.id.skz_messages_holder);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(manager);
        mUserApi = ApiClient.getInstance(getActivity()).user();
        progressModalDialog = ProgressModalDialog.newInstance();
        // Shown before the request so the list stays blocked behind the modal until a callback
        // dismisses it.
        progressModalDialog.show(getFragmentManager(), TAG_CHECK_CODE);
        mUserApi.getSupportTickets(mUser.getId(), new Callback<SupportTicket[]>() {
            @Override
            public void success(SupportTicket[] supportTickets, Response response) {
                // Arrays.asList wraps the response array as a fixed-size list, and each success
                // builds a fresh adapter rather than updating an old one.
                SupportMessageAdapter adapter = new SupportMessageAdapter(Arrays.asList(supportTickets));
                mList.setAdapter(adapter);
                progressModalDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                Timber.e(error, "Could not get Support Messages");
                // Dismissing here as well keeps the modal from staying up after an error; the list
                // is then left with no adapter.
                progressModalDialog.dismiss();
            }
        });
        return rootView;
    }
}
