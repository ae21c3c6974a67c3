/* Stand-in for the runtime's SoundPoolWrapper: main keeps one, and loads no sound into it. */
package anywheresoftware.b4a.audio;

public class SoundPoolWrapper {
}
