/*
 * Clears the system UI visibility listener from a screen's decor view; a null view is skipped, so
 * callers need not check first.
 */
package app.printing;

import android.view.View;

public class SystemUiHelper {

    /**
     * Called from onDestroy: drops the system UI listener a screen may have set on its decor
     * view, so the view no longer calls back into the destroyed activity.
     */
    public static void release(View decorView) {
        if (decorView != null) {
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }
    }
}
