package de.obdalix.tgp.android.drivebynoteslite;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that contains a list view with the user's notes.
 */
public class NoteListFragment extends Fragment {

    ListView listView;
    ArrayList<Note> notes;

    private GestureDetector gestureDetector;
    private RowTouchListener touchListener;

    /**
     * -1 means no row is expanded. setSelectedPosition also accepts -2.
     */
    int selectedPosition = -1;          // This is for the item, which shall be "detailed" now.

    /**
     * Only the most recent deletion is kept, so a second delete before undo overwrites it.
     */
    Note removedNote;                   // These helper variables are used when a note has been removed
    int removedPosition;                // to display an 'undo'-snackbar.


    /**
     * Create a sample note and store it.
     */
    private void loadSampleNotes() {
        notes = new ArrayList<>();

        ArrayList<String> sampleResults;
        sampleResults = new ArrayList<>();
        sampleResults.add(getString(R.string.str_sample_note_part_1)
                + getString(R.string.str_sample_note_part_2)
                + getString(R.string.str_sample_note_part_3));
        sampleResults.add(getString(R.string.str_sample_note_alternative_1_part_1)
                + getString(R.string.str_sample_note_alternative_1_part_2));
        sampleResults.add(getString(R.string.str_sample_note_alternative_2));
        Note note = new Note(sampleResults);

        notes.add(note);
        NoteStore.getInstance().addNote(getActivity(), note);
    }

    private void showUndoSnackbar() {
        Snackbar.make(getView(), getString(R.string.str_note_has_been_deleted), Snackbar.LENGTH_LONG)
                .setDuration(0).setAction(R.string.str_snackbar_action_UNDO, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undoRemoveNote();
            }
        }).show();
    }

    /**
     * Refresh the whole list of notes.
     */
    void refreshList() {
        if (listView != null) {
            // Keeps the first visible row, so replacing the adapter does not jump the list back to
            // the top.
            int index = 0;
            if (listView.getAdapter() != null) {
                index = listView.getFirstVisiblePosition();
            }
            // Skipped while detached, when getActivity() returns null.
            if (getActivity() != null) {
                // Notes are reloaded from the store on every refresh. Positions therefore always
                // index the stored order, and a new adapter is needed because it fixes the
                // selection at construction.
                notes = NoteStore.getInstance().loadNotes(getActivity()).toList();
                NoteListAdapter adapter = new NoteListAdapter(getActivity(),
                        R.id.textView_noteDate, notes, selectedPosition);
                listView.setAdapter(adapter);
                listView.setSelection(index);
            }
        }
    }

    /**
     * Delete the note at the given position.
     *
     * @param position the note's row position inside the
     *                 list from which the row has been removed.
     */
    public void removeNote(int position) {
        // Out-of-range positions are ignored, including -1 from pointToPosition when a fling
        // starts outside any row.
        if (position >= 0 && position < notes.size()) {
            // Get the removed note and the position of the deleted note — just in case the user uses "UNDO".
            removedNote = notes.get(position);
            removedPosition = position;
            // Remove the note and refresh the whole list.
            NoteStore.getInstance().deleteNote(getActivity(), notes.get(position));
            notes.remove(position);
            // Keeps the expanded row on the same note: deleting it collapses the list, and
            // deleting an earlier row shifts the index down, e.g. selected 5, delete 2 gives 4.
            if (selectedPosition == position)
                selectedPosition = -1; // remove "selected-activity" info
            if (selectedPosition > position)
                selectedPosition--;
            AppSettings.log('v', "LVA", "removed at pos "
                    + position + ". list has now " + notes.size() + " entries");

            // Reloads from the store, replacing the local list just edited.
            refreshList();

            // Display 'undo' snackbar.
            showUndoSnackbar();
        }
    }

    /**
     * Apply an alternative choice to the note at the given position.
     *
     * @param position          the position of the affected entry.
     * @param alternativeIndex  the index of the selected alternative.
     */
    public void applyAlternative(int position, int alternativeIndex) {
        if (position >= 0 && position < notes.size()) {
            NoteStore.getInstance().applyAlternative(getActivity(), notes.get(position), alternativeIndex);
            refreshList();
        } else {
            // Invalid positions are only logged; nothing is applied.
            AppSettings.log('v', "LVA", "Error: Position " + position + " does not exist in list.");
        }
    }

    /**
     * Update the note's text that has a timestamp of <i>originalTimestamp</i>.
     *
     * @param originalTimestamp the note's id.
     * @param newNote           the new values.
     */
    public void updateNote(long originalTimestamp, String newNote) {
        // The list is not refreshed here; the new text shows on the next refreshList, e.g. in
        // onResume.
        NoteStore.getInstance().saveNoteText(getActivity(), originalTimestamp, newNote);
    }

    /**
     * Display a snack bar below the note list view informing the user that the maximum
     * number of notes for the Lite version has been reached and allowing the user to
     * navigate to the Play Store.
     */
    public void showUpgradeSnackbar() {
        // setDuration(6000) overrides LENGTH_LONG and keeps the bar up for 6 seconds.
        Snackbar.make(getView(), R.string.str_lite_snackbar_max_number_of_notes,
                Snackbar.LENGTH_LONG).setDuration(6000).setAction(R.string.str_lite_snackbar_upgrade, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "market://details?id=com.example.drivebynotes";
                Intent i = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url));
                PackageManager packageManager = getActivity().getPackageManager();
                // Starts the intent only if some activity can handle it; without a handler,
                // startActivity would throw ActivityNotFoundException.
                List activities = packageManager.queryIntentActivities(i, 0);
                if (activities.size() > 0) {
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), R.string.str_connection_to_play_store_unavailable,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).show();
    }

    /**
     *
     * @param position -2 means the last item should be focused
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // -2 resolves to the current item count, one past the last current row. If listView is
        // still null, -2 is stored unchanged.
        if ((position == -2) && (listView != null)) {
            selectedPosition = listView.getAdapter().getCount();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the expanded row after recreation; the key must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
            selectedPosition = savedInstanceState.getInt("frag_state_key_detailed_list_item", -1);

        // getView() is non-null here because onCreateView already returned the inflated layout.
        listView = (ListView) getView().findViewById(R.id.list);

        /* Enable gesture detection (needed e.g. to delete notes by swiping the list item to the right). */
        gestureDetector = new GestureDetector(getActivity(), new NoteGestureListener());
        touchListener = new RowTouchListener();

        // The touch listener always returns false, so the list still scrolls and receives item
        // clicks.
        listView.setOnTouchListener(touchListener);

        // Add sample data or actual data.
        if (AppSettings.getInstance().consumeFirstUsage()) {
            loadSampleNotes();
        } else {
            refreshList();
        }

        // Show a "detailed" entry when the user has selected a note.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppSettings.log('v', "CLA", "Item has been selected.");
                // Only one row is expanded at a time: tapping it again collapses it, and tapping
                // another moves the expansion.
                if (selectedPosition == position) {
                    selectedPosition = -1; // no item selected anymore; show collapsed
                } else {
                    selectedPosition = position;
                }
                refreshList();
            }
        });

        // The upgrade hint appears once 5 or more notes are stored.
        if (NoteStore.getInstance().getNoteCount(getActivity()) >= 5) {
            showUpgradeSnackbar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppSettings.log('v',"NLF", "I am in onCreateView of NFL.");

        // Inflate the layout for this fragment.
        return inflater.inflate(R.layout.fragment_note_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up changes made while the fragment was not visible, e.g. from the edit screen.
        refreshList();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the current selected position.
        savedInstanceState.putInt("frag_state_key_detailed_list_item", selectedPosition);
    }

    public void undoRemoveNote() {
        // A note has been removed and the user clicked 'undo' on the snackbar that appeared below the list.
        // So add the removed note again and select its former position.
        NoteStore.getInstance().addNote(getActivity(), removedNote);
        // Expands the row at the deleted note's former index after the refresh.
        selectedPosition = removedPosition;
        refreshList();
    }

    /**
     * Just a helper class for touch-events.
     */
    class RowTouchListener implements View.OnTouchListener {

        private Point touchStart = new Point(0, 0);
        private int recentPosition = -1;

        /**
         * This method is run to reset the layout of one of the list items to its default settings.<br />
         * This is necessary e.g. if the user has started swiping the list item to the right (which means
         * the colour of that item starts to change, indicating that the item will be deleted), but then
         * stopped the gesture (moving the list item back to its default position).
         *
         * @param position the position of the list item that is to be restored (only logged; the
         *                 recently touched item is restored).
         */
        private void resetRowColor(final int position) {
            // Moving the start far away makes the next non-down event exceed the vertical limit.
            // An aborted swipe therefore cannot resume until a new ACTION_DOWN.
            touchStart.set(-100, -100);
            final int firstVisiblePosition = listView.getFirstVisiblePosition();
            AppSettings.log('v', "MFL", "skip POS " + position + " 1stVisPOS " + firstVisiblePosition);
            // Child index equals adapter position minus first visible position; getChildAt returns
            // null for rows scrolled off screen, which are skipped.
            final LinearLayout ll = (LinearLayout) listView.getChildAt(recentPosition - firstVisiblePosition);
            if (ll != null) {
                Context context = getActivity();
                final int secondaryColor = ContextCompat.getColor(context, R.color.colorSecondary);
                int red = Color.red(secondaryColor);
                int green = Color.green(secondaryColor);
                int blue = Color.blue(secondaryColor);

                // Special treatment for the 'detailed' items.
                if (ll.getId() == R.id.id_lin_layout_detailed) {
                    final int secondaryColorDetailed = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                    red = Color.red(secondaryColorDetailed);
                    green = Color.green(secondaryColorDetailed);
                    blue = Color.blue(secondaryColorDetailed);
                }

                ll.setBackgroundColor(Color.rgb(red, green, blue));
                final Space space = (Space) ll.findViewById(R.id.variableSpace);
                LinearLayout.LayoutParams params;
                // Collapses the spacer to zero width, keeping its height, so the row content
                // returns to its resting place.
                params = new LinearLayout.LayoutParams(0, space.getHeight());
                space.setLayoutParams(params);
                ll.invalidate();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // pointToPosition gives -1 outside any row, making the child index negative, so
            // getChildAt returns null.
            final int newPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
            final int firstVisiblePosition = listView.getFirstVisiblePosition();
            AppSettings.log('v', "MFL", "onTouch POS " + newPosition + " 1stVisPOS " + firstVisiblePosition + " recentPOS " + recentPosition);

            LinearLayout ll = (LinearLayout) listView.getChildAt(newPosition - firstVisiblePosition);

            if (ll == null) {
                resetRowColor(recentPosition);
                return false;
            }

            AppSettings.log('v', "MFL", "i am in ontouch. ll  width=" + ll.getWidth() + " height="
                    + ll.getHeight() + " recent:" + touchStart);

            // Vertical drift beyond 75% of the row height aborts the swipe: for a 100 px row, more
            // than 75 px.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                final double diffY = Math.abs((double) event.getY() - touchStart.y);
                if (diffY > 0.75 * ll.getHeight()) {
                    // The finger has moved too far in 'vertical' direction. Abort swipe action,
                    // and the detector's pending long press with it.
                    resetRowColor(recentPosition);
                    gestureDetector.onTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(), MotionEvent.ACTION_CANCEL, event.getX(), event.getY(), 0));
                    return false;
                }
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart.set((int) event.getX(), (int) event.getY());
                    recentPosition = newPosition;
                    break;
                case MotionEvent.ACTION_UP:
                    resetRowColor(recentPosition);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving onto another row resets the previous row instead of carrying the
                    // swipe over.
                    if (newPosition != recentPosition) {
                        // It seems like the finger has jumped from one item to another. reset values.
                        resetRowColor(recentPosition);
                        recentPosition = newPosition;
                        return false;
                    }
                    final double diffX = Math.abs((double) event.getX() - touchStart.x);
                    // The fraction of the row width covered so far; it drives the colour fade.
                    final double factor = diffX / ll.getWidth();

                    final Space space = (Space) ll.findViewById(R.id.variableSpace);

                    final int spacV = (int) ((double) event.getX() - touchStart.x);
                    Context context = getActivity();
                    final int secondaryColor = ContextCompat.getColor(context, R.color.colorSecondary);
                    final int red = Color.red(secondaryColor);
                    final int green = Color.green(secondaryColor);
                    final int blue = Color.blue(secondaryColor);
                    // Each channel moves toward white by 90% of the covered fraction. With red 100
                    // and factor 0.5: 100 + (int)(156 * 0.5 * 0.9) = 170. For factor ≤ 1 the
                    // result stays ≤ 255.
                    int vr = red + (int) ((256 - red) * factor * 0.9);
                    int vg = green + (int) ((256 - green) * factor * 0.9);
                    int vb = blue + (int) ((256 - blue) * factor * 0.9);

                    // Special treatment for the 'detailed' items.
                    if (ll.getId() == R.id.id_lin_layout_detailed) {
                        final int secondaryColorDetailed = ContextCompat.getColor(context, R.color.colorPrimaryDark);
                        final int redDetailed = Color.red(secondaryColorDetailed);
                        final int greenDetailed = Color.green(secondaryColorDetailed);
                        final int blueDetailed = Color.blue(secondaryColorDetailed);
                        vr = redDetailed + (int) ((256 - redDetailed) * factor * 0.9);
                        vg = greenDetailed + (int) ((256 - greenDetailed) * factor * 0.9);
                        vb = blueDetailed + (int) ((256 - blueDetailed) * factor * 0.9);
                    }

                    final int colV = Color.rgb(vr, vg, vb);
                    AppSettings.log('v', "MFL", "vr=" + vr + " colV=" + colV + " spacV=" + spacV);
                    // Only rightward movement colours the row and widens the spacer; leftward
                    // movement leaves the row unchanged.
                    if (spacV > 0) {
                        ll.setBackgroundColor(colV);
                        ViewGroup rightOfSpace = (ViewGroup) ll.findViewById(R.id.id_layout_right_of_space);
                        AppSettings.log('v', "MFL", "w=" + ll.getWidth() + " h=" + rightOfSpace.getHeight());
                        LinearLayout.LayoutParams params2;
                        // Pins the right-hand part to the full row width, so the growing spacer
                        // pushes it past the right edge instead of squeezing it.
                        params2 = new LinearLayout.LayoutParams(ll.getWidth(), rightOfSpace.getHeight());
                        rightOfSpace.setLayoutParams(params2);
                        rightOfSpace.invalidate();
                        LinearLayout.LayoutParams params;
                        params = new LinearLayout.LayoutParams(spacV, space.getHeight());
                        space.setLayoutParams(params);
                        ll.invalidate();
                    }
                    break;
                default:
                    break;
            }
            // Every event that reaches here updates the tracked row.
            recentPosition = newPosition;
            // The early returns above skip the detector; a vertical abort cancels it first.
            gestureDetector.onTouchEvent(event);

            return false;
        }
    }

    /**
     * Gesture detection class for swipe events.
     */
    private class NoteGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            AppSettings.log('v', "MY_LOG", ">>> Gesture Listener: Long Press <<<");
            int position = listView.pointToPosition((int) e.getX(), (int) e.getY());
            final Note note = notes.get(position);

            // Show a note in the "EditNote"-Activity.
            Intent intent = new Intent(getActivity(), EditNoteActivity.class);
            intent.putExtra("current_note_text", note.getText());
            intent.putExtra("note_timestamp", note.getTimestamp());
            intent.putExtra("highlight_item_pos", position);
            getActivity().startActivityForResult(intent, DriveByNoteMainActivity.ACTIVITY_REQUEST_CODE__EDIT_NOTE);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int firstItem = listView.pointToPosition((int) e1.getX(), (int) e1.getY());
            int secondItem = listView.pointToPosition((int) e2.getX(), (int) e2.getY());
            AppSettings.log('v', "MY_LOG", ">>> Gesture Listener: Fling on Item " + firstItem + " <<<"
                    + e1.getX() + "/" + e1.getY() + "  " + e2.getX() + "/" + e2.getY());
            // Deletes only when the fling starts and ends on the same row and moves right by more
            // than 30% of the list width: on a 1080 px list, more than 324 px.
            if (firstItem == secondItem) {
                if ((e2.getX() - e1.getX()) > 0.3 * listView.getWidth()) {
                    removeNote(firstItem);
                }
            }
            // Returning false leaves the event to the list's own handling.
            return false;
        }
    }
}
