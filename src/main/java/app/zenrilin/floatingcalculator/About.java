/*
 * Shows the about screen and sets its version text to "Version " plus the installed package's
 * versionName; if the package manager cannot find this package, the exception is swallowed and the
 * layout's own text stays.
 */
package app.zenrilin.floatingcalculator;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        try {
            ((TextView) findViewById(R.id.version)).setText("Version "
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
