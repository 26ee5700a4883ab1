/*
 * Checks how AnalyticsTracker turns prints and screen events into FirebaseAnalytics calls. It
 * reads them through the shadow's static name and bundle lists. Those lists outlive each test and
 * are shared by every tracker, so setUp empties them before any event is logged.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    private AnalyticsTracker tracker;

    @Before
    public void setUp() {
        // The tracker comes from the shared instance, which the last test compares with
        // getInstance.
        tracker = AnalyticsTracker.getInstanceFromContext(RuntimeEnvironment.getApplication());
        ShadowFirebaseAnalyticsRecorder.names.clear();
        ShadowFirebaseAnalyticsRecorder.params.clear();
    }

    /**
     * Only the names are cleared per call, so index 0 is this call's event and null means nothing
     * was logged. Params keep growing, which is why params index 0 still holds the first print's
     * bundle.
     */
    private String printEvent(String printer, int color, int paper) {
        ShadowFirebaseAnalyticsRecorder.names.clear();
        tracker.logPrintEvent(printer, color, paper, 3);
        return ShadowFirebaseAnalyticsRecorder.names.isEmpty() ? null : ShadowFirebaseAnalyticsRecorder.names.get(0);
    }

    @Test
    public void printEventNamesFollowCartridgeAndPaper() {
        assertEquals("PrintCount_Sticky_80_Yellow", printEvent("Printer_Y", 1, 2));
        // The fourth logPrintEvent argument, 3, is sent as the "Copies" int.
        assertEquals(3, ShadowFirebaseAnalyticsRecorder.params.get(0).getInt("Copies"));
        assertEquals("PrintCount_Sticky_56_White", printEvent("Printer_W", 0, 1));
        assertEquals("PrintCount_Sticky_104_Pink", printEvent("Printer_P", 7, 4));
        assertEquals("PrintCount_Label_L3", printEvent("Printer_L3", 10, 2));
        assertEquals("PrintCount_mini_Sticky_m1", printEvent("Printer_m1", 13, 2));
        // A printer name with no suffix still logs the plain event name.
        assertEquals("PrintCount", printEvent("Printer", 1, 2));
        // An unknown paper (9), an unsupported colour (5) or an unsupported label code (L1) logs
        // nothing at all.
        assertNull(printEvent("Printer_Y", 1, 9));
        assertNull(printEvent("Printer_Y", 5, 2));
        assertNull(printEvent("Printer_L1", 1, 2));
    }

    @Test
    public void eventsReachFirebase() {
        tracker.logEvent("ScanScreen");
        Bundle bundle = new Bundle();
        bundle.putString("Size", "Square");
        tracker.logEventWithParams("Scan_FrameChange", bundle);
        assertEquals("ScanScreen", ShadowFirebaseAnalyticsRecorder.names.get(0));
        // logEvent without parameters passes a null bundle on to Firebase.
        assertNull(ShadowFirebaseAnalyticsRecorder.params.get(0));
        assertEquals("Square", ShadowFirebaseAnalyticsRecorder.params.get(1).getString("Size"));
        assertTrue(AnalyticsTracker.getInstance(RuntimeEnvironment.getApplication()) == tracker);
    }
}
