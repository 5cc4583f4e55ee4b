// Stand-in for React Native's ReactInstanceManager (com.facebook.react, 0.29 API). The real runtime needs a
// native JavaScript engine, which cannot load on the JVM; no JavaScript runs here. What this does: when a
// root view starts an application, or the host resumes, it builds the ReactApplicationContext once and
// asks each added ReactPackage, in order, for its native modules, JavaScript module interfaces and view
// managers, so they are created and joined (getCurrentReactContext().getNativeModule(name),
// getViewManagers()). It follows the host's lifecycle, and a back press, which no JavaScript can claim,
// goes to the host's default handler.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReactInstanceManager {

    public static class Builder {
        private final List<ReactPackage> mPackages = new ArrayList<>();
        private Application mApplication;
        private String mJSMainModuleName;
        private String mJSBundleFile;
        private String mBundleAssetName;
        private boolean mUseDeveloperSupport;
        private LifecycleState mInitialLifecycleState;

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        /** The module the development server builds the bundle from (used with developer support). */
        public Builder setJSMainModuleName(String jsMainModuleName) {
            mJSMainModuleName = jsMainModuleName;
            return this;
        }

        public Builder setJSBundleFile(String jsBundleFile) {
            mJSBundleFile = jsBundleFile;
            return this;
        }

        public Builder setBundleAssetName(String bundleAssetName) {
            mBundleAssetName = bundleAssetName;
            return this;
        }

        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            mUseDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        public Builder setInitialLifecycleState(LifecycleState initialLifecycleState) {
            mInitialLifecycleState = initialLifecycleState;
            return this;
        }

        /**
         * Needs the application and the initial lifecycle state; without developer support, where
         * the bundle would come from the development server, it also needs a bundle file or asset.
         */
        public ReactInstanceManager build() {
            if (mApplication == null) {
                throw new IllegalStateException("The application has not been set");
            }
            if (mInitialLifecycleState == null) {
                throw new IllegalStateException("The initial lifecycle state has not been set");
            }
            if (!mUseDeveloperSupport && mJSBundleFile == null && mBundleAssetName == null) {
                throw new IllegalStateException(
                        "A JS bundle file or asset has to be set when developer support is off");
            }
            return new ReactInstanceManager(this);
        }
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final DevSupportManager mDevSupportManager;
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private LifecycleState mLifecycleState;
    private ReactApplicationContext mCurrentReactContext;
    private DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;

    private ReactInstanceManager(Builder builder) {
        mApplication = builder.mApplication;
        mPackages = new ArrayList<>(builder.mPackages);
        mDevSupportManager = new DevSupportManager(builder.mUseDeveloperSupport);
        mLifecycleState = builder.mInitialLifecycleState;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The React context with the joined modules, or null before anything started or resumed. */
    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** The view managers the packages created, in package order (empty before the context exists). */
    public List<ViewManager> getViewManagers() {
        return new ArrayList<>(mViewManagers);
    }

    public LifecycleState getLifecycleState() {
        return mLifecycleState;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }

    public void showDevOptionsDialog() {
        mDevSupportManager.showDevOptionsDialog();
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
        mDefaultBackButtonImpl = defaultBackButtonImpl;
        createReactContextIfNeeded();
        mLifecycleState = LifecycleState.RESUMED;
    }

    public void onHostPause() {
        mDefaultBackButtonImpl = null;
        mLifecycleState = LifecycleState.BEFORE_RESUME;
    }

    public void onHostDestroy() {
        mDefaultBackButtonImpl = null;
        mLifecycleState = LifecycleState.BEFORE_CREATE;
    }

    /** No JavaScript can handle the press, so the host's default handler gets it (if a host is resumed). */
    public void onBackPressed() {
        // Unlike React Native, which sends a back press to JavaScript once a React context exists,
        // this stub always hands it to the host's default handler.
        if (mDefaultBackButtonImpl != null) {
            mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
        }
    }

    /** A root view started an application: the React context is needed from now on. */
    void attachRootView(ReactRootView rootView) {
        // React Native builds the context on a background thread; this stub builds it at once, on
        // the caller's thread.
        createReactContextIfNeeded();
    }

    private void createReactContextIfNeeded() {
        if (mCurrentReactContext != null) {
            return;
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        List<NativeModule> nativeModules = new ArrayList<>();
        List<Class<? extends JavaScriptModule>> jsModules = new ArrayList<>();
        List<ViewManager> viewManagers = new ArrayList<>();
        Set<String> viewManagerNames = new HashSet<>();
        for (ReactPackage reactPackage : mPackages) {
            nativeModules.addAll(reactPackage.createNativeModules(reactContext));
            jsModules.addAll(reactPackage.createJSModules());
            for (ViewManager viewManager : reactPackage.createViewManagers(reactContext)) {
                if (!viewManagerNames.add(viewManager.getName())) {
                    throw new IllegalStateException("View manager name \"" + viewManager.getName() + "\" is used twice");
                }
                viewManagers.add(viewManager);
            }
        }
        reactContext.initializeWithModules(nativeModules, jsModules);
        mViewManagers.addAll(viewManagers);
        mCurrentReactContext = reactContext;
    }
}
