package cn.m4399.common.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Asks for one runtime permission and delivers the answer itself, through a headless fragment on
 * the activity, so the host needs to forward nothing.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 4399;
    private static final String TAG = "m4399_permission_request";

    public void requestPermission(Context ctx, PermissionCallback cb, String rationale, String permission) {
        // Already granted: answers at once and adds no fragment.
        if (ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            cb.onGranted();
            return;
        }
        // A context that is not an activity cannot host the fragment, so this counts as denied
        // without asking.
        if (!(ctx instanceof Activity)) {
            cb.onDenied();
            return;
        }
        Activity activity = (Activity) ctx;
        // The rationale toast shows next to the system prompt, not in place of it; the request
        // goes ahead either way.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        RequestFragment fragment = new RequestFragment();
        // Set as plain fields rather than fragment arguments, so they live only in this instance.
        fragment.permission = permission;
        fragment.callback = cb;
        // commitAllowingStateLoss lets a request made after the state is saved go through without
        // throwing.
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        String permission;
        PermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Asks as soon as the fragment is created on the activity.
            requestPermissions(new String[]{permission}, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            // The fragment removes itself before answering.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // An empty result, as after an interrupted request, counts as not granted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onGranted();
            } else if (!shouldShowRequestPermissionRationale(permission)) {
                callback.onPermanentlyDenied();
            } else {
                callback.onDenied();
            }
        }
    }
}
