package de.obdalix.tgp.android.drivebynoteslite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Main screen. It swaps a management fragment and a note list fragment in one container, looked up
 * by tag, and receives navigation drawer selections through onNavigationItemSelected(MenuItem).
 */
public class DriveByNoteMainActivity extends android.support.v7.app.AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

  /**
   * The tags are used both when adding or replacing fragments and when finding them again after
   * recreation, so each pair must match and stay distinct.
   */
  private static final String FRAGMENT_TAG_MANAGEMENT = "frag_mgmt";
  private static final String FRAGMENT_TAG_NOTE_LIST = "frag_list";
  /**
   * Request codes let onActivityResult tell an edit of an existing note from a newly created note.
   */
  static final int ACTIVITY_REQUEST_CODE__EDIT_NOTE = 1;
  private static final int ACTIVITY_REQUEST_CODE__CREATE_NOTE = 2;
  /**
   * This is static so it survives activity recreation. It can be set without an activity reference
   * and is consumed on the next window focus gain.
   */
  private static boolean upgradeDialogPending = false;
  private ManagementFragment managementFragment;
  private NoteListFragment noteListFragment;
  private SpeechListener speechListener;
  private FloatingActionButton voiceFab;
  private FloatingActionButton editFab;
  private Fragment currentFragment;
  private NavigationView navigationView;
  /**
   * The note being created. The edit button sets it before EditNoteActivity starts, and
   * onActivityResult fills in its text for the create request.
   */
  private Note note;
  /**
   * The menu item to toggle once the RECORD_AUDIO request 10002 is granted.
   */
  private MenuItem pendingMenuItem;

  /**
   * Any key other than the note list tag shows the management fragment. The buttons are hidden
   * only for the list.
   */
  private void showFragment(String key) {

    // Keys are compared by reference, so callers must pass the FRAGMENT_TAG_ constants themselves,
    // not equal strings.
    if (key == FRAGMENT_TAG_NOTE_LIST) {
      this.setFabVisible(false);
    } else {
      this.setFabVisible(true);
    }

    findViewById(R.id.id_layout_drive_by_note_main).invalidate();

    FragmentTransaction fragTrans = getFragmentManager().beginTransaction();

    if (key == FRAGMENT_TAG_NOTE_LIST) {
      // Reuse this activity's instance (after a restore, the one onCreate found or made), so its
      // state, such as the row to expand, is kept.
      fragTrans.replace(R.id.fragment_container, noteListFragment, FRAGMENT_TAG_NOTE_LIST);
      currentFragment = noteListFragment;

      // the SL needs to know who is "on stage"
      SpeechListener.setUiCallback(noteListFragment);

    } else {

      managementFragment = (ManagementFragment) this.getFragmentManager().findFragmentByTag(FRAGMENT_TAG_MANAGEMENT);
      if (managementFragment == null) {
        AppSettings.log('w', "DBNA", "Warning: No ManagementFragment found!");
        // This is a fresh instance, so no earlier state of the management fragment carries over.
        managementFragment = new ManagementFragment();
      }
      fragTrans.replace(R.id.fragment_container, managementFragment, FRAGMENT_TAG_MANAGEMENT);
      currentFragment = managementFragment;

    }

    // commit() only schedules the transaction. currentFragment and the speech callback are already
    // switched before the swap happens.
    fragTrans.commit();
  }


  /**
   * The check state is flipped before it is read, so the stored setting and the toast both reflect
   * the new value.
   */
  private void toggleAutoStart(MenuItem item) {
    item.setChecked(!item.isChecked());
    AppSettings.getInstance().setStartAfterBoot(item.isChecked());
    if (item.isChecked()) {
      Toast.makeText(DriveByNoteMainActivity.this, R.string.str_dbn_service_starts_automatically_upon_next_boot, Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(DriveByNoteMainActivity.this, R.string.str_dbn_service_no_longer_starts_automatically, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The dialog is not shown here. onWindowFocusChanged shows it the next time this activity gains
   * focus.
   */
  public static void scheduleUpgradeDialog() {
    DriveByNoteMainActivity.upgradeDialogPending = true;
  }

  private void showVoiceUnavailableMessage() {
    Toast.makeText(this, R.string.str_voice_recognizer_unavailable_message, Toast.LENGTH_LONG).show();
  }

  /**
   * The animation and note-limit snackbar run only if the service is not running yet. The
   * notification and startService run on every call.
   */
  private void startVoiceService() {

    if (!BroadcastReceiverManagementService.isRunning()) {

      // set on-screen app state indication
      final ImageView imgViewAppState = (ImageView) findViewById(R.id.id_image_app_state);
      Animation on_off = AnimationUtils.loadAnimation(DriveByNoteMainActivity.this, R.anim.on_off_animation);
      on_off.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
          imgViewAppState.setImageResource(R.drawable.mic_on_list_transparent);
          TextView tv = (TextView) findViewById(R.id.id_textview_app_state_indication);
          tv.setText(R.string.str_dbn_service_is_running);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
      });

      imgViewAppState.startAnimation(on_off);

      // Five notes is the limit. The same threshold is checked in the voice button handler and in
      // onActivityResult, so change all three together.
      if (NoteStore.getInstance().getNoteCount(this) >= 5) {
        this.showMaxNotesSnackbar();
      }
    }

    // Show permanent notification to indicate the app is running in background
    NotificationHelper.getInstance().showNotification(this);

    AppSettings.log('v', "DBNMain", "Starting service ...");
    Intent bootIntent = new Intent(DriveByNoteMainActivity.this, BroadcastReceiverManagementService.class);
    startService(bootIntent);
  }

  /**
   * The header and explanation go into a custom title view built in code. The title text is set in
   * both the builder and that view.
   */
  private void showUpgradeDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.str_lite_dialog_header);
    builder.setNeutralButton(R.string.str_lite_dialog_i_know, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // no further action, only close dialog
      }
    });

    builder.setPositiveButton(R.string.str_lite_dialog_upgrade_to_full_version,
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // start an intent to open the app's page in Google Play to upgrade
          Uri marketUri = Uri.parse("market://details?id=com.example.drivebynotes");
          Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
          // if Play Store is there, open page, else show toast notice
          List<ResolveInfo> resolvedInfoList = DriveByNoteMainActivity.this.getPackageManager().queryIntentActivities(
            myAppLinkToMarket, 0);
          // With no app for the market: scheme the list is empty. startActivity would then throw
          // ActivityNotFoundException, so a toast is shown instead.
          if (resolvedInfoList.size() > 0) {
            startActivity(myAppLinkToMarket);
          } else {
            Toast.makeText(getApplicationContext(), R.string.str_connection_to_play_store_unavailable,
              Toast.LENGTH_SHORT).show();
          }
        }
      });
    LinearLayout myLayout = new LinearLayout(this);
    myLayout.setOrientation(LinearLayout.VERTICAL);
    TextView dialogTitleTxt = new TextView(this);
    dialogTitleTxt.setText(R.string.str_lite_dialog_header);
    dialogTitleTxt.setTypeface(null, Typeface.BOLD);
    // Padding is to be defined in DP, not in px. Therefore, it is scaled by the display density.
    final float scale = getResources().getDisplayMetrics().density;
    // Values are in dp. At density 2.0, 25 becomes 50 px and 20 becomes 40 px. The int cast
    // truncates, so at 1.5, 25 × 1.5 = 37.5 becomes 37.
    dialogTitleTxt.setPadding((int) (25 * scale),
      (int) (20 * scale),
      (int) (20 * scale),
      (int) (0 * scale));
    dialogTitleTxt.setTextColor(Color.BLACK);
    // Without a unit argument the size is taken in sp.
    dialogTitleTxt.setTextSize(20);

    myLayout.addView(dialogTitleTxt);

    TextView dialogTopTxt = new TextView(this);
    dialogTopTxt.setText(R.string.str_lite_dialog_explanation);
    dialogTopTxt.setPadding((int) (25 * scale),
      (int) (0 * scale),
      (int) (20 * scale),
      (int) (scale * 10));
    myLayout.addView(dialogTopTxt);

    builder.setCustomTitle(myLayout);
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * called from the FragmentList in order to have this Activity update the Note display
   *
   * @param pos   the currently viewed note
   * @param alternativeIndex the index of the chosen alternative
   */
  public void updateListItem(int pos, int alternativeIndex) {
    // noteListFragment is always set: onCreate makes one when none was restored.
    noteListFragment.applyAlternative(pos, alternativeIndex);
  }

  /**
   * Every selection, including exit, ends by closing the drawer and returns true so the item
   * counts as handled.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    if (id == R.id.nav_manage_app) {
      showFragment(FRAGMENT_TAG_MANAGEMENT);
      // Unchecking keeps the navigation entry from staying highlighted.
      item.setChecked(false);

    } else if (id == R.id.nav_manage_notes) {
      showFragment(FRAGMENT_TAG_NOTE_LIST);
      item.setChecked(false);

    } else if (id == R.id.nav_send_all_notes) {
      // All notes are sent as one plain-text share. No chooser is forced, so the system decides
      // how to pick a target.
      String notes = NoteStore.getInstance().getEntireText(this);
      Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
      sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, notes);
      sendIntent.setType("text/plain");
      startActivity(sendIntent);

    } else if (id == R.id.nav_copy_all_notes) {
      String notes = NoteStore.getInstance().getEntireText(this);
      ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("DriveByNote", notes);
      clipboard.setPrimaryClip(clip);
      Toast.makeText(this, R.string.str_all_notes_copied_to_clipboard, Toast.LENGTH_SHORT).show();

    } else if (id == R.id.nav_delete_all_notes) {
      AlertDialog.Builder builder = new AlertDialog.Builder(DriveByNoteMainActivity.this);
      builder.setTitle(R.string.str_dialog_title_delete_all_notes);
      builder.setMessage(R.string.str_dialog_delete_all_confirmation_question);

      builder.setNeutralButton(R.string.str_dialog_button_cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // no further action, only close dialog
        }
      });
      builder.setPositiveButton(R.string.str_dialog_button_delete_all,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            NoteStore.getInstance().clearNotes(DriveByNoteMainActivity.this);

            // Refresh only while the fragment is attached. getActivity() is null once it is
            // detached.
            if (noteListFragment != null && noteListFragment.getActivity() != null) {
              noteListFragment.refreshList();
            }
          }
        });
      AlertDialog dialog = builder.create();
      dialog.show();


    } else if (id == R.id.nav_rate) {
      // Rating uses this app's own package name, unlike the upgrade links.
      Uri marketUri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
      Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
      // if Play Store is there, open page, else show toast notice
      List<ResolveInfo> resolvedInfoList = this.getPackageManager().queryIntentActivities(
        myAppLinkToMarket, 0);
      if (resolvedInfoList.size() > 0) {
        startActivity(myAppLinkToMarket);
      } else {
        Toast.makeText(this, R.string.str_connection_to_play_store_unavailable, Toast.LENGTH_SHORT)
          .show();
      }

    } else if (id == R.id.nav_upgrade) {
      // start an intent to open the app's page in Google Play to upgrade
      Uri marketUri = Uri.parse("market://details?id=com.example.drivebynotes");
      Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
      // if Play Store is there, open page, else show toast notice
      List<ResolveInfo> resolvedInfoList = this.getPackageManager().queryIntentActivities(
        myAppLinkToMarket, 0);
      if (resolvedInfoList.size() > 0) {
        startActivity(myAppLinkToMarket);
      } else {
        Toast.makeText(this, R.string.str_connection_to_play_store_unavailable, Toast.LENGTH_SHORT)
          .show();
      }
    } else if (id == R.id.nav_info) {
      startActivity(new Intent(this, AboutActivity.class));

    } else if (id == R.id.nav_exit) {
      // exitApp only finishes the activity. The background service and notification stay, unlike
      // shutdownApp.
      exitApp(null);
    }

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.id_layout_drive_by_note_main);
    drawer.closeDrawer(Gravity.START);
    return true;
  }

  /**
   * Both buttons always get the same state. This must not run before onCreate has looked up
   * voiceFab and editFab.
   */
  public void setFabVisible(boolean visible) {
    if (visible) {
      voiceFab.show();
      editFab.show();
    } else {
      voiceFab.hide();
      editFab.hide();
    }
    voiceFab.invalidate();
    editFab.invalidate();
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.id_layout_drive_by_note_main);
    // Back closes an open drawer first. Only a closed drawer lets back reach the activity.
    if (drawer.isDrawerOpen(Gravity.START)) {
      drawer.closeDrawer(Gravity.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setup app wide context
    AppSettings.setAppContext(this);

    Intent my_intent = getIntent();
    if (my_intent.getBooleanExtra("shutdown", false)) {
      // finish() does not return from onCreate, so the rest of the setup still runs before the
      // activity goes away.
      shutdownApp();
    }

    setContentView(R.layout.activity_drive_by_note_main);
    AppSettings.log('v', "DBNMain", "entered onCreate");

    // Toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // FAB
    voiceFab = (FloatingActionButton) findViewById(R.id.id_fab_voice);
    voiceFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // At five or more notes the upgrade dialog replaces recognition.
        if (NoteStore.getInstance().getNoteCount(getApplicationContext()) >= 5) {
          DriveByNoteMainActivity.this.showUpgradeDialog();
        } else {
          Toast.makeText(DriveByNoteMainActivity.this, R.string.str_speak_now, Toast.LENGTH_SHORT).show();

          if (speechListener == null) {
            showVoiceUnavailableMessage();
          }
          speechListener.startRecognition();
        }
      }
    });

    editFab = (FloatingActionButton) findViewById(R.id.id_fab_edit);
    editFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only the note's timestamp is fixed here. Its text is filled in when the edit result
        // comes back.
        note = new Note(null); // now its timestamp is valid. We set this note as the one we are about to edit
        note.text = "";

        Intent intent = new Intent(DriveByNoteMainActivity.this, EditNoteActivity.class);
        intent.putExtra("current_note_text", note.getText());
        intent.putExtra("note_timestamp", note.getTimestamp());
        // -2 marks a note with no list position. EditNoteActivity hands the value back unchanged.
        intent.putExtra("highlight_item_pos", -2);
        startActivityForResult(intent, DriveByNoteMainActivity.ACTIVITY_REQUEST_CODE__CREATE_NOTE);
      }
    });

    // Navigation drawer
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.id_layout_drive_by_note_main);
    android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
      this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
    drawer.setDrawerListener(toggle);
    toggle.syncState();
    navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    // check if the activity is being created after a restore
    if (savedInstanceState != null) {

      AppSettings.log('v', "DBNA", "onCreate: saved instance state is NOT null, now find fragments");

      managementFragment = (ManagementFragment) this.getFragmentManager().findFragmentByTag(FRAGMENT_TAG_MANAGEMENT);
      noteListFragment = (NoteListFragment) this.getFragmentManager().findFragmentByTag(FRAGMENT_TAG_NOTE_LIST);
      // The list was not showing: like a first start, keep one ready for the editor's result.
      if (noteListFragment == null) {
        noteListFragment = new NoteListFragment();
      }
      // the note the editor was opened for
      note = (Note) savedInstanceState.getSerializable("note");

    } else {
      this.setFabVisible(true);
      AppSettings.log('v', "DBNA", "onCreate: my mgmt frag is null, call constructor");
      managementFragment = new ManagementFragment();
      // The list fragment is created but not added. showFragment later adds this instance.
      noteListFragment = new NoteListFragment();

      FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.fragment_container, managementFragment, FRAGMENT_TAG_MANAGEMENT);
      fragmentTransaction.commit();
    }

    // After a restore this is the fragment that was showing. On first start the pending commit has
    // not run yet, so this is null.
    this.currentFragment = this.getFragmentManager().findFragmentById(R.id.fragment_container);

    if (currentFragment != null && currentFragment instanceof ManagementFragment) {
      setFabVisible(true);
    }

    AppSettings.log('d', "DBNA", "State of frags: mgmt=" + managementFragment + " list=" + noteListFragment + " | " + this.getFragmentManager().getBackStackEntryCount());

    // if voice recognition is not available at all, show a notice
    if (!SpeechRecognizer.isRecognitionAvailable(this) && savedInstanceState == null) {
      showVoiceUnavailableMessage();
    }

    // This is an instance field, so on a newly created activity it is always null here.
    if (speechListener == null) {
      // create speech listener and link it to this activity
      speechListener = new SpeechListener(this);
    }

    // set speech callback to my most recent fragment
    SpeechListener.setUiCallback(noteListFragment);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    getMenuInflater().inflate(R.menu.settings_menu, menu);

    // Checkmarks are taken from the stored settings each time the menu is built.
    menu.findItem(R.id.settings_menu_action_start_automatically).setChecked(AppSettings.getInstance().isStartAfterBoot());
    menu.findItem(R.id.settings_menu_action_show_timestamps).setChecked(AppSettings.getInstance().isShowTimestamps());
    menu.findItem(R.id.settings_menu_action_use_vibration_feedback).setChecked(AppSettings.getInstance().isUseVibrationFeedback());
    return true;
  }

  @Override
  public void onDestroy() {
    AppSettings.log('v', "DBNA", "Entered onDestroy() ...");
    // The callback is also cleared in onPause and onStop. Only onWindowFocusChanged sets it back.
    SpeechListener.setUiCallback(null);
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    AppSettings.log('v', "NRA", "in onNewIntent(): " + intent.getExtras());
    // This is the same shutdown extra as in onCreate, for an instance that is already running.
    boolean shutdownFlag = intent.getBooleanExtra("shutdown", false);
    if (shutdownFlag) {
      this.shutdownApp();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean result = true;
    int id = item.getItemId();
    if (id == R.id.settings_menu_action_start_automatically) {
      // Starting automatically needs access to the microphone; ask for it first if not granted yet
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
        // remember the item, it is toggled once the permission has been granted
        pendingMenuItem = item;
        android.support.v4.app.ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.RECORD_AUDIO},
          10002);

      } else {
        toggleAutoStart(item);
      }
    } else if (id == R.id.settings_menu_action_show_timestamps) {
      item.setChecked(!item.isChecked());
      AppSettings.getInstance().setShowTimestamps(item.isChecked());

      // need to refresh view now (if visible)
      if (noteListFragment != null && noteListFragment.getActivity() != null) {
        noteListFragment.refreshList();
      }
    } else if (id == R.id.settings_menu_action_use_vibration_feedback) {
      item.setChecked(!item.isChecked());
      AppSettings.getInstance().setUseVibrationFeedback(item.isChecked());

      if (item.isChecked()) {
        Toast.makeText(DriveByNoteMainActivity.this, R.string.str_settings_vibration_feedback_enabled, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(DriveByNoteMainActivity.this, R.string.str_settings_vibration_feedback_disabled, Toast.LENGTH_LONG).show();
      }

    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  public void onPause() {
    AppSettings.log('v', "DBNA", "Entered onPause() ...");
    // remove callback
    SpeechListener.setUiCallback(null);
    super.onPause();
  }

  // wrapper that calls back the list fragment to remove all alternatives of the given note
  public void removeAlternatives(int position) {
    // Index -1 makes applyAlternative remove all alternatives.
    noteListFragment.applyAlternative(position, -1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // 10001 comes from startVoiceRecogService and 10002 from the auto-start menu item. A denial
    // only logs.
    switch (requestCode) {
      case 10001: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          AppSettings.log('v', "DBN", "Permissions were granted.");
          startVoiceService();

        } else {
          AppSettings.log('v', "DBN", "Permissions NOT granted.");
        }
        return;
      }
      case 10002: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          AppSettings.log('v', "DBN", "Permissions were granted (menu).");
          // pendingMenuItem was stored just before request 10002 was sent.
          toggleAutoStart(pendingMenuItem);

        } else {
          AppSettings.log('v', "DBN", "Permissions NOT granted (menu).");
        }
        return;
      }
    }
  }

  @Override
  public void onResume() {
    AppSettings.log('v', "DBNA", "Entered onResume() ...");
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("note", note);
  }

  @Override
  public void onStop() {
    AppSettings.log('v', "DBNA", "Entered onStop() ...");
    // remove call back to avoid that the deactivated activity is being treated as UI listener for Vr service.
    SpeechListener.setUiCallback(null);
    super.onStop();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    AppSettings.log('v', "DBNA", "Entered onWindowFocusChanged(" + hasFocus + ") ...");
    // this event is also fired after backgrounding and restoring the app, for instance
    if (currentFragment != null && currentFragment == noteListFragment && hasFocus) {
      noteListFragment.refreshList();

      // the SL needs to know who is "on stage"
      SpeechListener.setUiCallback(noteListFragment);
    }

    if (hasFocus) {
      // hack to be able to show dialogs even after activities
      if (upgradeDialogPending) {
        showUpgradeDialog();
      }
      // The flag is cleared on every focus gain, so a pending dialog is shown at most once.
      upgradeDialogPending = false;
    }
  }

  /**
   * Without RECORD_AUDIO the service is started later, from onRequestPermissionsResult with code
   * 10001. The View argument is unused.
   */
  public void startVoiceRecogService(View view) {
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
      Manifest.permission.RECORD_AUDIO)
      != PackageManager.PERMISSION_GRANTED) {

      // ask for access to the microphone; the service is started once it has been granted
      android.support.v4.app.ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.RECORD_AUDIO},
        10001);

    } else {
      startVoiceService();
    }
  }

  /**
   * The animation runs only while the service is running. The notification is cancelled and the
   * service stopped either way.
   */
  public void stopVoiceRecogService(View view) {
    // only perform animation if service is running
    if (BroadcastReceiverManagementService.isRunning()) {
      // set on-screen app state indication
      final ImageView imgViewAppState = (ImageView) findViewById(R.id.id_image_app_state);
      Animation on_off = AnimationUtils.loadAnimation(DriveByNoteMainActivity.this, R.anim.on_off_animation);
      on_off.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

          imgViewAppState.setImageResource(R.drawable.mic_off_list_transparent);
          TextView tv = (TextView) findViewById(R.id.id_textview_app_state_indication);
          tv.setText(R.string.str_dbn_service_is_NOT_running);
        }
      });
      imgViewAppState.startAnimation(on_off);
    }
    // cancel an existing notification, if any
    NotificationHelper.getInstance().cancelNotification(this);
    // stop the service either way
    AppSettings.log('v', "UI", "Stopping service ...");
    Intent receiverIntent = new Intent(DriveByNoteMainActivity.this, BroadcastReceiverManagementService.class);
    stopService(receiverIntent);
  }

  public void showMaxNotesSnackbar() {
    Snackbar.make(findViewById(R.id.id_layout_drive_by_note_main),
      R.string.str_lite_snackbar_max_number_of_notes,
      Snackbar.LENGTH_LONG).setDuration(6000).setAction(R.string.str_lite_snackbar_upgrade, new View.OnClickListener() {
      // The upgrade action opens the same store page as the upgrade dialog, with the same fallback
      // toast.
      @Override
      public void onClick(View v) {
        // start an intent to open the app's page in Google Play to upgrade
        Uri marketUri = Uri.parse("market://details?id=com.example.drivebynotes");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
        // if Play Store is there, open page, else show toast notice
        List<ResolveInfo> resolvedInfoList = DriveByNoteMainActivity.this.getPackageManager().queryIntentActivities(
          myAppLinkToMarket, 0);
        if (resolvedInfoList.size() > 0) {
          startActivity(myAppLinkToMarket);
        } else {
          Toast.makeText(getApplicationContext(), R.string.str_connection_to_play_store_unavailable,
            Toast.LENGTH_SHORT).show();
        }
      }
    }).show();
  }

  public void exitApp(View view) {
    AppSettings.log('v', "UI", "Exit app ...");
    finish();
  }

  /**
   * Unlike exitApp, this also removes the notification and stops the service before finishing.
   */
  public void shutdownApp() {
    AppSettings.log('v', "NRA", "shutdown");
    NotificationHelper.getInstance().cancelNotification(this);
    stopService(new Intent(this, BroadcastReceiverManagementService.class));
    finish();
  }

  public void removeNote(int position) {
    noteListFragment.removeNote(position);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // Any result other than OK is ignored. On cancel no data intent is needed.
    if (resultCode == Activity.RESULT_OK) {

      if (requestCode == DriveByNoteMainActivity.ACTIVITY_REQUEST_CODE__EDIT_NOTE) {
        // edit of note
        String new_note_text = intent.getStringExtra("current_note_text");
        long ts = intent.getLongExtra("note_timestamp", 0);
        int item_position = intent.getIntExtra("highlight_item_pos", -1);

        // If the timestamp is 0 something must be broken. Therefore, this note is ignored.
        if (ts != 0) {
          AppSettings.log('v', "NLVA", "onActivityResult: new=" + new_note_text + " time=" + ts);
          // make sure all alternatives are removed from the currently saved note
          noteListFragment.setSelectedPosition(item_position);
          // The note is matched by its timestamp, and the selected position is set before the
          // update.
          noteListFragment.updateNote(ts, new_note_text);
        }
      }

      if (requestCode == DriveByNoteMainActivity.ACTIVITY_REQUEST_CODE__CREATE_NOTE) {
        // creation from scratch!
        String new_note_text = intent.getStringExtra("current_note_text");
        // note is the instance created by the edit button. The returned text may be empty.
        note.text = new_note_text;
        // since this new note is put to the top, we need to deselect all prior alternative items
        noteListFragment.setSelectedPosition(-2);
        NoteStore.getInstance().addNote(this, note);

        // This is checked after adding, so the snackbar shows on the add that reaches five.
        if (NoteStore.getInstance().getNoteCount(this) >= 5) {
          showMaxNotesSnackbar();
        }
      }
    }
  }

}
