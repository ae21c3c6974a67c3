/*
 * Runs the app end to end under Robolectric against a real TalkServer on a local port. The main
 * activity is built before each test, and startService builds pttser from the intent main left
 * pending. Peer objects act as further raw-socket clients, so a test can read what the app sends
 * to a channel and can push talk data back to it. A replaced AudioRecord source feeds a known
 * tone, and an AudioTrack listener collects everything the app plays. Tests poll pttser's static
 * fields and main's views through waitFor, and stop closes the server after each test.
 */
package com.dalsanex.wts;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import anywheresoftware.b4a.objects.MediaPlayerWrapper;
import anywheresoftware.b4a.pttnet.NetClient;
import anywheresoftware.b4a.pttnet.NetInterface;
import anywheresoftware.b4a.speex.SpeexInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import talkserver.TalkServer;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
    /**
     * JUnit makes a new TalkTest for every test method, so each test gets a fresh server, which
     * stop closes.
     */
    private final TalkServer server;
    private org.robolectric.android.controller.ActivityController<main> main_;
    private main m;
    private ServiceController<pttser> service;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * While registered, this gathers the PCM of every AudioTrack write into played;
     * anotherClientTalkingIsPlayedAndShown compares that total to the tone it sent.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, pcm, format) -> played.write(pcm, 0, pcm.length);

    public TalkTest() throws IOException {
        // Port 0 is passed here, and every client reads the real port back through getPort.
        server = new TalkServer(0);
        server.start();
    }

    /** Another client of the server, on a raw socket: it logs in and keeps all it receives. */
    private class Peer {
        final Socket socket;
        final ByteArrayOutputStream got = new ByteArrayOutputStream();

        Peer(String name, String channel) throws Exception {
            socket = new Socket("127.0.0.1", server.getPort());
            // The reader thread appends under the lock on got, because text() reads from the test
            // thread at the same time; it ends when read returns -1 or the socket is closed.
            new Thread(() -> {
                byte[] buf = new byte[4096];
                try {
                    for (int n = socket.getInputStream().read(buf); n > 0; n = socket.getInputStream().read(buf)) {
                        synchronized (got) {
                            got.write(buf, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            // The constructor returns only once the server has sent requestgpsinfo to this peer,
            // within waitFor's limit, so the peer is logged in before the test goes on.
            send("login," + name + "," + channel + ",");
            waitFor(() -> text().contains("requestgpsinfo"));
        }

        void send(String words) throws IOException {
            // ISO-8859-1 maps each char 0 to 255 to exactly one byte and back, so binary Speex
            // data carried in a String reaches the socket unchanged; text() decodes the same way.
            socket.getOutputStream().write(words.getBytes(ISO_8859_1));
        }

        String text() {
            synchronized (got) {
                return new String(got.toByteArray(), ISO_8859_1);
            }
        }
    }

    /** A microphone that hears a tone, at the pace a real one would. */
    private static byte[] microphone() {
        byte[] tone = SpeexTest.tone(8000, 8000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at;

            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // One millisecond per 16 bytes is 8000 16-bit samples a second, so a 640-byte read
                // sleeps 40 ms; after the tone is used up, every read returns 0 bytes.
                AppHost.sleep(size / 16);
                int n = Math.min(size, tone.length - at);
                System.arraycopy(tone, at, data, offset, n);
                at += n;
                return n;
            }
        });
        return tone;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls at most 100 times with 50 ms of AppHost.idle between checks, about five seconds in
        // all. The final assert turns a timeout into a failure instead of a hang.
        for (int t = 0; t < 100 && !condition.getAsBoolean(); t++) {
            AppHost.idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void startMain() throws Exception {
        AppHost.newProcess();
        // Registered before main is built, so no track write of the test is missed; stop removes
        // it again.
        ShadowAudioTrack.addAudioDataListener(speaker);
        main_ = Robolectric.buildActivity(main.class).setup();
        m = main_.get();
        AppHost.idle(100);
        // The preferences are written before any test calls startService, so the service's login
        // goes to this test's server.
        AppHost.prefs().edit().putString("server_ip", "127.0.0.1").putString("server_port", "" + server.getPort()).commit();
    }

    private void startService() {
        // Robolectric only records the service intent main issued during setup, so the test builds
        // and starts pttser itself from that intent.
        service = Robolectric.buildService(pttser.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 0);
    }

    private void connect() throws Exception {
        startService();
        waitFor(() -> pttser._pttready);
    }

    @After
    public void stop() throws IOException {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        if (service != null) {
            // Only tests that called startService have a service to destroy.
            service.destroy();
        }
        server.close();
    }

    @Test
    public void connectLogsInAndMainShowsConnected() throws Exception {
        connect();
        // Main's views are read only after more than a second has passed, as every test here does
        // after a state change.
        AppHost.idle(1100);
        assertEquals("Connected", m._connnection_stat.getText());
        assertEquals(pttser._stattext, m._stat1.getText());
        assertEquals("User", pttser._selfname);
        // The pixel at (16, 16) of the connection bullet must be mostly green: green above 150 and
        // red below 100.
        int bullet = ((BitmapDrawable) m._conngreen.getObject().getDrawable()).getBitmap().getPixel(16, 16);
        assertTrue(Color.green(bullet) > 150 && Color.red(bullet) < 100);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("connect success"));
    }

    @Test
    public void aConnectionTheServerClosesIsLost() throws Exception {
        connect();
        server.close();
        waitFor(() -> !pttser._pttready);
        AppHost.idle(1100);
        assertEquals("Disconnected", m._connnection_stat.getText());
    }

    @Test
    public void noServerOrAnEmptyNameLeavesItDisconnected() throws Exception {
        // The empty name makes the first attempt end in "Login failed". Closing the server and
        // restoring the name then makes the retry from button1 fail at the connect step, so both
        // failure paths are shown to end Disconnected.
        AppHost.prefs().edit().putString("display_name", "").commit();
        startService();
        waitFor(() -> "Login failed".equals(pttser._stattext) && !pttser._pttready);
        server.close();
        AppHost.prefs().edit().putString("display_name", "User").commit();
        m._button1.getObject().performClick();
        waitFor(() -> "Connect failed".equals(pttser._stattext));
        AppHost.idle(1100);
        assertEquals("Disconnected", m._connnection_stat.getText());
    }

    @Test
    public void holdingTalkSendsTheMicrophoneToTheChannelOnly() throws Exception {
        connect();
        Peer near = new Peer("near", "1");
        Peer far = new Peer("far", "2");
        byte[] tone = microphone();
        // Arguments are down time 0, event time 0, the action, x 1, y 1 and meta state 0.
        m._testtalk.getObject().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // MediaPlayerWrapper keeps its MediaPlayer in a private field, read by reflection here to
        // check that the press started the beep.
        Field player = MediaPlayerWrapper.class.getDeclaredField("player");
        player.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) player.get(main._beepplayer)).getState());
        AppHost.idle(1000);
        m._testtalk.getObject().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> near.text().endsWith("stoptalk"));
        String text = near.text();
        String start = "starttalk,User,";
        // The voice is the bytes between the "starttalk,User," header and the trailing "stoptalk".
        // This works only because near received nothing after stoptalk, as the endsWith wait has
        // proved.
        byte[] voice = text.substring(text.indexOf(start) + start.length(), text.length() - "stoptalk".length()).getBytes(ISO_8859_1);
        SpeexInterface speex = new SpeexInterface();
        speex.OpenDecoder(SpeexInterface.NARROW_BAND);
        speex.SetDecoderInputFrameSize(pttser._frame_bytes);
        // More than 20 whole frames arrived, and no partial frame: the length is an exact multiple
        // of the frame size.
        assertTrue(voice.length > 20 * pttser._frame_bytes && voice.length % pttser._frame_bytes == 0);
        assertTrue(SpeexTest.likeness(tone, speex.DecodeData(voice), 320) > 0.8);
        // far is in channel 2, so it must not receive the talk sent in channel 1.
        assertFalse(far.text().contains("starttalk"));
    }

    @Test
    public void aVolumeKeyTalksAsTheTalkButtonDoes() throws Exception {
        connect();
        Peer near = new Peer("near", "1");
        microphone();
        m.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        AppHost.idle(300);
        m.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitFor(() -> near.text().endsWith("stoptalk"));
        assertTrue(near.text().contains("starttalk,User,"));
    }

    @Test
    public void anotherClientTalkingIsPlayedAndShown() throws Exception {
        connect();
        Peer near = new Peer("near", "1");
        // near talks from channel 1, the channel the app is in, so pttser must mark the line busy.
        near.send("starttalk");
        waitFor(() -> pttser._pttbusy);
        AppHost.idle(1100);
        assertEquals("near is talking", m._stat1.getText());
        SpeexInterface speex = new SpeexInterface();
        speex.OpenEncoder(SpeexInterface.NARROW_BAND, 8);
        byte[] tone = SpeexTest.tone(3200, 8000);
        byte[] coded = speex.EncodeData(tone);
        // The coded tone goes in 100-byte pieces 5 ms apart, so the app receives it across several
        // reads rather than in one.
        for (int i = 0; i < coded.length; i += 100) {
            near.send(new String(coded, i, Math.min(100, coded.length - i), ISO_8859_1));
            AppHost.sleep(5);
        }
        near.send("stoptalk");
        waitFor(() -> !pttser._pttbusy);
        // An exact size match means every decoded sample was played once, with none dropped or
        // repeated.
        assertEquals(tone.length, played.size());
        assertTrue(SpeexTest.likeness(tone, played.toByteArray(), 320) > 0.8);
    }

    @Test
    public void channelChangeMovesTheClient() throws Exception {
        connect();
        Peer two = new Peer("two", "2");
        // After the click the app is expected in channel 2, since two's users list must then hold
        // both names.
        m._ch_up_btn.getObject().performClick();
        AppHost.idle(300);
        two.send("userslist");
        waitFor(() -> two.text().contains("userstart,"));
        // The server's order of names is not fixed, so either order passes.
        assertTrue(two.text().contains("userstart,User,two,userend") || two.text().contains("userstart,two,User,userend"));
    }

    @Test
    public void usersListShowsTheChannelsNamesAndMainTheirCount() throws Exception {
        connect();
        new Peer("near", "1");
        new Peer("far", "2");
        m._button3.getObject().performClick();
        AppHost.menu(m).getChildAt(5).performClick();
        // Two users are expected: User and near share channel 1, while far in channel 2 is not
        // counted.
        waitFor(() -> pttser._usernames.getSize() == 2);
        AppHost.idle(1100);
        assertEquals("2", m._chanusers.getText());
        userslist list = (userslist) AppHost.startNext();
        assertEquals("User\nnear\n", list._names.getText());
    }

    @Test
    public void gpsLocationIsStoredSentOnRequestAndFromGpsloc() throws Exception {
        // Only the service is started here; nothing waits for _pttready before the fix is
        // simulated.
        startService();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.5);
        here.setLongitude(2.25);
        shadowOf(lm).simulateLocation(here);
        AppHost.idle(100);
        assertEquals("1.5", AppHost.prefs().getString("lat", null));
        waitFor(() -> "1.5,2.25".equals(server.position("User")));
        // The stored latitude is overwritten directly, so the later "3,2.25" at the server shows
        // that gpsloc sends what is stored rather than a fresh fix.
        AppHost.prefs().edit().putString("lat", "3").commit();
        gpsloc screen = AppHost.start(gpsloc.class);
        assertEquals("Latitude: 3\nLongitude: 2.25", screen._position.getText());
        waitFor(() -> "3,2.25".equals(server.position("User")));
    }

    @Test
    public void savedDisplayNameLogsInAgainAndMainShowsIt() throws Exception {
        connect();
        m._button3.getObject().performClick();
        AppHost.menu(m).getChildAt(1).performClick();
        commset c = (commset) AppHost.startNext();
        assertEquals("User", c._display_name.getText());
        assertEquals("127.0.0.1", c._serverip.getText());
        c._display_name.setText("Bob");
        c._button1.getObject().performClick();
        waitFor(() -> "Bob".equals(pttser._selfname));
        // Pausing and resuming main is what leads it to show the new name, checked after a short
        // idle.
        main_.pause().resume();
        AppHost.idle(100);
        assertEquals("Bob", m._user_description.getText());
    }

    @Test
    public void keepaliveIsSentAndItsAnswerRaisesTheEvent() throws Exception {
        connect();
        // Clearing the log means only a keepalive answered after the period change can satisfy the
        // wait.
        ShadowLog.clear();
        pttser._net.setKeepAlivePeriod(1);
        waitFor(() -> ShadowLog.getLogsForTag("app").stream().anyMatch(l -> l.msg.equals("keepalive answered")));
    }

    @Test
    public void aClientStoppedAndStartedAgainRuns() throws Exception {
        connect();
        // The client is stopped and started again, and a keepalive answer afterwards shows that
        // the restarted client still sends and reads.
        pttser._net.stopClient();
        AppHost.sleep(200);
        pttser._net.startClient();
        ShadowLog.clear();
        pttser._net.setKeepAlivePeriod(1);
        waitFor(() -> ShadowLog.getLogsForTag("app").stream().anyMatch(l -> l.msg.equals("keepalive answered")));
    }

    @Test
    public void aUsersListAndWhatFollowsItInOneReadAreBothRead() {
        List<String> events = new ArrayList<>();
        NetClient client = new NetClient();
        // Each event is recorded in order as its type, a colon, and its data decoded as
        // ISO-8859-1.
        client.setNetEventListener(e -> events.add(e.event_type + ":" + new String(e.data, 0, e.data_size, ISO_8859_1)));
        // A complete users list is followed at once by a talk start, with no gap. Two events must
        // come out in order: the list with data "User,near," and the talk start with data "near".
        byte[] read = "userstart,User,near,userendstarttalk,near,".getBytes(ISO_8859_1);
        client.ProcessReadData(read, read.length);
        assertEquals(List.of(NetInterface.NETWORK_ONLINE_USERS + ":User,near,", NetInterface.NETWORK_TALK_START + ":near"), events);
    }
}
