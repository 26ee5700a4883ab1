/*
 * Keeps one process-wide byte array and one text value so screens can hand data to each other,
 * plus a view-to-bitmap helper that matches PrinterUtils.captureView. The holder class creates the
 * single instance on the first getInstance call, and JVM class initialization ensures it is
 * created only once. Values are stored by reference and stay until clear or the next set.
 */
package app.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

//Holds a shared byte array and text
public class SessionStore {
    private byte[] _bytes;
    private String _text;

    public static Bitmap captureView(View view)
    {
        Bitmap bitmap = null;
        if (view != null) {
            try {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                view.draw(canvas);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Drops both references so the data can be garbage collected.
     */
    public void clear()
    {
        if (_text != null) {_text = null;}
        if (_bytes != null) {_bytes = null;}
    }

    private SessionStore() {}

    public static SessionStore getInstance() { return InstanceHolder.instance; }

    public byte[] getData() { return _bytes; }

    public String getText() { return _text; }

    public void setData(byte[] data) { _bytes = data; }

    public void setText(String text) { _text = text; }

    //Ensures that only one instance of SessionStore gets used
    private static class InstanceHolder {
        public static final SessionStore instance = new SessionStore();
    }
}
