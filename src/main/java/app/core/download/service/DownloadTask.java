/*
 * Downloads one URL into a local file so that the download can resume, keeps its progress in a
 * DownloadInfoDao record and reports it through broadcasts sent only to this app's package. The
 * constructor matches the stored record against the file on disk and saves it. run() then resolves
 * a single 302 redirect, reads the content length and locks the file. It asks for the remaining
 * bytes from the saved offset and writes them, saving and broadcasting at most once a second.
 * Other threads stop the transfer by setting the volatile paused and canceled flags, which run()
 * checks after each buffer read.
 */
package app.core.download.service;

import app.core.MonetizeUtils;
import app.core.EvsaNorLog;
import app.download.store.DownloadInfoDao;
import app.log.ErrorReporter;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evsanor.monetize.common.apkdownload.internal.DownloadInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileLock;

public class DownloadTask implements Runnable {

    public DownloadInfo info;
    public Context context;
    public DownloadInfoDao store;

    /**
     * Other threads write these and run() reads them once per read of the stream, so a stop only
     * takes effect after the next read returns.
     */
    public volatile boolean paused = false;
    public volatile boolean canceled = false;

    /**
     * The id comes from url and targetPath, so the same pair picks up the existing record and its
     * saved offset.
     */
    public DownloadTask(Context context, String title, String url, String targetPath) {
        this.context = context;

        store = new DownloadInfoDao(context);
        String id = DownloadInfo.generateId(url, targetPath);
        DownloadInfo stored = store.findById(id);
        if(stored != null) {
            File file = new File(stored.getPath());
            // A file that exists with zero bytes recorded is deleted, and a missing file resets
            // both counters; both cases set state 3. An existing file with a nonzero offset is
            // kept unchanged so that run() can resume it.
            if(file.exists() && stored.getDownloadedSize() == 0) {
                file.delete();
                stored.setState(3);
            }else if(!file.exists()){
                stored.setDownloadedSize(0);
                stored.setSize(0);
                stored.setState(3);
            }
            info = stored;
        } else {
            info = new DownloadInfo();
            info.setId(id);
            info.setUrl(url);
            info.setPath(targetPath);
        }
        // The title is always replaced and the record saved, including for a reused record.
        info.setTitle(title);
        store.save(info);
    }

    /**
     * Only HTTP 302 is followed, and only one hop; any other code returns url unchanged. If an
     * exception is thrown, the value held so far is returned and disconnect is skipped.
     */
    public static String resolveRedirect(String url) {
        HttpURLConnection conn;
        String result = url;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            if(HttpURLConnection.HTTP_MOVED_TEMP == conn.getResponseCode()) {
                String redirectUrl = conn.getHeaderField("Location");
                result = redirectUrl;
                EvsaNorLog.info("Download url redirect to " + redirectUrl);
            }
        } catch (Exception e) {
            return result;
        }
        try {
            conn.disconnect();
        } catch (Exception e) {
        }
        return result;
    }

    public void cancel() {
        // While run() is in state 2 only the flag is set, and the loop deletes the file and the
        // record after its next read. Otherwise both are removed here.
        if(info.getState() == 2) {
            canceled = true;
        } else {
            canceled = true;
            File file = new File(info.getPath());
            if(file.exists()) {
                file.delete();
                info.setState(3);
            }
            store.delete(info.getId());
        }
    }

    public final void sendUpdateBroadcast() {
        // Once a task is canceled it sends no more broadcasts, including the final ones.
        if(canceled){
            return;
        }
        Intent intent = new Intent();
        intent.setAction("taptap.ad.download.broadcast");
        intent.setPackage(context.getPackageName());
        intent.putExtra("download-info", info);
        context.sendBroadcast(intent);
    }

    @Override
    public void run() {
        EvsaNorLog.info(ErrorReporter.newMessage("Download requestRuntimePermission ").append(info.getUrl()).toString());
        // The record is reloaded from the store, so any change saved since construction replaces
        // the in-memory copy.
        info = store.findById(info.getId());
        if (info.getState() == 4) {
            EvsaNorLog.info(ErrorReporter.newMessage("Download complete ").append(info.getUrl()).toString());
            sendUpdateBroadcast();
            return;
        }

        // State 2 is saved before any network work, so cancel() sees that the task is running and
        // defers its cleanup to the loop.
        info.setState(2);
        store.save(info);

        HttpURLConnection conn = null;
        HttpURLConnection statConn = null;

        RandomAccessFile file = null;
        BufferedInputStream stream = null;

        FileLock fileLock = null;

        try {
            String fileUrl = resolveRedirect(info.getUrl());

            statConn = MonetizeUtils.openConnection(fileUrl);
            statConn.setRequestMethod("GET");
            statConn.connect();
            // getContentLength gives -1 when the length is unknown. That value takes the branch
            // below, which deletes the file and the record without a broadcast.
            long size = statConn.getContentLength();
            statConn.disconnect();
            statConn = null;

            File fileObj = new File(info.getPath());
            if (size <= 0) {
                if (fileObj.exists()) {
                    fileObj.delete();
                }
                store.delete(info.getId());
                EvsaNorLog.error("Download Error zero file length" + info.getUrl());
                return;
            }
            info.setSize(size);
            // In "rwd" mode each write of file content goes synchronously to storage.
            file = new RandomAccessFile(fileObj, "rwd");


            // acquire the file lock, sleeping between attempts while it is held elsewhere;
            // still not getting it once the retries are used up is a timeout
            int tries = 3;
            // With tries starting at 3 this makes four tryLock attempts with 500 ms sleeps between
            // them, about 1.5 s, before failing with state 5.
            while (true) {
                fileLock = file.getChannel().tryLock();
                if (fileLock != null) {
                    break;
                }
                if (tries == 0) {
                    EvsaNorLog.error("Wait download task timeout " + info.getUrl());
                    info.setState(5);
                    store.save(info);
                    sendUpdateBroadcast();
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    EvsaNorLog.error("Wait download task Error " + info.getUrl() + " " + e.getMessage());
                    return;
                }
                tries -= 1;
            }

            conn = MonetizeUtils.openConnection(fileUrl);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // For example, a saved offset of 4096 sends "bytes=4096-". A 200 reply means the
            // server ignored the range and is sending the whole body, so the offset resets to 0
            // and writing starts at the beginning of the file.
            conn.setRequestProperty("Range", "bytes=" + info.getDownloadedSize() + "-");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                info.setDownloadedSize(0);
            }
            stream = new BufferedInputStream(conn.getInputStream());

            file.seek(info.getDownloadedSize());
            byte[] bytes = new byte[1024 * 8];
            int len = -1;
            long uiUpdateTime = SystemClock.uptimeMillis();
            while ((len = stream.read(bytes)) != -1) {
                // The cancel check runs after a read but before its write, so the chunk just read
                // is dropped.
                if (canceled) {
                    EvsaNorLog.info("Download cancel");
                    if (fileObj.exists()) {
                        fileObj.delete();
                        info.setState(3);
                    }
                    store.delete(info.getId());
                    return;
                }

                // Pause
                if (paused) {
                    EvsaNorLog.info("Download paused");
                    info.setState(3);
                    paused = false;
                    store.save(info);
                    sendUpdateBroadcast();
                    return;
                }

                file.write(bytes, 0, len);

                // The offset rises with every chunk but is only saved every second. After a crash
                // the download resumes from the last saved offset and rewrites the bytes after it
                // in place.
                long downSize = info.getDownloadedSize() + len;
                info.setDownloadedSize(downSize);
                info.setState(2);
                EvsaNorLog.info("Downloading task:" + fileUrl + " " + info.getDownloadedSize()+"/"+info.getSize());

                // This throttles saves and broadcasts to at most one per 1000 ms of uptime.
                if ((SystemClock.uptimeMillis() - uiUpdateTime) >= 1000) {
                    uiUpdateTime = SystemClock.uptimeMillis();
                    store.save(info);
                    sendUpdateBroadcast();
                    EvsaNorLog.debug("Downloading " + info.getDownloadedSize() + "/" + info.getSize());
                }
            }
            // State 4 is set when the stream ends, without comparing the downloaded size to the
            // expected size.
            info.setState(4);
            store.save(info);
            sendUpdateBroadcast();
        } catch (Exception ex) {
            // Network, file and locking failures all end here as state 5, and the offset reached
            // is saved so a later run can resume.
            EvsaNorLog.error("Download Error "+ex.getMessage());
            info.setState(5);
            store.save(info);
            sendUpdateBroadcast();
        } finally {
            MonetizeUtils.closeQuietly(file);
            MonetizeUtils.closeQuietly(stream);

            if (conn != null) {
                conn.disconnect();
            }
            if (statConn != null) {
                statConn.disconnect();
            }

            // always release lock if we have one
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                }
            }
        }
    }
}
