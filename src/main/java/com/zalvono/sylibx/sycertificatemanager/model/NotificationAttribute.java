/*
 * Holds a notification's small-icon resource ID and a PendingIntent; both are set in the
 * constructor and only read afterwards.
 */
package com.zalvono.sylibx.sycertificatemanager.model;

import android.app.PendingIntent;

public class NotificationAttribute {
    private int smallIcon;
    private PendingIntent intent;

    public NotificationAttribute(int smallIcon, PendingIntent intent) {
        this.smallIcon = smallIcon;
        this.intent = intent;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public PendingIntent getIntent() {
        return intent;
    }
}
