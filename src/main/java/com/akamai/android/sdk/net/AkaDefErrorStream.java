/*
 * Wraps an error-response stream to count the bytes read and pass the total to the owning
 * connection once, at end of stream or on close. It also reports the time of the first successful
 * read, once.
 */
package com.akamai.android.sdk.net;

import com.akamai.android.utils.AkaCommonUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class AkaDefErrorStream extends FilterInputStream {
	private final AkaDefHttpURLConn connection;
	private long bytesRead = 0;
	private boolean endReported;
	private boolean timeRecorded;
	
	public AkaDefErrorStream(InputStream in, AkaDefHttpURLConn conn) {
		super(in);
		this.connection = conn;
	}

	@Override
	public void close() {
		// Reports before closing so the count still reaches the connection if close fails.
		// Failures are swallowed, and endReported stops a second report after end of stream.
		try {
			reportEnd();
			super.close();
		} catch (Exception e) {}
	}

	@Override
	public int read() throws IOException {
		int ret = super.read();
		if (ret == -1)
			reportEnd();
		else {
			bytesRead++;
			
			reportFirstByte();
		}
		
		return ret;
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}
	
	@Override
	public int read(byte[] buffer, int offset, int len) throws IOException {
		int ret = super.read(buffer, offset, len);
		if (ret == -1)
			reportEnd();
		else {
			bytesRead += ret;
			
			reportFirstByte();
		}

		return ret;
	}
	
	private void reportEnd() {
		if (!endReported) {
			endReported = true;
			if (connection != null)
				connection.reportBytesRead(bytesRead);
		}
	}
	
	private void reportFirstByte() {
		if (!timeRecorded) {
			timeRecorded = true;
			if (connection != null)
				connection.reportFirstByteTime(AkaCommonUtils.getCurrentUTCTimeInMillis());
		}
	}
}
