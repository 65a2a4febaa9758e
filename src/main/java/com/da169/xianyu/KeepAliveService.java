/*
 * Keeps the app process running in the background as a foreground service that shows a persistent,
 * low-priority notification. An on/off flag in the "qzg_bg" preferences, off until something is
 * stored, records whether this is wanted. start and stop launch or end the service without reading
 * that flag, so any check of it is up to the caller. Each start command makes sure the
 * notification channel exists, moves the service to the foreground and asks the system to restart
 * it if it is killed.
 */
package com.da169.xianyu;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * 后台常驻：开关存在 "qzg_bg" 里；开启后作为前台服务运行，让 App 在后台不被系统关掉，
 * 页面自己继续通过 QzgApp.notify / notifyCall 提醒消息和来电。
 */
public class KeepAliveService extends Service {

    private static final String BG_PREFS = "qzg_bg";
    private static final String BG_ENABLED = "bg_enabled";
    private static final String CHANNEL_KEEP = "qzg_keepalive";
    private static final int NOTIFY_KEEP_ID = 2003;

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(BG_PREFS, MODE_PRIVATE).getBoolean(BG_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // apply writes to disk in the background, but isEnabled sees the new value at once.
        context.getSharedPreferences(BG_PREFS, MODE_PRIVATE).edit().putBoolean(BG_ENABLED, enabled).apply();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, KeepAliveService.class);
        // From Android 8 on, a service started this way must call startForeground soon afterwards,
        // which onStartCommand does on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(ApiCompat.createNotificationChannel(
                CHANNEL_KEEP, "后台常驻", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_KEEP)
            .setSmallIcon(R.drawable.ic_qzg_notify)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("正在后台运行，可及时收到消息和来电提醒")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        startForeground(NOTIFY_KEEP_ID, notification);
        // START_STICKY has the system recreate the service after killing it and pass a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
