package com.akamai.android;

import java.net.URLStreamHandler;

/**
 * A component that handles URL streams; among several, the highest priority wins.
 */
public interface AkaStreamHandler {
    /**
     * @return the handler for the protocol, or null if the component does not handle it
     */
    URLStreamHandler getUrlStreamHandler(String protocol);

    int getStreamHandlerPriority();
}
