package com.zalvono.dsnote.permission.action;

import com.zalvono.dsnote.permission.AbsPermissionHelper;

/**
 * What to do when the user denies a permission request; the helper is passed so the request can
 * be made again.
 */
public interface DenyAction {
    void onCall(AbsPermissionHelper helper);
}
