// Starts the app the way Android does, with Robolectric as the host: a stand-in for the phone, not part
// of the app. It switches Bluetooth on, brings up one heater stand-in (bonded, new firmware, C300
// panel), starts the manifest's launcher activity through the package manager's launch intent, runs the
// main looper for a bounded stretch of simulated time and prints what the screen shows. It taps nothing.
// "returning" starts as a returning user: the agreement given and location allowed on an earlier launch.
package cooker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  public static void main(String[] args) {
    // the test below runs in Robolectric's own class loader, so the choice goes by a property
    System.setProperty("cooker.returning", String.valueOf(args.length > 0 && args[0].equals("returning")));
    Result result = new JUnitCore().run(Request.method(Launcher.class, "start"));
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
    new Heater("C3:00:00:00:00:01", "电磁炉", "701", "90", true);
    if (Boolean.getBoolean("cooker.returning")) {
      app.getSharedPreferences("remote", Context.MODE_PRIVATE).edit().putBoolean("SP_IS_FIRST_ENTER_APP", false).commit();
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(main, launch).setup().get();
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

    System.out.println("== " + app.getString(app.getApplicationInfo().labelRes) + ": " + main.getSimpleName());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("-- dialog");
      print(dialog.getWindow().getDecorView());
    } else {
      Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(0);
      System.out.println("-- " + fragment.getClass().getSimpleName());
      print(fragment.getView());
    }
  }

  /** Each visible text, with the name of the picture drawn below it (a lamp). */
  private static void print(View view) {
    if (!view.isShown()) return;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    } else if (view instanceof TextView && !(view instanceof CompoundButton)) {
      TextView text = (TextView) view;
      Drawable below = text.getCompoundDrawables()[3];
      String picture = below == null ? "" : " [" + view.getResources().getResourceEntryName(shadowOf(below).getCreatedFromResId()) + "]";
      if (text.length() > 0 || below != null) System.out.println(text.getText() + picture);
    }
  }
}
