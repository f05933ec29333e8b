package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.core.data.providers.ServiceDataProvider;

/**
 * Makes sure location collection runs: the registered location provider is started if it is not
 * yet; with none registered, a new one is registered (when data collection is allowed) and
 * started.
 */
public class LocationDataStarter {

    public static void startLocation(Context context) {
        DataProviderManager manager = DataProviderManager.getInstance();
        DataProvider provider = manager.getProvider(DataProvider.DataType.LOCATION);
        if (provider == null) {
            manager.registerProvider(new ServiceDataProvider(context.getApplicationContext(), DataProvider.DataType.LOCATION));
            provider = manager.getProvider(DataProvider.DataType.LOCATION);
        }
        if (provider != null && !provider.isStarted()) {
            provider.start();
        }
    }
}
