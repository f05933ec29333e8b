/*
 * Base for the radio scanners, adding nothing to ManualDataProvider's collect-driven start.
 */
package com.lorvivel.core.data.providers;

public abstract class RadioDataProvider extends ManualDataProvider {

    public RadioDataProvider(DataType dataType) {
        super(dataType);
    }

}
