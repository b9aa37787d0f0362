package com.zalvono.dsnote.permission.action;

/**
 * What to do when a permission request ends with a grant, or with "never ask again".
 */
public interface Action {
    void onCall();
}
