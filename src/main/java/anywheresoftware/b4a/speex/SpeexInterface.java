/*
 * Gives the app one optional encoder and one optional decoder, driven through Open, Close and data
 * methods. Open creates a new native-backed object from the band argument, and from quality as
 * well for the encoder. Before Open and after Close, the size getters return 0, the data methods
 * return null, and the Refresh and Set calls do nothing. Close calls finalize directly to release
 * the native handle and then drops the reference.
 */
package anywheresoftware.b4a.speex;

import anywheresoftware.b4a.BA;

@BA.ShortName("SpeexInterface")
public class SpeexInterface {
    public static final int NARROW_BAND = 0;
    public static final int WIDE_BAND = 1;
    public static final int ULTRA_WIDE_BAND = 2;
    private SpeexEncoder speex_encoder = null;
    private SpeexDecoder speex_decoder = null;

    public void OpenEncoder(int band, int quality) {
        speex_encoder = new SpeexEncoder(band, quality);
    }

    public int GetEncoderInputFrameSize() {
        return speex_encoder != null ? speex_encoder.getInputFrameSize() : 0;
    }

    public void RefreshEncoder() {
        if (speex_encoder != null) {
            speex_encoder.refresh();
        }
    }

    public int GetEncoderOutputFrameSize() {
        return speex_encoder != null ? speex_encoder.getOutputFrameSize() : 0;
    }

    public byte[] EncodeData(byte[] input_frame) {
        return speex_encoder != null ? speex_encoder.encodeframe(input_frame) : null;
    }

    public void CloseEncoder() {
        if (speex_encoder != null) {
            try {
                // finalize is protected but can be called here because this class is in the same
                // package. Any Throwable from it is printed, and the field is still cleared below.
                speex_encoder.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        speex_encoder = null;
    }

    public void OpenDecoder(int band) {
        speex_decoder = new SpeexDecoder(band);
    }

    public void RefreshDecoder() {
        if (speex_decoder != null) {
            speex_decoder.refresh();
        }
    }

    public void SetDecoderInputFrameSize(int size) {
        if (speex_decoder != null) {
            speex_decoder.SetInputFrameSize(size);
        }
    }

    public byte[] DecodeData(byte[] input_data) {
        return speex_decoder == null ? null : speex_decoder.decode(input_data);
    }

    public void CloseDecoder() {
        if (speex_decoder != null) {
            try {
                speex_decoder.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        speex_decoder = null;
    }
}
