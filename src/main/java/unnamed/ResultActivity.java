package unnamed;

import android.app.Activity;

/**
 * Base of ResultGuardActivity: the request-code check and the flag of a launch that came from a
 * fragment.
 */
abstract class ResultActivity extends Activity {

    // True while an intent sender is started on a fragment's behalf, whose request code holds the
    // fragment's index in its upper 16 bits.
    boolean intentSenderStarted;

    // Request codes may use only their lower 16 bits.
    static void checkRequestCode(int requestCode) {
        if ((requestCode & 0xffff0000) != 0) {
            throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        }
    }
}
