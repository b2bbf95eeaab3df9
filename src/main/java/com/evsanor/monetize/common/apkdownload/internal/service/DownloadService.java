/*
 * Runs each requested download as a foreground service. onStartCommand reads the serialized
 * DownloadRequest from the intent, posts a notification, and hands a new DownloadTask to the
 * worker pool unless the static tasks map already holds one with the same id. The map is public so
 * other code can reach a running task. Each task removes itself from the map when it ends, then
 * asks the main thread to stop the service once no task is left.
 */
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
        // The service is only started, never bound, so it returns no binder.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DownloadRequest request = intent == null ? null
                : (DownloadRequest) intent.getSerializableExtra("download_service_intent_extra");
        String title = request == null ? "" : request.title;
        // Posted on every start, even for a null intent or request (the title is then empty),
        // before deciding whether there is any work.
        startForeground(1, DownloadNotificationService.builder(this, title).build());
        // The id is derived from the url and the path together, so one url saved to two paths runs
        // as two tasks.
        final String id = request == null ? null : DownloadInfo.generateId(request.url, request.path);
        if (id != null && !tasks.containsKey(id)) {
            final DownloadTask task = new DownloadTask(getApplicationContext(), request.title, request.url, request.path);
            // The task goes into the map before the pool runs it, so a second start for the same
            // id arriving meanwhile starts nothing new.
            tasks.put(id, task);
            AsyncExecutors.getWorkerPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // Removal sits in finally, so a task that throws also frees its id for a
                        // later request.
                        tasks.remove(id);
                        // Posted to the main handler so that stopping happens on the thread that
                        // runs the service's own callbacks, not on the worker.
                        AsyncExecutors.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                stopWhenIdle();
                            }
                        });
                    }
                }
            });
        } else {
            stopWhenIdle();
        }
        return START_NOT_STICKY;
    }

    private void stopWhenIdle() {
        // This checks the whole shared map, not this start's id, so the service stays up while any
        // other download still runs.
        if (tasks.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }
}
