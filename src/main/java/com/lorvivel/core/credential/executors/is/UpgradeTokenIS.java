/*
 * IntentService worker that upgrades the credential token on its background thread and saves any
 * non-null result. A null result, or a VolleyError (which is logged), leads instead to a delayed
 * retry scheduled through tokenManager. A static flag is set for the duration of each attempt.
 */
package com.lorvivel.core.credential.executors.is;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.Token;
import com.lorvivel.internal.RequestQueueFactory;
import com.lorvivel.internal.TokenNetwork;

public class UpgradeTokenIS extends IntentService {

  /**
   * Set to true at the start of onHandleIntent and back to false on both the success path and the
   * retry path.
   */
  public static boolean upgrading = false;

  public UpgradeTokenIS() {
    super("UpgradeTokenIS");
  }

  @Override
  public void onHandleIntent(Intent intent) {
    upgrading = true;
    TokenNetwork network = new TokenNetwork();
    try {
      Token response = network.upgradeToken(getApplicationContext());

      if (response != null) {
        network.saveUpgradedToken(getApplicationContext(), response);
        // Cleared before the early return so the success path does not leave the flag set.
        upgrading = false;
        return;
      }
    }
    catch (VolleyError e) {
      Logger.log(getApplicationContext(), Logger.Level.ERROR,
          Logger.Category.CREDENTIALS, Logger.Type.DEFAULT,
          "UpgradeTokenIS", "onHandleIntent", e.getMessage());
    }

    // Upgrade failed or returned nothing
    RequestQueueFactory.createRequestQueue(getApplicationContext()).tokenManager.scheduleUpgradeDelayed();
    upgrading = false;
  }
}
