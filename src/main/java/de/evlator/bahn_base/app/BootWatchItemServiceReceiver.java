/*
 * Re-runs the watch item refresh whenever this receiver gets a broadcast, whatever its action, so
 * watch item alarms are scheduled again.
 */
package de.evlator.bahn_base.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evlator.model.session.WatchItemManager;

public class BootWatchItemServiceReceiver extends BroadcastReceiver {

    public BootWatchItemServiceReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
    		WatchItemManager.refreshWatchItems(context);
    }
}
