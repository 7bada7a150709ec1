/*
 * Most public methods reload the whole list from the file, change it, then sort it and rewrite the
 * whole file, so the in-memory list mirrors the last read. A missing file gives an empty list, and
 * an unreadable one is logged and also treated as empty. Notes are matched by timestamp rather
 * than by object, because each reload makes new Note objects.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Keeps the notes across restarts in a file of the app's private storage, ordered by timestamp,
 * oldest first. loadNotes reads the file; toList hands out a copy of what was read.
 */
public class NoteStore {

    private static final String FILE_NAME = "notes";
    private static final NoteStore instance = new NoteStore();

    private ArrayList<Note> notes = new ArrayList<>();

    public static NoteStore getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public NoteStore loadNotes(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME))) {
            // Replaces the list object, so Note references taken before this call no longer belong
            // to it.
            notes = (ArrayList<Note>) in.readObject();
        } catch (FileNotFoundException e) {
            // No file yet, as on first use, simply means no notes.
            notes = new ArrayList<>();
        } catch (IOException | ClassNotFoundException e) {
            AppSettings.log('e', "NS", "Could not read the notes: " + e);
            notes = new ArrayList<>();
        }
        return this;
    }

    public ArrayList<Note> toList() {
        return new ArrayList<>(notes);
    }

    private void save(Context context) {
        // Sorting before each write keeps the file oldest first, even when a note is put back with
        // an older timestamp.
        notes.sort(Comparator.comparingLong(Note::getTimestamp));
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE))) {
            out.writeObject(notes);
        } catch (IOException e) {
            AppSettings.log('e', "NS", "Could not save the notes: " + e);
        }
    }

    private Note find(long timestamp) {
        for (Note note : notes) {
            if (note.getTimestamp() == timestamp) {
                return note;
            }
        }
        return null;
    }

    public int getNoteCount(Context context) {
        return loadNotes(context).notes.size();
    }

    public String getEntireText(Context context) {
        StringBuilder text = new StringBuilder();
        for (Note note : loadNotes(context).notes) {
            // Each text ends with a newline, so the notes "one" and "two" give "one\ntwo\n".
            text.append(note.getText()).append('\n');
        }
        return text.toString();
    }

    public void clearNotes(Context context) {
        // Does not read the file first; the empty list is written over it.
        notes = new ArrayList<>();
        save(context);
    }

    public void addNote(Context context, Note note) {
        loadNotes(context).notes.add(note);
        save(context);
    }

    public void deleteNote(Context context, Note note) {
        // The caller's note comes from an earlier load, so it is looked up again by timestamp in
        // the fresh list.
        loadNotes(context).notes.remove(find(note.getTimestamp()));
        save(context);
    }

    /**
     * Sets the text of the note with this timestamp; the edited note keeps no alternatives.
     */
    public void saveNoteText(Context context, long timestamp, String text) {
        Note note = loadNotes(context).find(timestamp);
        if (note != null) {
            note.text = text;
            note.setAlternatives(new String[0]);
            save(context);
        }
    }

    /**
     * An index of 0 or more makes that alternative the note's text; -1 removes all alternatives.
     */
    public void applyAlternative(Context context, Note note, int index) {
        Note stored = loadNotes(context).find(note.getTimestamp());
        if (stored != null) {
            if (index >= 0) {
                // The alternatives are kept, and index must be below their count or the array
                // access throws.
                stored.text = stored.getAlternatives()[index];
            } else {
                stored.setAlternatives(new String[0]);
            }
            save(context);
        }
    }
}
