// Stand-in for AndroidX Fragment's FragmentActivity.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

/**
 * No fragment manager, so no fragments are hosted.
 */
public class FragmentActivity extends ComponentActivity {}
