/*
 * Robolectric tests of the voice features. `hear` delivers results to the most recently created
 * shadow `SpeechRecognizer`, so the app's listener runs as if the phone had heard them, and it
 * must come after whatever started recognition. Robolectric only records service starts and stops,
 * so the tests build services themselves from the recorded intents and destroy them to observe
 * stopping. Outcomes are read from the shadow `NotificationManager`, from `NoteStore`, from log
 * output and from the screen through the `TestApp` helpers.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import static de.obdalix.tgp.android.drivebynoteslite.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Voice: the service, its notification, recording by voice, the screen, boot and the Lite limit. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

  /** The phone's recogniser hears these results, best first. */
  private static void hear(String... results) {
    Bundle bundle = new Bundle();
    // Results go under `RESULTS_RECOGNITION` in best-first order, which is the order the app reads
    // them in.
    bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(results)));
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(bundle);
    idle();
  }

  private static List<Notification> notifications() {
    // Lists only the notifications currently posted, so an empty list means the notification was
    // cancelled.
    return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  /** Presses "Start" on the management screen with the microphone granted; Android starts the service. */
  private static ServiceController<BroadcastReceiverManagementService> startService(DriveByNoteMainActivity activity) {
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    clickButton(content(activity), "Start");
    // `getNextStartedService` consumes the recorded intent and is null if Start started nothing.
    // `create().startCommand(0, 1)` then runs `onCreate` and `onStartCommand` with flags 0 and
    // start id 1.
    return Robolectric.buildService(BroadcastReceiverManagementService.class,
        shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
  }

  @Test
  public void startButtonAsksForTheMicrophoneThenStartsTheService() {
    DriveByNoteMainActivity activity = start();

    clickButton(content(activity), "Start");
    // Without the microphone permission, Start only requests `RECORD_AUDIO` with this request code
    // and starts no service.
    assertEquals(10001, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertNull(shadowOf(activity).getNextStartedService());
    shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Robolectric does not call back on its own, so the test grants the permission on the
    // application shadow and then delivers the granted result itself.
    activity.onRequestPermissionsResult(10001, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {PackageManager.PERMISSION_GRANTED});
    ServiceController<BroadcastReceiverManagementService> service = Robolectric.buildService(
        BroadcastReceiverManagementService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    idle();

    assertTrue(BroadcastReceiverManagementService.isRunning());
    assertEquals(1, notifications().size());
    // `FLAG_ONGOING_EVENT` keeps the user from swiping the notification away while the service
    // runs.
    assertTrue((notifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals("The voice service is running.", text(content(activity), R.id.id_textview_app_state_indication));
    service.destroy();
  }

  @Test
  public void stopButtonStopsTheServiceAndRemovesTheNotification() {
    DriveByNoteMainActivity activity = start();
    ServiceController<BroadcastReceiverManagementService> service = startService(activity);

    clickButton(content(activity), "Stop");
    // Stop only asks Android to stop the service, so the test destroys it itself and idles before
    // checking the state text.
    assertEquals(BroadcastReceiverManagementService.class.getName(),
        shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    idle();

    assertFalse(BroadcastReceiverManagementService.isRunning());
    assertTrue(notifications().isEmpty());
    assertEquals("The voice service is not running.", text(content(activity), R.id.id_textview_app_state_indication));
  }

  @Test
  public void voiceButtonStoresTheResultsAsANoteAndVibratesWhenSet() {
    DriveByNoteMainActivity activity = start();
    Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);

    activity.findViewById(R.id.id_fab_voice).performClick();
    hear("call the garage", "call the garbage");
    Note note = NoteStore.getInstance().loadNotes(app()).toList().get(0);
    assertEquals("call the garage", note.getText());
    assertArrayEquals(new String[] {"call the garbage"}, note.getAlternatives());
    // A vibration time of 0 shows that storing a note does not vibrate while the vibration option
    // is off.
    assertEquals(0, shadowOf(vibrator).getMilliseconds());

    // Toggles the use-vibration option through the toolbar menu; afterwards a stored voice note
    // vibrates for 200 ms.
    settingsMenu(activity).performIdentifierAction(R.id.settings_menu_action_use_vibration_feedback, 0);
    activity.findViewById(R.id.id_fab_voice).performClick();
    hear("buy fuel");
    assertEquals(200, shadowOf(vibrator).getMilliseconds());

    drawerItem(activity, R.id.nav_manage_notes);
    assertEquals("buy fuel", text(row(activity, 1), R.id.textView_noteText));
  }

  @Test
  public void screenOnRecordsAndScreenOffStopsWhileTheServiceRuns() {
    // No activity runs in this test, so `AppSettings` is given the application context before the
    // service reads any settings.
    AppSettings.setAppContext(app());
    ServiceController<BroadcastReceiverManagementService> service =
        Robolectric.buildService(BroadcastReceiverManagementService.class).create();

    app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    idle();
    // The recognizer started by screen-on is kept so that, after destroy, the test can check it is
    // still the latest one.
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    hear("park on level three");
    assertEquals(Arrays.asList("park on level three"), storedTexts());

    app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    idle();
    // Screen-off is observed only through the log line under the receiver's tag.
    assertTrue(ShadowLog.getLogsForTag("[BroadcastReceiver]").stream().anyMatch(log -> log.msg.equals("Screen OFF")));

    service.destroy();
    // Destroying the service also destroys the recognizer it created.
    assertTrue(shadowOf(recognizer).isDestroyed());
    app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    idle();
    // After destroy, screen-on creates no new recognizer, which shows the service no longer reacts
    // to the broadcast.
    assertSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test
  public void notificationActionRecordsOneNoteThatTheOpenListShows() {
    DriveByNoteMainActivity activity = start();
    // The service is started and destroyed at once; destroying it removes the notification, so it
    // is posted again directly to reach its actions.
    startService(activity).destroy();
    NotificationHelper.getInstance().showNotification(activity);
    drawerItem(activity, R.id.nav_manage_notes);

    // The first action records a single note; it is a service `PendingIntent` for
    // `SingleNoteRecognitionService`.
    PendingIntent record = notifications().get(0).actions[0].actionIntent;
    assertTrue(shadowOf(record).isServiceIntent());
    Robolectric.buildService(SingleNoteRecognitionService.class, shadowOf(record).getSavedIntent())
        .create().startCommand(0, 1);
    hear("tyres at two bar", "tires at two bar");

    // The list opened before recording shows the new note without being reopened: the count is 2,
    // with the note at row 1.
    assertEquals(2, list(activity).getCount());
    assertEquals("tyres at two bar", text(row(activity, 1), R.id.textView_noteText));
  }

  @Test
  public void shutdownActionStopsTheServiceRemovesTheNotificationAndFinishes() {
    ActivityController<DriveByNoteMainActivity> controller = launch(new Intent());
    ServiceController<BroadcastReceiverManagementService> service = startService(controller.get());
    // The second action is shutdown, which opens the activity rather than a service.
    PendingIntent shutdown = notifications().get(0).actions[1].actionIntent;
    assertTrue(shadowOf(shutdown).isActivityIntent());

    // Delivers the shutdown intent to the running activity as a new intent; the activity finishes,
    // cancels the notification and asks Android to stop the service.
    controller.newIntent(shadowOf(shutdown).getSavedIntent());
    assertTrue(controller.get().isFinishing());
    assertTrue(notifications().isEmpty());
    assertEquals(BroadcastReceiverManagementService.class.getName(),
        shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());
    service.destroy();

    // A fresh activity launched with the shutdown intent finishes at once as well.
    assertTrue(launch(shadowOf(shutdown).getSavedIntent()).get().isFinishing());
  }

  @Test
  public void bootStartsTheServiceOnlyWhenStartAutomaticallyIsOn() {
    AppSettings.setAppContext(app());
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    // Before start-after-boot is set, a boot broadcast starts no service and posts no
    // notification.
    assertNull(shadowOf(app()).getNextStartedService());
    assertTrue(notifications().isEmpty());

    AppSettings.getInstance().setStartAfterBoot(true);
    // Once the option is on, the same broadcast starts the management service and a notification
    // is posted, even though the service itself is never created here.
    app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    assertEquals(BroadcastReceiverManagementService.class.getName(),
        shadowOf(app()).getNextStartedService().getComponent().getClassName());
    assertEquals(1, notifications().size());
  }

  @Test
  public void atFiveNotesVoiceStoresNothingAndTheUpgradeDialogShowsOnNextFocus() {
    for (int i = 1; i <= 5; i++) {
      // Five stored notes reach the Lite limit before the activity launches.
      addNote("note " + i);
    }
    ActivityController<DriveByNoteMainActivity> controller = launch(new Intent());
    // Recording goes through the single-note service, started without an intent.
    Robolectric.buildService(SingleNoteRecognitionService.class).create().startCommand(0, 1);
    hear("a sixth note");
    assertEquals(5, storedTexts().size());
    // The refused note shows no dialog right away; the upgrade dialog appears only when the
    // activity next gains window focus.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    controller.windowFocusChanged(true);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }
}
