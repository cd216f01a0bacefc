/*
 * Builds java.net.URL objects bound to the platform's own http and https stream handlers, which
 * are loaded by class name and cached in two static fields. getDefaultHandler fills those fields.
 * getURLWithDefaultHandlers passes them to the URL constructor once
 * AkaDefHttpProtocolBinder.initialized is set, and otherwise lets the platform pick the handler.
 */
package com.akamai.android.sdk.net;

import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

public class AkaHttpHelper {
	
	public static final String SDK_LOGGING_IDENTIFIER = "x-akamai-log";
	
	private static URLStreamHandler httpHandler; 
    private static URLStreamHandler httpsHandler;
    
    protected static URL getURLWithDefaultHandlers(String url, boolean isSSL) throws MalformedURLException {
    	//Let the platform create URL in case no handlers are hooked yet
    	if (AkaDefHttpProtocolBinder.initialized) {
    		//using constructor: public URL (URL context, String spec, URLStreamHandler handler)
    		return new URL(null, url, (isSSL) ? httpsHandler : httpHandler);
    	}
    	
    	return new URL(url);
	}
    
	public static URLStreamHandler getDefaultHandler(boolean isSSL) {
		URLStreamHandler handler = null;
		String classname = "";
		if (httpsHandler != null && isSSL) {
			return httpsHandler;
		}
		
		if (httpHandler != null && !isSSL) {
			return httpHandler;
		}

		// From API level 19 the handlers come from the okhttp package in the platform, and below
		// it from libcore; if loading fails the handler is null and null is cached, so a later
		// call tries again.
		if (Build.VERSION.SDK_INT >= 19) {
			classname = (isSSL) ? "com.android.okhttp.HttpsHandler" : "com.android.okhttp.HttpHandler";
		} else {
			classname = (isSSL) ? "libcore.net.http.HttpsHandler" : "libcore.net.http.HttpHandler";	
		}

		try {
			handler = ((URLStreamHandler) (Class.forName(classname).newInstance()));
		} catch (Exception ignored) {}
		
    	if (!isSSL) {
    		httpHandler = handler;
    	} else {
    		httpsHandler = handler;
    	}

		return handler;
	}
}
