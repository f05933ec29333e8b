/*
 * One consent row: a line of text, links with their labels, and a checked flag for the user's
 * tick. A row is filled either from JSON or through the setters.
 */
package com.pridevex.mydays.gdpr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDPRRowDetail {
	private String text;
	private ArrayList<String> urls;
	private ArrayList<String> urlsTexts;
	/**
	 * Starts false in both constructors. Neither the JSON nor the defaults set it.
	 */
	private boolean isChecked;

	public GDPRRowDetail() {
		this.urls = new ArrayList<>(3);
		this.urlsTexts = new ArrayList<>(3);
	}

	public GDPRRowDetail(JSONObject rowDetail) {
		this.urls = new ArrayList<>(3);
		this.urlsTexts = new ArrayList<>(3);
		try {
			// optString gives an empty string when the key is missing, so text is not null after
			// this line.
			this.text = rowDetail.optString("text");
			// Links are read only when both keys are present. If only one is there, both lists
			// stay empty. The two arrays are not checked for equal length.
			if (rowDetail.has("urls") && rowDetail.has("urlTexts")) {
				JSONArray array = rowDetail.getJSONArray("urls");
				for (int i = 0, n = array.length(); i < n; ++i) {
					urls.add(array.getString(i));
				}
				JSONArray arrayText = rowDetail.getJSONArray("urlTexts");
				for (int i = 0, n = arrayText.length(); i < n; ++i) {
					urlsTexts.add(arrayText.getString(i));
				}
			}
		} catch (JSONException e) {
			// Only the text is reset here. Any links already added before the error stay in the
			// lists.
			this.text = "";
		}
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ArrayList<String> getUrls() {
		return urls;
	}

	public void setUrls(ArrayList<String> urls) {
		this.urls = urls;
	}

	public ArrayList<String> getUrlsTexts() {
		return urlsTexts;
	}

	public void setUrlsTexts(ArrayList<String> urlsTexts) {
		this.urlsTexts = urlsTexts;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}
}
