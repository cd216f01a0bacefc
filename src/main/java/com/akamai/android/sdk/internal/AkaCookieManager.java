/*
 * A single process-wide cookie manager that accepts all cookies, ignores null arguments, drops
 * storage I/O errors on put, and adds no cookies when the request already carries a Cookie header.
 */
package com.akamai.android.sdk.internal;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AkaCookieManager extends CookieManager{

	private static final AkaCookieManager sInstance
			= new AkaCookieManager(CookiePolicy.ACCEPT_ALL);

	public static AkaCookieManager getInstance(){
		return sInstance;
	}

	private AkaCookieManager(CookiePolicy cookiePolicy) {
		// A null store makes CookieManager use its default in-memory store.
		super(null, cookiePolicy);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		if (uri == null || responseHeaders == null) {
			return;
		}

		try{
			super.put(uri, responseHeaders);
		}catch (IOException e) {}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		HashMap<String, List<String>> cookieMap = new HashMap<>();
		// Only the exact spellings "Cookie" and "cookie" are checked; the empty map means nothing
		// is added, so cookies the caller set are not doubled.
		if(uri==null || requestHeaders==null || requestHeaders.containsKey("Cookie") || requestHeaders.containsKey("cookie"))
			return cookieMap;

		return super.get(uri, requestHeaders);
	}
}
