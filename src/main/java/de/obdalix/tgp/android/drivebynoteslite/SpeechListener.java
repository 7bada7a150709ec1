/*
 * startRecognition creates the recognizer once and starts free-form listening. onResults stores
 * the result list as a note unless five notes are already stored, then vibrates if that setting is
 * on and refreshes the shown list. stopRecognition ends listening but keeps the recognizer, while
 * releaseRecognizer destroys it, so the next start makes a new one; the other callbacks do
 * nothing.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Records notes with the phone's speech recogniser: each result becomes a new note while the Lite
 * limit of five notes is not reached.
 */
public class SpeechListener implements RecognitionListener {

    /**
     * The note list on stage, refreshed after a note is stored; null when none is shown.
     */
    private static NoteListFragment uiCallback;

    private final Context context;
    /**
     * Created lazily and kept between recordings; null again after release.
     */
    private SpeechRecognizer recognizer;

    public SpeechListener(Context context) {
        this.context = context;
    }

    public static void setUiCallback(NoteListFragment fragment) {
        uiCallback = fragment;
    }

    public void startRecognition() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizer.startListening(intent);
    }

    public void stopRecognition() {
        if (recognizer != null) {
            recognizer.stopListening();
        }
    }

    public void releaseRecognizer() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    @Override
    public void onResults(Bundle results) {
        // A bundle without recognition results, or with an empty list, stores nothing.
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (texts == null || texts.isEmpty()) {
            return;
        }
        // The count is read from the file each time: with five notes stored, a sixth result is
        // dropped and the upgrade dialog is scheduled instead.
        if (NoteStore.getInstance().getNoteCount(context) >= 5) {
            DriveByNoteMainActivity.scheduleUpgradeDialog();
            return;
        }
        // The new Note makes the first result its text and the rest its alternatives.
        NoteStore.getInstance().addNote(context, new Note(texts));
        if (AppSettings.getInstance().isUseVibrationFeedback()) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        }
        // Skipped when no list is registered.
        if (uiCallback != null) {
            uiCallback.refreshList();
        }
    }

    @Override
    public void onError(int error) {
        // Errors are only logged; nothing is retried.
        AppSettings.log('w', "SL", "Recognition error " + error);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
