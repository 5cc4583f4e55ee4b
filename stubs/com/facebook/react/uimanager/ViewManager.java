// Stand-in for React Native's ViewManager (com.facebook.react.uimanager, 0.29 API): creates the native
// views of one JavaScript component and sets their properties through its @ReactProp setters. No
// JavaScript runs here, so whoever plays its part calls createView and updateProperties.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ViewManager<T extends View> {

    /** The component name the JavaScript side uses; unique among the view managers. */
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** Data the layout pass computed for the view (for text views, the text to show). */
    public abstract void updateExtraData(T root, Object extraData);

    public final T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /**
     * Hands each property to the @ReactProp setter of that name; a null value gives the setter its
     * default. A property with no setter is an error.
     */
    public void updateProperties(T view, ReadableMap props) {
        ReadableMapKeySetIterator keys = props.keySetIterator();
        while (keys.hasNextKey()) {
            String key = keys.nextKey();
            Method setter = findSetter(key);
            // React Native's updater skips a property that has no setter, while this stub throws.
            if (setter == null) {
                throw new IllegalArgumentException(getName() + " has no property \"" + key + "\"");
            }
            try {
                setter.invoke(this, view, valueFor(setter, props, key));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Setting \"" + key + "\" failed", e.getCause());
            }
        }
    }

    private Method findSetter(String name) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name) && method.getParameterTypes().length == 2) {
                return method;
            }
        }
        return null;
    }

    private static Object valueFor(Method setter, ReadableMap props, String key) {
        ReactProp prop = setter.getAnnotation(ReactProp.class);
        Class<?> type = setter.getParameterTypes()[1];
        boolean isNull = props.isNull(key);
        if (type == boolean.class) {
            return isNull ? prop.defaultBoolean() : props.getBoolean(key);
        } else if (type == int.class) {
            return isNull ? prop.defaultInt() : props.getInt(key);
        } else if (type == float.class) {
            return isNull ? prop.defaultFloat() : (float) props.getDouble(key);
        } else if (type == String.class) {
            return props.getString(key);
        } else if (type == ReadableArray.class) {
            return props.getArray(key);
        } else if (type == ReadableMap.class) {
            return props.getMap(key);
        }
        // A double, Integer or Boolean setter fails here, though React Native's @ReactProp accepts
        // them.
        throw new IllegalArgumentException("Unsupported property type " + type.getName() + " for \"" + key + "\"");
    }
}
