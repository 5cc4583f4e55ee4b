/*
 * Hosts the main screen: a React Native root view backed by one static ReactInstanceManager, with
 * native fragments layered over it in a contents container and an inner tab container, plus a side
 * drawer. Navigation requests come from JS through gotoDestination, from the drawer through
 * onNavItemSelected, and from push messages and intent extras handled in onNewIntent and onResume.
 * Each request ends in a fragment transaction or a tab switch on ReactHomeFragment. Lifecycle
 * callbacks pass host resume, pause and destroy on to the React manager, keep the activity on two
 * event buses only between onResume and onPause, and mark completed matches as seen on stop.
 * Shared state lives in static fields: the current activity, the React manager, the PayPal package
 * and the foreground flag.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.facebook.common.logging.FLog;
import com.facebook.react.LifecycleState;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.PixelUtil;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanravo.R;
import com.lanravo.advertisement.interstitial.AdProviderMoPub;
import com.lanravo.api.ApiClient;
import com.lanravo.api.MatchManager;
import com.lanravo.api.SingletonBus;
import com.lanravo.api.LanravoApi;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.fragment.FriendsFragment;
import com.lanravo.fragment.HelpFragment;
import com.lanravo.fragment.LeaderboardFragment;
import com.lanravo.fragment.MatchStreamFragment;
import com.lanravo.fragment.MenuDrawerFragment;
import com.lanravo.fragment.MyAccountFragment;
import com.lanravo.fragment.ProfileFragment;
import com.lanravo.fragment.ReactHomeFragment;
import com.lanravo.fragment.SignInFragment;
import com.lanravo.fragment.TicketzHomeFragment;
import com.lanravo.fragment.TrophyHomeFragment;
import com.lanravo.fragment.WelcomeBackFragment;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.ForgotLoginDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.InAppNotification;
import com.lanravo.fragment.dialog.PromoClaimedDialog;
import com.lanravo.model.PromoCode;
import com.lanravo.model.ReplaySettings;
import com.lanravo.model.SettingCell;
import com.lanravo.model.events.MatchSummaryEvent;
import com.lanravo.mopub.mobileads.MoPubErrorCode;
import com.lanravo.mopub.mobileads.MoPubInterstitial;
import com.lanravo.push.PushMessage;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.push.PushRoutingService;
import com.lanravo.react.LanravoModule;
import com.lanravo.react.LanravoReactPackage;
import com.lanravo.util.AppUtils;
import com.lanravo.util.BackStackMonitor;
import com.lanravo.util.ExtraDimensionsPackage;
import com.lanravo.util.GameUtils;
import com.lanravo.util.LanravoMainReactPackage;
import com.lanravo.util.LanravoPreferences;
import com.lanravo.util.LanravoUserPreferences;
import timber.log.Timber;
import com.lanravo.util.UserUtils;

import br.com.caltatro.rn.paypal.PayPalPackage;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.LanravoError;
import retrofit.client.Response;

/**
 * Main activity for the React home screen and its native overlays. The four DrawerListener methods
 * are empty, so drawer movement itself triggers nothing here.
 */
public class HomeActivity extends LanravoActivity implements
		DrawerLayout.DrawerListener,
		DefaultHardwareBackBtnHandler,
		MenuDrawerFragment.NavigationDrawerCallbacks,
		ForgotLoginDialog.ResetPasswordListener,
		InAppNotification.NotificationCallback
{
	public static final String HOME = "home";

	/**
	 * Request code passed to the Play services error dialog that onResume shows when the
	 * availability check does not return 0.
	 */
	private static final int GMS_REQUEST = 12345;

	public static final String HIDE_WELCOME_SCREEN = "hide_welcome_screen";

	/**
	 * Intent extra key holding a URI string. handleDeepLinking compares the host of that URI with
	 * DEEP_LINK_STORE.
	 */
	public static final String EXTRA_DEEP_LINK = ".lanravo_deep_link";
	public static final String DEEP_LINK_STORE = "showStore";

	/**
	 * Used both as a log warning and as a long toast when dev support is on and the overlay
	 * permission is missing.
	 */
	private static final String REDBOX_PERMISSION_MESSAGE = "Overlay permissions needs to be granted in order for react native apps to run in dev mode";

	private MenuDrawerFragment mMenuDrawerFragment;
	private ReactHomeFragment mReactHomeFragment;

	/**
	 * Set to true in onCreate and cleared at the end of onResume. While it is true, the first
	 * resume fetches the match summary.
	 */
	private boolean isActivityFirstCreated;

	private MatchManager mManager;
	private LanravoApi mLanravoApi;

	private ReactRootView mReactRootView;
	/**
	 * Passed as the initial lifecycle state when the manager is built. Nothing in this class
	 * reassigns it.
	 */
	private LifecycleState mLifecycleState = LifecycleState.BEFORE_RESUME;

	/**
	 * Static, so it outlives a recreated activity. It is built lazily in getReactInstanceManager
	 * and never set back to null here.
	 */
	private static ReactInstanceManager mReactInstanceManager;

	/** Built with the static React instance manager, so activity results reach the package it registered. */
	private static PayPalPackage payPalPackage;
	/**
	 * Request code handed to the PayPal package. onActivityResult forwards only results carrying
	 * this code.
	 */
	private static final int PAY_PAL_REQUEST_ID = 9;

	/**
	 * Fragment currently shown in inner_fragment_content. gotoLeagues and gotoMatchStream set it
	 * to the fragment they show, and clearFragments resets it to a new blank Fragment.
	 */
	public Fragment mCurrentFragmentTab = new Fragment();

	/**
	 * Store page indexes passed to ReactHomeFragment.gotoStore and navigateToStore.
	 */
	public static final int STORE_Z_PAGE = 0;
	public static final int STORE_HOME_PAGE = 1;
	public static final int STORE_CASH_PAGE = 2;

	/**
	 * Boolean intent extra read in onCreate. When it is true, the tutorials are reset and the
	 * extra is removed.
	 */
	public static final String USER_DID_LOGIN = "USER_DID_LOGIN";

	/**
	 * Walks the fragment list from last to first, so later-added fragments are asked first. Null
	 * entries and hidden fragments are skipped. The first visible BackStackMonitor whose
	 * onBackPressed returns true consumes the press. If none does, the method returns false.
	 */
	private boolean checkBackMonitors() {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isVisible()) {
				if (fragment instanceof BackStackMonitor) {
					if(((BackStackMonitor)fragment).onBackPressed()) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads x, y, width and height in dp from the JS map and converts each to pixels, truncating
	 * to int. x and y become the left and top margins. Example: at density 2, {x:0, y:64,
	 * width:360, height:500} gives a 720×1000 px box with a 128 px top margin.
	 */
	private FrameLayout.LayoutParams getContentViewLayoutParams(ReadableMap size) {
		final float y = PixelUtil.toPixelFromDIP(size.getDouble("y"));
		final float x = PixelUtil.toPixelFromDIP(size.getDouble("x"));
		final float width = PixelUtil.toPixelFromDIP(size.getDouble("width"));
		final float height = PixelUtil.toPixelFromDIP(size.getDouble("height"));

		ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
				new ViewGroup.LayoutParams((int) width, (int) height)
		);
		marginLayoutParams.setMargins((int) x, (int) y, 0, 0);

		return new FrameLayout.LayoutParams(marginLayoutParams);
	}

	// Current instance of HomeActivity, set in OnCreate
	private static HomeActivity sHomeActivity = null;

	// Static method allowing callers to get the current instance of HomeActivity
	public static HomeActivity getHomeActivity() {
		// Returns the instance most recently set in onCreate, or null before any onCreate. Nothing
		// in this class clears it.
		return sHomeActivity;
	}

	/**
	 * Maps a destination name to native UI. SignIn, SideMenu, Leagues and Stream post their view
	 * work with runOnUiThread so it runs on the main thread. Ticketz, Profile and Store act
	 * directly. Any other name is treated as a fragment class name. size is read only by Leagues
	 * and Stream, and params only by the reflective case.
	 */
	public void gotoDestination(String destination, ReadableMap size, ReadableMap params) {
		final HomeActivity activity = this;

		switch (destination) {
			case "SignIn":
				runOnUiThread (
						new Runnable()
						{
							public void run()
							{
								SignInFragment.show(getSupportFragmentManager());
							}
						}
				);
				break;
			case "SideMenu":
				runOnUiThread(
						new Runnable() {
							public void run() {
								LanravoPreferences prefs = LanravoPreferences.instance(activity);
								if (prefs.isPortraitOrientation()) {
								}
								((DrawerLayout)findViewById(R.id.drawer_layout)).openDrawer(Gravity.END);
							}
						}
				);
				break;
			case "Ticketz":
				navigateTo(new TicketzHomeFragment());
				break;
			case "Profile":
				Fragment newFragment = ProfileFragment.newInstance(null);
				navigateTo( newFragment );
				break;
			case "Leagues":
				// The pixel box is computed and the overlays hidden before posting. The runnable
				// then resizes the inner container to the rectangle JS supplied and shows the
				// leagues fragment inside it.
				final FrameLayout.LayoutParams layoutParams = getContentViewLayoutParams(size);
				final HomeActivity anActivity = this;
				clearFragments();
				runOnUiThread(
						new Runnable() {
							public void run() {
								ViewGroup contentContainer = (ViewGroup) byId(R.id.inner_fragment_content);
								contentContainer.setLayoutParams(layoutParams);
								anActivity.gotoLeagues();
							}
						}
				);

				break;
			case "Stream":
				// Same steps as Leagues, but it shows the match stream fragment.
				final FrameLayout.LayoutParams layoutParams2 = getContentViewLayoutParams(size);
				final HomeActivity anActivity2 = this;
				clearFragments();
				runOnUiThread(
						new Runnable() {
							public void run() {
								ViewGroup contentContainer = (ViewGroup) byId(R.id.inner_fragment_content);
								contentContainer.setLayoutParams(layoutParams2);
								anActivity2.gotoMatchStream();
							}
						}
				);
				break;
			case "Store":
				// Hides native overlays so the React store is visible, then opens its home page.
				clearFragments();
				ReactHomeFragment.gotoStore(STORE_HOME_PAGE);

				break;
			default:
				try {
					// Reflection is limited to class names starting with "com.lanravo.". The class
					// must extend Fragment and have a public no-arg constructor. A missing class,
					// a non-Fragment class or a failing constructor is caught and only logged, so
					// nothing is shown.
					if(destination.startsWith("com.lanravo.")) {
						Class<?> clazz = Class.forName(destination);
						Class<? extends Fragment> myClass = clazz.asSubclass(Fragment.class);

						Constructor<? extends Fragment> constructor = myClass.getConstructor();
						Fragment newFragment2 = constructor.newInstance();

						// Arguments are attached before the fragment is shown or committed, so it
						// can read them from its first lifecycle callback.
						if (params != null)
							setArguments(newFragment2, params);

						// Dialog fragments are shown with the destination string as their tag. Any
						// other fragment replaces the contents container through navigateTo and
						// gets a back-stack entry.
						if (newFragment2 instanceof DialogFragment)
							((DialogFragment) newFragment2).show(getSupportFragmentManager(), destination);
						else
							navigateTo(newFragment2);
					}
				} catch (Exception e) {
					Timber.d("exception thrown instatiating fragment");
				}
		}
	}

	/**
	 * Replaces any existing arguments with a fresh Bundle, then copies String, Boolean and Number
	 * keys. Numbers are stored as float, so 3 is read back with getFloat as 3.0f, and 16777217
	 * becomes 16777216f. Null, Map and Array values are skipped.
	 */
	void setArguments(Fragment fragment, ReadableMap args) {
		fragment.setArguments(new Bundle());
		ReadableMapKeySetIterator iter = args.keySetIterator();
		while (iter.hasNextKey()) {
			String key = iter.nextKey();
			ReadableType type = args.getType(key);

			switch (type) {
				case String:
					fragment.getArguments().putString(key, args.getString(key));
					break;
				case Boolean:
					fragment.getArguments().putBoolean(key, args.getBoolean(key));
					break;
				case Number:
					fragment.getArguments().putFloat(key, (float)args.getDouble(key));
					break;
			}
		}
	}



	/**
	 * Builds the shared React manager. It adds the PayPal and ExtraDimensions packages first and
	 * the getPackages list after them. It loads the bundle from a file path when getJSBundleFile
	 * returns one, and otherwise from the asset name.
	 */
	protected ReactInstanceManager createReactInstanceManager() {
		LanravoPreferences prefs = LanravoPreferences.instance(this);

		// Override the dev JS server host.
		if (prefs.getUseLocalJSServer()) {
			// "debug_http_host" is the preference key React Native dev support reads for the
			// packager host. commit() writes synchronously, so the value is stored before the
			// manager is built.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
			editor.putString("debug_http_host", prefs.getLocalJSServerIP());
			editor.commit();
		}

		ReactInstanceManager.Builder builder = ReactInstanceManager.builder()
				.setApplication(getApplication())
				.setJSMainModuleName(getJSMainModuleName())
				.setUseDeveloperSupport(getUseDeveloperSupport())
				.addPackage(payPalPackage)
				.addPackage(new ExtraDimensionsPackage(this))
				.setInitialLifecycleState(mLifecycleState);

		for (ReactPackage reactPackage : getPackages()) {
			builder.addPackage(reactPackage);
		}

		// If JSBundleFile is non-null, use the file; otherwise, use the asset.
		String jsBundleFile = getJSBundleFile();
		// getJSBundleFile and getBundleAssetName use the same condition. On an emulator using the
		// local server, both return null, and the asset name set here is null too.
		if (jsBundleFile != null) {
			builder.setJSBundleFile(jsBundleFile);
		} else {
			builder.setBundleAssetName(getBundleAssetName());
		}
		return builder.build();
	}

	/**
	 * Returns the name of the bundle in assets. If this is null, and no file path is specified for
	 * the bundle, the app will only work with {@code getUseDeveloperSupport} enabled and will
	 * always try to load the JS bundle from the packager server.
	 * e.g. "index.android.bundle"
	 */
	protected String getBundleAssetName() {
		LanravoPreferences prefs = LanravoPreferences.instance(this);
		// Returns null only when running on an emulator with the local JS server preference on.
		// Otherwise it returns the fixed asset name.
		return (AppUtils.isEmulator() && prefs.getUseLocalJSServer()) ? null : "index_android_bundle";
	}

	/**
	 * Returns the name of the main module. Determines the URL used to fetch the JS bundle
	 * from the packager server. It is only used when dev support is enabled.
	 * This is the first file to be executed once the {@link ReactInstanceManager} is created.
	 * e.g. "index.android"
	 */
	protected String getJSMainModuleName() {
		return "index.android";
	}

	/**
	 * Returns a custom path of the bundle file. This is used in cases the bundle should be loaded
	 * from a custom path. By default it is loaded from Android assets, from a path specified
	 * by {@link #getBundleAssetName}.
	 * e.g. "file://sdcard/myapp_cache/index.android.bundle"
	 */
	protected String getJSBundleFile() {
		LanravoPreferences prefs = LanravoPreferences.instance(this);
		// Uses the same emulator and local-server test as getBundleAssetName. Outside that case,
		// it points at the bundle inside the APK assets.
		return (AppUtils.isEmulator() && prefs.getUseLocalJSServer()) ? null : "assets://index_android_bundle";
	}

	/**
	 * Returns whether dev mode should be enabled. This enables e.g. the dev menu.
	 */
	protected boolean getUseDeveloperSupport() {
		// Force prod for development for everyone
		boolean debug = false;
		// debug is fixed at false, so the manager has dev support off and the overlay permission
		// check in onCreate does not run.
		Timber.d("BuildConfig.DEBUG %b", debug);

		return debug;
	}

	public String getMainComponentName() {
		// Must match the component name the JS bundle registers with AppRegistry, or the root view
		// has nothing to mount.
		return "LanravoSDK";

	}

	/**
	 * A list of packages used by the app. If the app uses additional views
	 * or modules besides the default ones, add more packages here.
	 */
	protected List<ReactPackage> getPackages() {
		// Arrays.asList returns a fixed-size list. createReactInstanceManager only iterates it,
		// adding each entry after the PayPal and ExtraDimensions packages.
		return Arrays.asList(
				new LanravoMainReactPackage(),
				new LanravoReactPackage(),
				new com.a.a.b_2()
		);
	}

	public Bundle getLaunchOptions() {
		// Null means the root component starts without initial properties.
		return null;
	}

	/**
	 * Lazily builds the static manager on first call, which is in onCreate. Later activities reuse
	 * it.
	 */
	public ReactInstanceManager getReactInstanceManager() {
		if (mReactInstanceManager == null) {
			mReactInstanceManager = createReactInstanceManager();
		}

		return mReactInstanceManager;
	}

	/**
	 * Replaces the contents container in a new back-stack entry, so Back restores the previous
	 * content. setCustomAnimations comes before replace so the slide animations apply to this
	 * replace and to its pop.
	 */
	@Override
	public void navigateTo(Fragment fragment) {

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack((String) null);

		transaction.setCustomAnimations(
				R.anim.slide_in_right,
				R.anim.slide_out_qtr_left,
				R.anim.slide_in_qtr_left,
				R.anim.slide_out_right)
				.replace(R.id.contents_container, fragment)
				.commit();
	}

	@Override
	public void invokeDefaultOnBackPressed() {
		// React calls this when JS does not handle Back. With an empty back stack, completed
		// matches are marked seen before exiting. Otherwise one entry is popped.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			// Do the original behavior.
			markMatchesAsSeen();
			GameUtils.exitLanravo(this);
		}
		else {
			getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == PAY_PAL_REQUEST_ID) {
			payPalPackage.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// A visible BackStackMonitor (e.g. Ticketz closing its prize details) goes first, then the
		// fragment back stack. After that, React gets the press when an instance exists, and the
		// platform default runs only when there is neither.
		if (checkBackMonitors()) {
			return;
		}
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else if (mReactInstanceManager != null) {
			mReactInstanceManager.onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Hides the current tab fragment and the fragments tagged LEAGUESDETAIL and LIST, each in its
	 * own commit. The fragments tagged LEAGUES and stream stay added but hidden, so gotoLeagues
	 * and gotoMatchStream find and reuse them. The tracker becomes a blank Fragment.
	 */
	public void clearFragments() {
		if (mCurrentFragmentTab != null) {
			getSupportFragmentManager().beginTransaction().hide(mCurrentFragmentTab).commit();
		}

		Fragment leagueStack = getSupportFragmentManager().findFragmentByTag("LEAGUESDETAIL");

		if (leagueStack != null) {
			getSupportFragmentManager().beginTransaction().hide(leagueStack).commit();
		}

		Fragment fltThreeStack = getSupportFragmentManager().findFragmentByTag("LIST");
		if (fltThreeStack != null) {
			getSupportFragmentManager().beginTransaction().hide(fltThreeStack).commit();
		}

		mCurrentFragmentTab = new Fragment();
	}

	/**
	 * The static instance is set first so other code can reach the activity. The content view is
	 * set before any byId lookup and before the drawer setUp. The React root is attached last,
	 * into react_container.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sHomeActivity = this;

		// On recreation, the static manager already exists and holds the package registered when
		// it was built, so the package is not replaced.
		if (mReactInstanceManager == null) {
			payPalPackage = new PayPalPackage(this, PAY_PAL_REQUEST_ID);
		}
		mLanravoApi = ApiClient.getInstance(this).api();

		setContentView(R.layout.activity_home);

		if (mManager == null) {
			mManager = new MatchManager(this);
		}

		mMenuDrawerFragment = (MenuDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
		DrawerLayout drawerLayout = (DrawerLayout) byId(R.id.drawer_layout);
		drawerLayout.setDrawerListener(this);

		// Fetched asynchronously, and the result goes to preferences through
		// replaySettingsCallback.
		mLanravoApi.getReplaySettings(replaySettingsCallback());

		if (!LanravoPreferences.instance(this).notificationSettingChosen()) {
			// Assume yes, make a note of this and register
			LanravoPreferences.instance(this).savePushTokenState(true);
			PushRegistrationService.register(getApplicationContext());
		}

		// Check-in runs only when a user is stored. Its result is only logged.
		if (mPrefs.getUser() != null) {
			LanravoCallback cb = new LanravoCallback<Response>(this, false) {

				@Override
				public void success(Response response) {
					Timber.i("getUserCheckin success");
				}

				@Override
				public void failure(LanravoError error) {
					Timber.e("getUserCheckin failure");
				}
			};

			ApiClient.getInstance(this).user().userCheckin(
					mPrefs.getUser().getId(), new UserApi.DummyRequest(), cb);
		}

		// Set up the drawer.
		mMenuDrawerFragment.setUp(
				R.id.navigation_drawer,
				drawerLayout);

		isActivityFirstCreated = true;

		// If we're running in React Native dev playground on Android 6.0 or later, we need to check permissions.
		if (getUseDeveloperSupport() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
			startActivity(serviceIntent);
			FLog.w("React", REDBOX_PERMISSION_MESSAGE);
			Toast.makeText(this, REDBOX_PERMISSION_MESSAGE, Toast.LENGTH_LONG).show();
		}

		// Read only when the launch intent has extras. The extra is removed after the reset, so
		// later reads of this intent see it as handled.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(USER_DID_LOGIN, false)) {
			LanravoModule.resetTutorialsForLogin(getApplicationContext());

			getIntent().removeExtra(USER_DID_LOGIN);
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// A new root view is made for each activity, but it is bound to the shared static manager.
		mReactRootView = new ReactRootView(this);
		mReactRootView.startReactApplication(
				getReactInstanceManager(),
				getMainComponentName(),
				getLaunchOptions()
		);

		((ViewGroup) byId(R.id.react_container))
			.addView(mReactRootView, params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Only the host-destroy notice is sent. The static manager is kept for the next activity.
		if (mReactInstanceManager != null) {
			mReactInstanceManager.onHostDestroy();
		}
	}

	/**
	 * On success, the settings are logged and stored in preferences. On failure, only a debug line
	 * is logged, and the stored settings stay as they were.
	 */
	private retrofit.Callback<ReplaySettings> replaySettingsCallback() {
		final LanravoPreferences preferences = LanravoPreferences.instance(this);

		return new retrofit.Callback<ReplaySettings>() {

			@Override
			public void success(ReplaySettings settings, Response response) {
				Timber.d("Got reply settings");
				Timber.d(settings.toString());

				preferences.updateReplaySettings(settings);
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Timber.d("No response for replay settings");
			}
		};
	}

	/**
	 * Called on every onResume. On success, the returned array is passed to
	 * preferences.updateSettings. On failure, only an error is logged.
	 */
	private void updateGameSettings() {
		final LanravoPreferences preferences = LanravoPreferences.instance(this);

		mLanravoApi.getSettings(new retrofit.Callback<SettingCell[]>() {
			@Override
			public void success(SettingCell[] settings, Response response) {
				preferences.updateSettings(settings);
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				Timber.e("Error getting Game Settings");
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the React dev options only when a manager exists and its dev support
		// is enabled. Otherwise the key goes to the default handling.
		if (mReactInstanceManager != null &&
				mReactInstanceManager.getDevSupportManager().getDevSupportEnabled() &&
				keyCode == KeyEvent.KEYCODE_MENU) {
			mReactInstanceManager.showDevOptionsDialog();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onDrawerSlide(View view, float v) {

	}

	@Override
	public void onDrawerOpened(View view) {

	}

	@Override
	public void onDrawerClosed(View view) {

	}

	@Override
	public void onDrawerStateChanged(int i) {

	}

	@Override
	public void onNavItemSelected(int itemId) {
		// Exit returns before the drawer is closed or any transaction is started.
		if (itemId == R.id.menu_exit) {
			GameUtils.exitLanravo(this);
			return;
		}

		BaseLanravoFragment fragment = null;

		// Each drawer item id creates a new fragment instance, so reopening an item does not
		// restore the earlier screen's state.
		if (itemId == R.id.menu_profile) {
			fragment = new ProfileFragment();
		} else if (itemId == R.id.menu_account) {
			fragment = new MyAccountFragment();
		} else if (itemId == R.id.menu_help) {
			fragment = new HelpFragment();
		} else if (itemId == R.id.menu_ticketz) {
			fragment = new TicketzHomeFragment();
		} else if (itemId == R.id.menu_trophies) {
			fragment = new TrophyHomeFragment();
		} else if (itemId == R.id.menu_friends) {
			fragment = new FriendsFragment();
		}

		((DrawerLayout) (findViewById(R.id.drawer_layout))).closeDrawer(Gravity.END);

		// The entry is recorded with the name "sidemenu", and the chosen fragment replaces the
		// contents container.
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction()
				.addToBackStack((String) null)
				.addToBackStack("sidemenu");

		transaction.replace(R.id.contents_container, fragment)
				.setCustomAnimations(
						R.anim.slide_in_right,
						R.anim.slide_out_qtr_left,
						R.anim.slide_in_qtr_left,
						R.anim.slide_out_right);
		transaction.commit();
	}



	/**
	 * Static flag that is true between onStart and onStop. onNewIntent uses it to choose between
	 * handling a push now and storing it for later.
	 */
	static boolean isActive = false;

	@Override
	protected void onStart() {
		super.onStart();

		isActive = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Completed matches are marked seen whenever the activity stops.
		markMatchesAsSeen();

		isActive = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only the pushMessage extra of the new intent is used. The activity keeps its original
		// intent.
		PushMessage pushMessage = intent.getParcelableExtra("pushMessage");

		if (isActive) {
			// Handle Launches From Notifications
			handleLaunchIntent(intent);
		} else if (getIntent() != null) {
			// The message is stored on the current intent so the next onResume passes it through
			// handleLaunchIntent. If the new intent had no message, a null extra is stored.
			// hasExtra then finds it, and navigatePushMessage returns on null.
			getIntent().putExtra("pushMessage", pushMessage);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mReactInstanceManager != null) {
			// This pairs with onResume: the React host is paused, and the activity leaves both
			// buses, so events are not delivered while paused.
			mReactInstanceManager.onHostPause();
		}

		SingletonBus.INSTANCE.unregister(this);
		SingletonBus.INSTANCE.setPaused(true);

		PushRoutingService.PUSH_MESSAGE_BUS.unregister(this);
	}

	/**
	 * The extra is removed before navigating. onResume calls this with getIntent() on every
	 * resume, so without the removal the same message would be replayed.
	 */
	private void handleLaunchIntent(Intent intent) {
		// Handle Launches From Notifications
		if (intent.hasExtra("pushMessage")) {

			PushMessage message = intent.getParcelableExtra("pushMessage");
			intent.removeExtra("pushMessage");

			navigatePushMessage(message);
		}
	}

	/**
	 * Receives pushes from PUSH_MESSAGE_BUS while the activity is resumed. onResume also calls it
	 * for stored messages. Each message appears as an in-app notification in
	 * notification_container.
	 */
	@Subscribe
	public void onPushAvailable(PushMessage message) {
		Timber.d("Push: %s", message);

		InAppNotification.show(
				getSupportFragmentManager(),
				R.id.notification_container,
				message);
	}

	private static boolean hasMatchResult = false;
	private static boolean hasLaunchedWelcomeBack = false;
	/**
	 * The React host resumes first. Settings are then refreshed and the activity rejoins
	 * SingletonBus, followed by the summary check, the Play services check, push replay, the
	 * launch intent and the store extras.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (mReactInstanceManager != null) {
			mReactInstanceManager.onHostResume(this, this);
		}

		// Update game settings every time we resume from background or in case the activity is created
		updateGameSettings();

		Timber.d("RESUME HOME SCREEN");

		SingletonBus.INSTANCE.register(this);
		SingletonBus.INSTANCE.setPaused(false);

		// make sure the first time we land the home screen we see the summary popup
		if (didApplicationComeToForeground() || (!hasMatchResult && isActivityFirstCreated)) {
			mManager.fetchSummary(
					LanravoUserPreferences.instance(this).getUser(),
                    getApplicationContext(),
                    getSupportFragmentManager());
		}

		hasMatchResult = false;

		int result = com.google.android.gms.common.GoogleApiAvailability
				.getInstance()
				.isGooglePlayServicesAvailable(this);

		// 0 means Google Play services are available; otherwise show the error.
		if (result == 0) {
			Timber.d(getResources()
					.getString(R.string.skz_sign_in_google_services_available));
		} else {
			GooglePlayServicesUtil.showErrorDialogFragment(result, this, GMS_REQUEST);
		}

		// Stored messages are shown directly before the push bus is registered. Live pushes arrive
		// through the bus only after the register call below.
		PushMessage[] pushMessages = LanravoPreferences.instance(this).getPushMessages();
		for (PushMessage message : pushMessages) {
			onPushAvailable(message);
		}

		PushRoutingService.PUSH_MESSAGE_BUS.register(this);
		handleLaunchIntent(getIntent());
		// Cleared so later resumes fetch the summary only on a return to the foreground.
		isActivityFirstCreated = false;

		// isLaunchStore, or tag_balance equal to cash or z in any case, switches to the store tab.
		// ticketz opens the Ticketz screen. A missing tag_balance defaults to an empty string,
		// which matches none of them. Both extras are then removed so the next resume does not
		// repeat the action.
		if(getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean("isLaunchStore", false)){
				//If app is already open, this will switch to the store
				ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
			} else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("cash")) {
				//If app is already open, this will switch to the store
				ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
			} else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("z")) {
				//If app is already open, this will switch to the store
				ReactHomeFragment.switchToTab(ReactHomeFragment.Tab.STORE, true);
			} else if (getIntent().getExtras().getString("tag_balance", "").equalsIgnoreCase("ticketz")) {
				//If app is already open, this will open Ticketz
				navigateTo(new TicketzHomeFragment());
			}
			getIntent().removeExtra("isLaunchStore");
			getIntent().removeExtra("tag_balance");
		}
	}



	/********************************************
	 * PUSH MESSAGE HANDLER                     *
	 ********************************************/

	@Override
	public void navigatePushMessage (PushMessage mPushMessage) {
		// A null message or a null navigation value does nothing, and so does any value not
		// listed. tournamentResults, rematchChallenge and tournament go to the home tab,
		// leaderboard goes to the leagues tab, and trophies opens trophies on top of home.
		if (mPushMessage == null || mPushMessage.navigation == null) {
			return;
		}

		switch (mPushMessage.navigation) {
			case "tournamentResults":
				navigateHome();
				break;
			case "rematchChallenge":
				navigateHome();
				break;
			case "tournament":
				navigateHomeToTab(ReactHomeFragment.Tab.HOME);
				break;
			case "leaderboard":
				navigateHomeToTab(ReactHomeFragment.Tab.LEAGUES);
				break;
			case "trophies":
				navigateToHomeThenFragment(new TrophyHomeFragment());
				break;
		}
	}

	/**
	 * The back stack is emptied first, so the pushed fragment is the only entry over home and Back
	 * returns to home.
	 */
	private void navigateToHomeThenFragment(Fragment mFragment) {

		navigateHome();

		if (mFragment != null) {
			navigateTo(mFragment);
		}
	}

	public void navigateHome() {
		navigateHomeToTab(ReactHomeFragment.Tab.HOME);
	}

	public void navigateHomeToTab(ReactHomeFragment.Tab tab) {
		try {
			// Home is the React root under every back-stack entry, so all entries are popped. A
			// failure here is logged, and the tab switch below still runs.
			getSupportFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (IllegalStateException e) {
			Timber.e("Error on checking state");
		}

		ReactHomeFragment.switchToTab(tab, false);
	}

	public void navigateToStore(int page) {
		navigateHomeToTab(ReactHomeFragment.Tab.STORE);
	}

	/**
	 * Reuses the fragment tagged LEAGUES when present, since clearFragments only hides it.
	 * Otherwise it adds a new one to the inner container. The previous tab is hidden in the same
	 * transaction, and the leagues fragment becomes the current tab.
	 */
	public void gotoLeagues() {

		Fragment fragment = getSupportFragmentManager().findFragmentByTag("LEAGUES");

		if(fragment != null) {
			getSupportFragmentManager().beginTransaction()
					.show(fragment)
					.hide(mCurrentFragmentTab)
					.commit();
		} else {
			fragment = LeaderboardFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(
					R.id.inner_fragment_content,
					fragment,
					"LEAGUES")
					.hide(mCurrentFragmentTab).commit();
		}

		mCurrentFragmentTab = fragment;
	}

	/**
	 * Follows the same show-or-add pattern as gotoLeagues, using the tag "stream".
	 */
	public void gotoMatchStream() {
		MatchStreamFragment matchStreamFragment =
				(MatchStreamFragment)getSupportFragmentManager().findFragmentByTag("stream");

		if(matchStreamFragment != null) {
			getSupportFragmentManager().beginTransaction()
					.show(matchStreamFragment)
					.hide(mCurrentFragmentTab)
					.commit();
		} else {
			matchStreamFragment = new MatchStreamFragment();
			getSupportFragmentManager().beginTransaction().add(
					R.id.inner_fragment_content,
					matchStreamFragment,
					"stream")
					.hide(mCurrentFragmentTab).commit();
		}

		mCurrentFragmentTab = matchStreamFragment;
	}

	/**
	 * Going home only hides the native overlays, which leaves the React home view visible.
	 */
	public void gotoHome() {
		clearFragments();
	}

	/**
	 * The tutorial is started before the overlays are hidden, so it runs over the React tabs.
	 */
	public void showMainTutorial() {
		LanravoModule.startTabTutorial();

		clearFragments();
	}

	/**
	 * This checks the intent for the app's deep linking flag. If the store deep link is present,
	 * navigates to the store. Returns the deep link host, or null if there is none.
	 */
	public String handleDeepLinking() {
		String deepLink = null;

		if (getIntent().hasExtra(EXTRA_DEEP_LINK)) {
			Uri data = Uri.parse(getIntent().getExtras().getString(EXTRA_DEEP_LINK));
			if (DEEP_LINK_STORE.equals(data.getHost())) {
				navigateToStore(STORE_CASH_PAGE);
			}
			
			getIntent().removeExtra(HomeActivity.EXTRA_DEEP_LINK);

			deepLink = data.getHost();
		}

		return deepLink;
	}

	/**
	 * Skipped when a fragment tagged "vs" is present or no activity instance is set. A null or
	 * empty match list does nothing. Otherwise the WelcomeBackFragment opens over home, and those
	 * matches are marked seen.
	 */
	@Subscribe
	public void launchWelcomeBack(MatchSummaryEvent matchSummaryEvent) {
		Timber.d("EVENT LAUNCH WELCOME BACK = " + matchSummaryEvent.matches);
		if (getSupportFragmentManager().findFragmentByTag("vs") != null
				|| sHomeActivity == null) return;

		if (matchSummaryEvent.matches != null && matchSummaryEvent.matches.size() > 0) {
			navigateToHomeThenFragment(WelcomeBackFragment.newInstance(matchSummaryEvent));
			mManager.markAsSeen(matchSummaryEvent.matches);
		}
	}

	/**
	 * Gets the new matches filed under "COMPLETED", copies the map's values into a list and marks
	 * them all seen.
	 */
	private void markMatchesAsSeen() {

		Map matches = mManager.getNewMatches("COMPLETED");
		List completedMatches = new ArrayList(matches.values());
		mManager.markAsSeen(completedMatches);
	}

	@Override
	public void resetPasswordRequestSent() {
		// Confirms to the user that the password reset request was sent.
		GeneralAlertDialog.newInstance(R.string.skz_password_reset_sent, false, true, false)
				.show(getSupportFragmentManager());
	}

	/**
	 * Both setTitle overloads do nothing, so title changes on this activity are ignored.
	 */
	@Override
	public void setTitle(int title) {

	}

	@Override
	public void setTitle(CharSequence title) {

	}

	// Used when we need to play an interstital ad.
	public void showInsterstitialForAdUnit(String adUnit, com.facebook.react.bridge.Callback callback){
		// Each call gets its own listener carrying the JS callback. The ad is shown through the
		// static activity instance.
		HomeActivity.InterstitialAdListener listener = new HomeActivity.InterstitialAdListener();
		listener.callback = callback;

		AdProviderMoPub.displayAdForUnit(sHomeActivity, adUnit, listener);
	}

	/**
	 * Reports the ad outcome to JS. The callback is invoked with false when loading fails and with
	 * true once the ad is shown.
	 */
	class InterstitialAdListener implements MoPubInterstitial.InterstitialAdListener {
		public com.facebook.react.bridge.Callback callback;

		@Override
		public void onInterstitialLoaded(MoPubInterstitial interstitial) {
			// Marks ads as displayable and shows the provider's shared interstitial when the
			// loaded one reports ready.
			AdProviderMoPub.readyToDisplayAds = true;
			if (interstitial.isReady()) {
				AdProviderMoPub.mInterstitial.show();
			}
		}

		@Override
		public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
			Timber.d("Mopub failed to load %s", errorCode.toString());
			if (callback != null) callback.invoke(false);
		}

		@Override
		public void onInterstitialShown(MoPubInterstitial interstitial) {
			// The interstitial has been shown, so we're no longer ready to display another
			AdProviderMoPub.readyToDisplayAds = false;
			if (callback != null) callback.invoke(true);
		}

		/**
		 * The JS callback is not invoked on a click.
		 */
		@Override
		public void onInterstitialClicked(MoPubInterstitial interstitial) {
			// We only get here when moving out of the application by clicking a link in the ad
			AdProviderMoPub.onDestroy();
			// We've moved somewhere different so we're done with the activity used to host this game
			sHomeActivity.finish();
		}

		/**
		 * Dismissal does nothing, because the callback has already fired in onInterstitialShown.
		 */
		@Override
		public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		}
	}

	/**
	 * Builds a PromoCode from the JS map, shows the claim dialog under the tag "claimed", then
	 * asks UserUtils to update the user.
	 */
	public void showPromoCodeCongrats(ReadableMap promo) {
		PromoClaimedDialog.newInstance(PromoCode.createFromReadableMap(promo))
				.show(getSupportFragmentManager(), "claimed");
		UserUtils.updateUser(this);
	}
}
