package com.lorvivel.internal;

/**
 * Schedules the token work: the periodic refresh of the access token before it expires, and the
 * upgrade of an old SDK token to an access/refresh token pair. TokenJobScheduler does it through
 * JobScheduler, TokenAlarmScheduler through AlarmManager.
 */
public abstract class TokenManager {

    /**
     * Schedules the refresh from the access token's expiry time, in seconds.
     */
    public abstract void scheduleRefresh(long expirationTime);

    public abstract boolean isRefreshScheduled();

    public abstract void cancelRefresh();

    /**
     * Starts the upgrade as soon as a network is available.
     */
    public abstract void scheduleUpgrade();

    /**
     * Starts the upgrade again after a delay.
     */
    public abstract void scheduleUpgradeDelayed();

    public abstract boolean isUpgradeScheduled();

    /**
     * Arms again a refresh schedule that did not survive a reboot.
     */
    public abstract void restoreSchedule();
}
