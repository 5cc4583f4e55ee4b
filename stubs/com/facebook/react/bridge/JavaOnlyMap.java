// Stand-in for the maps React Native's bridge passes between Java and JavaScript (the real ones live in
// native memory): a plain Java map. Values are null, Boolean, Number (JavaScript numbers), String,
// JavaOnlyMap or JavaOnlyArray. As with the real maps, a getter throws on an absent key and a
// boolean or number getter throws on a null value or a value of another type.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    /**
     * A map as the JavaScript side would hand it over: nested java.util Maps and Lists become bridge
     * maps and arrays.
     */
    public static JavaOnlyMap from(Map<String, ?> values) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            map.mValues.put(entry.getKey(), toBridgeValue(entry.getValue()));
        }
        return map;
    }

    /** The contents as plain Java values (nested maps and arrays as HashMaps and ArrayLists). */
    public Map<String, Object> toHashMap() {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            copy.put(entry.getKey(), toJavaValue(entry.getValue()));
        }
        return copy;
    }

    @Override
    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return value(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return as(Boolean.class, value(name), name);
    }

    @Override
    public double getDouble(String name) {
        return as(Number.class, value(name), name).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return as(Number.class, value(name), name).intValue();
    }

    @Override
    public String getString(String name) {
        Object value = value(name);
        return value == null ? null : as(String.class, value, name);
    }

    @Override
    public ReadableArray getArray(String name) {
        Object value = value(name);
        return value == null ? null : as(ReadableArray.class, value, name);
    }

    @Override
    public ReadableMap getMap(String name) {
        Object value = value(name);
        return value == null ? null : as(ReadableMap.class, value, name);
    }

    @Override
    public ReadableType getType(String name) {
        return typeOf(value(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<>(mValues.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyMap && mValues.equals(((JavaOnlyMap) other).mValues);
    }

    @Override
    public int hashCode() {
        return mValues.hashCode();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }

    private Object value(String name) {
        if (!mValues.containsKey(name)) {
            // An absent key throws NoSuchElementException here, where React Native's native-backed
            // maps throw their own NoSuchKeyException; callers that catch that type will not catch
            // this.
            throw new NoSuchElementException("No such key: " + name);
        }
        return mValues.get(name);
    }

    static <T> T as(Class<T> type, Object value, Object where) {
        if (!type.isInstance(value)) {
            // A value of the wrong type throws ClassCastException here, where React Native's
            // native-backed maps throw their own UnexpectedNativeTypeException.
            throw new ClassCastException("Value for " + where + " is " + typeOf(value)
                    + ", not " + type.getSimpleName());
        }
        return type.cast(value);
    }

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    @SuppressWarnings("unchecked")
    static Object toBridgeValue(Object value) {
        if (value instanceof Map) {
            return from((Map<String, ?>) value);
        } else if (value instanceof List) {
            return JavaOnlyArray.from((List<?>) value);
        } else if (value == null || value instanceof Boolean || value instanceof Number
                || value instanceof String || value instanceof JavaOnlyMap || value instanceof JavaOnlyArray) {
            return value;
        }
        throw new IllegalArgumentException("Not a JavaScript value: " + value.getClass().getName());
    }

    static Object toJavaValue(Object value) {
        if (value instanceof JavaOnlyMap) {
            return ((JavaOnlyMap) value).toHashMap();
        } else if (value instanceof JavaOnlyArray) {
            return ((JavaOnlyArray) value).toArrayList();
        }
        return value;
    }
}
