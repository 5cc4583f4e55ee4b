// Stand-in for React Native's ReactContext (com.facebook.react.bridge, 0.29 API): the context native
// modules and views run in, and their way to the JavaScript side. No JavaScript runs here: the calls
// made through getJSModule are recorded in order (getJSCalls) so a test can read them, and the native
// modules joined by the ReactInstanceManager can be looked up by class or by name.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReactContext extends ContextWrapper {

    /** One call made towards the JavaScript side, e.g. RCTDeviceEventEmitter.emit("switchToTab", "HOME"). */
    public static final class JSCall {
        public final String module;
        public final String method;
        public final List<Object> args;

        JSCall(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(Arrays.asList(args)));
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    /** What the bridge holds; shared by the application context and the themed contexts made from it. */
    private static final class Bridge {
        final List<NativeModule> nativeModules = new ArrayList<>();
        final Set<Class<?>> jsModuleInterfaces = new HashSet<>();
        final Map<Class<?>, Object> jsModules = new HashMap<>();
        final List<JSCall> jsCalls = new ArrayList<>();

        Bridge() {
            // The event emitter belongs to the runtime's core, so it is always there.
            jsModuleInterfaces.add(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        }
    }

    private final Bridge mBridge;

    public ReactContext(Context base) {
        super(base);
        mBridge = new Bridge();
    }

    /** A context on another base that shares the bridge of {@code bridgeOwner}. */
    protected ReactContext(Context base, ReactContext bridgeOwner) {
        super(base);
        mBridge = bridgeOwner.mBridge;
    }

    /**
     * Joins the native modules and the JavaScript module interfaces the packages created. Module names
     * must be unique: the JavaScript side finds a module by its name.
     */
    public void initializeWithModules(List<NativeModule> nativeModules,
                                      List<Class<? extends JavaScriptModule>> jsModules) {
        synchronized (mBridge) {
            Map<String, NativeModule> byName = new HashMap<>();
            for (NativeModule module : mBridge.nativeModules) {
                byName.put(module.getName(), module);
            }
            for (NativeModule module : nativeModules) {
                NativeModule previous = byName.put(module.getName(), module);
                // A repeated name always throws here; React Native lets a module whose
                // canOverrideExistingModule is true replace the earlier one.
                if (previous != null) {
                    throw new IllegalStateException("Native module name \"" + module.getName() + "\" is used by both "
                            + previous.getClass().getName() + " and " + module.getClass().getName());
                }
            }
            mBridge.nativeModules.addAll(nativeModules);
            mBridge.jsModuleInterfaces.addAll(jsModules);
        }
    }

    /** The joined native modules, in the order the packages created them. */
    public List<NativeModule> getNativeModules() {
        synchronized (mBridge) {
            return new ArrayList<>(mBridge.nativeModules);
        }
    }

    /** The joined native module of this class, or null. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : getNativeModules()) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    /** The joined native module the JavaScript side knows under this name, or null. */
    public NativeModule getNativeModule(String name) {
        for (NativeModule module : getNativeModules()) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    /**
     * The JavaScript module behind this interface. Its calls are recorded, in order, for getJSCalls.
     * The interface must be a core one or one a package listed in createJSModules.
     */
    public <T extends JavaScriptModule> T getJSModule(final Class<T> moduleInterface) {
        synchronized (mBridge) {
            if (!mBridge.jsModuleInterfaces.contains(moduleInterface)) {
                throw new IllegalArgumentException("JavaScript module " + moduleInterface.getName()
                        + " has not been registered");
            }
            Object module = mBridge.jsModules.get(moduleInterface);
            if (module == null) {
                module = Proxy.newProxyInstance(moduleInterface.getClassLoader(), new Class<?>[]{moduleInterface},
                        new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) {
                                if (method.getDeclaringClass() == Object.class) {
                                    switch (method.getName()) {
                                        case "equals":
                                            return proxy == args[0];
                                        case "hashCode":
                                            return System.identityHashCode(proxy);
                                        default:
                                            return moduleInterface.getSimpleName();
                                    }
                                }
                                synchronized (mBridge) {
                                    mBridge.jsCalls.add(new JSCall(moduleInterface.getSimpleName(), method.getName(), args));
                                }
                                return null;
                            }
                        });
                mBridge.jsModules.put(moduleInterface, module);
            }
            return moduleInterface.cast(module);
        }
    }

    /** Every call made towards the JavaScript side so far, oldest first. */
    public List<JSCall> getJSCalls() {
        synchronized (mBridge) {
            return new ArrayList<>(mBridge.jsCalls);
        }
    }
}
