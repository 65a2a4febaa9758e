/*
 * Wraps two platform calls that need newer API levels, building a NotificationChannel and
 * registering a receiver with flags, so callers do their own SDK checks while lint's NewApi
 * warning stays suppressed here.
 */
package com.da169.xianyu;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class ApiCompat {

    @SuppressLint("NewApi")
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @SuppressLint("NewApi")
    public static Intent registerReceiverCompat(MainActivity activity,
                                                BroadcastReceiver receiver,
                                                IntentFilter filter,
                                                int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Private constructor keeps this static-only holder from being instantiated.
     */
    private ApiCompat() {
    }
}
