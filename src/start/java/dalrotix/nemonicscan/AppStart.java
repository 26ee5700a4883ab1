/*
 * Boots the app under Robolectric the way the platform would, so each screen's real startup code
 * runs. Every content provider the manifest declares is built and created first, before any
 * activity exists. Then the chain of screens is followed from the launcher intent. Each activity
 * is built through its full setup and its class name is printed. The main looper then runs for two
 * seconds, and the next explicit activity that screen started becomes the next screen.
 */
package dalrotix.nemonicscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Starts the app as Android would, with Robolectric as the host: installs the manifest's
 * providers, launches the MAIN/LAUNCHER activity, runs its looper and prints each screen that
 * comes up. Run by the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        // The providers array comes back null when the package declares none, so the loop is
        // guarded rather than assumed.
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                // Passing the manifest's ProviderInfo to create() gives the provider the authority
                // and metadata it would have on a device.
                Robolectric.buildContentProvider(
                        (Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The chain stops when a screen starts nothing explicit. The cap of ten stops two screens
        // that keep starting each other from looping forever.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            System.out.println("Screen: " + activity.getClass().getName());
            // Advancing the fake clock by two seconds lets delayed posts, such as a timed move to
            // the next screen, fire before the started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            ShadowActivity shadow = shadowOf(activity);
            intent = shadow.getNextStartedActivity();
            // Intents without a component, such as implicit ones for a picker, name no class that
            // could be built here, so they are skipped until an explicit intent or null turns up.
            while (intent != null && intent.getComponent() == null) {
                intent = shadow.getNextStartedActivity();
            }
        }
    }
}
