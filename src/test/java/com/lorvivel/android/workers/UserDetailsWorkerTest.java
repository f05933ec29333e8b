package com.lorvivel.android.workers;

import static com.lorvivel.internal.SdkJobTestSupport.await;
import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.signInAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lorvivel.backend.LorvivelBackendStandIn;
import com.lorvivel.internal.SecurePreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsWorkerTest {

    /** The daily user-details work keeps the user's significant places, encrypted. */
    @Test
    public void userDetailsWorkStoresTheSignificantNodesEncrypted() throws Exception {
        Application app = freshSdk();
        LorvivelBackendStandIn backend = signInAt(app);

        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(UserDetailsWorker.class)).getResult().get();

        SecurePreferences prefs = SecurePreferences.getInstance(app);
        await(() -> prefs.prefs.contains("KEY_USER_DETAILS"));
        String stored = prefs.prefs.getString("KEY_USER_DETAILS", null);
        assertTrue(stored != null && !stored.contains("items"));
        JSONObject details = new JSONObject(prefs.getUserDetails());
        assertEquals(200, details.getInt("status_code"));
        assertEquals(0, details.getJSONArray("items").length());
    }
}
