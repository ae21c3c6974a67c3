/*
 * Background service that carries a push-to-talk session. It connects to the server from stored
 * settings, logs in, and turns NetInterface events into status text, flags and sound. Incoming
 * voice is Speex-decoded into a speaker that exists only from talk start to talk stop. Outgoing
 * voice runs on a recorder thread that fills microphone frames, encodes them and sends each one.
 * All state is static, so gpsloc and userslist reach it directly. Recording needs its calls in
 * order: _audio_mic_init, _init_recording, _recording, then _send_stoptalk and _stop_recording.
 */
package com.dalsanex.wts;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.IBinder;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.pttnet.NetInterface;
import anywheresoftware.b4a.speex.SpeexInterface;

public class pttser extends Service {
    public static BA processBA;

public static anywheresoftware.b4a.gps.GPS _gps = null;
/**
 * Read by the recorder thread on each pass, hence volatile; clearing it ends that loop after the
 * read in progress.
 */
public static volatile boolean _recording = false;
public static volatile boolean _pttready = false;
/**
 * Set from a talk start to a talk stop sent by the server; received voice is played only while it
 * is set.
 */
public static volatile boolean _pttbusy = false;
public static volatile boolean _connected = false;
public static anywheresoftware.b4a.objects.collections.List _usernames = null;
public static String _selfname = "";
public static String _stattext = "";
public static String _usercounttext = "";
public static final int _default_port = 5050;
public static final int _sample_rate = 8000;
public static final int _speex_quality = 8;
public static anywheresoftware.b4a.objects.preferenceactivity.PreferenceManager _pref = null;
public static NetInterface _net = null;
public static SpeexInterface _speex = null;
/**
 * Bytes in one encoded narrow-band frame at _speex_quality, measured once in _service_create;
 * _playvoice cuts received data at multiples of it.
 */
public static int _frame_bytes = 0;
/**
 * Received voice that has not yet filled a whole frame, carried into the next _playvoice call.
 */
public static byte[] _voice = new byte[0];
public static AudioRecord _mic = null;
public static AudioTrack _speaker = null;
public static Thread _recorder = null;
/**
 * Set by _request_userslist so that only the reply to that request opens the userslist screen;
 * other user list replies just refresh the names.
 */
public static boolean _userslist_asked = false;

    @Override
    public void onCreate() {
        super.onCreate();
        processBA = new BA(this, null, null, "", "com.dalsanex.wts.pttser");
        processBA.loadHtSubs(this.getClass());
        main.initializeProcessGlobals();
        BA.LogInfo("** Service (pttser) Create **");
        processBA.raiseEvent(null, "service_create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BA.LogInfo("** Service (pttser) Start **");
        processBA.raiseEvent(null, "service_start", intent);
        // With START_NOT_STICKY, Android does not recreate the service after killing its process
        // until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BA.LogInfo("** Service (pttser) Destroy **");
        processBA.raiseEvent(null, "service_destroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static Class<?> getObject() {
        return pttser.class;
    }

public static String _process_globals() throws Exception {
_gps = new anywheresoftware.b4a.gps.GPS();
_recording = false;
_pttready = false;
_pttbusy = false;
_connected = false;
_usernames = new anywheresoftware.b4a.objects.collections.List();
_selfname = "";
_stattext = "";
_usercounttext = "";
return "";
}
public static String _service_create() throws Exception {
_pref = new anywheresoftware.b4a.objects.preferenceactivity.PreferenceManager();
_net = new NetInterface();
_speex = new SpeexInterface();
 // the size of one encoded frame, as the sender's encoder makes it
_speex.OpenEncoder(SpeexInterface.NARROW_BAND,_speex_quality);
_frame_bytes = _speex.GetEncoderOutputFrameSize();
_speex.CloseEncoder();
// The "ptt" name matches the prefix of _ptt_onnetevent, which handles every network event below.
_net.StartEventListening(processBA,"ptt");
_gps.Start(processBA,0,0);
return "";
}
public static String _service_start(Intent _startingintent) throws Exception {
_networkinit();
return "";
}
public static String _service_destroy() throws Exception {
_recording = false;
_net.stopClient();
_gps.Stop();
_pttready = false;
_connected = false;
return "";
}
public static String _networkinit() throws Exception {
String _port = _pref.GetString("server_port");
// An empty server_port falls back to 5050; any other text must parse as an integer, or
// NumberFormatException ends the call before connecting.
_net.ConnectServer(_pref.GetString("server_ip"),_port.length()==0 ? _default_port : Integer.parseInt(_port),3000);
_net.startClient();
return "";
}
public static String _sendtext(String _text) throws Exception {
// The US-ASCII encoding turns each character outside ASCII into '?', so the name "José" goes out
// as "Jos?".
byte[] _data = _text.getBytes("ASCII");
_net.SendData(_data,_data.length);
return "";
}
public static String _login() throws Exception {
// With display name User on channel 1 this sends "login,User,1,", trailing comma included.
_sendtext("login,"+_pref.GetString("display_name")+","+_pref.GetString("chan_no")+",");
return "";
}
public static String _ptt_onnetevent(int _type,int _size,byte[] _data) throws Exception {
switch (_type) {
case NetInterface.NETWORK_CONNECT_SUCCESS: {
// A successful connect is followed at once by a login; the ready flags wait for the login reply.
_stattext = "Connected, logging in";
_login();
 break; }
case NetInterface.NETWORK_CONNECT_FAILED: {
_notready("Connect failed");
 break; }
case NetInterface.NETWORK_CONNECTION_LOST: {
_notready("Connection lost");
 break; }
case NetInterface.NETWORK_LOGIN_FAILED: {
_notready("Login failed");
 break; }
case NetInterface.NETWORK_LOGIN_SUCCESS: {
// The login reply's payload becomes _selfname, or an empty name when the payload is empty.
_selfname = _size>0 ? new String(_data,0,_size,"ASCII") : "";
_stattext = "Ready: "+_selfname;
_connected = true;
_pttready = true;
// main's update is posted through BA.handler rather than called here, and is skipped when main has
// no current instance.
BA.handler.post(new Runnable() { public void run() { try {
if (main.mostCurrent != null) { anywheresoftware.b4a.keywords.Common.CallSubNew(processBA,main.getObject(),"update"); }
} catch (Exception e) { throw new RuntimeException(e); } } });
 break; }
case NetInterface.NETWORK_TALK_START: {
// The talker's name comes from the payload, or "Somebody" when there is none.
_stattext = (_size>0 ? new String(_data,0,_size,"ASCII") : "Somebody")+" is talking";
_pttbusy = true;
// Dropping the leftover bytes keeps a partial frame from the previous talk out of this one.
_voice = new byte[0];
_speex.OpenDecoder(SpeexInterface.NARROW_BAND);
_speex.SetDecoderInputFrameSize(_frame_bytes);
// A speaker left from an earlier talk is released before the new one replaces it.
if (_speaker != null) { _speaker.release(); }
_speaker = new AudioTrack(AudioManager.STREAM_MUSIC,_sample_rate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,
AudioTrack.getMinBufferSize(_sample_rate,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT),AudioTrack.MODE_STREAM);
_speaker.play();
 break; }
case NetInterface.NETWORK_VOICE_RECEIVED: {
if (_pttbusy) { _playvoice(_data); }
 break; }
case NetInterface.NETWORK_TALK_STOP: {
_pttbusy = false;
_stattext = "Ready: "+_selfname;
// Closing both here pairs with their opening at talk start, so each talk gets a fresh decoder and
// speaker.
if (_speaker != null) { _speaker.stop(); _speaker.release(); _speaker = null; }
_speex.CloseDecoder();
 break; }
case NetInterface.NETWORK_ONLINE_USERS: {
_usernames.Clear();
// For example, payload "ann,bob," gives ann and bob, because split drops trailing empty strings,
// and a count of "2". An empty piece such as the middle of "a,,b" is skipped, and a zero-length
// payload gives an empty list and "0".
for (String _name : new String(_data,0,_size,"ASCII").split(",")) {
if (_name.length()>0) { _usernames.Add(_name); }
 }
_usercounttext = BA.NumberToString(_usernames.getSize());
// Only a reply to _request_userslist opens the list screen, and only once; the flag is cleared
// before the start is posted.
if (_userslist_asked) {
_userslist_asked = false;
BA.handler.post(new Runnable() { public void run() { try {
anywheresoftware.b4a.keywords.Common.StartActivity(processBA,userslist.getObject());
} catch (Exception e) { throw new RuntimeException(e); } } });
 };
 break; }
case NetInterface.NETWORK_REQUEST_GPS: {
// The server's request is answered with the last stored coordinates.
_send_gpsinfo();
 break; }
case NetInterface.NETWORK_KEEP_ALIVE: {
anywheresoftware.b4a.keywords.Common.Log("keepalive answered");
 break; }
default: {
 break; }
}
return "";
}
/**
 * Every connect or login failure clears all three flags, so nothing is ready and no voice is
 * played until a later login succeeds.
 */
public static String _notready(String _why) throws Exception {
_connected = false;
_pttready = false;
_pttbusy = false;
_stattext = _why;
return "";
}
 // decodes the whole frames received so far and plays them; a part of a frame waits for the rest
public static String _playvoice(byte[] _data) throws Exception {
// Say _frame_bytes is 20: 5 leftover bytes and a 50-byte packet make 55, and _whole is 55 - 55 %
// 20 = 40. Two frames are then decoded and 15 bytes wait in _voice. Under one frame, _whole is 0,
// and the check on _pcm skips a null or empty result.
byte[] _all = new byte[_voice.length+_data.length];
System.arraycopy(_voice,0,_all,0,_voice.length);
System.arraycopy(_data,0,_all,_voice.length,_data.length);
int _whole = _all.length-_all.length%_frame_bytes;
_voice = java.util.Arrays.copyOfRange(_all,_whole,_all.length);
byte[] _pcm = _speex.DecodeData(java.util.Arrays.copyOf(_all,_whole));
if (_pcm != null && _pcm.length>0) { _speaker.write(_pcm,0,_pcm.length); }
return "";
}
public static String _gps1_locationchanged(android.location.Location _location1) throws Exception {
// Stored as text in the preferences, where gpsloc and _send_gpsinfo read them.
_pref.SetString("lat",BA.NumberToString(_location1.getLatitude()));
_pref.SetString("lng",BA.NumberToString(_location1.getLongitude()));
return "";
}
public static String _send_gpsinfo() throws Exception {
// For example, "gpsinfo,12.5,3.25," with the two stored values in place.
_sendtext("gpsinfo,"+_pref.GetString("lat")+","+_pref.GetString("lng")+",");
return "";
}
public static String _send_chan_change() throws Exception {
// For example, "chan,7," with the stored channel number.
_sendtext("chan,"+_pref.GetString("chan_no")+",");
return "";
}
public static String _send_starttalk() throws Exception {
// Unlike the other messages, this one has no fields and no trailing comma.
_sendtext("starttalk");
return "";
}
 // ends the recording loop first, so that no voice follows stoptalk
public static String _send_stoptalk() throws Exception {
_recording = false;
// join waits at most one second; if the thread is still inside a read by then, stoptalk is sent
// anyway. The microphone and encoder stay open until _stop_recording.
if (_recorder != null) { _recorder.join(1000); }
_sendtext("stoptalk");
return "";
}
public static String _request_userslist() throws Exception {
// The flag is set before the request goes out, so the reply finds it whenever it arrives.
_userslist_asked = true;
_sendtext("userslist");
return "";
}
public static String _update_userdisc() throws Exception {
// Copies display_name into user_desc and logs in again, which sends the current display name and
// channel.
_pref.SetString("user_desc",_pref.GetString("display_name"));
_login();
return "";
}
public static String _audio_mic_init() throws Exception {
if (_mic != null) { _mic.release(); }
int _size = AudioRecord.getMinBufferSize(_sample_rate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
// The buffer is at least 4*320 bytes. SpeexTest asserts 320 bytes as the narrow-band encoder's
// input frame, so this is four frames: 640 16-bit samples, or 80 ms at 8000 Hz, even when the
// device minimum is smaller.
_mic = new AudioRecord(MediaRecorder.AudioSource.MIC,_sample_rate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,Math.max(_size,4*320));
return "";
}
public static String _init_recording() throws Exception {
// Must run before _recording, which sizes its frame from the open encoder; SpeexTest shows that
// size is 0 once the encoder is closed.
_speex.OpenEncoder(SpeexInterface.NARROW_BAND,_speex_quality);
return "";
}
public static String _recording() throws Exception {
_recording = true;
// The local copy keeps the thread on the recorder it started with, even after _stop_recording sets
// _mic to null.
final AudioRecord _rec = _mic;
final byte[] _frame = new byte[_speex.GetEncoderInputFrameSize()];
_rec.startRecording();
_recorder = new Thread() { public void run() {
while (_recording) {
int _got = 0;
// A frame may take several reads, and a negative count from AudioRecord.read, which signals an
// error, ends the thread.
while (_recording && _got<_frame.length) {
int _n = _rec.read(_frame,_got,_frame.length-_got);
if (_n<0) { return; }
_got += _n;
 }
// A frame cut short because _recording went false is dropped, not encoded; each full frame is sent
// as its own packet.
if (_got==_frame.length) {
byte[] _coded = _speex.EncodeData(_frame);
_net.SendData(_coded,_coded.length);
 };
 }
} };
_recorder.start();
return "";
}
public static String _stop_recording() throws Exception {
_recording = false;
// Waiting for the thread first means that, unless the one-second join runs out, it has stopped
// reading before the microphone is stopped and released.
if (_recorder != null) { _recorder.join(1000); }
if (_mic != null) { _mic.stop(); _mic.release(); _mic = null; }
_speex.CloseEncoder();
return "";
}
}
