package com.lorvivel.internal;

import android.content.Context;

import com.lorvivel.core.data.providers.DataProvider;
import com.lorvivel.networkproxy.sync.SyncSource;

import java.util.HashMap;

public class DataProviderManager {
    public static Object instanceLock = new Object();

    public static DataProviderManager instance;
    /**
     * Lazy singleton. instanceLock makes concurrent first calls create one instance.
     */
    public static DataProviderManager getInstance(){
        synchronized (instanceLock){
            if(instance == null)
                instance = new DataProviderManager();
            return instance;
        }
    }
    /**
     * Holds one provider per DataType, and a later registration for the same type replaces the
     * earlier one.
     */
    public HashMap<DataProvider.DataType, DataProvider> providers = new HashMap<DataProvider.DataType, DataProvider>(7);

    public static final Object providersLock = new Object();

    /**
     * Providers that are already started are left alone, so repeated calls do not restart them.
     */
    public void startProviders(){
        synchronized (providersLock) {
            for (DataProvider lorvivelDataProvider : providers.values()) {
                if(lorvivelDataProvider.isStarted() == false)
                    lorvivelDataProvider.start();
            }
        }
    }

    /**
     * The map is also emptied, so startProviders does nothing until providers are registered
     * again.
     */
    public void stopProviders(){
        synchronized (providersLock) {
            for (DataProvider lorvivelDataProvider : providers.values()) {
                lorvivelDataProvider.stop();
            }
            providers.clear();
        }
    }

    /**
     * If data collection is not allowed, nothing is registered and any existing provider keeps
     * running. Otherwise the old provider for that type is stopped before being replaced.
     */
    public void registerProvider(DataProvider provider){
        synchronized (providersLock) {
            if (isAllowed(provider.context)) {
                DataProvider currentProvider = providers.get(provider.dataType);
                if (currentProvider != null) {
                    currentProvider.stop();
                    providers.remove(currentProvider.dataType);
                }
                providers.put(provider.dataType, provider);
            }
        }
    }

    /**
     * Permission is checked once, outside the lock, using only the first provider's context. An
     * empty call does nothing.
     */
    public void registerProviders(DataProvider... dataProviders){
        if(dataProviders.length > 0 && !isAllowed(dataProviders[0].context))
            return;

        synchronized (providersLock) {
            for (DataProvider provider : dataProviders) {
                DataProvider currentProvider = providers.get(provider.dataType);
                if (currentProvider != null) {
                    currentProvider.stop();
                    providers.remove(currentProvider.dataType);
                }
                providers.put(provider.dataType, provider);
            }
        }
    }

    public DataProvider getProvider(DataProvider.DataType dataType){
        return providers.get(dataType);
    }

    /**
     * Returns -1 when there is no provider for the type, it has no context, or collection is
     * disallowed. Otherwise it returns the provider's own result.
     */
    public int syncProvider(boolean isForced, DataProvider.DataType dataType, SyncSource source){
        DataProvider provider = providers.get(dataType);
        if(provider != null && provider.context != null && isAllowed(provider.context))
            return provider.sync(isForced, source);
        else
            //Sync without active provider is an error
            return -1;
    }
    /**
     * Check if internal configuration allows us to access user data.
     * Even if all basic requirements are met, the internal configuration may
     * forbid us from accessing user data
     * @return true if data collection is enabled by the remote configuration
     */
    public static boolean isAllowed(Context context) {
        // The stored remote config is parsed on every call, so a newly saved configuration applies
        // at once.
        RemoteConfig config = new RemoteConfig(SecurePreferences.getInstance(context).getRemoteConfiguration(),context);

        return config.isDataCollectionEnabled();
    }
}
