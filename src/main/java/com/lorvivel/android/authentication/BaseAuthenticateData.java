package com.lorvivel.android.authentication;

/**
 * Holds the user id; the no-argument constructor leaves it null until setLorvivelUserId is called.
 */
public class BaseAuthenticateData {

    public String mLorvivelUserId;

    public String getLorvivelUserId() {
        return mLorvivelUserId;
    }

    public void setLorvivelUserId(String lorvivelUserId) {
        mLorvivelUserId = lorvivelUserId;
    }

    public BaseAuthenticateData(String userId){
        mLorvivelUserId = userId;
    }

    public BaseAuthenticateData(){

    }
}
