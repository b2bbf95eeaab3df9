/*
 * Binds to the advertising-id service, makes one blocking binder call that returns the id as a
 * string, and unbinds whatever the outcome.
 */
package app.ids;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Asks the system's advertising-id service for the advertising id. It blocks, so it must not run
 * on the main thread, and it fails where the service is absent.
 */
public final class AdIdFetcher {
	public static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
	public static final String SERVICE_PACKAGE = "com.google.android.gms";
	public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public final Context context;

	public AdIdFetcher(Context context) {
		this.context = context;
	}

	public String fetch() throws IOException, RemoteException {
		Intent intent = new Intent(ACTION);
		intent.setPackage(SERVICE_PACKAGE);
		// Checked before binding so a device without the service fails at once with an
		// IOException.
		if (context.getPackageManager().resolveService(intent, 0) == null) {
			throw new IOException("No advertising id service on this device");
		}
		ServiceWaiter waiter = new ServiceWaiter(this);
		// False means no binding was made, so there is nothing to unbind.
		if (!context.bindService(intent, waiter, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Advertising id service cannot be bound");
		}
		try {
			IBinder binder = waiter.awaitBinder();
			if (binder == null) {
				throw new IOException("Advertising id service did not connect");
			}
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(DESCRIPTOR);
				binder.transact(1, data, reply, 0);
				// Rethrows an exception the service reported before the reply's string is read.
				reply.readException();
				return reply.readString();
			} finally {
				reply.recycle();
				data.recycle();
			}
		} finally {
			// Runs after every successful bind, whether the call returned or threw.
			context.unbindService(waiter);
		}
	}
}
