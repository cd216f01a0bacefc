package com.akamai.android.sdk.cronet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A QUIC-capable engine that opens HTTP connections.
 */
public interface IAkaCronetEngine {
    URLConnection getUrlConnection(Context context, URL url) throws IOException;
}
