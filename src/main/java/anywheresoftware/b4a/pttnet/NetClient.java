/*
 * Keeps a TCP client connection to a push-to-talk server on two background threads and turns the
 * incoming bytes into NetEvent callbacks. connectServer records the address. start launches a
 * receive thread that connects, reconnects and reads, and a send thread that drains the outgoing
 * queue filled by putData and also queues a keepalive string each period. Both threads use the
 * static socket, streams, queue and listener, so every NetClient instance works on the same
 * connection. Received chunks are scanned for text markers such as keepalive, loginok,
 * userstart/userend, starttalk and stoptalk, and anything that matches none is passed on as voice
 * data.
 */
package anywheresoftware.b4a.pttnet;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedDeque;

public class NetClient {
	private static final String LOGTAG = "PTTNET";
	public static final  int ONE_PACKET_SIZE = 512;
	
	/**
	 * Default keepalive period in milliseconds; setKeepAlivePeriod replaces it for one instance.
	 */
	public static final int KEEPALIVE_TIME=30*1000;	//milli seconds , 30 seconds
		
	public class NetData {
		public int length;
		public byte[] data;
		
		public NetData ()
		{
			length = 0;
			data = null;
		}
	}
	
	/**
	 * Static, so the socket, its streams, the send queue and the address are shared by all
	 * instances and both worker threads; closeClientSocket resets them together.
	 */
	private static 		Socket 					mClientSocket = null;
			
	private static	OutputStream	sockWriter = null;
	private static	InputStream		sockReader = null;
	
	/**
	 * Outgoing messages in FIFO order: putData appends, the send thread removes one per loop pass,
	 * and closeClientSocket discards all pending entries.
	 */
	private static	ConcurrentLinkedDeque<NetData>		mDataFifo = new ConcurrentLinkedDeque<NetData>();
	private static 	SocketAddress			mSockAddr = null;
		
	/**
	 * Each worker loop runs only while its own thread object is still stored here, so when stop
	 * clears these fields the old threads end even if they miss the interrupt.
	 */
	private volatile Thread					mClientThread = null;
	private volatile Thread					mSendThread = null;
	private boolean							bStartFlag = false;
	private volatile boolean				bQuitFlag = false;
	/**
	 * True from a successful connect until closeClientSocket; the receive thread reads, and the
	 * send thread sends, only while it is set.
	 */
	private boolean							bConnectFlag = false;
	private boolean							bLoginOK = false;
	private String							str_ip_addr = null;
	private int								n_port = 0;
	private	int								n_timeout = 0;
	/**
	 * Keepalive timing shared by both threads: the receive thread resets last_time_tick when it
	 * starts, and the send thread compares against it on each pass.
	 */
	private long							last_time_tick;
	private long							cur_time_tick;
	
    /**
     * Static, so the listener set last through any instance receives the events of all instances.
     */
    private static OnNetEventListener		mListener = null;
    //interface for network event
    public interface OnNetEventListener {
		void onNetEvent(NetEvent event);
	}
    
	private int								n_alive_period = KEEPALIVE_TIME;
    
	public void setNetEventListener(OnNetEventListener l) {
		mListener = l;
	}
		
	/**
	 * Events are dropped while no listener is set; this is called on the worker threads, not on
	 * the caller's thread.
	 */
	public void OnNetEvent(NetEvent event){
		if (mListener != null) {
			mListener.onNetEvent(event);
		}
	}
	
	private void closeInOutStream()
	{	
		if (sockWriter != null)
		{
			try {
				sockWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}					
		}
		sockWriter = null;
		
		if (sockReader != null)
		{
			try {
				sockReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}					
		}
		sockReader = null;
	}
	
		
	/**
	 * Also empties the pending send queue; clearing mSockAddr makes the receive thread rebuild the
	 * address from str_ip_addr and n_port on its next pass.
	 */
	private void closeClientSocket () {
		Log.d(LOGTAG, "Close Client Socket");
		closeInOutStream();
		if (mClientSocket != null) {		
			if (mClientSocket.isConnected()	) {
				try {
					mClientSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
		mDataFifo.clear();
		mClientSocket = null;
		bConnectFlag = false;
		mSockAddr = null;
	}
	
	/**
	 * Only records the target and drops any current connection; the receive thread makes the
	 * actual connect on its next pass, so start must be running. A timeout of zero or less becomes
	 * 1000 ms.
	 */
	public void connectServer (String	ip, int port, int timeout) {
		Log.d(LOGTAG, "Connect to Server, ip : " + ip + ", port : " + port);
		str_ip_addr = ip;
		n_port = port;
		n_timeout = timeout;
		if (n_timeout <= 0)
		{
			n_timeout = 1000;
		}
		closeClientSocket();
		mSockAddr = new InetSocketAddress(str_ip_addr, n_port);
	}
	
	/**
	 * Builds the two worker threads if they are missing and starts them once; calling it again
	 * while running does nothing.
	 */
	public void start () {
				
		if (mClientThread == null)
		{
			mClientThread = new Thread() {
				public void run() {
					last_time_tick = System.currentTimeMillis();
					cur_time_tick = System.currentTimeMillis();
					
					// Reconnect loop: while disconnected it prepares a fresh socket and tries to
					// connect, otherwise it blocks in ReadData; a failure or a lost connection
					// leads back here.
					while (bQuitFlag == false && mClientThread == this)
					{
						if (bConnectFlag == false) {
							if (mClientSocket == null)
							{
								if (mSockAddr == null) {
									// With no address configured yet, it waits two seconds and
									// checks again instead of connecting.
									if (str_ip_addr != null && n_port != 0) {
										mSockAddr = new InetSocketAddress(str_ip_addr, n_port);
									} else {
										mSockAddr = null;
										try {
											sleep(1000*2);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										continue;
									}
								}
																
								mClientSocket = new Socket();
							}
							
							// connect to server
							send_network_event(NetInterface.NETWORK_CONNECTING, 0, null);
							
							if (mClientSocket == null || mSockAddr == null){
								mClientSocket = null;
								mSockAddr = null;
								continue;
							}
							try {	
								Log.d(LOGTAG, "Try to connect to chatserver ");
								// Blocks for at most n_timeout milliseconds; on failure the socket
								// is discarded so the next attempt, 10 seconds later, uses a new
								// one.
								mClientSocket.connect(mSockAddr, n_timeout);
							} catch (IOException e) {
								e.printStackTrace();
								send_network_event(NetInterface.NETWORK_CONNECT_FAILED, 0, null);
								mClientSocket = null;
								try {
									sleep(10000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								continue;
								
							}
							
							if (mClientSocket != null && mClientSocket.isConnected() == true) {
								Log.d(LOGTAG, "connect to chatserver success!!!");
								send_network_event(NetInterface.NETWORK_CONNECT_SUCCESS, 0, null);
								bConnectFlag = true;
								try {
									// The streams are cached for ReadData and sendData; if this
									// fails, both methods fetch them again themselves.
									sockWriter = mClientSocket.getOutputStream();
									sockReader = mClientSocket.getInputStream();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								Log.d(LOGTAG, "connect to chatserver failed");
								send_network_event(NetInterface.NETWORK_CONNECT_FAILED, 0, null);
								closeClientSocket();
								try {
									sleep(10000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								continue;
							}
						} else {
							ReadData();							
						}
						try {
							sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
							
					}
				}
			};
		}
	
		if (mSendThread == null) {
			mSendThread = new Thread() {
				public void run() {
					while (bQuitFlag == false && mSendThread == this)
					{
						if (bConnectFlag == true) {
							cur_time_tick = System.currentTimeMillis();
							// With the default 30000 ms period, a keepalive is queued once at
							// least 30 s have passed since the last one, behind any messages
							// already queued.
							if (cur_time_tick - last_time_tick >= n_alive_period) {
								last_time_tick = cur_time_tick;
								send_keep_alive();
							}
							sendData();
						}
						try {
							sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		}
		
		if (bStartFlag == false) {
			bQuitFlag = false;
			mClientThread.start();
			mSendThread.start();
			bStartFlag = true;
		}
	}

	/**
	 * Interrupts both threads and closes the connection; clearing the thread fields lets a later
	 * start build new threads.
	 */
	public void stop () {
		bQuitFlag = true;
		if (mClientThread != null)
			if (mClientThread.isAlive())
				mClientThread.interrupt();
		if (mSendThread != null)
			if (mSendThread.isAlive())
				mSendThread.interrupt();
		closeClientSocket();
		
		mClientThread = null;
		mSendThread = null;
		bStartFlag = false;
	}
	
	
	 
	
	private void send_keep_alive() {
		String str_keepalive = "keepalive";
		byte [] data = str_keepalive.getBytes();
		putData(data, data.length);
	}
	
	/**
	 * Copies the first length bytes, so the caller may reuse its array; length must not exceed
	 * data.length or arraycopy throws.
	 */
	public void putData (byte[] data, int length) {
		NetData nData = new NetData();
		nData.length = length;
		nData.data = new byte[length];
		System.arraycopy(data, 0, nData.data, 0, length);
		mDataFifo.add(nData);
	}

	private void sendData () {		
		// The message is removed before the socket is checked, so a message polled while no socket
		// exists is not sent.
		NetData nData = mDataFifo.pollFirst();
		if (nData == null) {
			return;
		}
		
		byte[] data = nData.data;
		int length = nData.length;
		Log.d(LOGTAG, "send data , length = " + nData.data.length);
		ByteBuffer byteBuffer = ByteBuffer.allocate(length);
		byteBuffer.put(nData.data);
		
		if (mClientSocket == null) {
			return;
		}
		
		if (sockWriter == null) {
			Log.d(LOGTAG, "sock writer is null");
			try {
				sockWriter = mClientSocket.getOutputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		if( sockWriter != null) {
			Log.d(LOGTAG, "sock write data");
			try {	
				// A write failure is treated as a lost connection: the event is raised and the
				// shared state is reset, which also makes the receive thread reconnect.
				sockWriter.write(byteBuffer.array());
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(LOGTAG, "send data, error occured");
				send_network_event(NetInterface.NETWORK_CONNECTION_LOST, 0, null);
				closeClientSocket();
			}		
		}
		Log.d(LOGTAG, "send data success!!!");
	}
	
	private void send_network_event(int type, int size, byte[] data) {
		NetEvent nEvent = new NetEvent();
		nEvent.event_type = type;
		nEvent.data_size = size;
		nEvent.data = data;
		OnNetEvent(nEvent);
	}
	
	private void ReadData () {
		// Each call reads at most 512 bytes and handles them as one unit, so a marker split across
		// two reads is not joined.
		byte[] rData = new byte[ONE_PACKET_SIZE];
		
		if (mClientSocket == null || mClientSocket.isConnected() == false) {
			closeClientSocket();
			return;
		}
				
		if (sockReader == null) {
			Log.d(LOGTAG, "ssockReader is null so get InputStream");
			try {
				sockReader = mClientSocket.getInputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		if (sockReader != null)
		{				
			int length = 0;			
			try {
				length = sockReader.read(rData);
				// A negative count means end of stream and goes through the same lost-connection
				// path as an I/O error.
				if (length < 0)
					throw new IOException("connection closed by the server");
				if (length == 0)
					return;		
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(LOGTAG, "read data, error occured");
				send_network_event(NetInterface.NETWORK_CONNECTION_LOST, 0, null);
				closeClientSocket();
				return;
			}
			
			Log.d(LOGTAG, "Data received from network, length = " + length);
			ProcessReadData(rData, length);
									
		} else {
			Log.d(LOGTAG, "sockReader is null can not read");
		}
			
	}

	/**
	 * Decodes the bytes as ASCII and acts on the first marker found in the order below; each
	 * branch cuts out its part, raises its event and calls itself on the leftover bytes, so one
	 * chunk can yield several events.
	 */
	public void ProcessReadData(byte []rData, int length)
	{
		String strTempBuf = "";
		
		if (rData == null || length < 0 || length > rData.length) {
			Log.d(LOGTAG, "invalid data length = " + length);
			return;
		}
				
		try {
			strTempBuf = new String(rData, 0, length, "ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (strTempBuf.contains("keepalive"))
		{
			byte[] nData = null;
			
			// Example: abckeepalivexyz has length 15, the marker spans 3 to 12, and the 6
			// remaining bytes abcxyz are processed again.
			int keepalive_sIndex = strTempBuf.indexOf("keepalive");
			int strLen = "keepalive".length();
			int keepalive_eIndex = keepalive_sIndex + strLen;
			
			send_network_event(NetInterface.NETWORK_KEEP_ALIVE, 0, null);
			
			if (length > strLen)
			{				
				nData = new byte[length-strLen];
				System.arraycopy(rData, 0, nData, 0, keepalive_sIndex);
				System.arraycopy(rData, keepalive_eIndex, nData, keepalive_sIndex, length - keepalive_eIndex);
				ProcessReadData(nData, length-strLen);
			}
		}
		else if (strTempBuf.contains("loginok"))
		{
			Log.d(LOGTAG, "loginOK = " + strTempBuf);
			// Payload is the text between the comma after loginok and the next comma, e.g.
			// loginok,42, gives start 8, end 10 and the 2 bytes 42; with no later comma the event
			// carries no data.
			int sIndex = strTempBuf.indexOf("loginok");
			sIndex += "loginok".length();			
			sIndex += 1; // skip the ',' after "loginok"
			int eIndex = strTempBuf.indexOf(",", sIndex);
			byte[] nData = null;
			
			if (eIndex > sIndex)
			{
				nData = new byte[eIndex-sIndex];
				System.arraycopy(rData, sIndex, nData, 0, eIndex-sIndex);
				send_network_event(NetInterface.NETWORK_LOGIN_SUCCESS, eIndex-sIndex, nData);
			} else {
				send_network_event(NetInterface.NETWORK_LOGIN_SUCCESS, 0, null);
			}
		}
		else if (strTempBuf.contains("loginfailed"))
		{
			send_network_event(NetInterface.NETWORK_LOGIN_FAILED, 0, null);

		} else if (strTempBuf.contains("requestgpsinfo"))
		{
			send_network_event(NetInterface.NETWORK_REQUEST_GPS, 0, null);
		} else if ((strTempBuf.contains("userstart,") && (strTempBuf.contains("userend"))))
		{
			byte[]	nData = null;
			Log.d(LOGTAG, "OnlineUserList, Str Temp = " + strTempBuf);
			// Payload is everything between userstart, and userend, e.g. userstart,a,b,userend
			// gives start 10, end 14 and the 4 bytes a,b, ; bytes after userend are processed
			// again.
			int sIndex = strTempBuf.indexOf("userstart,");
			sIndex += "userstart,".length();								
			int eIndex = strTempBuf.indexOf("userend", sIndex);
			
			if (eIndex < 0) {
				Log.d(LOGTAG, "OnlineUserList, userend not found after userstart");
				return;
			}
			
			int strLen = "userend".length();			
			nData = new byte[eIndex-sIndex];
			System.arraycopy(rData, sIndex, nData, 0, eIndex-sIndex);								
			String strlog = new String(nData);
			Log.d(LOGTAG, "OnlineUserList = " + strlog);
			send_network_event(NetInterface.NETWORK_ONLINE_USERS, nData.length, nData);
			
			if (length > eIndex+strLen) {
				byte[] restData = new byte[length-eIndex-strLen];
				System.arraycopy(rData, eIndex+strLen, restData, 0, restData.length);
				ProcessReadData(restData, restData.length);
			}
			
		} else if (strTempBuf.contains("starttalk"))
		{
			int starttalk_sIndex = strTempBuf.indexOf("starttalk");			
			int strLen = "starttalk".length();
			int starttalk_eIndex = starttalk_sIndex+strLen;
			
			Log.d(LOGTAG, "DateLength = " + length + " Start Talk Index " + starttalk_sIndex + " , " + starttalk_eIndex);
			
			// The search starts one past the marker, skipping the character right after it, to
			// find the comma that ends the user info.
			int user_eIndex = strTempBuf.indexOf(",", starttalk_eIndex + 1);
			byte[] nData = null;			
			
			// Bytes before starttalk are processed first, so their events come before TALK_START.
			if (starttalk_sIndex > 0)
			{	
				nData = new byte[starttalk_sIndex];
				System.arraycopy(rData, 0, nData, 0, starttalk_sIndex);
				ProcessReadData(nData, starttalk_sIndex);
			} 
			
			if (user_eIndex < 0)
			{
				user_eIndex = starttalk_eIndex;
				send_network_event(NetInterface.NETWORK_TALK_START, 0, null);
				if (length > strLen)
				{					
					nData = new byte[length-strLen-starttalk_sIndex];
					System.arraycopy(rData, user_eIndex, nData, 0, length-user_eIndex);
					ProcessReadData(nData, length-user_eIndex);
				}
			}
			else
			{
				// Example: starttalk,bob,rest has marker end 9 and closing comma 13, giving the 3
				// bytes bob, and the leftover rest from index 14.
				int userinfo_size = Math.max(0, user_eIndex - starttalk_eIndex - 1);
				byte[] userData = new byte[userinfo_size];
				System.arraycopy(rData, starttalk_eIndex+1, userData, 0, userinfo_size);
				Log.d(LOGTAG, "Talk User Info " + userData);
				send_network_event(NetInterface.NETWORK_TALK_START, userinfo_size, userData);				
				
				strLen = user_eIndex + 1;
				if (length > strLen) {
					nData = null;
					nData = new byte[length-strLen];
					System.arraycopy(rData, user_eIndex+1, nData, 0, length-strLen);
					ProcessReadData(nData, length-strLen);
				}
			}
			
		} else if (strTempBuf.contains("stoptalk"))
		{
			int stoptalk_sIndex = strTempBuf.indexOf("stoptalk");
			int strLen = "stoptalk".length();
			int stoptalk_eIndex = stoptalk_sIndex + strLen;
			
			Log.d(LOGTAG, "DateLength = " + length + ", Stop Talk Index " + stoptalk_sIndex + " , " + stoptalk_eIndex);
			Log.d(LOGTAG, "Data Buf " + strTempBuf);
			
			if (length > strLen)
			{
				byte[] nData = null;
				nData = new byte[length-strLen];
				System.arraycopy(rData, 0, nData, 0, stoptalk_sIndex);
				System.arraycopy(rData, stoptalk_eIndex, nData, stoptalk_sIndex, length-stoptalk_eIndex);
				ProcessReadData(nData, length-strLen);
			}			
			// Raised after the leftover bytes are processed, so their events come first.
			send_network_event(NetInterface.NETWORK_TALK_STOP, 0, null);
		} else {
			// Fallback for anything without a marker: the first length bytes are copied, so
			// listeners get an array of exactly that size.
			Log.d(LOGTAG, "Voice Data Received " + length + " , buffer length = " + rData.length);
			if (rData.length >= length) {
				byte[] nData = new byte[length];
				System.arraycopy(rData, 0, nData, 0, length);
				
				send_network_event(NetInterface.NETWORK_VOICE_RECEIVED, length, nData);
			}
		}
	}
	
	/**
	 * Two lowercase hex digits per byte: adding 0x100 forces three digits and substring(1) drops
	 * the leading 1, e.g. 0x0a becomes 10a and then 0a.
	 */
	private String getHexString (byte[] b) {
		String result = "";
		for (int i=0; i < b.length; i++) 
			result += Integer.toString((b[i]&0xff) + 0x100, 16).substring(1);
		return result;
	}
	
	/**
	 * Takes seconds and stores milliseconds, e.g. 10 becomes 10000; the send thread uses the new
	 * value on its next pass.
	 */
	public void setKeepAlivePeriod (int time) {
		this.n_alive_period = time * 1000; 
	}
}
