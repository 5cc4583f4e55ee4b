/*
 * Registers a React Native package that exposes a single native module, PayPal, and passes Android
 * activity results on to it. The context and request code given to the constructor are stored and
 * handed to the module when React asks for native modules. That module instance is kept so
 * onActivityResult can reach it. The package provides no JS modules and no view managers.
 */
package br.com.caltatro.rn.paypal;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PayPalPackage implements ReactPackage {
  private Context context;
  private int requestCode;
  private PayPal payPalModule;

  public PayPalPackage(Context context, int requestCode) {
    this.context = context;
    this.requestCode = requestCode;
  }

  /**
   * Only valid after createNativeModules has run, since payPalModule is assigned there.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    payPalModule.handleActivityResult(requestCode, resultCode, data);
  }

  @Override
  public List<Class<? extends JavaScriptModule>> createJSModules() {
    return Collections.emptyList();
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    payPalModule = new PayPal(reactContext, this.context, this.requestCode);
    modules.add(payPalModule);
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
