// Stand-in for React Native's ReadableMapKeySetIterator (com.facebook.react.bridge, 0.29 API): walks the
// keys of a bridge map.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator {
    boolean hasNextKey();

    String nextKey();
}
