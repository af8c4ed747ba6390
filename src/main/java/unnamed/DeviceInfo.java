/*
 * Gathers build, telephony, display and identifier data about the running Android device into a
 * map of strings. collectDeviceInfo is the main entry point: it copies Build fields gated by SDK
 * level, then queries TelephonyManager and the window manager. The private helpers turn numeric
 * phone type, network type and density codes into constant names and format the screen size.
 * getDeviceName and getDeviceSerial work out identifiers once and keep them in static fields, so
 * later calls, including those made from collectDeviceInfo, return the first result.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Every member is static, and the two cache fields are the only state, shared by all callers; a
 * Context is needed only for telephony, window and settings lookups.
 */
public class DeviceInfo {
    /**
     * Cached Device Name, No need to get it twice
     */
    private static String cachedDeviceName = "";
    /**
     * Cached Device Serial, No need to get it twice
     */
    private static String cachedSerial = "";

    /**
     * Get the device name as "Brand_Device", cached after the first call
     *
     * @return DeviceName
     */
    public static String getDeviceName() {
        // An empty string means "not yet computed"; the built name always contains "_" and so is
        // never empty, which makes this branch return on every call after the first.
        if (cachedDeviceName.length() > 0) {
            return cachedDeviceName;
        }

        // Building device part of the Model
        String device = "";

        // Add the Brand Name, and the MODEL Name
        String brand = "";

        // Get the device id of the device
        if (Build.BOARD != null && Build.BOARD.length() > 0 && !Build.BOARD.equals("null")) {
            // BOARD wins; PRODUCT is used only when BOARD is null, empty or the literal text
            // "null", the same three-way test applied to every Build field here.
            device = Build.BOARD;
        }
        else if (Build.PRODUCT != null && Build.PRODUCT.length() > 0 && !Build.PRODUCT.equals("null")) {
            device = Build.PRODUCT;
        }

        // Only look up the brand when a device id was found
        if (device.length() != 0) {
            // When neither BOARD nor PRODUCT gave a device, brand stays empty on purpose, so the
            // MODEL split below decides both parts.
            if (Build.BRAND != null && Build.BRAND.length() > 0 && !Build.BRAND.equals("null")) {
                brand = Build.BRAND;
            }
            else if (Build.MANUFACTURER != null && Build.MANUFACTURER.length() > 0 && !Build.MANUFACTURER.equals("null")) {
                brand = Build.MANUFACTURER;
            }
        }

        // Fall back to splitting Build.MODEL at the first space into device and brand
        if ((brand.length() == 0) && (Build.MODEL != null) && (Build.MODEL.length() > 0) && !Build.MODEL.equals("null")) {
            // Runs whenever brand is still empty, and then overwrites any device found above.
            // Example: MODEL "Acme X1 Pro" gives device "Acme" and brand "X1 Pro"; a MODEL with no
            // space leaves both unchanged.
            int firstIndxOfSpace = Build.MODEL.indexOf(" ");
            if (firstIndxOfSpace > -1) {
                device = Build.MODEL.substring(0, firstIndxOfSpace);
                brand = Build.MODEL.substring(firstIndxOfSpace + 1);
            }
        }

        // With no brand after the MODEL step, both parts become the text "null", giving
        // "null_null" even if a board or product was found earlier.
        if (brand.length() == 0) {
            brand = "null";
            device = "null";
        }
        // Brand comes first: BRAND "acme" and BOARD "x1" give "acme_x1".
        cachedDeviceName = brand + "_" + device;
        return cachedDeviceName;
    }

    /**
     * Get phone type as a human-readable string
     */
    private static String phoneTypeName(int phoneType) {
        // Codes not matched by a case fall through and come back as the number itself, so an
        // unlisted value 9 becomes "9".
        String phoneDesc = String.valueOf(phoneType);
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneDesc = "PHONE_TYPE_GSM";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneDesc = "PHONE_TYPE_NONE";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneDesc = "PHONE_TYPE_CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneDesc = "PHONE_TYPE_SIP";
                break;
        }
        return phoneDesc;
    }

    /**
     * Collect device information
     *
     * @param ctx android context
     * @return device info as HashMap
     */
    @SuppressLint("SimpleDateFormat")
    public static HashMap<String, String> collectDeviceInfo(Context ctx) {
        // Values are stored as returned, so a null from Build or TelephonyManager is kept as a
        // null value, which HashMap allows.
        HashMap<String, String> device = new HashMap<>();

        device.put("BOARD", Build.BOARD);
        device.put("BRAND", Build.BRAND);
        device.put("DEVICE", Build.DEVICE);
        device.put("FINGERPRINT", Build.FINGERPRINT);
        device.put("HOST", Build.HOST);
        device.put("ID", Build.ID);
        device.put("MODEL", Build.MODEL);
        device.put("PRODUCT", Build.PRODUCT);
        device.put("TAGS", Build.TAGS);
        // Build.TIME is milliseconds since the epoch, formatted in the default time zone;
        // single-letter pattern fields are not zero-padded, so minute 3 shows as "3", not "03".
        device.put("TIME", new SimpleDateFormat("y-M-d H:m:s:S").format(new Date(Build.TIME)));
        device.put("TYPE", Build.TYPE);
        device.put("USER", Build.USER);
        device.put("VERSION_INCREMENTAL", Build.VERSION.INCREMENTAL);
        device.put("VERSION_RELEASE", Build.VERSION.RELEASE);
        device.put("DISPLAY", Build.DISPLAY);
        device.put("MANUFACTURER", Build.MANUFACTURER);
        device.put("VERSION_CODENAME", Build.VERSION.CODENAME);
        device.put("VERSION_SDK_INT", String.valueOf(Build.VERSION.SDK_INT));

        // API - 21 changed CPU_ABI to SUPPORTED_ABIS[]
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 only CPU_ABI and CPU_ABI2 are recorded; from 21 the SUPPORTED_ABIS
            // lists replace them, so a device reports one set or the other, never both.
            device.put("CPU_ABI", Build.CPU_ABI);

            // "Greater than ECLAIR_MR1" means API 8 and up; every gate in this method uses
            // "greater than" the level just below the one it needs.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                device.put("CPU_ABI2", Build.CPU_ABI2);
            }
        }

        // Minimum SDK_INT 14
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            device.put("RadioVersion", Build.getRadioVersion());

            // Minimum SDK_INT 21
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                // Arrays.toString renders each array as a bracketed, comma-separated list such as
                // "[arm64-v8a, armeabi-v7a]".
                device.put("SUPPORTED_ABIS", Arrays.toString(Build.SUPPORTED_ABIS));
                device.put("SUPPORTED_32_BIT_ABIS", Arrays.toString(Build.SUPPORTED_32_BIT_ABIS));
                device.put("SUPPORTED_64_BIT_ABIS", Arrays.toString(Build.SUPPORTED_64_BIT_ABIS));

                // Minimum SDK_INT 23
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    device.put("VERSION_BASE_OS", Build.VERSION.BASE_OS);
                    device.put("VERSION_PREVIEW_SDK_INT", String.valueOf(Build.VERSION.PREVIEW_SDK_INT));
                    device.put("VERSION_SECURITY_PATCH", Build.VERSION.SECURITY_PATCH);
                }
            }
        }

        // Network Information
        TelephonyManager telephone = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Everything from here on reads live telephony state at call time, so unlike Device1 and
        // Device2 these values can differ between calls.
        device.put("NetworkCountryIso", telephone.getNetworkCountryIso());
        device.put("NetworkOperator", telephone.getNetworkOperator());
        device.put("NetworkOperatorName", telephone.getNetworkOperatorName());
        // Both type codes go through the name helpers, so known codes appear as constant names and
        // any other code as its number.
        device.put("NetworkType", networkTypeName(telephone.getNetworkType()));
        device.put("PhoneType", phoneTypeName(telephone.getPhoneType()));
        device.put("SimCountryIso", telephone.getSimCountryIso());
        device.put("SimOperator", telephone.getSimOperator());
        device.put("SimOperatorName", telephone.getSimOperatorName());
        device.put("isNetworkRoaming", String.valueOf(telephone.isNetworkRoaming()));
        device.put("hasIccCard", String.valueOf(telephone.hasIccCard()));

        // Greater than JELLY_BEAN_MR2 means API 19 and up for the MMS values.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            device.put("MmsUAProfUrl", telephone.getMmsUAProfUrl());
            device.put("MmsUserAgent", telephone.getMmsUserAgent());
        }
        // Greater than KITKAT_WATCH means API 21 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            device.put("isSmsCapable", String.valueOf(telephone.isSmsCapable()));
        }
        // Greater than LOLLIPOP means API 22 and up for these two checks.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            device.put("isVoiceCapable", String.valueOf(telephone.isVoiceCapable()));
            device.put("hasCarrierPrivileges", String.valueOf(telephone.hasCarrierPrivileges()));
        }
        // Greater than LOLLIPOP_MR1 means API 23 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            device.put("isTtyModeSupported", String.valueOf(telephone.isTtyModeSupported()));
            device.put("isHearingAidCompatibilitySupported", String.valueOf(telephone.isHearingAidCompatibilitySupported()));
            device.put("PhoneCount", String.valueOf(telephone.getPhoneCount()));
        }

        // ScreenPpi holds a density bucket name or a raw dpi number, and Resolution holds "width x
        // height" in pixels.
        device.put("ScreenPpi", getScreenDensity(ctx));
        device.put("Resolution", getResolution(ctx));

        // Device2 below can fall back to this same setting, so on devices without a usable serial,
        // ANDROID_ID and Device2 hold the same value.
        String android_id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        device.put("ANDROID_ID", android_id);
        // Both come from the cached helpers, so repeated reports reuse the values from the first
        // computation.
        device.put("Device1", getDeviceName());
        device.put("Device2", getDeviceSerial(ctx));
        return device;
    }

    /**
     * Get network type as a human-readable string
     */
    private static String networkTypeName(int networkType) {
        // Each listed constant maps to its own name, such as NETWORK_TYPE_LTE to
        // "NETWORK_TYPE_LTE"; any code without a case is returned as its decimal number.
        String netDesc = String.valueOf(networkType);
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                netDesc = "NETWORK_TYPE_1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                netDesc = "NETWORK_TYPE_CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                netDesc = "NETWORK_TYPE_EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                netDesc = "NETWORK_TYPE_EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                netDesc = "NETWORK_TYPE_EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                netDesc = "NETWORK_TYPE_EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                netDesc = "NETWORK_TYPE_EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                netDesc = "NETWORK_TYPE_GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                netDesc = "NETWORK_TYPE_HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                netDesc = "NETWORK_TYPE_HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                netDesc = "NETWORK_TYPE_HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                netDesc = "NETWORK_TYPE_IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                netDesc = "NETWORK_TYPE_LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                netDesc = "NETWORK_TYPE_UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                netDesc = "NETWORK_TYPE_UNKNOWN";
                break;
        }
        return netDesc;
    }

    /**
     * Get Device Serial number (or Android ID if Serial is not available on the device)
     *
     * @param context android context
     * @return device serial number
     */
    public static String getDeviceSerial(Context context) {
        // Same empty-string marker as the device name: once a non-empty value is stored, neither
        // Build nor settings are read again.
        if (cachedSerial.length() > 0) {
            return cachedSerial;
        }
        TelephonyManager telephone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Build.SERIAL is taken as the first choice; the checks below decide whether it is usable.
        String serial = Build.SERIAL;

        // Fall back to the Android ID when the serial is missing, too short or hidden (Android 8
        // and later report the word "unknown")
        if (serial == null || serial.length() < 5 || serial.equals(Build.UNKNOWN)) {
            // A serial of four characters or fewer, such as "1234", is rejected the same way as a
            // missing one.
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Whichever value was chosen is cached, so later calls keep returning it even if the
        // serial would now read differently.
        cachedSerial = serial;
        return serial;
    }

    /**
     * Get the resolution of the device, pixel x pixel
     *
     * @param context android context
     * @return device screen resolution
     */
    private static String getResolution(Context context) {
        String resolution;
        // Below API 13 the size comes from DisplayMetrics; from 13 on it comes from
        // Display.getSize. Both give "width x height", such as "1080 x 1920".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
            resolution = displaymetrics.widthPixels + " x " + displaymetrics.heightPixels;
        }
        else {
            Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point realSize = new Point();
            d.getSize(realSize);
            resolution = realSize.x + " x " + realSize.y;
        }
        return resolution;
    }

    /**
     * Get the DENSITY_DPI of the device
     * (dots per inch)
     *
     * @param context android context
     * @return ScreenDensity as string
     */
    private static String getScreenDensity(Context context) {
        // The density bucket is found by exact match on densityDpi, so a value between buckets,
        // such as 400, is returned as "400".
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        String density;
        density = String.valueOf(displayMetrics.densityDpi);
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = "DENSITY_LOW";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "DENSITY_MEDIUM";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "DENSITY_HIGH";
                break;
            case DisplayMetrics.DENSITY_260:
                density = "DENSITY_260";
                break;
            case DisplayMetrics.DENSITY_280:
                density = "DENSITY_280";
                break;
            case DisplayMetrics.DENSITY_300:
                density = "DENSITY_300";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "DENSITY_XHIGH";
                break;
            case DisplayMetrics.DENSITY_340:
                density = "DENSITY_340";
                break;
            case DisplayMetrics.DENSITY_360:
                density = "DENSITY_360";
                break;
            case DisplayMetrics.DENSITY_420:
                density = "DENSITY_420";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "DENSITY_XXHIGH";
                break;
            case DisplayMetrics.DENSITY_560:
                density = "DENSITY_560";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                density = "DENSITY_XXXHIGH";
                break;
        }
        return density;
    }
}
