/*
 * Detects motion from sensor events of type 1, reduced to one mean per event: a motion is reported
 * to each listener when the mean turns around after a swing above filterMotionValue that is close
 * in size to the previous swing. State sits in index 0 of the arrays, updated under the object's
 * lock.
 */
package com.lorvivel.internal;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

public class MotionDetector implements SensorEventListener {

    public float alpha;
    public float filterMotionValue;
    public float[] lastValue;
    public float[] previousValue;
    public float[] tempAccVals;
    public float[][] extremes;
    public float[] absMeanDiff;
    private static final float DEFAULT_FILTER_MOTION_VALUE = 10.0f;
    public int lastDirection = -1;

    public ArrayList<MotionCallback> listeners;

    public MotionDetector() {
        this.filterMotionValue = DEFAULT_FILTER_MOTION_VALUE;
        this.lastValue = new float[6];
        this.tempAccVals = new float[2];
        this.previousValue = new float[6];
        this.extremes = new float[][]{new float[6], new float[6]};
        this.absMeanDiff = new float[6];
        this.listeners = new ArrayList<MotionCallback>();
        this.alpha = 240.0f;
        tempAccVals[0] = -(0.05098581f * this.alpha);
        this.tempAccVals[1] = -(0.016666668f * this.alpha);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        synchronized (this) {
            if ((sensor.getType() != 3)) {
                int sensorIndex;
                if (sensor.getType() == 1) {
                    sensorIndex = 1;
                } else {
                    sensorIndex = 0;
                }

                if (sensorIndex == 1) {
                    float sum = 0.0f;

                    for (int axis = 0; axis < 3; ++axis) {
                        // With alpha 240 and tempAccVals[1] ≈ -4, each axis adds 240 - 4·v, so the
                        // mean is 240 - 4(x+y+z)/3.
                        sum = sum + this.alpha + event.values[axis] * this.tempAccVals[sensorIndex];
                    }

                    // Example: values (0, 0, 9.8) give sum 680.8 and mean ≈ 226.93; a change of
                    // 7.5 in x+y+z moves the mean by 10, the default threshold.
                    float mean = sum / 3.0f;
                    float last = this.lastValue[0];

                    // Returns 1 if mean>last, -1 if mean<last, 0 if mean==last
                    float direction = mean > last ? 1 : (mean < last ? -1 : 0);
                    // Entered when the direction flips, and also after two flat steps in a row
                    // since 0 equals -0; the previous mean is then a turning point.
                    if (direction == -this.previousValue[0]) {
                        int extremeIndex;
                        if (direction > 0.0f) {
                            extremeIndex = 0;
                        } else {
                            extremeIndex = 1;
                        }

                        // A rise now means last was a trough, kept in extremes[0]; otherwise a
                        // peak in extremes[1]; diff is the swing to the opposite extreme.
                        this.extremes[extremeIndex][0] = last;
                        int oppositeIndex = 1 - extremeIndex;
                        float diff = Math.abs(last - this.extremes[oppositeIndex][0]);
                        if (diff > this.filterMotionValue) {
                            float previousDiff = this.absMeanDiff[0];
                            // With previousDiff 15, diff 12 passes (12 > 10, 15 > 4); diff 30
                            // after 9 fails, since 9 > 10 is false.
                            boolean isLargeEnough = diff > 2.0f * previousDiff / 3.0f;
                            boolean isPreviousLargeEnough = previousDiff > diff / 3.0f;
                            // After a report at a trough the next peak has oppositeIndex 0 and
                            // cannot report; above threshold it resets lastDirection to -1, so
                            // steady swings give one report per cycle.
                            boolean isNewDirection = this.lastDirection != oppositeIndex;
                            if (isLargeEnough && isPreviousLargeEnough && isNewDirection) {
                                for (MotionCallback listener : this.listeners) {
                                    listener.onMotionDetected();
                                }

                                this.lastDirection = extremeIndex;
                            } else {
                                this.lastDirection = -1;
                            }
                        }

                        // Stored at every turning point, even below threshold, as the reference
                        // for the next swing.
                        this.absMeanDiff[0] = diff;
                    }

                    this.previousValue[0] = direction;
                    this.lastValue[0] = mean;

                }

            }

        }
    }
}
