/*
 * Shows a static help layout that closes with a fade-out from its close button or the back key,
 * and keeps the shared visibility flag in step with onResume and onPause.
 */
package app.com;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import unnamed.ActivityVisibility;

public class Help extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        findViewById(R.id.close).setOnClickListener(new CloseListener());
    }

    class CloseListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            finish();
            Help.this.overridePendingTransition(R.anim.acthold, R.anim.fadeout);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        Help.this.overridePendingTransition(R.anim.acthold, R.anim.fadeout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This screen clears the flag on pause and sets it on resume, as the other screens here
        // do, so the flag tracks whether one of them is in front.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
    }
}
