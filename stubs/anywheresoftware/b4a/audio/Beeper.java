/* Stand-in for the runtime's Beeper: a tone of the given length and frequency, as 16-bit PCM at 8 kHz. */
package anywheresoftware.b4a.audio;

public class Beeper {
    private short[] tone;

    public void Initialize(int durationMs, int frequency) {
        tone = new short[8 * durationMs];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (Math.sin(2 * Math.PI * frequency * i / 8000.0) * 16000);
        }
    }
}
