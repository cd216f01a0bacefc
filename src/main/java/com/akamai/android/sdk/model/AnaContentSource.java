/*
 * Holds one content source record, filled either field by field through setters or in one step
 * from the current row of a database cursor.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;

public class AnaContentSource {

	/**
	 * Taken from the "_id" column when built from a cursor.
	 */
	private String id;
    private String name;
	private String description;
    private String language;
    private String thumbFile;
    private String url;
    private boolean subscriptionStatus;
    private String signInRequired;
    private boolean urlAuthRequired;

    public AnaContentSource() {
    	
    }
    
	/**
	 * Reads the cursor's current row without moving it, and a null cursor leaves every field at
	 * its default (null strings, false flags). The "subscribed" and "urlAuthRequired" integer
	 * columns become booleans where any non-zero value means true, while "signinrequired" is kept
	 * as the raw string.
	 */
	public AnaContentSource(Cursor c) {
		if (c != null) {
        	this.id = c.getString(c.getColumnIndex("_id"));
        	this.name = c.getString(c.getColumnIndex("name"));
        	this.description = c.getString(c.getColumnIndex("description"));
        	this.language = c.getString(c.getColumnIndex("language"));
        	this.thumbFile = c.getString(c.getColumnIndex("thumbfile"));
        	this.url = c.getString(c.getColumnIndex("url"));
            int subscribed = c.getInt(c.getColumnIndex("subscribed"));
            this.subscriptionStatus = subscribed != 0;
            this.signInRequired = c.getString(c.getColumnIndex("signinrequired"));
            int urlAuth = c.getInt(c.getColumnIndex("urlAuthRequired"));
            this.urlAuthRequired = urlAuth != 0;
        }
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getThumbFile() {
		return thumbFile;
	}
	public void setThumbFile(String thumbFile) {
		this.thumbFile = thumbFile;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isSubscriptionStatus() {
		return subscriptionStatus;
	}
	public void setSubscriptionStatus(boolean subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}
	public String getSignInRequired() {
		return signInRequired;
	}
	public void setSignInRequired(String signInRequired) {
		this.signInRequired = signInRequired;
	}
	public boolean isUrlAuthRequired() {
		return urlAuthRequired;
	}
	public void setUrlAuthRequired(boolean urlAuthRequired) {
		this.urlAuthRequired = urlAuthRequired;
	}
	/**
	 * Description and language have no setters, so only the cursor constructor fills them.
	 */
	public String getDescription() {
		return description;
	}
	public String getLanguage() {
		return language;
	}
	
}
