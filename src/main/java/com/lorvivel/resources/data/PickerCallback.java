package com.lorvivel.resources.data;

/**
 * Result of a picker screen: true when the user completed it.
 */
public interface PickerCallback {

    void onResult(boolean result);
}
