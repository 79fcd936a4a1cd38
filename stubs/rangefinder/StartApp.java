/*
 * The README's start command (mvn test -Dtest=StartApp), not part of the test run: runs the app
 * under Robolectric from its launcher with the rangefinder stand-in as a bonded device, connects
 * through the CONNECT button, has the stand-in send one ":A3" and one ":AB" line, opens each
 * screen through the app's own buttons and menus, and writes a PNG and the visible texts of each
 * to target/screens/.
 */
package rangefinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmerel.kilo2400.ab.Global;
import com.telmerel.kilo2400.ab.HomeActivity;
import com.telmerel.kilo2400.ab.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final File out = new File("target/screens");

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Rangefinder device = Rangefinder.bond();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        shadowOf(home).getNextStartedActivity();
        home.findViewById(R.id.btn_connect).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        for (int i = 0; i < 30 && Global.sigPoller.connectedThread == null; i++) settle();
        System.out.println("PREVIOUS_DEVICE_CONNECTION=" + Global.prefs.getString("PREVIOUS_DEVICE_CONNECTION", "0"));
        device.send(":A3,68.0,29.50,40.0,38.5,1,308 Match");
        device.send(":AB,1,4.25,-0.35,0.2,650.0,8.0,8.0,90,1250,1840");
        settle();
        shot(home, "home");

        ActivityController<? extends Activity> profiles = null;
        for (String screen : new String[] {"HudActivity", "Environment", "TargetActivity", "ProfileListActivity"}) {
            home.getWindow().getDecorView().findViewWithTag(screen).performClick();
            profiles = next(home, screen);
        }
        Activity list = profiles.get();
        shadowOf(list).clickMenuItem(R.id.action_create_profile);
        Activity editor = next(list, "profile_editor").get();
        editor.findViewById(R.id.idBulletDB).performClick();
        Activity types = next(editor, "bullet_types").get();
        types.findViewById(R.id.idListClick).performClick();
        Activity vendors = next(types, "bullet_vendors").get();
        vendors.findViewById(R.id.idListClick).performClick();
        next(vendors, "bullets");

        // A saved, ticked profile opens the calibration screen.
        shadowOf(editor).clickMenuItem(R.id.action_save_profile);
        profiles.pause().resume();
        list.findViewById(R.id.iv_checked).performClick();
        settle();
        shot(list, "profiles_ticked");
        list.findViewById(R.id.idClicker).performClick();
        shadowOf(next(list, "profile_editor_saved").get()).clickMenuItem(R.id.action_calibrate);
        next(list, "calibration");

        shadowOf(list).clickMenuItem(R.id.action_settings);
        PreferenceActivity settings = (PreferenceActivity) next(list, "settings").get();
        Preference calibrate = settings.findPreference("calButton");
        calibrate.getOnPreferenceClickListener().onPreferenceClick(calibrate);
        next(settings, "compass_cal");
        Global.sigPoller.stop();
        System.out.println("Screens written to " + out.getAbsolutePath());
    }

    /** Builds the activity that from started last, and writes its screen as name. */
    private ActivityController<? extends Activity> next(Activity from, String name) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        shot(controller.get(), name);
        return controller;
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name.toLowerCase() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter text = new PrintWriter(new File(out, name.toLowerCase() + ".txt"))) {
            texts(root, text);
        }
    }

    private void texts(View view, PrintWriter text) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
