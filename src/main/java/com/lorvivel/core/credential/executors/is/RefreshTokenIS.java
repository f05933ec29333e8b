/*
 * IntentService worker that refreshes the credential token on its background thread and reports
 * the outcome by broadcast. When a token comes back it is saved and the TOKEN_ACTION intent goes
 * out with RESULT true. A null response, or a VolleyError (which is logged), falls through to the
 * same broadcast with RESULT false.
 */
package com.lorvivel.core.credential.executors.is;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.lorvivel.android.utils.Logger;
import com.lorvivel.internal.Token;
import com.lorvivel.internal.TokenNetwork;

public class RefreshTokenIS extends IntentService {


  public RefreshTokenIS() {
    super("RefreshTokenIS");
  }

  @Override
  public void onHandleIntent(Intent intent) {
    TokenNetwork network = new TokenNetwork();
    try {
      // A blocking call on the worker thread; any VolleyError it throws is handled by the catch
      // below.
      Token response = network.refreshToken(getApplicationContext());

      if (response != null) {
        network.saveToken(getApplicationContext(), response);
        Intent result = new Intent("com.lorvivel.core.credential.service.TokenService.TOKEN_ACTION");
        result.putExtra("com.lorvivel.core.credential.service.TokenService.RESULT", true);
        sendBroadcast(result);
        // Returning here skips the failure broadcast below.
        return;
      }
    }
    catch (VolleyError e) {
      Logger.log(getApplicationContext(), Logger.Level.ERROR,
          Logger.Category.CREDENTIALS, Logger.Type.DEFAULT,
          "RefreshTokenIS", "onHandleIntent()", e.getMessage());
    }

    Intent result = new Intent("com.lorvivel.core.credential.service.TokenService.TOKEN_ACTION");
    result.putExtra("com.lorvivel.core.credential.service.TokenService.RESULT", false);
    sendBroadcast(result);
  }
}
