/*
 * Wraps a native Speex decoder that is held by the int handle slot returned from allocate(band).
 * Each public method passes slot to a static native call, and finalize releases the handle through
 * deallocate.
 */
package anywheresoftware.b4a.speex;

public class SpeexDecoder {
    static {
        System.loadLibrary("speex");
    }

    private final int slot;

    public SpeexDecoder(int band) {
        slot = allocate(band);
    }

    protected void finalize() throws Throwable {
        deallocate(slot);
    }

    public void refresh() {
        refreshDecoder(slot);
    }

    public byte[] decode(byte[] frame) {
        return decode(slot, frame);
    }

    public synchronized void SetInputFrameSize(int size) {
        setInputFrameSize(slot, size);
    }

    protected static native int allocate(int band);

    protected static native void deallocate(int slot);

    private static native byte[] decode(int slot, byte[] frame);

    private static native void refreshDecoder(int slot);

    private static native void setInputFrameSize(int slot, int size);
}
