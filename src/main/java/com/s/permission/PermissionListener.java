package com.s.permission;

/**
 * Told once every requested permission is granted.
 */
public interface PermissionListener {

    /**
     * Not called when any permission stays denied.
     */
    void onRequestSuccess();
}
