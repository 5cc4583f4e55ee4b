/*
 * Registers the Lanravo bridge with React Native: no JavaScript modules, six native modules
 * (LanravoModule among them) built on the given context, and three custom view managers.
 */
package com.lanravo.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the Lanravo native modules and view managers with the React Native host.
 */
public class LanravoReactPackage implements ReactPackage {
    @Override
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances bound to the context passed in, so modules are not
        // shared across contexts.
        List<NativeModule> modules = new ArrayList<>();
        // LanravoModule's constructor stores itself as the static instance, so each call here
        // replaces the previous one.
        modules.add(new LanravoModule(reactContext));
        modules.add(new ReactUserManagerModule(reactContext));
        modules.add(new ReactStyleManagerModule(reactContext));
        modules.add(new LoadingIndicatorModule(reactContext));
        modules.add(new APIManagerModule(reactContext));
        modules.add(new SettingsModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The view managers take no context, and each call creates fresh instances.
        List<ViewManager> views =  new ArrayList<>();
        views.add(new BeveledButtonViewManager());
        views.add(new PlayButtonViewManager());
        views.add(new LabelViewManager());
        return views;
    }
}
