package com.lorvivel.sdk.object;

/**
 * How the server delivers a subscribed event: by push, to a webhook, or both.
 */
public enum SubscriptionMethod {
    PUSH,
    WEBHOOK,
    ALL
}
