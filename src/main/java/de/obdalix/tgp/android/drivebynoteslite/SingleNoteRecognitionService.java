/*
 * Runs voice recognition once per start request. onCreate sets the app context and builds a
 * SpeechListener on this service. Each onStartCommand starts recognition on that listener and
 * shows a speak-now toast, and onDestroy releases its recognizer. Binding is not supported, since
 * onBind returns null.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class SingleNoteRecognitionService extends Service {

    SpeechListener speechListener;

    public SingleNoteRecognitionService() {
        AppSettings.log('d', "SNRS", "Entered constructor. Doing nothing");
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // code to execute when the service is first created
        AppSettings.log('d', "SNRS", "Entered onCreate(). Create VR object.");
        AppSettings.setAppContext(this);
        speechListener = new SpeechListener(this);
    }

    @Override
    public void onDestroy() {
        AppSettings.log('d', "BRMS", "Entered onDestroy. Destroying voice recogger.");
        speechListener.releaseRecognizer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AppSettings.log('d', "SNRS", "Entered onStartCommand(). Do the recogging ...");

        // start recognition
        speechListener.startRecognition();
        Toast.makeText(this, R.string.str_speak_now, Toast.LENGTH_SHORT).show();

        // If the process is killed, the system does not recreate the service to listen again.
        return START_NOT_STICKY;
    }
}
