package com.lorvivel.internal;

import com.lorvivel.android.object.LoginState;
import com.lorvivel.sdk.object.BaseResponseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object holds information regarding logged in user. In order to know if we are currently logged in,
 * you should look at the {@link UserProfileData#loginState} field.
 */
public class UserProfileData extends BaseResponseData {
    /**
     * loginState stays NotDefined when parse gets null, text that is not a JSON object, or no
     * "data" object.
     */
    public String email;// profile['email']
    /**
     * Current login state. Depending on it, {@link #parse(Object)} fills different fields.
     */
    public LoginState loginState = LoginState.NotDefined;
    public String accessToken;
    public String identifyingToken;
    /**
     * Token returned while the user's phone still has to be confirmed.
     */
    public String phoneConfirmationToken;
    public String lorvivelId;
    public String userName;
    public String createdAt;

    public UserProfileData(Object data) {
        super(data);
    }

    /**
     * Precedence: "phoneConfirmationToken" wins over "identifyingToken", and Normal applies only
     * when neither key exists.
     */
    public static UserProfileData parse(Object data) {
        UserProfileData userProfileData = new UserProfileData(data);

        if (data != null) {
            try {
                JSONObject result = new JSONObject(data.toString());
                // A missing "data" key or a non-object value returns without touching any field.
                if (!result.has("data")) {
                    return userProfileData;
                }
                JSONObject resultData = result.optJSONObject("data");
                if (resultData == null) {
                    return userProfileData;
                }

                // Only loginState and the matching token are set in this branch and the next. The
                // profile fields stay null.
                if (resultData.has("phoneConfirmationToken")) {
                    //phoneConfirmationToken field always accompanies phone confirmation issue
                    userProfileData.loginState = LoginState.PhoneConfirmation;
                    userProfileData.phoneConfirmationToken = resultData.getString("phoneConfirmationToken");
                } else if (resultData.has("identifyingToken")) {
                    //identifyingToken contains identify issue
                    userProfileData.loginState = LoginState.IdentifyPhone;
                    userProfileData.identifyingToken = resultData.getString("identifyingToken");

                    if (resultData.has("phone") && !resultData.isNull("phone")) {
                        String phone = resultData.getString("phone");
                    }
                } else {
                    //Normal parsing
                    userProfileData.loginState = LoginState.Normal;
                    // In Normal state, missing string fields become "" rather than null, so
                    // callers may see both "" and null depending on loginState.
                    userProfileData.userName = resultData.has("name") ? resultData.getString("name") : "";
                    userProfileData.email = resultData.has("email") ? resultData.getString("email") : "";
                    String photo = resultData.has("photo") ? resultData.getString("photo") : null;
                    userProfileData.accessToken = resultData.has("accessToken") ? resultData.getString("accessToken") : "";
                    userProfileData.lorvivelId = resultData.has("lorvivelId") ? resultData.getString("lorvivelId") : "";
                    userProfileData.createdAt = resultData.has("createdAt") ? resultData.getString("createdAt") : "";
                    String updatedAt = resultData.has("updatedAt") ? resultData.getString("updatedAt") : "";
                    if (resultData.has("human_errors")) {
                        EmailsData.parseEmails(resultData.getJSONObject("human_errors"));
                    }

                    boolean userActivated = resultData.has("userActivated") ? resultData.getBoolean("userActivated") : true;
                    if (resultData.has("metadata")) {
                        InterestsData interests =
                                InterestsData.parseInterests(resultData.getJSONObject("metadata"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userProfileData;
    }


    public static class EmailsData {
        public ArrayList<String> emails;

        /**
         * Always returns a non-null list. Null data or a missing "email" key gives an empty list,
         * and a bad element keeps the emails read before it.
         */
        public static EmailsData parseEmails(JSONObject data) {
            EmailsData emailsData = new EmailsData();
            emailsData.emails = new ArrayList<>();
            if (data != null) {
                try {
                    JSONArray arr = data.has("email") ? data.getJSONArray("email") : new JSONArray();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            emailsData.emails.add(arr.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return emailsData;
        }
    }

    public static class InterestsData {
        public ArrayList<String> interests;

        /**
         * Accepts any object whose toString() is JSON object text. A missing
         * "communicationInterests" key gives an empty list.
         */
        public static InterestsData parseInterests(Object data) {
            InterestsData interestsData = new InterestsData();
            interestsData.interests = new ArrayList<>();
            if (data != null) {
                try {
                    JSONArray arr = null;
                    JSONObject metadata = new JSONObject(data.toString());
                    if (metadata.has("communicationInterests")) {
                        arr = metadata.getJSONArray("communicationInterests");
                    } else {
                        arr = null;
                    }
                    if (arr != null && arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            interestsData.interests.add(arr.getString(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return interestsData;
        }
    }
}
