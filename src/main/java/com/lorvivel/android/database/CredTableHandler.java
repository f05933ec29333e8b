/*
 * Names the cred table and gives it HIGH_NEVER_ERASE priority; all other behaviour comes from
 * BaseTableHandler.
 */
package com.lorvivel.android.database;

public class CredTableHandler extends  BaseTableHandler {

    public static CredTableHandler instance;

    @Override
    public String getTableName() {
        return "cred";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH_NEVER_ERASE;
    }

}
