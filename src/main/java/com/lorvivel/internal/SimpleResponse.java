package com.lorvivel.internal;

import com.lorvivel.sdk.object.BaseResponseData;

/**
 * The constructor only passes data to BaseResponseData, so value and label stay null until set.
 */
public class SimpleResponse extends BaseResponseData {
    public String value;
    public String label;

    public SimpleResponse(Object data) {
        super(data);
    }
}
