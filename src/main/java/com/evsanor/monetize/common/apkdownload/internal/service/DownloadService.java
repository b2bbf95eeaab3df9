package com.evsanor.monetize.common.apkdownload.internal.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.AsyncExecutors;
import app.core.download.service.DownloadTask;

import com.evsanor.monetize.common.apkdownload.internal.DownloadInfo;
import com.evsanor.monetize.common.apkdownload.internal.DownloadRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The internal download: a foreground service that runs one DownloadTask a request on the worker
 * pool, and keeps the running ones so that pause and cancel reach them.
 */
public class DownloadService extends Service {
    /** The running tasks by download id. */
    public static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadRequest request = intent == null ? null
                : (DownloadRequest) intent.getSerializableExtra("download_service_intent_extra");
        String title = request == null ? "" : request.title;
        startForeground(1, DownloadNotificationService.builder(this, title).build());
        if (request != null && !tasks.containsKey(DownloadInfo.generateId(request.url, request.path))) {
            final DownloadTask task = new DownloadTask(getApplicationContext(), request.title, request.url, request.path);
            tasks.put(task.info.getId(), task);
            AsyncExecutors.getWorkerPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        tasks.remove(task.info.getId());
                        AsyncExecutors.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (tasks.isEmpty()) {
                                    stopForeground(true);
                                    stopSelf();
                                }
                            }
                        });
                    }
                }
            });
        } else if (tasks.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
