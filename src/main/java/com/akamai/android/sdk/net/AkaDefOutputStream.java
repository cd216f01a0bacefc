package com.akamai.android.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that keeps track of the number of bytes written.
 *
 * If you intend to use <code>getPostData</code> then use a <code>ByteArrayOutputStream</code>
 * as <code>target</code>.
 */
class AkaDefOutputStream extends OutputStream {

	/**
	 * Writes go straight through to target; nothing is buffered here, so the count only reflects
	 * calls that returned without throwing.
	 */
	private final OutputStream target;
	private long bytesWritten = 0;
	private boolean keepPostData;
	
	/**
	 * Constructs a new AkaDefOutputStream with the specified <code>target</code> stream.
	 * <p>
	 * 
	 * @param target
	 *            The stream wrapped by this stream.
	 * @param keepPostData
	 *            Whether <code>getPostData</code> returns the written bytes.
	 */
	public AkaDefOutputStream(OutputStream target, boolean keepPostData) {
		this.target = target;
		this.keepPostData = keepPostData;
	}

	@Override
	public void write(int oneByte) throws IOException {
		target.write(oneByte); // write first, in case the write throws
		++bytesWritten;
	}
	
	@Override
	public void write(byte[] buffer) throws IOException {
		// Goes through the three-argument write so the count is updated in one place. A null
		// buffer throws NullPointerException before anything is written.
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		target.write(buffer, offset, length); // write first, in case the write throws
		bytesWritten += length;
	}

	@Override
	public void flush() throws IOException {
		target.flush();
	}

	@Override
	public void close() throws IOException {
		target.close();
	}

	/**
	 * Returns the number of bytes written to this stream.
	 */
	public long getBytesWritten() {
		return bytesWritten;
	}
	
	/**
	 * Needs keepPostData set and a ByteArrayOutputStream as target, or the cast throws
	 * ClassCastException. Returns null when keepPostData is false.
	 */
	public byte[] getPostData() {
		if (keepPostData) {
			return ((ByteArrayOutputStream) target).toByteArray();
		} 
		return null;
	}
	
}
