/*
 * Each test opens DriveByNoteMainActivity through the TestApp helpers and checks the result
 * through views, menus, started intents and toasts. A test keeps the ActivityController from
 * launch when it must pause, destroy or recreate the activity; otherwise start() gives the
 * activity directly.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import static de.obdalix.tgp.android.drivebynoteslite.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen: opening it, the settings menu, the drawer and recreation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  @Test
  public void opensWithToolbarDrawerButtonsAndManagementScreen() {
    DriveByNoteMainActivity activity = start();

    assertNotNull(activity.getSupportActionBar());
    assertTrue(activity.findViewById(R.id.id_layout_drive_by_note_main) instanceof DrawerLayout);
    Menu drawerMenu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    assertNotNull(drawerMenu.findItem(R.id.nav_exit));
    // Both floating buttons show on the management screen; the list screen hides the voice one.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.id_fab_voice).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.id_fab_edit).getVisibility());
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManagementFragment);
    // On a fresh start the voice service is not running, so both the state text and the
    // microphone-off icon show that.
    assertEquals("The voice service is not running.", text(content(activity), R.id.id_textview_app_state_indication));
    ImageView state = (ImageView) activity.findViewById(R.id.id_image_app_state);
    assertEquals(R.drawable.mic_off_list_transparent, shadowOf(state.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void settingsFlipTheirCheckMarksAndSurviveARestart() {
    ActivityController<DriveByNoteMainActivity> controller = launch(new Intent());
    DriveByNoteMainActivity activity = controller.get();
    Menu menu = settingsMenu(activity);

    // Without the microphone, "start automatically" asks for it first and flips once it is granted.
    menu.performIdentifierAction(R.id.settings_menu_action_start_automatically, 0);
    assertFalse(menu.findItem(R.id.settings_menu_action_start_automatically).isChecked());
    // The microphone permission is requested with code 10002, and the item stays unchecked until
    // the result arrives.
    assertEquals(10002, shadowOf(activity).getLastRequestedPermission().requestCode);
    // Simulates the user granting the microphone, which lets the pending setting flip.
    activity.onRequestPermissionsResult(10002, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_GRANTED});
    menu.performIdentifierAction(R.id.settings_menu_action_show_timestamps, 0);
    menu.performIdentifierAction(R.id.settings_menu_action_use_vibration_feedback, 0);
    assertTrue(menu.findItem(R.id.settings_menu_action_start_automatically).isChecked());
    assertTrue(menu.findItem(R.id.settings_menu_action_show_timestamps).isChecked());
    assertTrue(menu.findItem(R.id.settings_menu_action_use_vibration_feedback).isChecked());
    // The first activity is destroyed before the next start, so the check marks must come from the
    // stored preferences.
    controller.pause().stop().destroy();

    Menu restarted = settingsMenu(start());
    assertTrue(restarted.findItem(R.id.settings_menu_action_start_automatically).isChecked());
    assertTrue(restarted.findItem(R.id.settings_menu_action_show_timestamps).isChecked());
    assertTrue(restarted.findItem(R.id.settings_menu_action_use_vibration_feedback).isChecked());
    restarted.performIdentifierAction(R.id.settings_menu_action_show_timestamps, 0);
    // One toggle after the restart unchecks the item and stores false.
    assertFalse(AppSettings.getInstance().isShowTimestamps());
  }

  @Test
  public void drawerSwitchesScreensAndHidesTheButtonsOnTheList() {
    DriveByNoteMainActivity activity = start();

    drawerItem(activity, R.id.nav_manage_notes);
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof NoteListFragment);
    // assertNotEquals accepts both INVISIBLE and GONE.
    assertNotEquals(View.VISIBLE, activity.findViewById(R.id.id_fab_voice).getVisibility());

    drawerItem(activity, R.id.nav_manage_app);
    assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManagementFragment);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.id_fab_voice).getVisibility());
  }

  @Test
  public void rateAndUpgradeOpenTheStoreOrToastAboutOpensExitFinishes() {
    DriveByNoteMainActivity activity = start();

    drawerItem(activity, R.id.nav_rate);
    // No activity handles the store link in the test host, so the app shows a toast instead of
    // starting one.
    assertEquals("No store app is available.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());

    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.drivebynotes"));
    ResolveInfo storeApp = new ResolveInfo();
    storeApp.activityInfo = new android.content.pm.ActivityInfo();
    storeApp.activityInfo.packageName = "store";
    storeApp.activityInfo.name = "store.Main";
    // Registering a resolver for this store URI makes the upgrade item start it.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
    drawerItem(activity, R.id.nav_upgrade);
    assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());

    drawerItem(activity, R.id.nav_info);
    assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    drawerItem(activity, R.id.nav_exit);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void recreationKeepsTheShownFragmentAndTheExpandedRow() {
    ActivityController<DriveByNoteMainActivity> controller = launch(new Intent());
    addNote("first");
    drawerItem(controller.get(), R.id.nav_manage_notes);
    ListView list = list(controller.get());
    // Clicking row 1 expands it, so its alternatives view appears.
    list.performItemClick(row(controller.get(), 1), 1, 1);
    idle();

    // recreate destroys and rebuilds the activity with its saved state, which must restore both
    // the list fragment and the expanded row.
    controller.recreate();
    idle();
    DriveByNoteMainActivity recreated = controller.get();
    assertTrue(recreated.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof NoteListFragment);
    assertNotNull(text(row(recreated, 1), R.id.textView_noteTextAlternatives));
    // Row 0 stayed collapsed, so only the saved row was restored.
    assertNull(text(row(recreated, 0), R.id.textView_noteTextAlternatives));
  }
}
