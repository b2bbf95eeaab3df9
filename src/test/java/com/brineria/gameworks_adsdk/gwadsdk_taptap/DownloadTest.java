/*
 * Tests the APK download path end to end under Robolectric. DownloadController first enqueues with
 * the system DownloadManager and records the task in its own database, so the completion broadcast
 * can open the installer. When that store cannot be opened, the controller falls back to
 * DownloadService. runStartedServices plays the system's part by creating each service the code
 * started. A gated local HTTP server lets a download be paused half-way, resumed with or without
 * Range support, or cancelled. The assertions read the stored row's state and the notification
 * text: 4 is completed, 5 is failed, 3 is paused.
 */
package com.brineria.gameworks_adsdk.gwadsdk_taptap;

import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.idle;
import static com.brineria.gameworks_adsdk.gwadsdk_taptap.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import app.core.ApkFileProvider;
import app.core.download.DownloadController;
import app.core.download.service.DownloadStarter;
import app.download.store.DownloadInfoDao;
import app.download.system.store.SystemDownloadTaskStore;

import com.evsanor.monetize.common.apkdownload.internal.DownloadInfo;
import com.evsanor.monetize.common.apkdownload.internal.DownloadRequest;
import com.evsanor.monetize.common.apkdownload.internal.service.DownloadNotificationService;
import com.evsanor.monetize.common.apkdownload.internal.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** The APK downloads: DownloadManager first, the internal download service when it fails. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private TestSupport t;
    private Application app;

    @Before
    public void setUp() throws Exception {
        t = TestSupport.start();
        t.plugin.initComponents(t.activity);
        app = RuntimeEnvironment.getApplication();
        // A device numbers downloads from 1, Robolectric from 0: another download takes the 0.
        downloads().enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other")));
    }

    @After
    public void tearDown() {
        t.stop();
    }

    /** The DownloadManager id stored for the url, -1 when none is. */
    static long storedTask(Context context, String url) {
        Cursor cursor = new SystemDownloadTaskStore(context).database.rawQuery(
                "select id from system_download_manager_task where downloadUrl = ?", new String[]{url});
        try {
            // Returns -1 when no row matches, an id that no enqueued request carries.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private DownloadManager downloads() {
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void assertInstaller(File apk) {
        // Each call takes the next started activity from the queue, so two calls check two
        // separate installer launches.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The data is the content uri ApkFileProvider gives for the file.
        assertEquals(ApkFileProvider.uriFor(apk), intent.getData());
    }

    /** The device's part: runs the services the code started, as the system would. */
    private void runStartedServices() {
        idle();
        // Idles first so queued main-thread work can start its services, then runs each started
        // intent. Idling after each one can start more, such as notification updates from
        // DownloadService, and the loop ends when the queue is empty. Any service other than
        // DownloadService is taken to be the notification service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(DownloadNotificationService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private Notification notification(String id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under the hashCode of the download id, so one id always finds
        // that download's latest notification.
        return shadowOf(manager).getNotification(id.hashCode());
    }

    private DownloadInfo row(String id) {
        return new DownloadInfoDao(app).findById(id);
    }

    @Test
    public void systemDownloadStoresItsTaskAndOpensTheInstallerWhenDone() throws Exception {
        t.plugin.initComponents(Robolectric.buildActivity(Activity.class).setup().get());
        String url = t.server.getBaseUrl() + "files/app.apk?channel=1";
        DownloadController.INSTANCE.download("Sample Game", "sample.apk", url);
        // The store is keyed by the url without its query. The request went out with "?channel=1",
        // yet the lookup uses the bare url.
        long id = storedTask(app, t.server.getBaseUrl() + "files/app.apk");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads()).getRequest(id));
        assertEquals(Uri.parse(url), request.getUri());
        File apk = new File(request.getDestination().getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory("Download"), "sample.apk"), apk);

        // Does what DownloadManager would: writes the bytes, marks the request successful, and
        // broadcasts completion with its id.
        Files.write(apk.toPath(), t.server.files.get("app.apk"));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertInstaller(apk);
        // One completion opens the installer exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());

        // With its query dropped this url matches the stored task, and the file is already
        // complete. So nothing new is enqueued: the count stays at two, setUp's request and the
        // first download. The installer opens at once instead.
        DownloadController.INSTANCE.download("Sample Game", "sample.apk", url + "&again=1");
        assertEquals(2, shadowOf(downloads()).getRequestCount());
        assertInstaller(apk);
    }

    @Test
    public void downloadCompleteOfAnotherTaskIsIgnored() {
        // Id 99 is not in the task store, so the broadcast is ignored and no installer opens.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void internalDownloadTakesOverWhenTheSystemOneFails() throws Exception {
        // The system download's task store cannot be opened.
        app.getDatabasePath("TapTapAD.sys.download.db").mkdirs();
        String url = t.server.getBaseUrl() + "files/app.apk";
        DownloadController.INSTANCE.download("Sample Game", "sample.apk", url);
        // Only setUp's request exists, so the system path gave up before reaching DownloadManager.
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        // peek leaves the intent queued so that runStartedServices still runs it.
        Intent start = shadowOf(app).peekNextStartedService();
        DownloadRequest request = (DownloadRequest) start.getSerializableExtra("download_service_intent_extra");
        File apk = new File(Environment.getExternalStoragePublicDirectory("Download"), "sample.apk");
        assertEquals(Arrays.asList("Sample Game", url, apk.getPath()), Arrays.asList(request.title, request.url, request.path));

        // The first run starts the task. waitFor lets the worker thread finish, and the second run
        // handles whatever the finished task started.
        runStartedServices();
        String id = DownloadInfo.generateId(url, apk.getPath());
        waitFor(() -> !DownloadService.tasks.containsKey(id));
        runStartedServices();
        assertArrayEquals(t.server.files.get("app.apk"), Files.readAllBytes(apk.toPath()));
        assertEquals(4, row(id).getState());
        assertEquals("Download completed", notification(id).extras.getString(Notification.EXTRA_TEXT));
        assertInstaller(apk);
    }

    @Test
    public void aFailedDownloadShowsAsFailed() throws Exception {
        String url = t.server.getBaseUrl() + "files/app.apk";
        // With the server stopped the connection fails outright.
        t.server.stop();
        assertFails(url, new File(app.getFilesDir(), "app.apk"));

        // Another process holds the file's lock for longer than the task waits.
        HttpServer server = gatedServer(t.server.files.get("app.apk"), new CountDownLatch(0), true);
        File locked = new File(app.getFilesDir(), "locked.apk");
        File locker = new File(app.getCacheDir(), "Locker.java");
        Files.write(locker.toPath(), ("class Locker { public static void main(String[] a) throws Exception {"
                + " new java.io.RandomAccessFile(a[0], \"rw\").getChannel().lock(); System.out.println(); System.in.read(); } }").getBytes());
        // File locks are held per process, so a separate JVM holds the lock. It prints a line once
        // it has the lock, and reading one byte waits for that line, so the download runs only
        // while the lock is held. The gate of zero lets ranged requests stream without pausing.
        Process holder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", locker.getPath(), locked.getPath()).start();
        try {
            holder.getInputStream().read();
            assertFails("http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk", locked);
        } finally {
            // destroy releases the lock, and finally makes sure it happens even when an assertion
            // fails.
            holder.destroy();
        }
    }

    private void assertFails(String url, File apk) {
        // DownloadStarter goes straight to the internal service, bypassing DownloadManager.
        DownloadStarter.INSTANCE.enqueue(app, "Sample Game", apk.getPath(), url);
        runStartedServices();
        String id = DownloadInfo.generateId(url, apk.getPath());
        waitFor(() -> !DownloadService.tasks.containsKey(id));
        runStartedServices();
        assertEquals(5, row(id).getState());
        assertEquals("Download failed", notification(id).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Serves the content, the whole of it with 200 when it ignores Range; a ranged request from offset 0
     * gets its first 8 KiB, then the rest once the gate opens.
     */
    private static HttpServer gatedServer(byte[] content, CountDownLatch gate, boolean honoursRange) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean ranged = range != null && honoursRange;
            // The digits of the header become the start offset, so "bytes=8192-" gives 8192.
            int from = ranged ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            // The declared length is what remains after the offset: 206 for a ranged reply, 200
            // with offset 0 otherwise.
            exchange.sendResponseHeaders(ranged ? 206 : 200, content.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // Any request that carries Range and starts at 0 (which is always the case when
                // honoursRange is false) gets 8192 bytes and then blocks on the gate. This lets
                // the client record progress and be paused mid-stream. The content must be longer
                // than 8192 bytes.
                if (range != null && from == 0) {
                    out.write(content, 0, 8192);
                    out.flush();
                    gate.await();
                    from = 8192;
                }
                out.write(content, from, content.length - from);
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool keeps one exchange blocked on the gate from holding up the other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private String url;
    private File apk;
    private String id;

    /** Starts an internal download and pauses it from its notification half-way. */
    private void startAndPause(byte[] content, boolean honoursRange) throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = gatedServer(content, gate, honoursRange);
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        // Putting the port in the file name keeps each loop iteration's file separate.
        apk = new File(app.getFilesDir(), "game" + server.getAddress().getPort() + ".apk");
        id = DownloadInfo.generateId(url, apk.getPath());
        DownloadStarter.INSTANCE.enqueue(app, "Game", apk.getPath(), url);
        runStartedServices();
        // Waits until the task exists and has written some bytes, which means the first 8 KiB
        // arrived and the server is now blocked on the gate.
        waitFor(() -> DownloadService.tasks.containsKey(id) && DownloadService.tasks.get(id).info.getDownloadedSize() > 0);
        // The progress broadcast carries the task's info; once runStartedServices has run, a
        // notification with actions exists for the next step.
        app.sendBroadcast(new Intent("taptap.ad.download.broadcast").setPackage(app.getPackageName())
                .putExtra("download-info", DownloadService.tasks.get(id).info));
        runStartedServices();
        // Here the first action pauses, and it is sent while the server is still blocked.
        notification(id).actions[0].actionIntent.send();
        runStartedServices();
        // Opening the gate lets the blocked exchange finish, and the paused task ends.
        gate.countDown();
        waitFor(() -> !DownloadService.tasks.containsKey(id));
        runStartedServices();
        // Leaves a partial file whose length equals the row's downloaded size, the figure a resume
        // starts from.
        assertEquals(3, row(id).getState());
        assertTrue(apk.length() > 0 && apk.length() < content.length);
        assertEquals(apk.length(), row(id).getDownloadedSize());
    }

    @Test
    public void pausedDownloadResumesToTheWholeFile() throws Exception {
        byte[] content = t.server.files.get("app.apk");
        // With Range from where it stopped, and from the start when the server sends the whole file.
        for (boolean honoursRange : new boolean[] {true, false}) {
            startAndPause(content, honoursRange);
            long partial = apk.length();
            DownloadService.tasks.clear();
            // On a paused download the same first action resumes it.
            notification(id).actions[0].actionIntent.send();
            runStartedServices();
            waitFor(() -> row(id).getState() == 4);
            waitFor(() -> !DownloadService.tasks.containsKey(id));
            runStartedServices();
            // The whole file arrives either way. With Range the server sends the remainder.
            // Without it, the 200 reply starts again from 0, and the result still matches byte for
            // byte.
            assertArrayEquals(content, Files.readAllBytes(apk.toPath()));
            assertTrue(partial < content.length);
            assertInstaller(apk);
        }
    }

    @Test
    public void cancelledDownloadLosesFileAndRow() throws Exception {
        startAndPause(t.server.files.get("app.apk"), true);
        // The second action cancels, removing the file, the row and the notification.
        notification(id).actions[1].actionIntent.send();
        runStartedServices();
        assertFalse(apk.exists());
        assertNull(row(id));
        assertNull(notification(id));
    }
}
