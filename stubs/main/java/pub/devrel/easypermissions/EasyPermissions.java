/*
 * Stand-in for EasyPermissions (pub.devrel:easypermissions), whose served version has no
 * android.app.Fragment calls: checks, requests (with a rationale dialog when the host says one
 * should be shown) and sorts the results of runtime permissions for an Activity or a framework
 * Fragment, calling PermissionCallbacks and, on a full grant, the host's method annotated with
 * AfterPermissionGranted of that request code.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            // Unlike the library, which returns true below Android 6.0 without checking, this stub
            // always calls Context.checkSelfPermission, a method that exists only from API 23.
            if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(final Activity host, String rationale, final int requestCode, final String... perms) {
        request(host, rationale, shouldShowRationale(host, perms), () -> host.requestPermissions(perms, requestCode));
    }

    public static void requestPermissions(final Fragment host, String rationale, final int requestCode, final String... perms) {
        request(host.getActivity(), rationale, shouldShowRationale(host, perms), () -> host.requestPermissions(perms, requestCode));
    }

    private static void request(Activity activity, String rationale, boolean explain, final Runnable ask) {
        if (!explain) {
            ask.run();
            return;
        }
        // Cancel here only closes the dialog, whereas the library also reports the permissions as
        // denied to the host's PermissionCallbacks.
        new AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ask.run())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static boolean shouldShowRationale(Object host, String... perms) {
        for (String perm : perms) {
            if (host instanceof Activity ? ((Activity) host).shouldShowRequestPermissionRationale(perm)
                    : ((Fragment) host).shouldShowRequestPermissionRationale(perm)) {
                return true;
            }
        }
        return false;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
            if (!granted.isEmpty() && denied.isEmpty()) {
                runAnnotatedMethods(receiver, requestCode);
            }
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        for (Class<?> type = receiver.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                // Here an annotated method that takes parameters is skipped; the library throws a
                // RuntimeException for it instead.
                if (annotation != null && annotation.value() == requestCode && method.getParameterTypes().length == 0) {
                    try {
                        method.setAccessible(true);
                        method.invoke(receiver);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new RuntimeException("cannot run " + method, e);
                    }
                }
            }
        }
    }

    /** True when a denied permission may no longer be asked for: the host shows no rationale for it. */
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
        return permanentlyDenied(host, perms);
    }

    public static boolean somePermissionPermanentlyDenied(Fragment host, List<String> perms) {
        return permanentlyDenied(host, perms);
    }

    private static boolean permanentlyDenied(Object host, List<String> perms) {
        for (String perm : perms) {
            if (!shouldShowRationale(host, perm)) {
                return true;
            }
        }
        return false;
    }
}
