package com.lorvivel.resources.sensors;

/**
 * Sensors whose state alerts the SDK sends. The ordinal travels as the alert info, so the order of
 * the constants must not change.
 */
public enum SensorType {
    wifi,
    network,
    location,
    bluetooth
}
