/*
 * Builds Firebase Analytics event names for print jobs and sends them through one shared tracker.
 * Both factory methods fill and return the same static instance, so whichever is called first
 * fixes the context used and later arguments are ignored. logPrintEvent turns the cartridge type
 * from PrinterUtils.getCartridgeType, plus the paper and color codes, into a name, and sends it
 * with a Copies count through logEventWithParams.
 */
package app.printing;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {

    private FirebaseAnalytics analytics;
    /**
     * Created lazily by getInstance or getInstanceFromContext and never reset afterward.
     */
    private static AnalyticsTracker instance;

    /**
     * Uses the application context, so the tracker holds no reference to a shorter-lived
     * component.
     */
    private AnalyticsTracker(Application application) {
        analytics = FirebaseAnalytics.getInstance(application.getApplicationContext());
    }

    private AnalyticsTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static AnalyticsTracker getInstance(Application application) {
        if (AnalyticsTracker.instance == null) {
            AnalyticsTracker.instance = new AnalyticsTracker(application);
        }

        return AnalyticsTracker.instance;
    }

    /**
     * Unlike getInstance, this passes the given context straight to Firebase; once an instance
     * exists, the context is not used at all.
     */
    public static AnalyticsTracker getInstanceFromContext(Context context) {
        if (AnalyticsTracker.instance == null) {
            AnalyticsTracker.instance = new AnalyticsTracker(context);
        }

        return AnalyticsTracker.instance;
    }

    /**
     * Sends the event with no parameters.
     */
    public void logEvent(String eventName) {
        this.analytics.logEvent(eventName, null);
    }

    public void logEventWithParams(String eventName, Bundle params) {
        this.analytics.logEvent(eventName, params);
    }

    /**
     * The name grows by appending suffixes. Any unmatched paper or color code empties it, and an
     * empty name sends nothing. For example, a sticky cartridge with paper 2 and colorIndex 1
     * gives PrintCount_Sticky_80_Yellow. paper is read only for sticky cartridges.
     */
    public void logPrintEvent(String printerName, int colorIndex, int paper, int copies) {
        String eventName = "PrintCount";
        int type = PrinterUtils.getCartridgeType(printerName);
        switch (type) {
            case 0:
                eventName += "_Sticky";
                //Check paper first
                switch (paper) {
                    case 0:
                    case 1:
                        eventName += "_56";
                        break;
                    case 2:
                        eventName += "_80";
                        break;
                    case 3:
                    case 4:
                        eventName += "_104";
                        break;
                    default:
                        eventName = "";
                }
                // Skips the color step once an unknown paper code has emptied the name.
                if (eventName.compareTo("") != 0) {
                    //Check color
                    if (colorIndex == 0) {
                        eventName += "_White";
                    } else if (colorIndex == 1) {
                        eventName += "_Yellow";
                    } else if (colorIndex == 2) {
                        eventName += "_Green";
                    } else if (colorIndex == 3) {
                        eventName += "_Blue";
                    } else if (colorIndex == 7) {
                        eventName += "_Pink";
                    } else {
                        eventName = "";
                    }
                }
                break;
            case 1:
                eventName += "_Label";
                // Label and mini cartridges use the codes 6, 10, 12 and 13, the same values
                // PrinterUtils.parseCartridgeColor returns for the L4/m4 through L1/m1 suffixes.
                if (colorIndex == 6) {
                    eventName += "_L4";
                } else if (colorIndex == 10) {
                    eventName += "_L3";
                } else if (colorIndex == 12) {
                    eventName += "_L2";
                } else if (colorIndex == 13) {
                    eventName += "_L1";
                } else {
                    eventName = "";
                }
                break;
            case 2:
                eventName += "_mini_Sticky";
                if (colorIndex == 6) {
                    eventName += "_m4";
                } else if (colorIndex == 10) {
                    eventName += "_m3";
                } else if (colorIndex == 12) {
                    eventName += "_m2";
                } else if (colorIndex == 13) {
                    eventName += "_m1";
                } else {
                    eventName = "";
                }
                break;
            //Unknown cartridge type keeps the generic event name
            default:
                break;
        }
        // An unknown cartridge type reaches here as plain PrintCount and is still logged.
        if (eventName.compareTo("") != 0) {
            // Copies is the only parameter attached to the event.
            Bundle params = new Bundle();
            params.putInt("Copies", copies);
            this.logEventWithParams(eventName, params);
        }
    }
}
