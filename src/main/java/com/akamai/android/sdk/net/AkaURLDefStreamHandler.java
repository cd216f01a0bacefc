/*
 * Opens non-SDK connections, choosing HTTPS or HTTP from the flag given at construction. The proxy
 * variant opens a connection the same way and then hands the proxy to whichever connection type
 * was created.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Default implementation of URLStreamHandler for the app to inherit. It opens plain
 * (non-SDK) HTTP or HTTPS connections.
 */
public class AkaURLDefStreamHandler extends URLStreamHandler
{
    /**
     * Tri-state: null and false both select plain HTTP, and only TRUE selects HTTPS. Subclasses
     * read it through getIsSecure.
     */
    private Boolean secure = null;

    public AkaURLDefStreamHandler(Boolean secure)
    {
        this.secure = secure;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        if (secure != null && secure) {
            return new AkaDefHttpsURLConn(url);
        } else {
            return new AkaDefHttpURLConn(url);
        }
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException
    {
        URLConnection conn = openConnection(url);

        // The cast matches the concrete class so setProxy can be called. Because
        // openConnection(url) can be overridden, an AkaSURLConnection also lands in the HTTPS
        // branch, since it extends AkaDefHttpsURLConn.
        if (conn instanceof AkaDefHttpURLConn) {
            ((AkaDefHttpURLConn) conn).setProxy(proxy);
        } else if (conn instanceof AkaDefHttpsURLConn) {
            ((AkaDefHttpsURLConn)conn).setProxy(proxy);
        }

        return conn;
    }


    public Boolean getIsSecure() {
        return secure;
    }
}
