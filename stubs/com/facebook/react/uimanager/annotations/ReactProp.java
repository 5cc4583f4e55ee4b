// Stand-in for React Native's @ReactProp (com.facebook.react.uimanager.annotations, 0.29 API): marks a
// view manager's setter for one property of its view, with the value used when the property is null.
// ViewManager.updateProperties applies them.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    String name();

    boolean defaultBoolean() default false;

    float defaultFloat() default 0f;

    int defaultInt() default 0;

    /** How the JavaScript side prepares the value, e.g. "Color" (an int) or "ColorArray" (an array). */
    String customType() default "";
}
