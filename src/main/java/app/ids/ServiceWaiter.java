package app.ids;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Waits until a bound {@code ServiceConnection}'s {@code onServiceConnected} method is called.
 */
public final class ServiceWaiter implements ServiceConnection {

	/**
	 * Capacity 1: a second onServiceConnected blocks in put until the first binder is taken.
	 */
	public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>(1);

	public boolean awaited = false;

	public ServiceWaiter(AdIdFetcher fetcher) {
	}

	/**
	 * Call this method up to once to block until the associated {@code ServiceConnection} is
	 * connected and then return its {@code IBinder}.
	 *
	 * @return whichever {@code IBinder} is passed to the {@code ServiceConnection}'s {@code
	 * onServiceConnected} method
	 * @throws IllegalStateException if called more than once
	 */
	public IBinder awaitBinder() {
		// The guard makes a second call fail, even if the first call timed out.
		synchronized (this) {
			if (awaited) {
				throw new IllegalStateException();
			}
			awaited = true;
		}

		try {
			// Returns null if no binder arrives within 10 seconds, or if the wait is interrupted.
			return binderQueue.poll(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		try {
			binderQueue.put(service);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		//noop
	}
}
