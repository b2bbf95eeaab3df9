/*
 * Self-reposting ticker. While running is true, each run schedules itself again 500 ms later and
 * then passes the elapsed whole seconds to the listener, which must be a RewardedVideoDialog.
 * Clearing running ends the chain at the next tick.
 */
package app.rewarded;

import android.os.Handler;

import app.log.ErrorReporter;

public class CountdownRunnable implements Runnable {
    public final Handler handler;
    public final TickListener listener;

    public volatile boolean running;
    public int elapsedMillis;

    public CountdownRunnable(Handler handler, TickListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }

        // Rescheduling comes before the update, so an exception thrown by updateCountdown is
        // logged and the ticks keep coming.
        handler.postDelayed(this, 500);

        elapsedMillis += 500;
        try {
            ((RewardedVideoDialog) listener).updateCountdown(elapsedMillis / 1000);
        } catch (Exception ex) {
            ErrorReporter.logException(ex, ErrorReporter.newMessage("Rewarded video countdown runnable error "));
        }
    }

    public interface TickListener {
    }
}
