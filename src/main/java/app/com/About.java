/*
 * Shows the app's label and version name, both read from this package's own PackageInfo, in the
 * bundled IRSans font, and closes on the close button. onPause and onResume keep the shared
 * ActivityVisibility.activityVisible flag in step with this screen.
 */
package app.com;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import unnamed.ActivityVisibility;
import unnamed.PersianNumbers;

/**
 * The about screen, opened from Main's menu item "about": the app's name and version, both read
 * from the package info.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/IRSans.ttf");
        TextView subjectText = (TextView) findViewById(R.id.subjectp);
        TextView nameText = (TextView) findViewById(R.id.appname);
        TextView versionText = (TextView) findViewById(R.id.appversion);
        subjectText.setTypeface(typeface);
        nameText.setTypeface(typeface);
        versionText.setTypeface(typeface);

        PackageInfo pInfo = null;
        try {
            // Flag 0 asks for no optional parts, because only applicationInfo and versionName are
            // read below.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        nameText.setText(pInfo.applicationInfo.loadLabel(getPackageManager()));
        // The version name is converted by PersianNumbers before the label is put in front of it.
        versionText.setText("نسخه " + PersianNumbers.toPersianDigits(pInfo.versionName));

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on each pause and set on each resume, so the flag is true only while a screen
        // has resumed and not yet paused.
        ActivityVisibility.activityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityVisibility.activityVisible = true;
    }
}
