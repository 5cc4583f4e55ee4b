// Stand-in for React Native's @ReactMethod (com.facebook.react.bridge, 0.29 API): marks a native module
// method the JavaScript side may call. Kept at run time so the calls can be found by reflection.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
