/*
 * Undoes global networking hooks: removeData empties the store of the default CookieManager, then
 * installs a URL stream handler factory serving the default HTTP and HTTPS handlers from
 * AkaHttpUtils. Since java.net.URL accepts a factory only once, the existing one is first cleared
 * by reflection on a private static field whose name depends on the Android release.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.Build;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaHttpUtils;

import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

class AkaInterceptorHandler {

	public static void removeData(Context context){
		// Reset cookieManager/Store
		removeCookies();
		resetURLStreamHandlerToDefault();
	}

	public static void removeCookies(){
		try {
			// A missing or non-CookieManager default handler raises an exception that the empty
			// catch absorbs.
			CookieManager cm = (CookieManager)CookieManager.getDefault();
			CookieStore cookieStore = cm.getCookieStore();
			cookieStore.removeAll();
		} catch (Exception e) { }
	}

	@SuppressWarnings("JavaReflectionMemberAccess")
	private static void resetURLStreamHandlerToDefault() {
		try {
			String factoryFieldName = "streamHandlerFactory";

			// The field is named "factory" from Android N on (SDK above M, or the N codename) and
			// "streamHandlerFactory" before.
			if (Build.VERSION.CODENAME.equalsIgnoreCase("N")
					|| Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				factoryFieldName = "factory";
			}

			Field factoryField = URL.class.getDeclaredField(factoryFieldName);
			factoryField.setAccessible(true);
			// URL.setURLStreamHandlerFactory throws an Error if a factory is already set, so the
			// field is cleared first.
			factoryField.set(null, null);

			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				@Override
				public URLStreamHandler createURLStreamHandler(String protocol) {
					try {
						if (protocol.equals("http")) {
							return AkaHttpUtils.getDefaultHandler(false);
						} else if (protocol.equals("https")) {
							return AkaHttpUtils.getDefaultHandler(true);
						}
					} catch (Exception e) { }

					// A null handler lets URL fall back to its built-in handler for other
					// protocols.
					return null;
				}
			});
		} catch (Exception e) {
			Logger.dd("Exception in resetURLStreamHandlerToDefault : ",e);
		}
    }
}
