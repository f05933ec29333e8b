package com.lorvivel.standalonesdk.events;

/**
 * An event ("moment") the server sends the app for one of its subscriptions.
 */
public class LorvivelEvent {

    private final String mEventName;

    public LorvivelEvent(String eventName) {
        mEventName = eventName;
    }

    public String getEventName() {
        return mEventName;
    }
}
