// Stand-in for androidx appcompat's AppCompatActivity (served only as an AAR that this build cannot
// use): the framework Activity, with its framework action bar and fragment manager under the
// support names that the app calls.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /**
     * Framework action bar here; appcompat returns its own ActionBar class.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
