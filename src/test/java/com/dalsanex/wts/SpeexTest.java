/*
 * Round-trip tests of the Speex codec through SpeexInterface: a 440 Hz tone is encoded, decoded
 * and compared with the sent tone by correlation over a range of lags.
 */
package com.dalsanex.wts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import anywheresoftware.b4a.speex.SpeexInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric, as the app's classes are: one JVM loads the codec's library into one class loader only. */
@RunWith(RobolectricTestRunner.class)
public class SpeexTest {

    /**
     * Samples stay within ±8000 and are stored low byte first: v = 1000 (0x03E8) gives bytes 0xE8,
     * 0x03.
     */
    static byte[] tone(int samples, int rate) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int v = (int) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    private static double sample(byte[] pcm, int i) {
        // & 0xff stops the low byte from sign-extending, while the shifted high byte keeps its
        // sign: bytes 0x40, 0xE0 give 0xE040, which is -8128.
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }

    /** The best normalized correlation of the decoded sound with the sent one, the codec's delay allowed for. */
    static double likeness(byte[] sent, byte[] got, int from) {
        double best = 0;
        // Each lag, up to 399 samples, pairs a sent sample with a later decoded one to allow for
        // the codec's delay; the first `from` samples are left out.
        for (int lag = 0; lag < 400; lag++) {
            double xy = 0, xx = 0, yy = 0;
            for (int i = from; i + lag < got.length / 2; i++) {
                xy += sample(sent, i) * sample(got, i + lag);
                xx += sample(sent, i) * sample(sent, i);
                yy += sample(got, i + lag) * sample(got, i + lag);
            }
            // By Cauchy-Schwarz the ratio is at most 1, and the +1 keeps silent input from
            // dividing by zero.
            best = Math.max(best, xy / Math.sqrt(xx * yy + 1));
        }
        return best;
    }

    private static void roundTrip(SpeexInterface speex, int band, int rate) {
        speex.OpenEncoder(band, 8);
        speex.OpenDecoder(band);
        int in = speex.GetEncoderInputFrameSize();
        int out = speex.GetEncoderOutputFrameSize();
        // The encoded frame must be smaller than the raw one, and not empty.
        assertTrue(out > 0 && out < in);
        // in counts bytes, so in/2 is samples per frame and the tone is ten frames: on narrow
        // band, 320 bytes give 160 samples, 1600 samples in all, 3200 bytes.
        byte[] pcm = tone(in / 2 * 10, rate);
        byte[] coded = speex.EncodeData(pcm);
        assertEquals(10 * out, coded.length);
        speex.SetDecoderInputFrameSize(out);
        byte[] decoded = speex.DecodeData(coded);
        // Decoding ten frames must give back exactly as many bytes as were encoded.
        assertEquals(pcm.length, decoded.length);
        assertTrue(likeness(pcm, decoded, in) > 0.8);
    }

    @Test
    public void toneEncodesAndDecodesOnEachBand() {
        SpeexInterface speex = new SpeexInterface();
        roundTrip(speex, SpeexInterface.NARROW_BAND, 8000);
        // The encoder opened in roundTrip is still open, so its frame size can be read here.
        assertEquals(320, speex.GetEncoderInputFrameSize());
        roundTrip(speex, SpeexInterface.WIDE_BAND, 16000);
        roundTrip(speex, SpeexInterface.ULTRA_WIDE_BAND, 32000);
    }

    @Test
    public void refreshAndClosingTwiceKeepTheCodecSound() throws Throwable {
        SpeexInterface speex = new SpeexInterface();
        roundTrip(speex, SpeexInterface.NARROW_BAND, 8000);
        speex.RefreshEncoder();
        speex.RefreshDecoder();
        // 1600 samples are ten narrow-band frames, run through the refreshed encoder and decoder.
        byte[] pcm = tone(1600, 8000);
        byte[] decoded = speex.DecodeData(speex.EncodeData(pcm));
        assertTrue(likeness(pcm, decoded, 160) > 0.8);
        speex.CloseEncoder();
        speex.CloseDecoder();
        // Closing the encoder a second time must not throw, and afterwards both sizes read 0 and
        // both codings return null.
        speex.CloseEncoder();
        assertEquals(0, speex.GetEncoderInputFrameSize());
        assertEquals(0, speex.GetEncoderOutputFrameSize());
        assertNull(speex.EncodeData(new byte[320]));
        assertNull(speex.DecodeData(new byte[38]));
        // the garbage collector's later finalize of a closed encoder leaves the one that took its slot working
        anywheresoftware.b4a.speex.SpeexEncoder closed = new anywheresoftware.b4a.speex.SpeexEncoder(0, 8);
        java.lang.reflect.Method finalize = closed.getClass().getDeclaredMethod("finalize");
        finalize.setAccessible(true);
        finalize.invoke(closed);
        // finalize runs once before and once after the new encoder opens; ten frames must still
        // encode to ten output frames.
        speex.OpenEncoder(SpeexInterface.NARROW_BAND, 8);
        finalize.invoke(closed);
        assertEquals(10 * speex.GetEncoderOutputFrameSize(), speex.EncodeData(pcm).length);
    }
}
