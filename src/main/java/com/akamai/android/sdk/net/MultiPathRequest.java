package com.akamai.android.sdk.net;

import android.text.TextUtils;

import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * One connection attempt for the parent AkaURLConnection. It resolves the URL host, claims an
 * address that no other request of the same parent has tried, connects to it, and always reports
 * back through mParent.onConnect, whether it succeeded or failed.
 */
class MultiPathRequest implements Runnable
{
	/**
	 * The request type is sent as the Akamai-Multi-Path request header, for example "1" for a
	 * primary request.
	 */
	public static final int TYPE_PRIMARY = 1;
	public static final int TYPE_SECONDARY = 2;
	public static final int TYPE_SINGLE_PATH = 0;	
	public static final int TYPE_SINGLE_PATH_USING_MULTIPATH_WINNER = 3;

	public static final int DNS_LOCAL = 1;
	public static final int DNS_SECONDARY = 2;

	static class CustomSSLSocketFactory extends SSLSocketFactory
	{
		private final static SSLSocketFactory sDelegateSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		private final String mEndServerIp;
		private final String mRequestHost;
		private final Proxy mProxy;
		private final int mConnectTimeout;



		CustomSSLSocketFactory(String endServerIp, String requestHost, Proxy proxy, int connectTimeout)
		{
			mEndServerIp = endServerIp;
			mRequestHost = requestHost;
			mProxy = proxy;
			mConnectTimeout = connectTimeout;
		}

		//-----------------------------------------------------------------------------------------------------------------------------
		// @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
		//-----------------------------------------------------------------------------------------------------------------------------
		public String[] getDefaultCipherSuites()
		{
			return sDelegateSocketFactory.getDefaultCipherSuites();
		}

		//-----------------------------------------------------------------------------------------------------------------------------
		// @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
		//-----------------------------------------------------------------------------------------------------------------------------
		public String[] getSupportedCipherSuites()
		{
			return sDelegateSocketFactory.getSupportedCipherSuites();
		}

		//-----------------------------------------------------------------------------------------------------------------------------
		// @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
		//-----------------------------------------------------------------------------------------------------------------------------
		public Socket createSocket(Socket plainSocket, String hostname, int port, boolean autoClose) throws IOException
		{
			// Through a proxy the given socket is its tunnel, and is layered over. Otherwise a new
			// connection is opened by host name, and the given socket is closed only when autoClose
			// is set.
			if (mProxy != null && mProxy.type() != Proxy.Type.DIRECT)
				return sDelegateSocketFactory.createSocket(plainSocket, hostname, port, autoClose);
			if (autoClose)
				plainSocket.close();
			return createSocket(hostname, port);
		}

		//-----------------------------------------------------------------------------------------------------------------------------
		// @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int)
		//-----------------------------------------------------------------------------------------------------------------------------
		public Socket createSocket(String hostname, int port) throws IOException, UnknownHostException
		{
			if (!hostname.equals(mRequestHost))
				return sDelegateSocketFactory.createSocket(hostname, port);

			// Only the requested host is sent to the chosen IP, within the connect timeout (none
			// while unset). For HTTPS the URL keeps the host name, so only the socket is pointed at
			// the IP. Any other host name goes through the default factory unchanged.
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(mEndServerIp, port), Math.max(mConnectTimeout, 0));
			return sDelegateSocketFactory.createSocket(socket, mEndServerIp, port, true);
		}

		//-----------------------------------------------------------------------------------------------------------------------------
		// @see javax.net.ssl.SSLSocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
		//-----------------------------------------------------------------------------------------------------------------------------
		public Socket createSocket(String hostname, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException
		{
			return createSocket(hostname, port);
		}

		//-----------------------------------------------------------------------------------------------------------------------------
		// @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int)
		//-----------------------------------------------------------------------------------------------------------------------------
		public Socket createSocket(InetAddress host, int port) throws IOException
		{
			// The address is turned back into a name so that the requested-host check in
			// createSocket(String, int) still applies.
			return createSocket(host.getHostName(), port);
		}

		//-----------------------------------------------------------------------------------------------------------------------------
		// @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
		//-----------------------------------------------------------------------------------------------------------------------------
		public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException
		{
			return createSocket(host.getHostName(), port);
		}

		@Override
		public boolean equals(Object o) 
		{
			if (this == o)
				return true;

			if(!(o instanceof CustomSSLSocketFactory))
				return false;

			CustomSSLSocketFactory factory = (CustomSSLSocketFactory)o;
			// Two factories are equal when they send the same host to the same IP.
			return( mEndServerIp.equals(factory.mEndServerIp) && mRequestHost.equals(factory.mRequestHost));
		}

	}

	private URLConnection mURLConnection;
	private final AkaURLConnection mParent;
	private final int mRequestType;
	private IOException mException;
	final String mDNS;
	final int mDNSType;
	private boolean mIsError = false;
	private boolean mAmITheWinner;
	private int mBytesRead = 0;
	private long mTTFB = 0;
	private boolean mIsAbortedByGhost;
	private String mServerToConnect;
	private int mAAAATries;
	private int mATries;

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Takes a type, the dns to be used for the request and the type of the dns
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	MultiPathRequest(AkaURLConnection parent, int dnsType, String dns, int requestType)
	{
		mParent = parent;
		mDNSType = dnsType;
		mDNS = dns;
		mRequestType = requestType;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// @see java.lang.Object#toString()
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public String toString() 
	{
		return "type: " + getDebugName() +", server: " + mServerToConnect + ", winner: " + mAmITheWinner + ", abortByGhost: " + mIsAbortedByGhost + ", error: " + mIsError  + ", exception: " + getErrorString();
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the exception as string, if any
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	private final String getErrorString()
	{
		if (mException != null)
			return mException.toString();
		
		// This returns an empty string when there was no exception and an address was chosen.
		return (TextUtils.isEmpty(mServerToConnect) ? "No distinct IP" : "" );
		
	}
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the type of the request as string
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	private final String getDebugName()
	{
		// Every type other than TYPE_PRIMARY reports as SECONDARY, including the single-path
		// types.
		return mRequestType == TYPE_PRIMARY ? "PRIMARY" : "SECONDARY"; 
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Used to make the winner thread as true
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	void setWinner(boolean winner)
	{
		mAmITheWinner = winner;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the ghost check status
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	boolean isAbortedByGhost()
	{
		return mIsAbortedByGhost;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the winner status
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	boolean isWinner()
	{
		return mAmITheWinner;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the request type
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	int getRequestType()
	{
		return mRequestType;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the exception, if any
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	IOException getException()
	{
		return mException;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the url connection
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	URLConnection getConnection()
	{
		return mURLConnection;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the status of an error
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	boolean isError()
	{
		return mIsError;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the end server that the request is going to be made
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	String getEndServerIp()
	{
		return mServerToConnect;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the total bytes read
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	int getBytesRead()
	{
		return mBytesRead;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Returns the time to first byte
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	long getTTFB()
	{
		return mTTFB;
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Disconnects the connection
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------
	void disconnect() 
	{
		// Assumes an HttpURLConnection. Any failure, including a failed cast, is ignored.
		if (mURLConnection != null)
		{
			try 
			{ 
				((HttpURLConnection) mURLConnection).disconnect(); 
			} 
			catch (Exception e) 
			{
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Closes the inputstream
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	void closeInputStream()
	{
		if (mURLConnection != null)
		{
			try 
			{
				// If the connection is not yet connected, getInputStream can connect first.
				// Failures are ignored.
				InputStream is = mURLConnection.getInputStream();
				if (is != null)
					is.close();
			}
			catch (Exception e) 
			{ }					
		}
	}

	
	/**
	 * Resolves the multipath host and initiates Primary and Secondary connection attempts
	 */
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Resolves the multipath host using the DNS entries and establishes the connection 
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void run()
	{
		try
		{
			String host = mParent.getURL().getHost();

			AkaResolver resolver = new AkaResolver(this, host);
			//start DNS resolution
			resolver.run();

			// Pass 0 tries the primary DNS results and pass 1 tries the secondary results. An
			// empty primary list falls through to the secondary pass. An empty secondary list ends
			// the request with an error.
			for( int i = 0; i <2; i++ )
			{
				List<String> dnsIpList = (i == 0 )?resolver.getPrimaryResults():resolver.getSecondaryResults();
				boolean isAAAA = (i == 0 )?resolver.isPrimaryAAAA():resolver.isSecondaryAAAA();

				if( dnsIpList.isEmpty() && i == 1 ) 
				{		
					mIsError = true; // the secondary lookup gave no results either
					// Returning here still runs the finally block, so the parent is notified.
					return;
				}

				for( String dns : dnsIpList )
				{
					// This is set only when this address is claimed.
					String ipToTry = "";
					//check whether we have already tested this IPV4/IPV6 address
					//if not then we test it and update our mATries and mAAAATries count
					synchronized(mParent)
					{
						if( !mParent.mIPTested.contains(dns) )
						{
							mParent.mIPTested.add(dns);
							if (isAAAA)
								mAAAATries++;
							else
								mATries++;
							ipToTry = dns;
						}
					}

					if (TextUtils.isEmpty(ipToTry))
					{
						//claimed in the secondary results: an error unless a later address is tried
						if (i == 1 )
						{
							mIsError = true; 
							continue;
						}
					}
					else
					{
						try
						{
							mServerToConnect = ipToTry;
							//prepare the request
							prepareRequest(mParent.mIsSecureRequest, mServerToConnect, host);
							// connect with the prepared request.
							int responseCode =  ((HttpURLConnection) mURLConnection).getResponseCode();
							// This clears any failure left by an earlier address in the list.
							mException = null;
							mIsError = false;

							// Only a secondary request can be aborted this way: a 204 whose
							// Akamai-Multi-Path header contains "abort", in any case. It is also
							// flagged as an error so that it is not used as a result.
							if (mRequestType == TYPE_SECONDARY && responseCode == 204)
							{
								String abortHeader = mURLConnection.getHeaderField("Akamai-Multi-Path");

								if (abortHeader != null && abortHeader.toLowerCase().contains("abort"))
								{
									mIsAbortedByGhost = true;
									mIsError = true;
								}
							}
							// Any HTTP status ends the search, including error statuses. Only an
							// IOException leads to the next address.
							return;
						}
						catch (IOException exception)
						{
							// The last failure is kept, so if every address fails, the exception
							// from the final attempt is reported.
							mException = exception;
							mIsError = true;

						}
					}
				}
			}
		}
		catch (IOException exception) 
		{
			mException = exception;
			mIsError = true;
		}		
		finally
		{
			// The parent is notified on every exit, whether by success, error or early return.
			mParent.onConnect(this);
		}		 	 	
	}

	// Returns the content length, or 0 if it cannot be read
	int getContentLength()
	{
		// A value of -1 from the connection (length unknown) is passed through. 0 is returned only
		// when reading the length throws.
		int contentLen = 0;
		try 
		{
		contentLen =  mURLConnection.getContentLength();
		}
		catch (Exception e)
		{}
		return contentLen;
		
	}
	
	
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Reads the response until more than monitorBytes are read and closes the stream
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	void executeDownload(int monitorBytes)
	{
		InputStream is = null;
		boolean firstChunk = true;

		try 
		{
			is = new BufferedInputStream(mURLConnection.getInputStream());

			int count = 0;
			int totalRead = 0;
			byte[] buffer = new byte[2048];

			while((count = is.read(buffer)) != - 1)
			{
				if (firstChunk)
					{
					// This stores a wall-clock timestamp for the first chunk, not a duration.
					mTTFB = AnaUtils.getCurrentUTCTimeInMillis();
					firstChunk = false;
					}
				totalRead += count;
				mBytesRead = totalRead;
				
				// The stop check comes after a whole chunk is counted, so up to 2048 extra bytes
				// may be read. For example, with monitorBytes 5000 the reads reach 2048, 4096 and
				// 6144, and the loop stops at 6144. A negative limit stops after the first chunk.
				if(totalRead > monitorBytes)
					break;
			}
		}
		catch (Exception ignored)
		{
		}
		finally 
		{
			try 
			{
				if (is != null)
					is.close();
			} 
			catch (Exception ignored)
			{
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	// Prepare the https/http request by setting the necessary headers and connection timeout
	//---------------------------------------------------------------------------------------------------------------------------------------------------------
	private void prepareRequest(boolean isSSL, String serverToConnect, String host) throws IOException
	{
		String urlString = mParent.mUrlString;

		//for plain http put the IP into the url
		if (!isSSL)
		{
			if (serverToConnect.contains(":")) // IPV6 literal
			{
				// An IPv6 literal must be in brackets inside a URL, for example "[2001:db8::1]".
				serverToConnect = '['+serverToConnect+']'; // so let us enclose it in []
			}
			urlString = mParent.mUrlString.replaceFirst(host, serverToConnect);
		}

		if (mParent.mProxy == null) 
			mURLConnection = AkaHttpUtils.getURLWithDefaultHandlers(urlString, isSSL).openConnection();
		else
			mURLConnection = AkaHttpUtils.getURLWithDefaultHandlers(urlString, isSSL).openConnection(mParent.mProxy);

		//set the host header correctly
		if (!isSSL)
			mURLConnection.setRequestProperty ( "Host", host);
		else 
		{
			CustomSSLSocketFactory sslFactory = new CustomSSLSocketFactory(serverToConnect, host, mParent.mProxy, mParent.mConnectTimeout);
			((HttpsURLConnection)mURLConnection).setSSLSocketFactory(sslFactory);
		}
		mURLConnection.setRequestProperty("Akamai-Multi-Path", Integer.toString(mRequestType) );

		//Connect timeout
		if(mParent.mConnectTimeout != -1)
			mURLConnection.setConnectTimeout(mParent.mConnectTimeout);

		//Read Timeout
		if(mParent.mReadTimeout != -1)
			mURLConnection.setReadTimeout(mParent.mReadTimeout);

		//Input Data required or not.
		mURLConnection.setDoInput(mParent.getDoInput());

		//Output Data required or not.
		mURLConnection.setDoOutput(mParent.getDoOutput());

		//Set the length of the content length or the chunk size
		if (mParent.mFixedContentLength >= 0) 
			((HttpURLConnection) mURLConnection).setFixedLengthStreamingMode(mParent.mFixedContentLength);
		else if (mParent.mChunkLength > 0)
			((HttpURLConnection) mURLConnection).setChunkedStreamingMode(mParent.mChunkLength);

		//Set request method
		((HttpURLConnection) mURLConnection).setRequestMethod(mParent.mRequestMethod);

		//Set all the request headers
		if(mParent.mRequestHeaders != null && mParent.mRequestHeaders.size() > 0)
		{
			// Caller headers are applied after Host and Akamai-Multi-Path, so a caller header with
			// the same name replaces them.
			for (Map.Entry<String, String> e : mParent.mRequestHeaders.entrySet())
				mURLConnection.setRequestProperty(e.getKey(), e.getValue());
		}

		//Does the system follow Redirects or not.
		((HttpURLConnection) mURLConnection).setInstanceFollowRedirects(false);

		//FOR POST request
		if(mParent.mRequestMethod.equals("POST") && mParent.mPostData != null)
		{
			// The POST body is written here, before run() asks for the response code. Opening the
			// output stream makes the connection.
			OutputStream os = mURLConnection.getOutputStream();
			try
			{
				os.write(mParent.mPostData);
				os.flush();
			}
			finally
			{
				os.close();
			}
		}

		AkaHttpUtils.addCookies(mURLConnection, mParent.getURL(), false);		
	}

	public int getAAAATries() {
		return mAAAATries;
	}

	public int getATries() {
		return mATries;
	}
}
