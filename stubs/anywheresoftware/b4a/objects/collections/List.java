/* Stand-in for the runtime's List. */
package anywheresoftware.b4a.objects.collections;

import java.util.ArrayList;

public class List {
    private final java.util.List<Object> items = new ArrayList<>();

    public synchronized void Add(Object item) {
        items.add(item);
    }

    public synchronized void Clear() {
        items.clear();
    }

    public synchronized Object Get(int index) {
        return items.get(index);
    }

    public synchronized int getSize() {
        return items.size();
    }
}
