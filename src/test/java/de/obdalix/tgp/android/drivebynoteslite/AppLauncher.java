/*
 * Resolves the MAIN/LAUNCHER intent for this package, builds that class by name, and lets the main
 * looper run. It then prints a depth-first walk of the decor view.
 */
package de.obdalix.tgp.android.drivebynoteslite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the launcher would, and prints the texts its screen
 * shows. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

  @Test
  public void launch() throws ClassNotFoundException {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The first match is taken; the run fails with an exception if the manifest declares no
    // launcher activity.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
    launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    // setup drives the activity through create, start and resume, so its views exist.
    Activity activity = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
    // Runs the tasks posted to the main looper during start-up before the screen is read.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Started " + info.activityInfo.name + "; its screen shows:");
    print(activity.getWindow().getDecorView());
  }

  private static void print(View view) {
    // A hidden view is skipped together with all its children, even visible ones.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Only TextView and its subclasses, such as buttons, are printed, and only when their text is
    // non-empty.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
