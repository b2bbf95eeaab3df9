/*
 * Relays download-control broadcasts to DownloadNotificationService. It takes an intent that
 * carries a serialized DownloadInfo under "download-info" and one of four recognised actions: the
 * general download broadcast, or pause, resume or cancel from a notification click. It then starts
 * the service with the same action and puts the info under the service's own extra key. Any
 * exception is reported and swallowed, so a bad broadcast does not end in a crash.
 */
package app.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.ErrorReporter;

import com.evsanor.monetize.common.apkdownload.internal.DownloadInfo;
import com.evsanor.monetize.common.apkdownload.internal.service.DownloadNotificationService;

public class DownloadInfoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || intent.getAction() == null) {
            return;
        }
        try {
            // The cast throws ClassCastException if the extra holds another Serializable type; the
            // catch below handles it.
            DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("download-info");
            if (downloadInfo == null) {
                return;
            }
            // Other actions are dropped silently, even when the intent carries valid info.
            if (intent.getAction().equals("taptap.ad.download.broadcast") ||
                    intent.getAction().equals("taptap.ad.download.notification.click.pause") ||
                    intent.getAction().equals("taptap.ad.download.notification.click.resume") ||
                    intent.getAction().equals("taptap.ad.download.notification.click.cancel")
            ) {
                String action = intent.getAction();

                Intent targetIntent = new Intent(context, DownloadNotificationService.class);
                targetIntent.setAction(action);
                targetIntent.putExtra("taptap.ad.download.internal.extra.info", downloadInfo);
                context.startService(targetIntent);
            }
        } catch (Exception e) {
            ErrorReporter.logException(e, ErrorReporter.newMessage("Handle download broadcast error "));
        }
    }
}
