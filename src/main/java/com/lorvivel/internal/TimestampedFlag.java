package com.lorvivel.internal;

/**
 * This class is supposed to hold a timestamped flag. The flag can be true or false, and the timestamp help us know
 * when the flag has been created/modified.
 */
public class TimestampedFlag {
    /**
     * The timestamp when this flag was created
     */
    public long timestamp;
    /**
     * The actual flag
     */
    public boolean flag;

    /**
     * Timestamp comes first and flag second. Neither is checked.
     */
    public TimestampedFlag(long timestamp, boolean flag) {
        this.flag = flag;
        this.timestamp = timestamp;
    }
}
