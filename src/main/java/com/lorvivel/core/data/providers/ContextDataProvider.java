/*
 * Base for providers whose collector exists only if collection was enabled at construction; stop
 * falls back to initialize when none was built.
 */
package com.lorvivel.core.data.providers;

import android.content.Context;

public abstract class ContextDataProvider extends DataProvider {

    public ContextDataProvider(Context context, DataType dataType) {
        super(dataType);
        // Assigned before the check because the overridable isCollectionEnabled and
        // createCollector both read context during construction.
        this.context = context;
        boolean isEnabled = isCollectionEnabled();
        if (isEnabled) {
            this.collector = createCollector();
        }
    }

    @Override
    public void stop() {
        if (collector != null) {
            collector.stop();
        } else {
            initialize();
        }
        this.started = false;
    }
}
