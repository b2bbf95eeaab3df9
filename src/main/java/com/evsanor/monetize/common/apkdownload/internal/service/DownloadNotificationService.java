/*
 * Each start command carries a DownloadInfo and an action. An update redraws that download's
 * notification; pause sets the running task's flag; resume enqueues the download again through
 * DownloadStarter; cancel calls cancel on the running task, or on one rebuilt from the info, and
 * removes the notification. The notification id is the hash of the download id, so every update of
 * one download replaces the same notification. After each command the service asks to stop, and
 * the system does not restart it.
 */
package com.evsanor.monetize.common.apkdownload.internal.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.core.MonetizeUtils;
import app.core.download.service.DownloadStarter;
import app.core.download.service.DownloadTask;
import app.log.ErrorReporter;

import com.evsanor.monetize.common.apkdownload.internal.DownloadInfo;

/**
 * Shows an internal download as a notification with pause / resume / cancel, and carries out
 * those actions when their broadcasts come back through DownloadInfoReceiver.
 */
public class DownloadNotificationService extends Service {
    public static final String CHANNEL_ID = "evsanor_monetize_download";
    public static final String ACTION_UPDATE = "taptap.ad.download.broadcast";
    public static final String ACTION_PAUSE = "taptap.ad.download.notification.click.pause";
    public static final String ACTION_RESUME = "taptap.ad.download.notification.click.resume";
    public static final String ACTION_CANCEL = "taptap.ad.download.notification.click.cancel";

    /** A notification on the downloads channel, made on first use. */
    public static Notification.Builder builder(Context context, String title) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing, so doing it for every
            // notification costs little; low importance keeps progress updates silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    text(context, "evsanor_monetize_downloading"), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title);
    }

    private static String text(Context context, String name) {
        return context.getString(MonetizeUtils.getStringResId(context, name));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            DownloadInfo info = (DownloadInfo) intent.getSerializableExtra("taptap.ad.download.internal.extra.info");
            String action = intent.getAction();
            // Null when tasks holds no task for this download's id.
            DownloadTask running = DownloadService.tasks.get(info.getId());
            if (ACTION_PAUSE.equals(action)) {
                if (running != null) {
                    // Only sets the task's paused flag; with no running task the pause does
                    // nothing.
                    running.paused = true;
                }
            } else if (ACTION_RESUME.equals(action)) {
                // Starts the download again with the same title, path and url.
                DownloadStarter.INSTANCE.enqueue(this, info.getTitle(), info.getPath(), info.getUrl());
            } else if (ACTION_CANCEL.equals(action)) {
                (running != null ? running : new DownloadTask(this, info.getTitle(), info.getUrl(), info.getPath())).cancel();
                // The same id hash that show passes to notify, so this download's notification is
                // removed.
                manager().cancel(info.getId().hashCode());
            } else if (ACTION_UPDATE.equals(action)) {
                show(info);
            }
        } catch (Exception e) {
            // A null intent or a missing extra also lands here and is only reported.
            ErrorReporter.logException(e, ErrorReporter.newMessage("Handle download notification error "));
        }
        // stopSelf with startId stops only if no later command has arrived; START_NOT_STICKY keeps
        // the system from restarting the service for lost commands.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private NotificationManager manager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Downloading or paused: progress and actions; finished: opens the installer; failed: says so. */
    public final void show(DownloadInfo info) {
        Notification.Builder builder = builder(this, info.getTitle());
        int state = info.getState();
        // Finished: tapping opens the installer and clears the notification, and the installer is
        // also started at once.
        if (state == 4) {
            Intent install = MonetizeUtils.createInstallIntent(this, info.getPath());
            builder.setContentText(text(this, "evsanor_monetize_download_completed")).setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentIntent(PendingIntent.getActivity(this, 0, install,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            startActivity(install);
        } else if (state == 5) {
            builder.setContentText(text(this, "evsanor_monetize_download_failed"))
                    .addAction(action(info, ACTION_RESUME, "evsanor_monetize_download_resume"));
        } else {
            // Percent of a known size, 0 when it is unknown: 500000 of 2000000 bytes gives 25,
            // multiplied in long before the cast.
            int percent = info.getSize() > 0 ? (int) (info.getDownloadedSize() * 100 / info.getSize()) : 0;
            // Downloading shows a label, stays ongoing and offers pause; paused shows the
            // percentage and offers resume; both offer cancel.
            builder.setContentText(state == 2 ? text(this, "evsanor_monetize_downloading") : percent + "%")
                    .setProgress(100, percent, info.getSize() <= 0).setOngoing(state == 2)
                    .addAction(state == 2 ? action(info, ACTION_PAUSE, "evsanor_monetize_download_pause")
                            : action(info, ACTION_RESUME, "evsanor_monetize_download_resume"))
                    .addAction(action(info, ACTION_CANCEL, "evsanor_monetize_download_cancel"));
        }
        manager().notify(info.getId().hashCode(), builder.build());
    }

    private Notification.Action action(DownloadInfo info, String action, String label) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(action).setPackage(getPackageName()).putExtra("download-info", info);
        // The request code mixes action and download id, so each button of each download gets its
        // own PendingIntent, and FLAG_UPDATE_CURRENT never overwrites another one's extras.
        PendingIntent pending = PendingIntent.getBroadcast(this, (action + info.getId()).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(0, text(this, label), pending).build();
    }
}
