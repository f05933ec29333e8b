/*
 * Base for providers driven by explicit collect calls; start runs a non-fast collect instead of
 * the inherited collector start.
 */
package com.lorvivel.core.data.providers;

public abstract class ManualDataProvider extends DataProvider {

    public ManualDataProvider(DataType dataType) {
        super(dataType);
    }

    @Override
    public void start() {
        collect(false);
    }

    public abstract void collect(boolean fastScan);

}
