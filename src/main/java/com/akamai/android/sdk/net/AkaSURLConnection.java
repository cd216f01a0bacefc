/*
 * Presents an HTTPS-style connection whose request, response, stream and caching calls are
 * forwarded to one AkaURLConnection, built in the constructor for the same URL. TLS details such
 * as the cipher suite and certificates come from the delegate's underlying connection. They are
 * available only after connect, only when the delegate's type is non-zero, and only when that
 * connection is an HttpsURLConnection. The hostname verifier and socket factory must be set before
 * connecting, because the setters throw once the delegate reports it is connected. Their getters
 * fall back to the platform defaults when nothing was set.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS connection created from AkaURLStreamHandlers that delegates all work to an
 * AkaURLConnection.
 */
public class AkaSURLConnection extends AkaDefHttpsURLConn {

    /**
     * Holds all request and response state; every override below reads or writes this object
     * rather than the inherited connection.
     */
    private final AkaURLConnection mDelegate;

    /**
     * Package-private, so only code in this package, such as the SDK stream handler, creates it.
     */
    AkaSURLConnection(URL url) {
        super(url);
        this.mDelegate = new AkaURLConnection(url);
    }

    @Override
    public String getCipherSuite() {
        // A cipher suite exists only after connecting, so an unconnected call throws
        // IllegalStateException, as the HttpsURLConnection contract requires.
        if (!mDelegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }

        // When the type is 0, or the underlying connection is missing or not HTTPS, there is no
        // TLS session to query and null is returned.
        if (mDelegate.getType() != 0) {
            URLConnection conn = mDelegate.getConnection();

            if (conn != null && conn instanceof HttpsURLConnection) {
                return ((HttpsURLConnection) conn).getCipherSuite();
            }
        }

        return null;
    }

    @Override
    protected void setProxy(Proxy proxy) {
        mDelegate.setProxy(proxy);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        // The verifier must be set before connect; after that the call throws and the earlier
        // value stays in place.
        if (this.mDelegate.isConnected()) {
            throw new IllegalStateException("Already connected");
        }
        this.mDelegate.setHostnameVerifier(v);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        // Reads the delegate's field directly; null means nothing was set, so the process-wide
        // default verifier is reported instead.
        return mDelegate.mHostnameVerifier == null ? HttpsURLConnection.getDefaultHostnameVerifier() : mDelegate.mHostnameVerifier;
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        // As with the verifier, a null field on the delegate is reported as the platform default
        // factory.
        return mDelegate.mSSLSocketFactory == null ? HttpsURLConnection.getDefaultSSLSocketFactory() : mDelegate.mSSLSocketFactory;
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        // Like the verifier, the factory can only be replaced before connect.
        if (this.mDelegate.isConnected()) {
            throw new IllegalStateException("Already connected");
        }
        this.mDelegate.setSSLSocketFactory(sf);
    }

    @Override
    public Certificate[] getLocalCertificates() {
        // Same precondition as getCipherSuite: calling before connect throws instead of returning
        // an empty result.
        if (!mDelegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }
        if (mDelegate.getType() != 0) {
            URLConnection conn = mDelegate.getConnection();
            if (conn != null && conn instanceof HttpsURLConnection) {
                return ((HttpsURLConnection) conn).getLocalCertificates();
            }
        }
        // Returns an empty array rather than null when there is no HTTPS connection to ask, so the
        // result can always be iterated.
        return new Certificate[0];
    }

    /**
     * Follows the same rules as getLocalCertificates; SSLPeerUnverifiedException can come only
     * from the underlying HttpsURLConnection.
     */
    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        if (!mDelegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }

        if (mDelegate.getType() != 0) {
            URLConnection conn = mDelegate.getConnection();
            if (conn != null && conn instanceof HttpsURLConnection) {
                return ((HttpsURLConnection) conn).getServerCertificates();
            }
        }

        return new Certificate[0];
    }

    @Override
    public void disconnect() {
        mDelegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return mDelegate.usingProxy();
    }

    /**
     * Connecting the delegate is what flips isConnected, which the TLS getters and the verifier
     * and factory setters above depend on.
     */
    @Override public void connect() throws IOException {
        mDelegate.connect();
    }

    @Override public int getResponseCode() throws IOException {
        return mDelegate.getResponseCode();
    }

    @Override public InputStream getInputStream() throws IOException {
        return mDelegate.getInputStream();
    }

    @Override public String getHeaderField(String key) {
        return mDelegate.getHeaderField(key);
    }

    @Override public Map<String, List<String>> getHeaderFields() {
        return mDelegate.getHeaderFields();
    }

    @Override
    public void setRequestProperty(String field, String value) {
        mDelegate.setRequestProperty(field, value);
    }

    @Override public void setRequestMethod(String method) throws ProtocolException {
        mDelegate.setRequestMethod(method);
    }

    @Override public void addRequestProperty(String field, String newValue) {
        mDelegate.addRequestProperty(field, newValue);
    }

    @Override public void setReadTimeout(int timeoutMillis) {
        mDelegate.setReadTimeout(timeoutMillis);
    }

    @Override public void setConnectTimeout(int timeoutMillis) {
        mDelegate.setConnectTimeout(timeoutMillis);
    }

    @Override public void setFixedLengthStreamingMode(int contentLength) {
        mDelegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override public void setChunkedStreamingMode(int chunkLength) {
        mDelegate.setChunkedStreamingMode(chunkLength);
    }

    @Override public OutputStream getOutputStream() throws IOException {
        return mDelegate.getOutputStream();
    }

    @Override public void setInstanceFollowRedirects(boolean followRedirects) {
        mDelegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override public String getResponseMessage() throws IOException {
        return mDelegate.getResponseMessage();
    }

    @Override public InputStream getErrorStream() {
        return mDelegate.getErrorStream();
    }

    @Override public boolean getDoInput() {
        return mDelegate.getDoInput();
    }

    @Override public void setDoInput(boolean doInput) {
        mDelegate.setDoInput(doInput);
    }

    @Override public boolean getDoOutput() {
        return mDelegate.getDoOutput();
    }

    @Override public void setDoOutput(boolean doOutput) {
        mDelegate.setDoOutput(doOutput);
    }

    @Override public String getRequestProperty(String field) {
        return mDelegate.getRequestProperty(field);
    }

    @Override public URL getURL() {
        return mDelegate.getURL();
    }

    @Override public boolean getInstanceFollowRedirects() {
        return mDelegate.getInstanceFollowRedirects();
    }

    @Override public String getRequestMethod() {
        return mDelegate.getRequestMethod();
    }

    @Override public String getHeaderFieldKey(int position) {
        return mDelegate.getHeaderFieldKey(position);
    }

    @Override public String getHeaderField(int pos) {
        return mDelegate.getHeaderField(pos);
    }

    @Override public Map<String, List<String>> getRequestProperties() {
        return mDelegate.getRequestProperties();
    }

    @Override public String getContentEncoding() {
        return mDelegate.getContentEncoding();
    }

    /**
     * Not an override; it passes isKeyLowerCase through to the delegate's own single-value header
     * map.
     */
    public Map<String, String> getResponseHeaders(boolean isKeyLowerCase) {
        return mDelegate.getResponseHeaders(isKeyLowerCase);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        mDelegate.setUseCaches(newValue);
    }

    @Override
    public boolean getUseCaches() {
        return mDelegate.getUseCaches();
    }
}
