/*
 * On the boot-completed broadcast, and only when the start-after-boot setting is on, starts the
 * voice service and shows its ongoing notification.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the voice service after boot when "start automatically" is on.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set first, because the setting read on the next line needs the context.
        AppSettings.setAppContext(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && AppSettings.getInstance().isStartAfterBoot()) {
            context.startService(new Intent(context, BroadcastReceiverManagementService.class));
            NotificationHelper.getInstance().showNotification(context);
        }
    }
}
