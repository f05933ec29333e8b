/*
 * Stops every data collection source, one per DataProvider.DataType. stopAllProviders walks all
 * enum values. For each type it handles, it stops the live provider registered with
 * DataProviderManager. When no provider is registered, it stops the underlying mechanism directly
 * instead: through a freshly built provider, by unregistering the step listener, or by cancelling
 * tagged WorkManager work. Types without a case in the switch are skipped.
 */
package com.lorvivel.internal;

import android.content.Context;

import androidx.work.WorkManager;

import com.lorvivel.core.data.providers.TypedDataProvider;
import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.data.providers.DataProvider.DataType;
import com.lorvivel.core.data.providers.FenceDataProvider;
import com.lorvivel.core.data.providers.ServiceDataProvider;
import com.lorvivel.core.data.providers.NetworkDiscoveryDataProvider;

import java.lang.ref.SoftReference;

public class DataProviderStopper {

    /**
     * Held through a SoftReference so this object does not keep the context alive; the context may
     * already be gone when stopAllProviders runs.
     */
    public SoftReference<Context> contextRef;

    public DataProviderStopper(Context context) {
        this.contextRef = new SoftReference<Context>(context);
    }

    public void stopAllProviders() {
        DataProviderManager dataProviderManager = DataProviderManager.getInstance();
        DataProvider.DataType[] dataTypeArr = DataProvider.DataType.values();
        // Read once, before the loop. If it is null, every fallback branch is skipped and only
        // providers already registered with the manager are stopped.
        Context context = contextRef.get();
        for (DataType dataType : dataTypeArr) {
            switch (dataType) {
                case STEPS: {
                    DataProvider dataProvider = dataProviderManager.getProvider(DataType.STEPS);
                    if (dataProvider != null) {
                        dataProvider.stop();
                    } else if (context != null) {
                        StepCounter.unregisterStepListener(context.getApplicationContext());
                    }
                    break;
                }
                case FENCE: {
                    DataProvider dataProvider = dataProviderManager.getProvider(DataType.FENCE);
                    if (dataProvider != null) {
                        dataProvider.stop();
                    } else if (context != null) {
                        // The new instance exists only so that its stop logic runs against the
                        // application context and clears whatever an earlier provider left behind.
                        FenceDataProvider provider = new FenceDataProvider(context.getApplicationContext());
                        provider.stop();
                    }
                    break;
                }
                case BT_WIFI: {
                    DataProvider dataProvider = dataProviderManager.getProvider(DataType.BT_WIFI);
                    if (dataProvider != null) {
                        dataProvider.stop();
                    } else if (context != null) {
                        // cancel the scheduled wifi work
                        WorkManager.getInstance(ScheduleJobManager.getInstance(context.getApplicationContext()).context)
                                .cancelAllWorkByTag("27323");
                    }
                    break;
                }
                case NETWORK_DISCOVERY:{
                    DataProvider dataProvider = dataProviderManager.getProvider(DataType.NETWORK_DISCOVERY);
                    if (dataProvider != null) {
                        dataProvider.stop();
                    }else if (context != null) {
                        // Unlike the other fallbacks, this one is given the context as-is rather
                        // than its application context.
                        NetworkDiscoveryDataProvider provider = new NetworkDiscoveryDataProvider(context);
                        provider.stop();
                    }
                    break;
                }
                case AR: {
                    DataProvider dataProvider = dataProviderManager.getProvider(dataType);
                    if (dataProvider != null) {
                        dataProvider.stop();
                    } else if (context != null) {
                        // AR and LOCATION pass the data type into the fallback provider's
                        // constructor, so that instance stops the source for that type only.
                        TypedDataProvider provider = new TypedDataProvider(context, dataType);
                        provider.stop();
                    }
                    break;
                }
                case LOCATION: {
                    DataProvider dataProvider = dataProviderManager.getProvider(dataType);
                    if (dataProvider != null) {
                        dataProvider.stop();
                    } else if (context != null) {
                        ServiceDataProvider provider = new ServiceDataProvider(context, dataType);
                        provider.stop();
                    }
                    break;
                }
                default:
                    break;
            }

        }
    }

}
