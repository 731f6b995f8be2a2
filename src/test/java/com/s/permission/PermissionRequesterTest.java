/*
 * Robolectric tests of PermissionRequester asking for the camera and the microphone. They answer
 * Android's permission request by hand through the intent Robolectric captures. A full grant
 * should call the success listener once, and a later request for permissions already held should
 * succeed without asking. A plain denial that can be asked again shows nothing. A denial that can
 * no longer be asked shows a cancelable hint whose button opens this app's settings page. With
 * force, it is asked again and then ends in a non-cancelable dialog.
 */
package com.s.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.s.core.res.Strings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Intent extras under which Android passes the asked permission names and their results.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String TITLE = "游戏需要相机和麦克风权限";
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private Activity activity;
    private int successes;

    /**
     * Each call builds a new activity on the same application, so permissions granted earlier in a
     * test stay granted.
     */
    private void request(boolean force) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PermissionRequester(activity).requestPermissions(PERMISSIONS, TITLE, force, () -> successes++);
    }

    /**
     * Answers Android's permission request as the user would, returning the names it asked for.
     */
    private String[] answer(boolean canAskAgain, int... results) {
        // Robolectric records the permission request as an activity started for result; its intent
        // lists only the permissions still being asked.
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(NAMES);
        for (int i = 0; i < names.length; i++) {
            if (results[i] == GRANTED) {
                // Recorded on the application so that later checkSelfPermission calls see the
                // grant.
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            }
            // canAskAgain becomes shouldShowRequestPermissionRationale for every name asked, which
            // sets whether a denial counts as final.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], canAskAgain);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        // Runs whatever the result posted to the main thread before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return names;
    }

    @Test
    public void allGrantedCallsTheListenerOnce() {
        request(false);
        // Both permissions were missing, so both are asked for.
        assertEquals(2, answer(false, GRANTED, GRANTED).length);
        assertEquals(1, successes);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Both are now granted, so success comes at once and no permission request is started,
        // even with force.
        request(true);
        assertEquals(2, successes);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void denials() {
        request(false);
        // Microphone granted, camera denied but still askable, and no force: no dialog is shown.
        answer(true, DENIED, GRANTED);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        request(false);
        // Only the camera is asked for, because the microphone was granted in the round before.
        assertEquals(1, answer(false, DENIED).length);
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TITLE, shadowOf(hint).getMessage());
        assertEquals(Strings.getInstance().get("hint"), shadowOf(hint).getTitle());
        assertTrue(shadowOf(hint).isCancelable());
        // The positive button should open the system details page for this package.
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        // Resets both permissions so the forced request has to ask for both.
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        request(true);
        // Both denials can still be asked, so force makes a second request for both names.
        answer(true, DENIED, DENIED);
        assertEquals(2, answer(false, DENIED, DENIED).length);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TITLE, shadowOf(exit).getMessage());
        // After a final denial under force, the dialog cannot be dismissed by cancelling.
        assertFalse(shadowOf(exit).isCancelable());
        assertEquals(0, successes);
    }
}
