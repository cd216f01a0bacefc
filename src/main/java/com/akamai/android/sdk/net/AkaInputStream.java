/*
 * Wraps a response body stream. It counts the bytes read, reports the first read and the end of
 * data to the owning AkaURLConnection, and reports any IOException to it before rethrowing. When
 * the connection allows universal caching and the stream supports mark, the whole body is marked
 * at construction. On close, a body that was read to its end and stayed under
 * FOREGROUND_CACHE_BUFFER_LIMIT bytes is rewound and handed on a background executor to
 * AnaDownloadManager, and that task closes the stream afterwards. Otherwise close simply closes
 * the wrapped stream.
 */
package com.akamai.android.sdk.net;

import android.content.Context;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AkaSessionHandler;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

class AkaInputStream extends InputStream {
	private final InputStream mInputStream;
	private long mBytesRead = 0;
	/**
	 *  whether the stream has finished reading
	 */
	private boolean mIsEndOfStream;
	private boolean mIsStreamClosed;

	/**
	 * Bytes to read before making the stream non-cacheable. 
	 */
	public static final long FOREGROUND_CACHE_BUFFER_LIMIT = 3000000L;
	private static final String LOG_TAG = "AkaInpStream";
	private boolean mReadComplete;
	private final AkaURLConnection mParent;
	private boolean mReadStart;
	
	public AkaInputStream(InputStream is, AkaURLConnection urlConnection) {
		mInputStream = is;
		if (mInputStream.markSupported() && urlConnection.shouldAddToUniversalCache()) {		
			// The mark must be set here, before any read, so that reset in close rewinds to the
			// first byte; the limit is one past FOREGROUND_CACHE_BUFFER_LIMIT, so a body just
			// under that limit stays inside the mark.
			mInputStream.mark((int) FOREGROUND_CACHE_BUFFER_LIMIT + 1);
		}
		
		mParent = urlConnection;
	}

	@Override
	public int read() throws IOException {
		try {
			int bytes = mInputStream.read();
			if (bytes == -1) {
				mIsEndOfStream = true;
				onReadComplete();
			} else {
				++mBytesRead;
				onReadStart();
			}
			return bytes;
		} catch (IOException e) {
			mParent.updateException(e);
			throw e;
		}
	}

	@Override
	public int available() throws IOException {
		try {
			return mInputStream.available();
		} catch (IOException e) {
			mParent.updateException(e);
			throw e;
		}
	}
	
	@Override
	public void close() throws IOException {
		// This report comes before the closed check, so closing a stream that was never read to
		// its end still gives the parent the byte count, and mReadComplete keeps it to a single
		// report.
		onReadComplete();
		
		if (mIsStreamClosed) {
			return;
		}
		
		// Makes close idempotent; a second call returns right after the read-complete report,
		// which does nothing by then.
		mIsStreamClosed = true;
		if (!mParent.shouldAddToUniversalCache()) {
			Logger.dd("AkaSdkLogger-map", LOG_TAG + ": Universal caching, shouldAddToUniversalCache: false, url: " + mParent.mUrlString);
			mInputStream.close();
			return;
		}
		
		// The bounds are strict: with 2,500,000 bytes read the body qualifies, but with exactly
		// 3,000,000 or with 0 it does not.
		boolean isMarked = isWithinCacheableBounds(mBytesRead);
		if (!isMarked) {
			Logger.dd("AkaSdkLogger-map", LOG_TAG + ": Universal caching, outside bounds, skip: " + mBytesRead);
		}
		
		if (isMarked && mIsEndOfStream) {
			//if less than 3MB, then check for caching
			try {
				// Rewinds the wrapped stream to the mark so the cache writer re-reads the body
				// from its first byte; the submitted task closes the stream, not this method.
				mInputStream.reset();
				
				Context ctx = mParent.mAccelerator.getAppContext();
				AnaDownloadManager downloadMgr = AnaDownloadManager.getInstance(ctx);
				ExecutorService executor = downloadMgr.getUniversalCacheHandler();				
				executor.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// The session check runs inside the task, so it reflects the state
							// when the task runs rather than when close was called.
							if (AkaSessionHandler.isEnabled()) {
								AkaResponseHeaderParser headerParser = new AkaResponseHeaderParser(mParent.getResponseHeaders(true));
								boolean isDownloadable = headerParser.canDownload();
								if (isDownloadable) {
									downloadContent(headerParser);
								} else {
									Logger.dd("AkaSdkLogger-map", LOG_TAG + ": Universal caching: Content not downloadable, url: " + mParent.mUrlString);
								}
							} else {
								Logger.dd("AkaSdkLogger-map", LOG_TAG + ": Universal caching, SDK is not active, skip");
							}
						} catch (Exception e) {
							Logger.e("AkaSdkLogger-map", LOG_TAG + ": Universal caching: ex: " + e);
						} finally {
							closeStreamSilently();
						}
					}
				});
			} catch (Exception e) {
				// If the reset or the submit fails, the stream is closed here, because no task
				// will close it.
				Logger.dd("AkaSdkLogger-map", LOG_TAG + ": Universal caching: inpstrm reset ex: " + e);
				closeStreamSilently();
			}
		} else {
			Logger.dd("AkaSdkLogger-map", LOG_TAG + ": InpStrm isMarked: " + isMarked + ", isEOF: " + mIsEndOfStream);
			mInputStream.close();
		}
		
	}

	@Override
	public void mark(int readlimit) {
		mInputStream.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return mInputStream.markSupported();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		try {
			return read(buffer, 0, buffer.length);
		} catch (IOException e) {
			mParent.updateException(e);
			throw e;
		}
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		try {
			int bytes = mInputStream.read(buffer, byteOffset, byteCount);
			if (bytes == -1) {
				mIsEndOfStream = true;
				onReadComplete();
			} else {
				mBytesRead += bytes;
				onReadStart();
			}
			return bytes;
		} catch (IOException e) {
			mParent.updateException(e);
			throw e;
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		try {
			mInputStream.reset();
		} catch (IOException e) {
			mParent.updateException(e);
			throw e;
		}
	}

	@Override
	public long skip(long byteCount) throws IOException {
		try {
			return mInputStream.skip(byteCount);
		} catch (IOException e) {
			mParent.updateException(e);
			throw e;
		}
	}
	
	/**
	 * Reports the total byte count to the parent at most once, at end of data or at close,
	 * whichever comes first.
	 */
	private void onReadComplete() {
		if (!mReadComplete) {
			mReadComplete = true;
			if (mParent != null) {
				this.mParent.onReadComplete(mBytesRead);
			}
		}
	}
	
	/**
	 * Reports the time of the first successful read at most once; reads that return -1 do not
	 * count.
	 */
	private void onReadStart() {
		if (!mReadStart) {
			mReadStart = true;
			if (mParent != null) {
				this.mParent.onUserReadStart(AnaUtils.getCurrentUTCTimeInMillis());
			}
		}
	}
	
	private void downloadContent(AkaResponseHeaderParser headerParser) throws IOException {
		Context ctx = mParent.mAccelerator.getAppContext();
		Logger.dd("AkaSdkLogger-map", LOG_TAG + ": Universal caching: saving url: " + mParent.mOriginalUrlString);
		AnaDownloadManager.getInstance(ctx).downloadFromInputStream(mParent.mOriginalUrlString, mInputStream, headerParser, mBytesRead);	
	}
	private boolean isWithinCacheableBounds(long count) {
		return count > 0 && count < FOREGROUND_CACHE_BUFFER_LIMIT && mInputStream.markSupported();
	}
	
	private void closeStreamSilently() {
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (Exception ignored) {}
		}
	}
}
