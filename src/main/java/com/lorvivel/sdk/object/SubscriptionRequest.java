/*
 * Describes a subscription (event, identifier, action, method, optional webhook and usage text)
 * that is built through Builder, converted to JSON and carried between Android components as a
 * Parcelable. The builder-based constructor fills an empty identifier from the event name.
 * writeToParcel always emits a marker string first and writes the two optional fields behind
 * presence flags. The Parcel constructor checks for that marker so it can also read the older
 * layout, which lacks those two fields.
 */
package com.lorvivel.sdk.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionRequest implements Parcelable
{
	// Marker written first so the reader can tell the newer parcel layout from the old one
	private static final String USES_VERSIONING = "VERSIONING";	
	    
    private final String mEventName;    
    private final String mAccessToken;    
    private final String mAction;    
    private String mIdentifier;    
    private final String mWebhookId;
    private final String mUsageDescription;
    private final String mMethod;
	private String mAppUid;
	
	public String getAccessToken()
	{
		return mAccessToken;
	}
	
	public String getAction()
	{
		return mAction;
	}
	
	public String getAppUid(){
		return mAppUid;
	}
	
	public String getEventName()
	{
		return mEventName;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}
    
	/**
	 * @deprecated
	 * Use {@link #getSubscriptionMethod()} instead
	 */
	@Deprecated
	public String getMethod()
	{
		return mMethod;
	}
	
	public SubscriptionMethod getSubscriptionMethod()
	{
		// valueOf throws IllegalArgumentException when the stored text, upper-cased, names no
		// SubscriptionMethod constant, as can happen with strings passed to the deprecated builder
		// constructor.
		return mMethod == null ? null : SubscriptionMethod.valueOf(mMethod.toUpperCase());
	}
	
    public JSONObject toJson()
    {
    	JSONObject subscriptionJson = new JSONObject();
        
        try
        {
        	// JSONObject.put with a null value drops the key, so a null event name, identifier or
        	// method is simply absent; access token, action and app uid are never written.
        	subscriptionJson.put("event_name", mEventName);
        	subscriptionJson.put("identifier", mIdentifier);
        	subscriptionJson.put("method", mMethod);
            if (!TextUtils.isEmpty(mWebhookId))
            	subscriptionJson.put("webhook_id", mWebhookId);
            // Unlike webhook_id, an empty usage description is still written; only null leaves it
            // out.
            if (mUsageDescription != null)
            	subscriptionJson.put("usage_description", mUsageDescription);
        }
        catch (JSONException jsonException)
        {
        	jsonException.getMessage();
        }
        
        return subscriptionJson;
    }      
	
	public static class Builder
	{
		
		private String mEventName;    
	    private String mAccessToken;    
	    private String mAction;    
	    private String mIdentifier;    
	    private String mWebhookId;
	    private String mUsageDescription;
	    private String mMethod;
		private String mAppUid; 
		
		@Deprecated
		public Builder(String identifier, String eventName, String action, String usageDescription, String method,  String webhookId, String appUid)
		{
			this.mIdentifier = identifier;
			this.mEventName = eventName;
			this.mAction = action;
			this.mUsageDescription = usageDescription;
			this.mMethod = method;
			this.mWebhookId = webhookId;
			this.mAppUid = appUid; 
		}
		
		public Builder(String identifier, String eventName, String action, String usageDescription, SubscriptionMethod method,  String webhookId, String appUid)
		{
			this.mIdentifier = identifier;
			this.mEventName = eventName;
			this.mAction = action;
			this.mUsageDescription = usageDescription;
			// The enum is kept in its string form, so getMethod, the parcel and toJson share one
			// representation; a null method throws NullPointerException here.
			this.mMethod = method.toString();
			this.mWebhookId = webhookId; 
			this.mAppUid = appUid; 
		}
	    
		public SubscriptionRequest build()
		{
			return new SubscriptionRequest(this);
		}
		
	}	
	
    private SubscriptionRequest(Builder builder)
    {
    	this.mAccessToken = builder.mAccessToken;
    	this.mIdentifier = builder.mIdentifier;
    	this.mAction = builder.mAction;
    	this.mEventName = builder.mEventName;
    	this.mUsageDescription = builder.mUsageDescription;
    	this.mMethod = builder.mMethod;
    	this.mWebhookId = builder.mWebhookId;
    	this.mAppUid = builder.mAppUid;
    	
    	// TextUtils.isEmpty covers both null and "", so either falls back to the event name; e.g.
    	// identifier "" with event "login" yields identifier "login".
    	if (TextUtils.isEmpty(mIdentifier))
        {
        	mIdentifier=mEventName;
        }
    	
    }
    
    public SubscriptionRequest(Parcel in)
    {    	
    	String firstString= in.readString();
    	// Old parcels start directly with the event name, so a first string equal to the marker
    	// means the newer layout, and the event name follows it.
    	boolean usesVersioning=USES_VERSIONING.equals(firstString);
    	if (usesVersioning){
    		mEventName = in.readString();
    	}
    	else{
    		mEventName = firstString;    		
    	}
        mAccessToken = in.readString();
        mAction = in.readString();
        mIdentifier = in.readString();
        mWebhookId = in.readString();
        // Only the newer layout carries the two flagged fields; they sit between the webhook id
        // and the app uid, so reading them out of order would shift every later value.
        if (usesVersioning){
        	mUsageDescription=readString(in);
        	mMethod=readString(in);
        }
        else{
        	mUsageDescription=null;
        	mMethod=null;
        }
        mAppUid = in.readString();
    }
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order here must match the Parcel constructor's read order field by field.
		dest.writeString(USES_VERSIONING);
		dest.writeString(mEventName);
		dest.writeString(mAccessToken);
		dest.writeString(mAction);
		dest.writeString(mIdentifier);
		dest.writeString(mWebhookId);
		write(dest,mUsageDescription);
		write(dest,mMethod);
		dest.writeString(mAppUid);
	}

	public static final Creator<SubscriptionRequest> CREATOR = new Creator<SubscriptionRequest>()
	{
		@Override
		public SubscriptionRequest createFromParcel(Parcel in)
		{
			return new SubscriptionRequest(in);
		}

		@Override
		public SubscriptionRequest[] newArray(int size)
		{
			return new SubscriptionRequest[size];
		}
	};
	
	// Reads a string preceded by a presence flag byte
	private String readString(Parcel in){
		// Any flag other than 1 is treated as absent, and no string is consumed.
		byte isEntrySet=in.readByte();
		return isEntrySet==1 ? in.readString() : null;
	}
	
	// Writes a presence flag byte, then the string if it is set
	private void write(Parcel dest,String str){
		// Writing 0 and skipping the string keeps null distinct from a present value; readString
		// must read the same flag first.
		dest.writeByte( str==null ? (byte)0 : (byte)1 );
		if (str!=null){
			dest.writeString(str);
		}
	}

}
