/*
 * Wraps Apache's BrowserCompatHostnameVerifier and passes each verify call to it. The socket
 * overload throws SSLException when the host or socket is null, or when the delegate rejects the
 * session. The other overloads rely on the delegate's own result or exception.
 */
package com.akamai.android.sdk.internal;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

class AnaHostNameVerifier implements X509HostnameVerifier {

	private static final X509HostnameVerifier DELEGATE = new BrowserCompatHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return DELEGATE.verify(hostname, session);
	}

	@Override
	public void verify(String host, SSLSocket ssl) throws SSLException {
		// A null host or socket is rejected too.
		if (host == null || ssl == null || !DELEGATE.verify(host, ssl.getSession())) {
			throw new SSLException("Hostname '" + host + "' does not match the peer certificate");
		}
	}

	@Override
	public void verify(String host, X509Certificate cert) throws SSLException {
		DELEGATE.verify(host, cert);
	}

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
		DELEGATE.verify(host, cns, subjectAlts);
	}

}
