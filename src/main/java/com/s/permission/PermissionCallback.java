package com.s.permission;

import java.util.List;

/**
 * Outcome of a PermissionHelper request.
 */
public interface PermissionCallback {

    /**
     * isAll is true when every requested permission is granted.
     */
    void onGranted(List<String> granted, boolean isAll);

    /**
     * quick is true when one of the denied permissions is denied for good and Android will no
     * longer ask for it.
     */
    void onDenied(List<String> denied, boolean quick);
}
