/*
 * Edits one note's text: onCreate fills the text field from the caller's intent extras and keeps
 * the timestamp and highlight position. editingConfirmed sends the edited text back under the same
 * extra keys, with those two values unchanged and RESULT_OK, so the caller can match the result to
 * its note. editingCancelled returns RESULT_CANCELED with no data.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * An activity that edits a note.
 */
public class EditNoteActivity extends Activity {

    private EditText noteEditText;
    /**
     * Passed back unchanged; 0 when the caller sent no timestamp.
     */
    private long timestamp;
    /**
     * Passed back unchanged; -1 when the caller sent none.
     */
    private int highlightPosition;

    public void editingCancelled(View view) {
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    public void editingConfirmed(View view) {
        Intent data = new Intent();
        String new_note = noteEditText.getText().toString();
        AppSettings.log('v', "NLVA", "Confirmed: new=" + noteEditText.getText() + " time=" + this.timestamp + " highlight=" + this.highlightPosition);
        data.putExtra("current_note_text", new_note);
        data.putExtra("note_timestamp", this.timestamp);
        data.putExtra("highlight_item_pos", this.highlightPosition);
        this.setResult(Activity.RESULT_OK, data);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);
        this.noteEditText = (EditText) findViewById(R.id.id_note_edit_edittext);

        Intent my_intent = getIntent();
        noteEditText.setText(my_intent.getStringExtra("current_note_text"));
        this.timestamp = my_intent.getLongExtra("note_timestamp", 0);
        this.highlightPosition = my_intent.getIntExtra("highlight_item_pos", -1);

        // show keyboard at start
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Puts the cursor after the last character, so typing continues the existing text.
        noteEditText.setSelection(noteEditText.getText().length());

    }
}
