/*
 * Translates numeric Bluetooth device class codes and device type codes into readable
 * constant-style names. Both lookups are plain switches that fall back to a fixed unknown string.
 */
package com.lorvivel.android.utils;

import android.bluetooth.BluetoothDevice;

public class DeviceClassNames {

    /**
     * Only an exact match counts. The code must be the full major-plus-minor value: 0x010C gives
     * COMPUTER_LAPTOP, but a value with extra bits set, such as 0x010D, returns UNKNOWN.
     */
    public static String getDeviceClassName(int classValue) {
        switch (classValue) {
            // Each major group starts at a multiple of 0x100, and its minor entries are multiples
            // of 4 within that group.
            case 0x0100:
                return "COMPUTER_UNCATEGORIZED";
            case 0x0104:
                return "COMPUTER_DESKTOP";
            case 0x0108:
                return "COMPUTER_SERVER";
            case 0x010C:
                return "COMPUTER_LAPTOP";
            case 0x0110:
                return "COMPUTER_HANDHELD_PC_PDA";
            case 0x0114:
                return "COMPUTER_PALM_SIZE_PC_PDA";
            case 0x0118:
                return "COMPUTER_WEARABLE";
            case 0x0200:
                return "PHONE_UNCATEGORIZED";
            case 0x0204:
                return "PHONE_CELLULAR";
            case 0x0208:
                return "PHONE_CORDLESS";
            case 0x020C:
                return "PHONE_SMART";
            case 0x0210:
                return "PHONE_MODEM_OR_GATEWAY";
            case 0x0214:
                return "PHONE_ISDN";
            // This group has gaps: 0x040C and 0x0444 have no case, so they return UNKNOWN like any
            // other unlisted value.
            case 0x0400:
                return "AUDIO_VIDEO_UNCATEGORIZED";
            case 0x0404:
                return "AUDIO_VIDEO_WEARABLE_HEADSET";
            case 0x0408:
                return "AUDIO_VIDEO_HANDSFREE";
            case 0x0410:
                return "AUDIO_VIDEO_MICROPHONE";
            case 0x0414:
                return "AUDIO_VIDEO_LOUDSPEAKER";
            case 0x0418:
                return "AUDIO_VIDEO_HEADPHONES";
            case 0x041C:
                return "AUDIO_VIDEO_PORTABLE_AUDIO";
            case 0x0420:
                return "AUDIO_VIDEO_CAR_AUDIO";
            case 0x0424:
                return "AUDIO_VIDEO_SET_TOP_BOX";
            case 0x0428:
                return "AUDIO_VIDEO_HIFI_AUDIO";
            case 0x042C:
                return "AUDIO_VIDEO_VCR";
            case 0x0430:
                return "AUDIO_VIDEO_VIDEO_CAMERA";
            case 0x0434:
                return "AUDIO_VIDEO_CAMCORDER";
            case 0x0438:
                return "AUDIO_VIDEO_VIDEO_MONITOR";
            case 0x043C:
                return "AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER";
            case 0x0440:
                return "AUDIO_VIDEO_VIDEO_CONFERENCING";
            case 0x0448:
                return "AUDIO_VIDEO_VIDEO_GAMING_TOY";
            // Major groups 0x0300, 0x0500 and 0x0600 have no cases at all, so every code in them
            // returns UNKNOWN.
            case 0x0700:
                return "WEARABLE_UNCATEGORIZED";
            case 0x0704:
                return "WEARABLE_WRIST_WATCH";
            case 0x0708:
                return "WEARABLE_PAGER";
            case 0x070C:
                return "WEARABLE_JACKET";
            case 0x0710:
                return "WEARABLE_HELMET";
            case 0x0714:
                return "WEARABLE_GLASSES";
            case 0x0800:
                return "TOY_UNCATEGORIZED";
            case 0x0804:
                return "TOY_ROBOT";
            case 0x0808:
                return "TOY_VEHICLE";
            case 0x080C:
                return "TOY_DOLL_ACTION_FIGURE";
            case 0x0810:
                return "TOY_CONTROLLER";
            case 0x0814:
                return "TOY_GAME";
            case 0x0900:
                return "HEALTH_UNCATEGORIZED";
            case 0x0904:
                return "HEALTH_BLOOD_PRESSURE";
            case 0x0908:
                return "HEALTH_THERMOMETER";
            case 0x090C:
                return "HEALTH_WEIGHING";
            case 0x0910:
                return "HEALTH_GLUCOSE";
            case 0x0914:
                return "HEALTH_PULSE_OXIMETER";
            case 0x0918:
                return "HEALTH_PULSE_RATE";
            case 0x091C:
                return "HEALTH_DATA_DISPLAY";
        }
        // Reached for any unlisted code, including 0 and negative values, so callers always get a
        // non-null string.
        return "UNKNOWN";
    }

    /**
     * Maps the platform's Bluetooth device type constants to their names. DEVICE_TYPE_UNKNOWN and
     * any other value fall through to the default.
     */
    public static String getDeviceTypeName(int type) {
        switch (type) {
            case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                return "DEVICE_TYPE_CLASSIC";
            case BluetoothDevice.DEVICE_TYPE_LE:
                return "DEVICE_TYPE_LE";
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return "DEVICE_TYPE_DUAL";
        }
        return "DEVICE_TYPE_UNKNOWN";
    }
}
