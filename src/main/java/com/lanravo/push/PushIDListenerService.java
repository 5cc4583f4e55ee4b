/*
 * Responds to an instance-ID token refresh by logging it and starting PushRegistrationService,
 * which fetches and registers a new token.
 */
package com.lanravo.push;

import com.google.android.gms.iid.InstanceIDListenerService;
import timber.log.Timber;

public class PushIDListenerService extends InstanceIDListenerService {

  @Override
  public void onTokenRefresh() {
    super.onTokenRefresh();
    Timber.i("Token refreshed...");
    PushRegistrationService.register(this);
  }
}
