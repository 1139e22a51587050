/*
 * Stands in for appcompat's AppCompatActivity (not served): a support-v4 FragmentActivity whose
 * toolbar becomes the platform action bar, which getSupportActionBar() gives.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * This gives the platform ActionBar, unlike appcompat, which returns its own ActionBar type.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
