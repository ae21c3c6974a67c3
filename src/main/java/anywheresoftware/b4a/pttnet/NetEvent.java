/*
 * Plain holder for one event's type code, payload length and bytes.
 */
package anywheresoftware.b4a.pttnet;

public class NetEvent {
	public int 		event_type;
	public int	 	data_size;
	public byte[]	data;
}
