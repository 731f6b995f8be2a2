/*
 * Requests runtime permissions in rounds. request() sorts the permissions into those already
 * granted and those still to ask, and hands its state to a RequestFragment added to the activity.
 * The fragment asks Android and receives each answer. With force, it asks again for any denial
 * that can still be asked, until a round asks nothing more. Then it removes itself and reports
 * through onGranted, onDenied or both.
 */
package com.s.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for runtime permissions on an activity; a headless fragment receives the answer.
 */
public final class PermissionHelper {

    /**
     * Every round, including repeated ones, uses this code; the fragment does not check it on
     * return.
     */
    private static final int REQUEST_CODE = 1024;

    private final Activity activity;
    /**
     * Copied into the fragment at request time, so later calls to setForce do not affect a request
     * already under way.
     */
    private boolean force;
    private String[] permissions;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    /**
     * With force, denied permissions that can still be asked are asked again.
     */
    public PermissionHelper setForce(boolean force) {
        this.force = force;
        return this;
    }

    public PermissionHelper permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * permissions must be set before this call.
     */
    public void request(PermissionCallback callback) {
        RequestFragment fragment = new RequestFragment();
        fragment.force = force;
        fragment.total = permissions.length;
        fragment.callback = callback;
        List<String> asked = new ArrayList<String>();
        for (String permission : permissions) {
            // Permissions that are already granted go straight into fragment.granted, so the final
            // onGranted list and the isAll count include them.
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                fragment.granted.add(permission);
            } else {
                asked.add(permission);
            }
        }
        // When everything is already granted, the callback runs right away on the caller's thread
        // and no fragment is added.
        if (asked.isEmpty()) {
            callback.onGranted(fragment.granted, true);
            return;
        }
        // commitNow attaches the fragment at once, which requestPermissions on the next line
        // needs.
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitNow();
        fragment.requestPermissions(asked.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * 打开本应用的系统设置页
     */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Keeps granted, denied and quick across every round, so later rounds add to the lists from
     * earlier ones.
     */
    public static final class RequestFragment extends Fragment {

        boolean force;
        int total;
        PermissionCallback callback;
        final List<String> granted = new ArrayList<String>();
        final List<String> denied = new ArrayList<String>();
        /**
         * Becomes true once any permission is denied while Android would no longer show its
         * request.
         */
        boolean quick;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
            List<String> again = new ArrayList<String>();
            for (int i = 0; i < results.length; i++) {
                // False after the user has chosen never to be asked again, which both blocks a
                // forced re-ask and marks the denial as quick.
                boolean canAsk = shouldShowRequestPermissionRationale(asked[i]);
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(asked[i]);
                } else if (force && canAsk) {
                    again.add(asked[i]);
                } else {
                    denied.add(asked[i]);
                    quick |= !canAsk;
                }
            }
            // Returns before removing the fragment or reporting, so the callback hears only the
            // outcome of the last round.
            if (!again.isEmpty()) {
                requestPermissions(again.toArray(new String[0]), REQUEST_CODE);
                return;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!granted.isEmpty()) {
                // isAll compares with every permission passed in. For example, with 2 permissions,
                // one granted before and one granted here, 2 == 2 gives true.
                callback.onGranted(granted, granted.size() == total);
            }
            if (!denied.isEmpty()) {
                callback.onDenied(denied, quick);
            }
        }
    }
}
