// Stand-in for React Native's @VisibleForTesting (com.facebook.react.common.annotations): marks a member
// made visible for tests only. It has no effect.
package com.facebook.react.common.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface VisibleForTesting {
}
