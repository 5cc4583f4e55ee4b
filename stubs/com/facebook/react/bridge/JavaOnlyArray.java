// Stand-in for the arrays React Native's bridge passes between Java and JavaScript (the real ones live
// in native memory): a plain Java list, with the same value rules as JavaOnlyMap.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
    private final List<Object> mValues = new ArrayList<>();

    /** An array as the JavaScript side would hand it over: nested Maps and Lists become bridge values. */
    public static JavaOnlyArray from(List<?> values) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object value : values) {
            array.mValues.add(JavaOnlyMap.toBridgeValue(value));
        }
        return array;
    }

    /** The contents as plain Java values. */
    public List<Object> toArrayList() {
        List<Object> copy = new ArrayList<>();
        for (Object value : mValues) {
            copy.add(JavaOnlyMap.toJavaValue(value));
        }
        return copy;
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public int getInt(int index) {
        return JavaOnlyMap.as(Number.class, mValues.get(index), index).intValue();
    }

    @Override
    public ReadableMap getMap(int index) {
        Object value = mValues.get(index);
        return value == null ? null : JavaOnlyMap.as(ReadableMap.class, value, index);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyArray && mValues.equals(((JavaOnlyArray) other).mValues);
    }

    @Override
    public int hashCode() {
        return mValues.hashCode();
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
