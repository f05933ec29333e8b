package com.lorvivel.resources.device;

/**
 * One of Lorvivel's known capabilities, as stored in the capabilities table.
 */
public class Capability {

    private final String mLorvivelId;
    private final String mName;
    private final String mDisplayName;
    private final String mDescription;
    private final String mImageUrl;

    public Capability(String lorvivelId, String name, String displayName, String description, String imageUrl) {
        mLorvivelId = lorvivelId;
        mName = name;
        mDisplayName = displayName;
        mDescription = description;
        mImageUrl = imageUrl;
    }

    public String getLorvivelId() {
        return mLorvivelId;
    }

    public String getName() {
        return mName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
