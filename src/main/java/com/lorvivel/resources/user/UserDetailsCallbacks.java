package com.lorvivel.resources.user;

import android.os.Bundle;

/**
 * Result of a user details request: the parsed data on success, an SDK error code on failure.
 */
public interface UserDetailsCallbacks {

    void onSuccess(UserDetails data);

    void onFailure(Bundle data, int errorCode);
}
