/*
 * Lazily created singleton handler for the awareness table at HIGH priority; row conversion and
 * the seconds-based erase come from TypedStateTableHandler.
 */
package com.lorvivel.android.database;

public class AwarenessTableHandler extends TypedStateTableHandler {
    public static AwarenessTableHandler instance = null;

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    public static AwarenessTableHandler getInstance() {
        if (instance == null) {
            instance = new AwarenessTableHandler();
        }

        return instance;
    }

    @Override
    public String getTableName() {
        return "awareness";
    }
}
