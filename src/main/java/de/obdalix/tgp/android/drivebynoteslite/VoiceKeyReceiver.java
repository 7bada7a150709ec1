package de.obdalix.tgp.android.drivebynoteslite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that starts voice recognition when the screen is turned on,
 * stops it when the screen is turned off and logs volume changes.
 */

public class VoiceKeyReceiver extends BroadcastReceiver {

    Context context;
    SpeechListener speechListener;

    /**
     * Each receiver creates its own SpeechListener. The owner must call destroyRecognizer to
     * release it.
     */
    public VoiceKeyReceiver(Context ctx) {

        this.context = ctx;

        // create new speech listener
        speechListener = new SpeechListener(ctx);

    }

    public void destroyRecognizer() {
        // release any recording components
        if (speechListener != null) {
            AppSettings.log('i', "[BroadcastReceiver]", "Destroying my voice recognizer.");
            speechListener.releaseRecognizer();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        AppSettings.log('d', "[BroadcastReceiver]", "VolKeyBC -> onreceive -> " + intent.getAction());

        // Screen on starts recognition and screen off stops it. Other actions only log.
        if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            AppSettings.log('i', "[BroadcastReceiver]", "Screen ON");

            speechListener.startRecognition();
        } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            AppSettings.log('i', "[BroadcastReceiver]", "Screen OFF");
            speechListener.stopRecognition();
        }

        // This is a separate check from the screen actions and only logs.
        if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
            AppSettings.log('d', "[BroadcastReceiver]", "Volume button pressed.");
        }
    }

}
