/*
 * One static flag, false by default, shared by every screen once set.
 */
package app.printing;

/**
 * Device facts that the screens look up, set once at start by IntroActivity.
 */
public class DeviceQuirks {
    public static boolean isLgDevice = false;
}
