/*
 * Requests runtime permissions for one Activity through PermissionHelper and turns the callback
 * result into either a listener call or a dialog. The listener's onRequestSuccess runs only when
 * every permission is granted. In force mode, a partial grant or any denial shows a dialog that
 * cannot be dismissed any other way and whose button opens settings and ends the process. Without
 * force, a denial shows a cancelable dialog only when quick is true.
 */
package com.s.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.s.core.util.Log;
import com.s.core.res.Strings;

import java.util.List;

/**
 * 权限请求
 **/
public class PermissionRequester {

    /**
     * Used for the helper, both dialog builders and openSettings.
     */
    private Activity activity;

    public PermissionRequester(Activity activity){
        this.activity = activity;
    }

    public void requestPermissions(String[] permissions, final String message, final boolean isForce, final PermissionListener permissionListener){

        PermissionHelper.with(activity)
                .setForce(isForce)
                .permissions(permissions)
                .request(new PermissionCallback() {
                    @Override
                    public void onGranted(List<String> granted, boolean isAll) {
                        Log.debug("请求成功的权限组 granted:" + granted + ", isAll:" + isAll);
                        // In non-force mode, a partial grant (isAll false) does nothing and leaves
                        // the listener uncalled.
                        if (isAll){
                           permissionListener.onRequestSuccess();
                        }else if (isForce)
                            showExitDialog(message);
                    }

                    @Override
                    public void onDenied(List<String> denied, boolean quick) {
                        Log.debug("请求失败的权限组 denied:" + denied + ", quick:" + quick);
                        if (isForce) {
                            showExitDialog(message);
                        }else{
                            // A non-force denial with quick false shows nothing, so the caller
                            // gets no callback at all.
                            if (quick)
                                showHintDialog(message);
                        }

                    }
                });
    }

    /**
     * 不设置权限，退出App
     */
    private void showExitDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(Strings.getInstance().get("hint"));
        alertDialog.setMessage(message);
        // Back and outside taps cannot close it, so the button is the only exit.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(Strings.getInstance().get("got_it"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Settings is launched before the process is killed, then System.exit stops the
                // app, whatever the user chooses there.
                PermissionHelper.openSettings(activity);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        alertDialog.show();
    }

    /**
     * 权限被拒绝，询问是否设置权限
     */
    private void showHintDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        alertDialog.setTitle(Strings.getInstance().get("hint"));
        alertDialog.setMessage(message);
        // Cancelling skips openSettings, and the app keeps running without the permission.
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(Strings.getInstance().get("got_it"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PermissionHelper.openSettings(activity);
            }
        });
        alertDialog.show();
    }
}
