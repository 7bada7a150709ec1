/*
 * Static helpers that drive the app under Robolectric. `launch` builds the main activity from an
 * intent, sets it up and then idles the main looper, and every helper that clicks something idles
 * afterwards, so tests always assert on a settled screen. Note helpers go through the `NoteStore`
 * singleton with the application context, so notes added before launch appear in the list and
 * `storedTexts` reads back what was persisted. View helpers find the drawer, the toolbar menu,
 * list rows and the content root by id.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the app as the launcher starts it, its drawer, its list and its store. */
final class TestApp {

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * `setup()` drives the activity through create, start and resume and makes it visible. The idle
   * afterwards lets posted work finish before the caller asserts.
   */
  static ActivityController<DriveByNoteMainActivity> launch(Intent intent) {
    ActivityController<DriveByNoteMainActivity> controller =
        Robolectric.buildActivity(DriveByNoteMainActivity.class, intent).setup();
    idle();
    return controller;
  }

  /**
   * This is the intent the launcher sends, so the activity starts as a user would open it.
   */
  static DriveByNoteMainActivity start() {
    return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
  }

  /** Lets queued work, frames and animations run. */
  static void idle() {
    // Advances the paused main looper's clock by 500 ms and runs everything due in that window;
    // work scheduled later stays queued.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  /**
   * Performs the drawer menu item as if it were selected, with flag 0, then idles so the chosen
   * screen is showing.
   */
  static void drawerItem(DriveByNoteMainActivity activity, int id) {
    ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    idle();
  }

  /** The settings menu as the toolbar shows it. */
  static Menu settingsMenu(DriveByNoteMainActivity activity) {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  static Note addNote(String... results) {
    // The results are copied into an `ArrayList`, so `Note` receives its own resizable list with
    // the best result first.
    Note note = new Note(new ArrayList<>(Arrays.asList(results)));
    NoteStore.getInstance().addNote(app(), note);
    return note;
  }

  static List<String> storedTexts() {
    List<String> texts = new ArrayList<>();
    // Loads from the store on every call, so the result reflects what was persisted, not what the
    // list currently shows.
    for (Note note : NoteStore.getInstance().loadNotes(app()).toList()) {
      texts.add(note.getText());
    }
    return texts;
  }

  static ListView list(DriveByNoteMainActivity activity) {
    return (ListView) activity.findViewById(R.id.list);
  }

  /** The row at this position as the list shows it. */
  static View row(DriveByNoteMainActivity activity, int position) {
    ListView list = list(activity);
    // `getChildAt` counts only visible children, so the adapter position is shifted by the first
    // visible one; for example, position 3 with first visible 2 gives child 1. It returns null for
    // a row that is scrolled out of view.
    return list.getChildAt(position - list.getFirstVisiblePosition());
  }

  static String text(View view, int id) {
    View found = view.findViewById(id);
    // Returns null when no view with that id exists below `view`; a found view that is not a
    // `TextView` throws `ClassCastException`.
    return found == null ? null : ((TextView) found).getText().toString();
  }

  static void click(View view, int id) {
    view.findViewById(id).performClick();
    idle();
  }

  /** Clicks the button that shows this text, as its android:onClick does. */
  static void clickButton(View root, String label) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    // Throws `IndexOutOfBoundsException` when no view shows the label; when several views match,
    // the first one found is clicked.
    found.get(0).performClick();
    idle();
  }

  static View content(DriveByNoteMainActivity activity) {
    // The first child of `android.R.id.content` is the root of the layout the activity set as its
    // content.
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private TestApp() {
  }
}
