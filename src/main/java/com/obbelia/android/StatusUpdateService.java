/*
 * A started service; each start command does its work on a new background thread.
 */
package com.obbelia.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.MessageStore;

/**
 * Follows the pending messages after the payment screen is gone: each start asks the server once
 * for every pending message's status, tells the app of changes, then stops.
 */
public class StatusUpdateService extends Service {

	public static void start(Context context) {
		context.startService(new Intent(context, StatusUpdateService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread("obbelia-status") {
			@Override
			public void run() {
				MessageStore store = new MessageStore(StatusUpdateService.this);
				// The store is refreshed before the pending messages are read, so this pass sees
				// the current saved state.
				store.refresh();
				DatabaseManager dm = DatabaseManager.getInstance(StatusUpdateService.this);
				SQLiteDatabase db = dm.getDatabase();
				// The database is closed in finally. stopSelf then uses this start's id, so a
				// newer start keeps the service running.
				try {
					for (BillingMessage m : store.getPending()) {
						int before = m.getStatus();
						// Publishes only when the update succeeded and the status changed, such as
						// pending 1 to billed 2; a failed or unchanged update stays silent.
						if (new MessageUpdater(StatusUpdateService.this, db).update(m) && m.getStatus() != before)
							m.publish(StatusUpdateService.this);
					}
				} finally {
					dm.close();
				}
				stopSelf(startId);
			}
		}.start();
		// Not sticky: if the process is killed, the service does not restart until start is called
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
