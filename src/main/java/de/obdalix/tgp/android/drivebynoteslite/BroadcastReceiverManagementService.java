/*
 * While it exists, keeps a VoiceKeyReceiver registered for screen-on, screen-off and volume-change
 * broadcasts, and records that in a static flag that other code can poll.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Background service that keeps a VoiceKeyReceiver registered while it runs, so that turning the
 * screen on records a note.
 */
public class BroadcastReceiverManagementService extends Service {

    /**
     * True from the end of onCreate until onDestroy; being static, it can be read without a
     * connection to the service.
     */
    private static boolean running = false;

    private VoiceKeyReceiver voiceKeyReceiver;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.setAppContext(this);
        voiceKeyReceiver = new VoiceKeyReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The volume-change action is given as a plain string and is added to the same filter as
        // the screen actions.
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(voiceKeyReceiver, filter);
        running = true;
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before its recognizer is released, so no broadcast reaches
        // it afterwards.
        unregisterReceiver(voiceKeyReceiver);
        voiceKeyReceiver.destroyRecognizer();
        running = false;
        super.onDestroy();
    }
}
