/* Stand-in for the runtime's bitmap wrapper, as LoadBitmap returns it. */
package anywheresoftware.b4a.objects;

import android.graphics.Bitmap;

public class BitmapWrapper {
    private Bitmap bitmap;

    public Bitmap getObject() {
        return bitmap;
    }

    public void setObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
