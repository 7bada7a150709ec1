/*
 * Holds one recognised or typed note: the constructor takes a unique timestamp from a shared
 * counter and splits the result list into text and alternatives, and NoteStore serialises lists of
 * these notes.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A note: the recogniser's first result is its text, the others are its alternatives. Its
 * timestamp is its creation time in ms and identifies it.
 */
public class Note implements Serializable {

    /**
     * Static, so it is not serialised and starts at zero in each process, where the wall clock
     * then decides the first timestamp.
     */
    private static long lastTimestamp;

    /**
     * Package-private so that NoteStore can replace the text in place.
     */
    String text;
    private String[] alternatives = new String[0];
    private final long timestamp;

    /**
     * @param results the recogniser's results, best first; null for a note typed by hand.
     */
    public Note(ArrayList<String> results) {
        // Two notes made within one millisecond still get distinct timestamps.
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        timestamp = lastTimestamp;
        // A null or empty list leaves the text null and the alternatives empty.
        if (results != null && !results.isEmpty()) {
            text = results.get(0);
            // For ["a","b","c"] the text is "a" and the alternatives are ["b","c"].
            alternatives = results.subList(1, results.size()).toArray(new String[0]);
        }
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDateText() {
        return DateFormat.getDateTimeInstance().format(new Date(timestamp));
    }

    public String[] getAlternatives() {
        return alternatives;
    }

    void setAlternatives(String[] alternatives) {
        this.alternatives = alternatives;
    }
}
