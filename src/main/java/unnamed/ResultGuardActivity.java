/*
 * Adds a request-code check before any activity or intent-sender launch that asks for a result,
 * then always passes the launch to the parent unchanged.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

abstract class ResultGuardActivity extends ResultActivity {

    /**
     * Package-private and false by default; while true, startActivityForResult skips the
     * request-code check.
     */
    boolean resultDelivered;

    @Override public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Android uses -1 to start without expecting a result, so that code is never checked.
        if (!resultDelivered && requestCode != -1) checkRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        if (!intentSenderStarted && requestCode != -1) checkRequestCode(requestCode);
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
    }
}
