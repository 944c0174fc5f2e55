/*
 * Stand-in for the support library's FragmentActivity (not served under this name): an Activity
 * whose retained configuration instance comes from onRetainCustomNonConfigurationInstance.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returns the custom object unwrapped; the library wraps it together with fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
