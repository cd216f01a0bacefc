package com.akamai.android.sdk.model;

/**
 * Eviction strategy will be defined as Least Recently Used (LRU) & Least Frequently Used (LFU) only<br>
 * Each is looked up by its short name value
 */
public enum AkaEvictionStrategy {
	
	Least_Recently_Used("LRU","accessts ASC, preference ASC"), 
	Least_Frequently_Used("LFU","viewcount ASC, preference ASC");
	
	private AkaEvictionStrategy(String shortName, String sortOrder) {
		this.shortName = shortName;
		this.sortOrder = sortOrder;
	}
	
	private final String shortName;
	private final String sortOrder;
	
	public String getShortName() {
		return shortName;
	}
	
	public static AkaEvictionStrategy get(String sName) {
		if (sName.equals("LRU"))
			return Least_Recently_Used;
		else if (sName.equals("LFU"))
			return Least_Frequently_Used;
		
		throw new IllegalArgumentException("LRU/LFU supported");
	}
	
	public String getSortOrder() {
		return sortOrder;
	}
	
}
