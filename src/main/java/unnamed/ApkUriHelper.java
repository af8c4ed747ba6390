package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Shares files with other apps (the package installer, viewers) through the app's FileProvider.
 */
public class ApkUriHelper {

    /**
     * A content Uri for the file. Throws IllegalArgumentException when the file lies outside the
     * provider's paths.
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + "." + ActivityVisibility.fileProviderSuffix, file);
    }

    /**
     * Lets the app that receives the intent read its Uri.
     */
    public static void grantUriPermissions(Uri uri, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
