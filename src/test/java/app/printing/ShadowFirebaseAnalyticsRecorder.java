/*
 * Replaces FirebaseAnalytics.logEvent under Robolectric so logged events can be read back.
 */
package app.printing;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test aid: records the events logged to FirebaseAnalytics, which keeps no trace of them here.
 */
@Implements(value = FirebaseAnalytics.class, isInAndroidSdk = false)
public class ShadowFirebaseAnalyticsRecorder {
    /**
     * The lists are static because Robolectric makes one shadow per instance. Tests must clear
     * them, since they persist across tests.
     */
    public static final List<String> names = new ArrayList<>();
    public static final List<Bundle> params = new ArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle parameters) {
        // Nothing is forwarded, so the Firebase code itself never runs here.
        names.add(name);
        params.add(parameters);
    }
}
