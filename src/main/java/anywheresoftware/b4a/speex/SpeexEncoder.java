/*
 * Wraps a native Speex encoder that is kept behind the int handle slot returned from
 * allocate(band, quality). Every public method forwards slot to a static native call, and finalize
 * passes it to deallocate. The frame-size getters and encodeframe are synchronized on the
 * instance, so those three calls never overlap on one encoder.
 */
package anywheresoftware.b4a.speex;

public class SpeexEncoder {
    static {
        System.loadLibrary("speex");
    }

    private final int slot;

    public SpeexEncoder(int band, int quality) {
        slot = allocate(band, quality);
    }

    protected void finalize() throws Throwable {
        deallocate(slot);
    }

    public void refresh() {
        refreshEncoder(slot);
    }

    public synchronized int getOutputFrameSize() {
        return getOutputFrameSize(slot);
    }

    public synchronized int getInputFrameSize() {
        return getInputFrameSize(slot);
    }

    public synchronized byte[] encodeframe(byte[] samples) {
        return encode(slot, samples);
    }

    protected static native int allocate(int band, int quality);

    protected static native void deallocate(int slot);

    private static native byte[] encode(int slot, byte[] samples);

    private static native int getInputFrameSize(int slot);

    private static native int getOutputFrameSize(int slot);

    private static native void refreshEncoder(int slot);
}
