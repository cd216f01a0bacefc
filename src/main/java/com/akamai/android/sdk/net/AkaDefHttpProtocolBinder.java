/*
 * Installs a process-wide URL stream handler factory so that http and https URLs are opened
 * through SDK handlers. init is synchronized and idempotent, and it returns whether the factory is
 * in place.
 */
package com.akamai.android.sdk.net;

import com.akamai.android.sdk.AkaCommon;
import com.akamai.android.sdk.Logger;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Internal class.<br><br>
 * This class is responsible for registering default 
 * HTTP(S) protocol for the SDK monitoring capabilities.<br>
 */
public class AkaDefHttpProtocolBinder {
	static boolean initialized;
	
	static URLStreamHandler httpHandler;
	static URLStreamHandler httpsHandler;
	
	public static synchronized boolean init() {
		if (initialized) {
			Logger.dd("AkaSdkLogger-common", "AkaDefHttpProtocolBinder: Def protocol init already initialized");
			return true;
		}
		
		Logger.dd("AkaSdkLogger-common", "AkaDefHttpProtocolBinder: Def protocol init");
		
		httpHandler = AkaHttpHelper.getDefaultHandler(false);
		httpsHandler = AkaHttpHelper.getDefaultHandler(true);
		// If either default handler is unavailable, the factory is not installed and false is
		// returned, so a later call retries.
		if (httpHandler != null && httpsHandler != null) {
			
			// URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error
			// on a second call, which is why Throwable rather than Exception is caught.
			try {
				URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory(){
		 		    @Override
					public URLStreamHandler createURLStreamHandler(String protocol) {
		 		        // A handler supplied by AkaCommon takes priority. Other protocols get
		 		        // null, which leaves the JVM's own handler in use.
		 		        if (protocol.equals("http") || protocol.equals("https"))
		 		        {
		 		        	URLStreamHandler handler = AkaCommon.getInstance().getUrlStreamHandler(protocol);
		 		        	if (handler != null)
		 		        		return handler;
		 		        	
		 		        	return new AkaURLDefStreamHandler(protocol.equals("https"));
		 		        }
						return null;
					}
		 		});
				initialized = true;
			} catch (Throwable e) {
				initialized = false;
				Logger.e("AkaSdkLogger-common", "AkaDefHttpProtocolBinder: HTTP/S monitoring will not work:" + e.getMessage());
			}
		}
		return initialized;
	}
}
