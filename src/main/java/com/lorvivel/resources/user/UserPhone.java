/*
 * Reads the phone number from a response's "data" object after the base constructor records the
 * raw response and status code.
 */
package com.lorvivel.resources.user;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPhone extends BaseResponseData {

	private String phone;

	public UserPhone(Object response) {
		super(response);
	}

	public String getPhone() {
		return phone;
	}

	public static UserPhone fromJson(Object response) {
		UserPhone userPhone = new UserPhone(response);
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response.toString());
				// optString gives "" when "phone" is absent, but a missing "data" object throws,
				// which leaves phone null.
				userPhone.phone = jsonObject.getJSONObject("data").optString("phone");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userPhone;
	}
}
