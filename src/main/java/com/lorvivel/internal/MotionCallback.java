/*
 * Callback that MotionDetector invokes, with no arguments, for each detected motion.
 */
package com.lorvivel.internal;

public interface MotionCallback {
    void onMotionDetected();
}
