/*
 * Stand-in for FragmentCompat of the support library's support-v13, which no registry serves.
 * Only the members this app calls, handed on to android.app.Fragment's own permission calls.
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Always calls the Fragment method, unlike the library, which answers directly below API
        // 23.
        fragment.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
