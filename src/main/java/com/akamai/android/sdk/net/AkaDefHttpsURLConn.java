/*
 * The wrapper passes itself to mConn as the settings source, so the request method, headers,
 * timeouts, hostname verifier and socket factory set on it are read at connect. Streaming modes
 * live in fields of the connection object, so those setters are applied to both objects. The TLS
 * accessors read the platform connection directly and need a completed connect first, as
 * HttpsURLConnection requires.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Default (non-SDK) HTTPS connection. Settings are made on this object; the request runs through
 * an AkaDefHttpURLConn that opens the platform HTTPS connection with them and reports the request
 * to AkaUrlStatCollector.
 */
public class AkaDefHttpsURLConn extends HttpsURLConnection {

    /**
     * Does the request and the statistics; its mUrlConnection is the platform HTTPS connection
     * used by the TLS accessors.
     */
    private final AkaDefHttpURLConn mConn;

    public AkaDefHttpsURLConn(URL url) {
        super(url);
        mConn = new AkaDefHttpURLConn(url, this);
    }

    protected void setProxy(Proxy proxy) {
        mConn.setProxy(proxy);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // super keeps the base class's checks on this object; mConn is the one whose fields are
        // copied to the platform connection.
        super.setFixedLengthStreamingMode(contentLength);
        mConn.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        super.setFixedLengthStreamingMode(contentLength);
        mConn.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        super.setChunkedStreamingMode(chunkLength);
        mConn.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void connect() throws IOException {
        // connected is set only after mConn connects, so a failed connect leaves it false and a
        // later call retries.
        mConn.connect();
        connected = true;
    }

    @Override
    public void disconnect() {
        mConn.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return mConn.usingProxy();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Connecting here first sets this wrapper's connected flag, which the TLS accessors check.
        connect();
        return mConn.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        return mConn.getErrorStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        connect();
        return mConn.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return mConn.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        connect();
        return mConn.getResponseMessage();
    }

    @Override
    public String getHeaderField(String name) {
        // mConn connects on its own when needed, but this wrapper's connected flag is set only by
        // connect.
        return mConn.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return mConn.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return mConn.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return mConn.getHeaderFields();
    }

    private HttpsURLConnection platform() {
        // Before connect there is no platform connection to ask, so this throws
        // IllegalStateException, as the HttpsURLConnection contract expects.
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        return (HttpsURLConnection) mConn.mUrlConnection;
    }

    @Override
    public String getCipherSuite() {
        return platform().getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return platform().getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return platform().getServerCertificates();
    }
}
