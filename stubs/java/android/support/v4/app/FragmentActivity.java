package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in, written for this project, for the old Android support library's FragmentActivity,
 * which Glide 3 names in its method signatures and type checks. The support library isn't served
 * here and the app is on AndroidX, so no activity is ever one of these: Glide takes its
 * framework-fragment path.
 */
public class FragmentActivity extends Activity {
}
