/*
 * Routes each URL either to an SDK-managed connection (AkaURLConnection, or its HTTPS wrapper
 * AkaSURLConnection) or to a plain default connection. The choice is made on every call. When the
 * session handler reports the SDK disabled, every URL goes default. Otherwise the
 * hostname_filter_mode and hostname_filter_list values in the SDK's shared preferences decide by
 * URL host. The inherited secure flag picks HTTPS over HTTP on both paths, and proxy requests
 * reuse the same routing before attaching the proxy.
 */
package com.akamai.android.sdk.net;

import android.content.SharedPreferences;

import com.akamai.android.sdk.internal.AkaSessionHandler;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

/**
 * Custom implementation of URLStreamHandler which allows for Akamai intercepted url handling
 */
public class AkaURLStreamHandler extends AkaURLDefStreamHandler
{

    /**
     * The no-argument form builds a non-secure (HTTP) handler.
     */
    public AkaURLStreamHandler()
    {
        super(false);
    }

    public AkaURLStreamHandler(Boolean secure)
    {
        super(secure);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        // Preferences are read on every open, so filter changes take effect for the next
        // connection without recreating the handler. A missing mode reads as 0.
        SharedPreferences sharedPrefs = VocAccelerator.getInstance().getSharedPreferences();
        int filterMode = sharedPrefs.getInt("hostname_filter_mode", 0);
        Set<String> hostnameFilterList;

        if (!AkaSessionHandler.isEnabled()) {
            return getDefaultUrlConnection(url);
        } else {
            // 1: only listed hosts use the SDK, 2: listed hosts bypass the SDK
            switch(filterMode){
                // Mode 0, and any mode other than 1 or 2, sends every host through the SDK.
                case 0:
                    return getSdkUrlConnection(url);
                case 1:
                    hostnameFilterList = sharedPrefs.getStringSet("hostname_filter_list", null);
                    if (hostnameFilterList != null && hostnameFilterList.contains(url.getHost()))
                    {
                        return getSdkUrlConnection(url);
                    }
                    else
                    {
                        return getDefaultUrlConnection(url);
                    }
                case 2:
                    hostnameFilterList = sharedPrefs.getStringSet("hostname_filter_list", null);

                    // Here a missing list means no host is excluded, so every host goes through
                    // the SDK.
                    if (hostnameFilterList != null && hostnameFilterList.contains(url.getHost()))
                    {
                        return getDefaultUrlConnection(url);
                    }
                    else
                    {
                        return getSdkUrlConnection(url);
                    }
                default:
                    return getSdkUrlConnection(url);

            }
        }
    }
    /*
        create a connection handled by the SDK
     */
    private URLConnection getSdkUrlConnection(URL url) {
        // Only Boolean.TRUE yields the HTTPS wrapper; null or false gives the plain SDK
        // connection.
        if (getIsSecure() != null && getIsSecure()) {
            return new AkaSURLConnection(url);
        } else {
            return new AkaURLConnection(url);
        }
    }

    /*
        create a default (non-SDK) connection
     */
    private URLConnection getDefaultUrlConnection(URL url) throws IOException {
        if (getIsSecure() != null && getIsSecure()) {
            return new AkaDefHttpsURLConn(url);
        } else {
            return new AkaDefHttpURLConn(url);
        }
    }

    /*
        create a default (non-SDK) connection that uses the given proxy
     */
    private URLConnection getDefaultUrlConnection(URL url, Proxy proxy) throws IOException {
        // Used only when the SDK is disabled, so the proxy is set directly without consulting the
        // filter settings.
        if (getIsSecure() != null && getIsSecure()) {
            AkaDefHttpsURLConn conn = new AkaDefHttpsURLConn(url);
            conn.setProxy(proxy);
            return conn;
        } else {
            AkaDefHttpURLConn conn = new AkaDefHttpURLConn(url);
            conn.setProxy(proxy);
            return conn;
        }
    }
    
    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
    {
        // Checked first so a disabled SDK skips the preference lookup and returns a default
        // connection with the proxy already applied.
        if (!AkaSessionHandler.isEnabled()) {
            return getDefaultUrlConnection(url, proxy);
        }

        // Otherwise routing follows openConnection(url). An AkaSURLConnection, being an
        // AkaDefHttpsURLConn, receives the proxy through the cast below and forwards it to its
        // delegate.
        URLConnection conn = openConnection(url);

        if (conn instanceof AkaDefHttpURLConn) {
            ((AkaDefHttpURLConn) conn).setProxy(proxy);
        } else if(conn instanceof AkaDefHttpsURLConn){
            ((AkaDefHttpsURLConn) conn).setProxy(proxy);
        }

        return conn;
    }
}
