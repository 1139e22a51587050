/*
 * Stands in for appcompat's ActionBarActivity (obfuscated e, not served): a support-v4
 * FragmentActivity whose toolbar becomes the platform action bar. g() gives the action bar
 * calls, answered here by the activity itself.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.widget.Toolbar;

public class e extends FragmentActivity {
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public e g() {
        return this;
    }

    public void a(boolean homeAsUp) {
        getActionBar().setDisplayHomeAsUpEnabled(homeAsUp);
    }
}
