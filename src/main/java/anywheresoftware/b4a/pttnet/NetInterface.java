/*
 * Exposes NetClient to B4A code under the short name NetInterface: each method forwards to one
 * NetClient instance, and the integer constants are the event type codes NetClient raises. Events
 * arrive only after StartEventListening, as raiseEvent calls made on NetClient's worker threads.
 */
package anywheresoftware.b4a.pttnet;

import android.util.Log;

import anywheresoftware.b4a.BA;

@BA.ShortName("NetInterface")
public class NetInterface {
	private static final String LOGTAG = "PTTNET";
	
	private NetClient.OnNetEventListener event_listener = null;
	private NetClient mNetClient = null;
	/**
	 * Codes 1001 to 1004 track connection state, 1010 to 1014 control messages, 2001 voice data
	 * and 3001/3002 talk start and stop.
	 */
	public final static int 	NETWORK_CONNECTING = 1001;
	public final static int		NETWORK_CONNECT_SUCCESS = 1002;
	public final static int		NETWORK_CONNECT_FAILED = 1003;
	public final static int		NETWORK_CONNECTION_LOST = 1004;
	public final static int		NETWORK_KEEP_ALIVE = 1010;
	public final static int		NETWORK_LOGIN_SUCCESS = 1011;
	public final static int		NETWORK_LOGIN_FAILED = 1012;
	public final static int		NETWORK_REQUEST_GPS = 1013;
	public final static int		NETWORK_ONLINE_USERS = 1014;
	public final static int		NETWORK_VOICE_RECEIVED = 2001;
	public final static int		NETWORK_STRING_RECEIVED = 2002;
	
	public final static int		NETWORK_TALK_START = 3001;
	public final static int		NETWORK_TALK_STOP = 3002;
	
	public NetInterface() {
		mNetClient = new NetClient();
	}
	
	public void ConnectServer (String ipAddr, int port, int timeLimit){
		mNetClient.connectServer(ipAddr, port, timeLimit);
	}
    public void SendData(byte[] data, int len){
    	Log.d(LOGTAG, "netinterface , send data , length = " + len);
    	if (mNetClient != null) {
    		mNetClient.putData(data, len);
    	}    	
    }
    public void setKeepAlivePeriod (int timeout) {
    	mNetClient.setKeepAlivePeriod(timeout);
    }
    public void startClient (){
    	Log.d(LOGTAG, "netinterface , start client ");
    	mNetClient.start();
    }
    
    public void stopClient (){
    	mNetClient.stop();
    }
    
    public void StartEventListening(final BA ba, String EventName){
    	// The callback name is the lower-cased event name plus _onnetevent, e.g. PTT gives
    	// ptt_onnetevent; it receives type, size and data.
    	final String callbackName = EventName.toLowerCase(BA.cul) + "_onnetevent";
    	 
    	Log.d(LOGTAG, "netinerface, event name  =  " + callbackName);    	
    	event_listener = new NetClient.OnNetEventListener() {
			@Override
			public void onNetEvent(NetEvent event) {
				Log.d(LOGTAG, "Raise Event Called, type =  " + event.event_type + ", length =" + event.data_size);
				ba.raiseEvent(this, callbackName, event.event_type, event.data_size, event.data);
			}
    	};
    	
    	mNetClient.setNetEventListener(event_listener);
    }
    
    /**
     * Also stops the client; the listener field it clears is static in NetClient, so listening
     * ends for all instances.
     */
    public void StopEventListening(final BA ba) {
    	mNetClient.stop();
		mNetClient.setNetEventListener(null);
    }
}
