package com.lorvivel.android.object;

/**
 * Where a login stands after the server's answer: done (Normal), or waiting for the phone to be
 * identified or confirmed.
 */
public enum LoginState {
    NotDefined,
    Normal,
    IdentifyPhone,
    PhoneConfirmation
}
