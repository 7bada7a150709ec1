/*
 * Builds the about screen in code: one padded text view shows the app's name and, below it, the
 * version name read from the package manager.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * A plain screen with the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be looked up leaves the version blank, so the screen still
            // opens.
            version = "";
        }
        TextView textView = new TextView(this);
        textView.setPadding(48, 48, 48, 48);
        textView.setText(getString(R.string.app_name) + "\n" + getString(R.string.str_version, version));
        setContentView(textView);
    }
}
