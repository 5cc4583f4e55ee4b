// Stand-in for React Native's ReadableType (com.facebook.react.bridge, 0.29 API): the JavaScript type of
// a value in a bridge map or array.
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array
}
