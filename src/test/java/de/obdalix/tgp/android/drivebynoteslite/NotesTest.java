/*
 * Tests seed notes with TestApp.addNote, open screens through the drawer, then act on list rows
 * and check the stored texts and the visible rows. The edit helper stands in for the system: it
 * takes the editor request the activity made, runs EditNoteActivity with that intent, presses a
 * button and hands the result back. Rows follow stored order, oldest note first.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import static de.obdalix.tgp.android.drivebynoteslite.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Notes: writing, listing, expanding, editing, deleting, alternatives, sharing and the Lite limit. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

  /** Runs EditNoteActivity as the activity asked for it, types the text and presses the button. */
  private static void edit(DriveByNoteMainActivity activity, String typed, String button) {
    // Consumes the next pending request, so each call must follow one action that opened the
    // editor.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // Building the editor from the request's own intent passes on whatever extras the activity
    // set.
    EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, request.intent).setup().get();
    // Passing null leaves the editor's field as the activity filled it.
    if (typed != null) {
      ((EditText) editor.findViewById(R.id.id_note_edit_edittext)).setText(typed);
    }
    clickButton(editor.getWindow().getDecorView(), button);
    // Delivers the editor's result code and data back to the activity as the system would, matched
    // to the original request intent.
    shadowOf(activity).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    // Runs pending main-looper work before the caller asserts.
    idle();
  }

  private static void tapRow(DriveByNoteMainActivity activity, int position) {
    list(activity).performItemClick(row(activity, position), position, position);
    idle();
  }

  private static boolean shows(DriveByNoteMainActivity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches views whose text contains the string, ignoring case, not only
    // exact matches.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return !found.isEmpty();
  }

  @Test
  public void writesANoteByHandAndCancelStoresNothing() {
    ActivityController<DriveByNoteMainActivity> controller = launch(new Intent());
    DriveByNoteMainActivity activity = controller.get();
    drawerItem(activity, R.id.nav_manage_notes);
    drawerItem(activity, R.id.nav_manage_app);

    activity.findViewById(R.id.id_fab_edit).performClick();
    edit(activity, "typed away", "Cancel");
    // Cancel stores nothing, so only the one existing note remains.
    assertEquals(1, storedTexts().size());

    activity.findViewById(R.id.id_fab_edit).performClick();
    edit(activity, "Buy milk", "Save");
    assertEquals("Buy milk", storedTexts().get(1));
    drawerItem(activity, R.id.nav_manage_notes);
    assertEquals(2, list(activity).getCount());
    assertEquals("Buy milk", text(row(activity, 1), R.id.textView_noteText));
    // The newly saved note's row comes up with its alternatives view present.
    assertNotNull(text(row(activity, 1), R.id.textView_noteTextAlternatives));

    // recreated while the editor is open
    drawerItem(activity, R.id.nav_manage_app);
    activity.findViewById(R.id.id_fab_edit).performClick();
    // Recreating while the editor is pending checks that its result still reaches the new activity
    // and gets stored.
    controller.recreate();
    edit(controller.get(), "after rotation", "Save");
    assertEquals("after rotation", storedTexts().get(2));
  }

  @Test
  public void listsNotesInStoredOrderCutsLongTextsAndShowsDatesWhenSet() {
    // 100 characters: ten copies of the ten digits.
    String longText = String.join("", Collections.nCopies(10, "0123456789"));
    Note note = addNote(longText);
    DriveByNoteMainActivity activity = start();
    settingsMenu(activity).performIdentifierAction(R.id.settings_menu_action_show_timestamps, 0);
    drawerItem(activity, R.id.nav_manage_notes);

    assertEquals(2, list(activity).getCount());
    // A text longer than the limit shows its first 80 characters followed by " ...".
    assertEquals(longText.substring(0, 80) + " ...", text(row(activity, 0), R.id.textView_noteText));
    assertEquals(note.getDateText(), text(row(activity, 0), R.id.textView_noteDate));
    // The sample note comes after the added one in stored order.
    assertTrue(text(row(activity, 1), R.id.textView_noteText).startsWith("Welcome! This is a sample note."));

    settingsMenu(activity).performIdentifierAction(R.id.settings_menu_action_show_timestamps, 0);
    idle();
    // Turning timestamps off again removes the date text from the row.
    assertNull(text(row(activity, 0), R.id.textView_noteDate));
  }

  @Test
  public void tappingARowExpandsItAloneAndTappingAgainCollapses() {
    // With the alternatives "uno", "" and "eins", the empty one is left out of the list but keeps
    // its place, so the shown numbers are 1 and 3.
    addNote("one", "uno", "", "eins");
    DriveByNoteMainActivity activity = start();
    drawerItem(activity, R.id.nav_manage_notes);

    tapRow(activity, 0);
    assertEquals("Alternatives:\n1. uno\n3. eins", text(row(activity, 0), R.id.textView_noteTextAlternatives));
    assertNotNull(row(activity, 0).findViewById(R.id.imageView_deleteIcon));
    tapRow(activity, 1);
    // Expanding row 1 collapsed row 0, so at most one row is expanded at a time.
    assertNull(text(row(activity, 0), R.id.textView_noteTextAlternatives));
    assertNotNull(text(row(activity, 1), R.id.textView_noteTextAlternatives));
    tapRow(activity, 1);
    // A second tap on the expanded row collapses it.
    assertNull(text(row(activity, 1), R.id.textView_noteTextAlternatives));
  }

  @Test
  public void editsANoteFromItsIconOrALongPress() {
    addNote("old text", "alt");
    DriveByNoteMainActivity activity = start();
    drawerItem(activity, R.id.nav_manage_notes);
    tapRow(activity, 0);

    click(row(activity, 0), R.id.imageView_editIcon);
    edit(activity, "new text", "Save");
    // Saving replaced the text of the first note and left the other note as it was.
    assertEquals(Arrays.asList("new text", storedTexts().get(1)), storedTexts());
    // An edited note keeps no alternatives, as NoteStore.saveNoteText clears them.
    assertEquals(0, NoteStore.getInstance().loadNotes(app()).toList().get(0).getAlternatives().length);

    View second = row(activity, 1);
    long down = SystemClock.uptimeMillis();
    // A down event with no move or up; idle then lets the long-press timeout fire, which opens the
    // editor for row 1.
    list(activity).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, second.getTop() + 5, 0));
    idle();
    edit(activity, "pressed long", "Save");
    assertEquals(Arrays.asList("new text", "pressed long"), storedTexts());

    // a vertical drag is no long press
    View first = row(activity, 0);
    down = SystemClock.uptimeMillis();
    list(activity).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, first.getTop() + 5, 0));
    // Moving 80 percent of a row height downward within 20 ms counts as a scroll, so the long
    // press is cancelled and no editor request is left.
    list(activity).dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 10, first.getTop() + 5 + first.getHeight() * 0.8f, 0));
    idle();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void deletesFromTheIconOrARightSwipeAndUndoPutsItBack() {
    addNote("first");
    addNote("second");
    DriveByNoteMainActivity activity = start();
    drawerItem(activity, R.id.nav_manage_notes);
    tapRow(activity, 1);

    click(row(activity, 1), R.id.imageView_deleteIcon);
    // The icon removed "second"; comparing with get(1) checks only the count and the first text.
    assertEquals(Arrays.asList("first", storedTexts().get(1)), storedTexts());
    activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
    idle();
    // Undo restores the note with its old timestamp, so sorting puts it back in its old place.
    assertEquals("second", storedTexts().get(1));
    assertEquals("second", text(row(activity, 1), R.id.textView_noteText));

    ListView list = list(activity);
    float y = row(activity, 0).getTop() + 5;
    long down = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, list.getWidth() / 2, y, 0));
    // A drag in three events from the left edge to the right edge of row 0 counts as a right swipe
    // and deletes the note without any confirmation.
    list.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
    idle();
    assertEquals(2, storedTexts().size());
    assertFalse(storedTexts().contains("first"));
  }

  @Test
  public void choosesAnAlternativeDeletesThemAllOrToastsWhenNone() {
    addNote("wreck a nice beach", "recognise speech", "wreck an ice peach");
    DriveByNoteMainActivity activity = start();
    drawerItem(activity, R.id.nav_manage_notes);
    tapRow(activity, 0);

    click(row(activity, 0), R.id.imageView_alternativesIcon);
    // Picking item 0 of the dialog makes the first alternative the note's text.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    idle();
    assertEquals("recognise speech", storedTexts().get(0));

    click(row(activity, 0), R.id.imageView_alternativesIcon);
    // The positive button removes all alternatives instead.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(0, NoteStore.getInstance().loadNotes(app()).toList().get(0).getAlternatives().length);

    click(row(activity, 0), R.id.imageView_alternativesIcon);
    // With no alternatives left, the icon only shows a toast.
    assertEquals("This note has no alternatives.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void sharesAndCopiesOneNote() {
    addNote("share me");
    DriveByNoteMainActivity activity = start();
    drawerItem(activity, R.id.nav_manage_notes);
    tapRow(activity, 0);

    click(row(activity, 0), R.id.imageView_copyIcon);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    // The share intent carries only the note's text.
    assertEquals("share me", sent.getStringExtra(Intent.EXTRA_TEXT));

    click(row(activity, 0), R.id.imageView_sendIcon);
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The other icon puts the same text on the clipboard.
    assertEquals("share me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void sendsCopiesAndDeletesAllNotes() {
    addNote("one");
    addNote("two");
    DriveByNoteMainActivity activity = start();

    drawerItem(activity, R.id.nav_send_all_notes);
    // All notes are joined in stored order, each followed by a newline, as NoteStore.getEntireText
    // builds them.
    assertEquals("one\ntwo\n", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    drawerItem(activity, R.id.nav_copy_all_notes);
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("one\ntwo\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    drawerItem(activity, R.id.nav_delete_all_notes);
    AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
    // The neutral button dismisses the confirmation and keeps both notes.
    confirmation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    assertEquals(2, storedTexts().size());
    drawerItem(activity, R.id.nav_delete_all_notes);
    // Only the positive button clears the store.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(storedTexts().isEmpty());
  }

  @Test
  public void theFifthNoteBringsTheUpgradeSnackbarAndThenTheVoiceButtonTheDialog() {
    // Four seeded notes leave room for exactly one more under the five-note Lite limit.
    for (int i = 1; i <= 4; i++) {
      addNote("note " + i);
    }
    DriveByNoteMainActivity activity = start();

    activity.findViewById(R.id.id_fab_edit).performClick();
    edit(activity, "note 5", "Save");
    // Saving the fifth note is allowed and shows the limit message in a snackbar.
    assertTrue(shows(activity, "The Lite version keeps up to five notes."));

    // With five notes stored, the voice button opens the upgrade dialog rather than recording.
    activity.findViewById(R.id.id_fab_voice).performClick();
    idle();
    AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(upgrade);
    upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The upgrade dialog's positive button tries the store and, with none installed, shows a
    // toast.
    assertEquals("No store app is available.", ShadowToast.getTextOfLatestToast());
    // Nothing was added past the limit.
    assertEquals(5, storedTexts().size());
  }
}
