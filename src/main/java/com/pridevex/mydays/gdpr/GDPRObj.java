/*
 * Holds a consent form: a version number, whether consent is mandatory, and a list of rows. Each
 * row carries text and links. It is built either from the JSON keys "version", "mandatory" and
 * "list" or from the built-in list. isDefault records whether the built-in list was used.
 */
package com.pridevex.mydays.gdpr;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDPRObj {
	private int version;
	private boolean isMandatory;
	private ArrayList<GDPRRowDetail> rows;
	/**
	 * True when the rows come from the built-in list, whether that list was asked for directly or
	 * used because the JSON could not be read.
	 */
	private boolean isDefault;

	/**
	 * A missing key or wrong type throws partway through. The object then takes the built-in
	 * consent list of getDefaultGDPRObj instead of what was read so far.
	 */
	public GDPRObj(JSONObject jsonObject) {
		try {
			this.version = jsonObject.getInt("version");
			this.isMandatory = jsonObject.getBoolean("mandatory");
			this.rows = new ArrayList<>(3);
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			for (int i = 0, n = jsonArray.length(); i < n; ++i) {
				rows.add(new GDPRRowDetail(jsonArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			GDPRObj defaultObj = getDefaultGDPRObj();
			this.version = defaultObj.version;
			this.isMandatory = defaultObj.isMandatory;
			// The throwaway default object is never kept, so this object becomes the only owner of
			// that row list.
			this.rows = defaultObj.rows;
			this.isDefault = true;
		}
	}

	/**
	 * Only getDefaultGDPRObj uses this constructor. All fields keep their Java defaults until that
	 * method sets them.
	 */
	private GDPRObj() {

	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public void setMandatory(boolean mandatory) {
		isMandatory = mandatory;
	}

	/**
	 * Returns the live list, so calling setChecked on a row changes the state held by this object.
	 */
	public ArrayList<GDPRRowDetail> getRows() {
		return rows;
	}

	public void setRows(ArrayList<GDPRRowDetail> rows) {
		this.rows = rows;
	}

	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * Built-in consent list, with version 0. A consent JSON that can't be read takes it too.
	 */
	public static GDPRObj getDefaultGDPRObj() {
		GDPRObj defaultObj = new GDPRObj();
		defaultObj.isDefault = true;
		defaultObj.version = 0;
		defaultObj.isMandatory = true;
		defaultObj.rows = new ArrayList<>();

		// Each row's urls and urlsTexts are set as lists of equal length, here two entries in
		// each.
		GDPRRowDetail row1 = new GDPRRowDetail();
		row1.setText("I have read the Privacy Policy and the Transparency Document according to GDPR - article 13/14. ");
		ArrayList<String> urls1 = new ArrayList<>();
		urls1.add("http://app.example/info/privacy-policy/");
		urls1.add("https://app.example/!extras/redirect.php?rd=20");
		row1.setUrls(urls1);
		ArrayList<String> urlsTexts1 = new ArrayList<>();
		urlsTexts1.add("Privacy Policy");
		urlsTexts1.add("Transparency Policy");
		row1.setUrlsTexts(urlsTexts1);

		GDPRRowDetail row2 = new GDPRRowDetail();
		row2.setText("I have read the Terms of Service.");
		ArrayList<String> urls2 = new ArrayList<>();
		urls2.add("http://app.example/!extras/redirect.php?rd=22");
		row2.setUrls(urls2);
		ArrayList<String> urlsTexts2 = new ArrayList<>();
		urlsTexts2.add("Terms of Service");
		row2.setUrlsTexts(urlsTexts2);

		// This row has no links. Its urls and urlsTexts stay as the empty lists made by the no-arg
		// constructor.
		GDPRRowDetail row3 = new GDPRRowDetail();
		row3.setText("I confirm that I am 16 years old or older.");

		defaultObj.rows.add(row1);
		defaultObj.rows.add(row2);
		defaultObj.rows.add(row3);

		return defaultObj;
	}
}
