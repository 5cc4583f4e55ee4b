/*
 * Shows a summary of finished matches when the user returns to the app. The headline shows cash
 * first, then Z points when there is no cash, and is hidden when neither is positive; the ticketz
 * count appears only in that last case. The matches are listed in a vertical RecyclerView, and the
 * button pops the back stack and sends HomeActivity home.
 */
package com.lanravo.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanravo.R;
import com.lanravo.activity.HomeActivity;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.ViewUtils;
import com.lanravo.welcomeBack.WelcomeBackItemAdapter;

public class WelcomeBackFragment extends Fragment {
    /**
     * Read from the arguments in onAttach, before onCreateView uses it.
     */
    MatchSummaryEvent mSummary;

    RecyclerView mList;
    TextView mCash;
    TextView mTicketz;

    public static WelcomeBackFragment newInstance(MatchSummaryEvent summary) {
        WelcomeBackFragment fragment = new WelcomeBackFragment();
        Bundle args = new Bundle();
        args.putParcelable("summary", summary);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSummary = (MatchSummaryEvent) getArguments().getParcelable("summary");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.welcome_back, container, false);
        mCash = (TextView) ViewUtils.byId(v, R.id.cash);
        mTicketz = (TextView) ViewUtils.byId(v, R.id.ticketz);
        mList = (RecyclerView) ViewUtils.byId(v, R.id.matches);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mList.setLayoutManager(linearLayoutManager);
        RelativeLayout ticketzlayout = (RelativeLayout) ViewUtils.byId(v, R.id.welcome_back_ticketz_layout);
        // Cash takes precedence: 3.5 shows as "$3.50". Otherwise a positive totalZ such as 40
        // shows as "z40" with another background and text color.
        if (mSummary.totalCash > 0) {
            mCash.setText(String.format("$%.2f", mSummary.totalCash));
        } else if (mSummary.totalZ > 0) {
            v.setBackgroundResource(R.drawable.bg_welcome_back);
            mCash.setText("z" + String.valueOf(mSummary.totalZ));
            mCash.setTextColor(getResources().getColor(R.color.z_bottom));
        } else {
            mCash.setVisibility(View.GONE);
        }
        // The ticketz row is shown only when neither cash nor Z is positive. For example, a
        // summary with no cash, no Z and 5 ticketz shows "5".
        if (mSummary.totalZ > 0 || mSummary.totalCash > 0) {
            ticketzlayout.setVisibility(View.GONE);
        } else {
            mTicketz.setText(String.format("%d", mSummary.totalTicketz));
        }
        WelcomeBackItemAdapter adapter = new WelcomeBackItemAdapter(mSummary.matches);
        mList.setAdapter(adapter);
        // When not in portrait, the list height is fixed at 60dp per match, converted to pixels.
        // Three matches give 180dp.
        if (!LanravoPreferences.instance(getActivity()).isPortraitOrientation()) {
            mList.getLayoutParams().height =
                    (int) (mSummary.matches.size() * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
        }
        ViewUtils.byId(v, R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this fragment first, then casts the host to HomeActivity to navigate home.
                getFragmentManager().popBackStack();
                ((HomeActivity) getActivity()).navigateHome();
            }
        });
        return v;
    }
}
