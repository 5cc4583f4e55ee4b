// Stand-in for React Native's JavaScriptModule (com.facebook.react.bridge, 0.29 API): the marker of an
// interface whose calls go to the JavaScript side. No JavaScript runs here; ReactContext records the calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
