/*
 * Stubs an activity whose intent factory, navigation and creation all throw a RuntimeException, so
 * any attempt to open or use it fails.
 */
package com.lanravo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanravo.activity.LanravoActivity;

/**
 * This activity should never be used outside of test code.
 */
public class FragmentTestActivty extends LanravoActivity {

  private static RuntimeException notImplemented() {
    return new RuntimeException("FragmentTestActivity should not be used in a live environment");
  }

  public static Intent getFragmentIntent(Context context, Class<? extends Fragment> fragmentClass,
      Bundle extras) {
    throw notImplemented();
  }

  @Override public void navigateTo(Fragment fragment) {
    throw notImplemented();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The base class setup in super.onCreate completes before this exception is thrown.
    throw notImplemented();
  }
}
