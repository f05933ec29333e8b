package com.lorvivel.internal;

import static com.lorvivel.internal.SdkJobTestSupport.freshSdk;
import static com.lorvivel.internal.SdkJobTestSupport.pendingJob;
import static com.lorvivel.internal.SdkJobTestSupport.runJob;
import static com.lorvivel.internal.SdkJobTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lorvivel.android.coordinate.CoordinatorService;
import com.lorvivel.core.data.providers.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinatorServiceHelperTest {

    private static WorkInfo.State work(Application app, String tag) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosByTag(tag).get().get(0).getState();
    }

    /**
     * Starting coordination (CoordinatorJob) starts the SDK's tasks: the sync jobs, the periodic
     * scans, network discovery and user details work and the data providers; the stop action
     * (CoordinatorService) stops them all.
     */
    @Test
    public void coordinatorJobStartsAllTasksAndItsStopActionStopsThem() throws Exception {
        Application app = freshSdk();
        signIn(app);

        CoordinatorServiceHelper.startCoordination(app);
        runJob(app, 802160647);
        SdkJobTestSupport.await(() -> !WorkManager.getInstance(app).getWorkInfosByTag("27896").get().isEmpty());

        assertNotNull(pendingJob(app, 802160642));
        assertNotNull(pendingJob(app, 802160645));
        for (String tag : new String[]{"27323", "27324", "27896"}) {
            assertEquals(tag, WorkInfo.State.ENQUEUED, work(app, tag));
        }
        assertTrue(DataProviderManager.getInstance().providers.keySet().containsAll(java.util.EnumSet.of(
                DataProvider.DataType.BT_WIFI, DataProvider.DataType.LOCATION, DataProvider.DataType.STEPS,
                DataProvider.DataType.TRANSIT, DataProvider.DataType.NETWORK_DISCOVERY, DataProvider.DataType.AR)));

        // below API 26 the stop action reaches CoordinatorService instead of the job
        Robolectric.buildService(CoordinatorService.class).create().get()
                .onHandleIntent(new Intent().putExtra("com.lorvivel.COORDINATION_ACTION", false));
        SdkJobTestSupport.await(() -> DataProviderManager.getInstance().providers.isEmpty());
        assertNull(pendingJob(app, 802160642));
        assertNull(pendingJob(app, 802160645));
        assertEquals(WorkInfo.State.CANCELLED, work(app, "27323"));
    }
}
