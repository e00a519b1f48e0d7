// Stand-in for AndroidX Fragment's Fragment: the members Capacitor's BridgeFragment uses. Nothing
// in this app hosts a fragment; results are registered with the activity that hosts it.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

public class Fragment {

    private Bundle arguments;
    private FragmentActivity activity;
    private View view;

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public Bundle getArguments() {
        return arguments;
    }

    /**
     * Never assigned, so this always gives null; AndroidX gives null only for a fragment that is
     * not attached.
     */
    public FragmentActivity getActivity() {
        return activity;
    }

    public View getView() {
        return view;
    }

    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {}

    public void onCreate(Bundle savedInstanceState) {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.view = view;
    }

    public void onDestroy() {}

    public <I, O> ActivityResultLauncher<I> registerForActivityResult(
        ActivityResultContract<I, O> contract,
        ActivityResultCallback<O> callback
    ) {
        return activity.registerForActivityResult(contract, callback);
    }
}
