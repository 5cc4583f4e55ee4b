/*
 * Exposes static tab navigation that maps each Tab value to a name and forwards it to
 * LanravoModule.switchToTab. The fragment itself creates no view, and it is registered on the
 * event bus from onStart until onStop. Back presses are not consumed, and any React root view is
 * unmounted on destroy.
 */
package com.lanravo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.lanravo.activity.HomeActivity;
import com.lanravo.api.ApiClient;
import com.lanravo.fragment.base.BaseHomeFragment;
import com.lanravo.model.events.FooterUpdateEvent;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.react.LanravoModule;
import com.lanravo.stream.MatchType;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.BusProvider;
import com.lanravo.util.UserUtils;

/**
 * Home tab container. Tab switches are sent on to LanravoModule by name.
 */
public class ReactHomeFragment extends BaseHomeFragment implements
        DefaultHardwareBackBtnHandler, BackStackMonitor {

    /**
     * LEAGUES is the name sent for the leagues tab; STREAM and MATCH_STREAM share the value
     * "stream".
     */
    public static final String LEAGUES = "LEAGUES";
    public static final String LIST = "LIST";
    public static final String STREAM = "stream";
    public static final String LEAGUESDETAIL = "LEAGUESDETAIL";
    public static final String STOREFRONT = "STOREFRONT";
    public static final String MATCH_STREAM = "stream";
    /**
     * Static, so it is shared by every instance of this fragment.
     */
    public static Tab mCurrentTab;
    ApiClient mApi;

    private Fragment mCurrentFragmentTab = new Fragment();
    private ReactRootView mReactRootView;

    /**
     * Switches to the store tab through the same path as switchToTab.
     */
    public static void gotoStore(int storePageIndex) {
        switchToTab(Tab.STORE);
    }

    private void showAwardedTrophiesAsBadge(){
    }

    /**
     * Each of the four Tab values maps to a name; the leagues case uses the LEAGUES constant,
     * whose value matches the enum name.
     */
    public static void showTab(Tab tab, Bundle data, boolean popToRoot) {
        switch (tab){
            case STORE:
                LanravoModule.switchToTab("STORE");
                break;
            case PLAY:
                LanravoModule.switchToTab("PLAY");
                break;
            case LEAGUES:
                LanravoModule.switchToTab(LEAGUES);
                break;
            case HOME:
                LanravoModule.switchToTab("HOME");
                break;
        }
    }

    /**
     * The overloads fill in defaults (not animated, no data) and reach showTab, where animated is
     * passed as popToRoot.
     */
    public static void switchToTab(Tab tab){
        switchToTab(tab,false);
    }

    public static void switchToTab(Tab tab, boolean animated){
        switchToTab(tab,null,animated);
    }

    public static void switchToTab(Tab tab, Bundle data, boolean animated){
        showTab(tab,data,animated);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here pairs with unregister in onStop, so the @Subscribe methods receive
        // events only while the fragment is started.
        BusProvider.getInstance().register(this);
    }

    @Override
    public String getTitle() {
        return "Home";
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a HomeActivity.
        HomeActivity homeActivity = (HomeActivity)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null view the fragment adds nothing to the layout.
        return null;
    }

    public void showList(final MatchType matchType) {
    }

    @Override
    public void invokeDefaultOnBackPressed() {
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press to the caller.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the root view is only unmounted if one was ever created
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Every constant is handled in showTab.
     */
    public enum Tab {
        HOME, PLAY, STORE, LEAGUES
    }

    public void setupFooter(View view){
    }

    public void updateUser(){
        // Passes the current activity, which is null when the fragment is detached.
        UserUtils.updateUser(getActivity());
    }

    @Subscribe
    public void updateUser(UserUpdateEvent event){

    }

    @Subscribe
    public void updateFooter(FooterUpdateEvent event) {
    }

    public void setStorePageIndex(int index){
    }

    public void setNextStoreTab(int value){
    }

}
