package unnamed;

/**
 * The app's static state, shared by the screens and the background services.
 */
public class ActivityVisibility {

    /**
     * The version folder of every server URL (/app/android/versionName/...). Equals the manifest's
     * versionName, and Splash parses it as a number.
     */
    public static String versionName = "5.0";

    /**
     * True while a screen of the app is in front. Each screen sets it in onResume and clears it in
     * onPause; the background services skip their work while it is set.
     */
    public static boolean activityVisible;

    /**
     * Interval of the followed-tracks check, in milliseconds (one hour).
     */
    public static long followedsIntervalMs = 60 * 60 * 1000L;

    /**
     * Interval of the ad-notification check, in milliseconds (one hour).
     */
    public static long adIntervalMs = 60 * 60 * 1000L;

    /**
     * The shorter interval of the next ad check after an ad was shown, in milliseconds (30 minutes).
     */
    public static long adRetryInterval = 30 * 60 * 1000L;

    /**
     * Last part of the FileProvider authority: packageName + "." + fileProviderSuffix.
     */
    public static String fileProviderSuffix = "fileprovider";
}
