package android.support.v4.app;

/**
 * Stand-in, written for this project, for the old Android support library's Fragment, which Glide
 * 3 names in its method signatures and type checks. The support library isn't served here and the
 * app is on AndroidX, so nothing ever is one of these: Glide takes its framework-fragment path.
 */
public class Fragment {
}
