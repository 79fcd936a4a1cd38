/*
 * Drives a portrait heads-up screen that shows live ballistic and weather values from a connected
 * Kilo over Bluetooth. onCreate binds every view into static fields and sets fonts. onResume
 * starts one background thread that calls refreshDisplay every 100 ms. refreshDisplay posts work
 * to the main looper, where it reads the RxData values, converts them to the units chosen in
 * shared preferences, and writes them into those static views. Menu and range-image taps send
 * serial commands through Global.mBluetoothLeService, and set Global.send_heartbeat false around
 * each burst of sends.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class HudActivity extends AppCompatActivity
{
    /**
     * Set in onCreate and checked by refreshDisplay, so a refresh posted before any instance
     * exists does nothing.
     */
    static Activity thisActivity;
    public static int created = 0;
    private static final String HEADSET_ACTION = "android.intent.action.HEADSET_PLUG";
    private BroadcastReceiver mHeadphonesReceiver;
    /**
     * When true, refreshDisplay never writes tv_ws, so the wind-speed text keeps whatever was last
     * written elsewhere.
     */
    public static boolean weatherFlowConnected = false;
    /**
     * Assigned in onCreate and read on every refresh to choose units, so refreshDisplay relies on
     * onCreate having run.
     */
    public static SharedPreferences prefs;

    /**
     * Bound to the main looper so the background refresh thread can hand view updates to the UI
     * thread through refreshDisplay.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    LinearLayout id_el_ll;
    LinearLayout id_wd_ll;
    /**
     * Static so the static refreshDisplay can reach them without an instance, and they hold
     * whichever views the latest onCreate bound.
     */
    public static TextView tv_device_name, tv_connected, tv_pro,
            tv_el, tv_wd, tv_ws, tv_wDir,
            tv_mv, tv_temp, tv_pres, tv_da, tv_energy, tv_vel, tv_rng,
            tv_mvu, tv_tempu, tv_presu, tv_dau, tv_energyu, tv_velu, tv_rngu;
    public static ImageView iv_el, iv_wd, rng_top, rng_bot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        created = 1;
        // Assigned before setContentView, so a queued refresh can run while the view fields are
        // still null; refreshDisplay swallows the resulting NullPointerException and skips that
        // frame.
        thisActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hud);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String scrnOn = prefs.getString("keep_screen_on", "No");
        // Only the exact preference string "Yes" keeps the screen on; any other value, including
        // the "No" default, leaves the flag unset.
        if (scrnOn.equals("Yes"))getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        id_el_ll = findViewById(R.id.id_el_ll);
        id_wd_ll = findViewById(R.id.id_wd_ll);
        tv_device_name = findViewById(R.id.tv_device_name);
        tv_connected = findViewById(R.id.tv_connected);
        tv_pro = findViewById(R.id.tv_pro);
        tv_rng = findViewById(R.id.tv_rng);
        tv_rngu = findViewById(R.id.tv_rngu);
        tv_el = findViewById(R.id.tv_el);
        tv_wd = findViewById(R.id.tv_wd);
        tv_ws = findViewById(R.id.tv_ws);
        tv_wDir = findViewById(R.id.tv_wDir);
        iv_el = findViewById(R.id.iv_el);
        iv_wd = findViewById(R.id.iv_wd);
        tv_mv = findViewById(R.id.tv_mv);
        tv_mvu = findViewById(R.id.tv_mvu);
        tv_temp = findViewById(R.id.tv_temp);
        tv_tempu = findViewById(R.id.tv_tempu);
        tv_pres = findViewById(R.id.tv_pres);
        tv_presu = findViewById(R.id.tv_presu);
        tv_da = findViewById(R.id.tv_da);
        tv_dau = findViewById(R.id.tv_dau);
        tv_energy = findViewById(R.id.tv_energy);
        tv_energyu = findViewById(R.id.tv_energyu);
        tv_vel = findViewById(R.id.tv_vel);
        tv_velu = findViewById(R.id.tv_velu);
        rng_top = findViewById(R.id.iv_rng_top);
        rng_bot = findViewById(R.id.iv_rng_bot);
        Typeface font = Typeface.createFromAsset(getAssets(), "texgyreheros_regular.otf");
        // The custom font is applied to the whole layout first, so the range, elevation and
        // windage overrides below must come after it or they would be replaced.
        Utilities.applyCustomFont(findViewById(R.id.hudView), font);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        tv_rng.setTextSize(35);
        tv_rngu.setTextSize(35);
        Typeface bebas_neue_bold =
                Typeface.createFromAsset(getAssets(), "bebas_neue_bold.ttf");
        tv_rng.setTypeface(bebas_neue_bold);
        tv_rngu.setTypeface(bebas_neue_bold);
        tv_el.setTypeface(bebas_neue_bold);
        tv_wd.setTypeface(bebas_neue_bold);
        tv_el.setTextSize(60);
        tv_wd.setTextSize(60);
        // The device name is read once here and is not refreshed while the screen stays open.
        tv_device_name.setText(Global.btName);
        tv_device_name.setTextSize(14);

        // Both range arrows share the same behavior: reset the heartbeat counter, then trigger a
        // range only if a Bluetooth link exists, otherwise show a toast.
        rng_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.resetHeartBeatCounter();
                if (Global.btConnected)
                    triggerRange();
                else
                    showToast("You must be connected to the Kilo to trigger a range measurement...");
            }
        });
        rng_bot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.resetHeartBeatCounter();
                if (Global.btConnected)
                    triggerRange();
                else
                    showToast("You must be connected to the Kilo to trigger a range measurement...");
            }
        });
    }

    @Override
    public void onResume()
    {
        // Recording this screen as current lets refreshDisplay draw only while the HUD is the
        // active screen, even though the refresh thread keeps running.
        Global.ActivityNumber = Global.HUD_ACTIVITY;
        // Global.refreshHud guards against starting a second refresh thread on later resumes. The
        // thread sets the flag itself and checks it again on entry, and it loops forever with no
        // exit path.
        if (!Global.refreshHud) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Global.refreshHud)
                        return;
                    Global.refreshHud = true;
                    // Prepares a looper for the refresh thread; the loop below never runs it, and
                    // all view work is posted to UIHandler instead.
                    Looper.prepare();
                    while (true) {
                        try {
                            refreshDisplay();
                            Thread.sleep(100); // refresh every 100ms
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
        super.onResume();
    }

    /**
     * Volume keys are consumed so they never reach the system. Every other key is passed to super,
     * but this method still returns true, so every key is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Prevent the default action of the hardware volume button (ie., changing the speaker volume).
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                break;
        }
        super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_hud, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        try {
            switch (item.getItemId()) {
                // Builds an ":AE" command carrying the phone temperature, pressure, humidity, wind
                // speed, wind direction and three override flags, ending in a carriage return.
                // With the default Preferences values it reads
                // ":AE,59.000,29.920,0.000,5.000,9.000,0,0,0\r".
                case R.id.action_wind_sync1:
                    if (Global.btConnected) {
                        showToast("Syncing wind speed to Kilo...");
                        // The three phone readings are captured here and written back after the
                        // send, so the values saved below are the ones from before the sync.
                        double tt = Preferences.phoneTemp;
                        double pt = Preferences.phonePres;
                        double ht = Preferences.phoneHum;
                        String cmd = String.format(Locale.US, ":AE,%3.3f,%3.3f,%3.3f,%3.3f,%3.3f,%d,%d,%d\r",
                                Preferences.phoneTemp,
                                Preferences.phonePres,
                                Preferences.phoneHum,
                                Preferences.ws,
                                Preferences.wd,
                                Preferences.overrideTemp,
                                Preferences.overridePres,
                                Preferences.overrideHum
                        );
                        // Sends are bracketed by send_heartbeat false and true, and the ack flag
                        // is cleared first so that only an ack arriving during this loop can end
                        // it.
                        Global.send_heartbeat = false;
                        RxData.kilo_ack_received = false;
                        // Resends every 500 ms until RxData.kilo_ack_received turns true. Because
                        // cnt is tested after each send, the loop stops after at most 12 sends
                        // even when no ack arrives. It waits on a thread of its own, so the screen
                        // stays responsive.
                        new Thread(new Runnable() { public void run() {
                        int cnt = 0;
                        while (!RxData.kilo_ack_received) {
                            Global.mBluetoothLeService.serial_send_msg(cmd.getBytes());
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // noop
                            }
                            if (cnt++ > 10) break;
                        }
                        Global.send_heartbeat = true;
                        }}).start();
                        Preferences.phoneTemp = tt;
                        Preferences.phonePres = pt;
                        Preferences.phoneHum = ht;
                        Preferences.saveSettings();
                        return true;
                    } else {
                        showToast("Error: You must be connected to the Kilo to sync...");
                    }
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } catch (Exception e) {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Posts through runOnUiThread, so it can be called from the refresh thread or any other
     * thread.
     */
    public void showToast(final String toast)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Toast.makeText(HudActivity.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends ":MR\r" three times, 250 ms apart, on a thread of its own, which takes about 750 ms, so
     * the click listeners' UI thread stays responsive. send_heartbeat is false for the whole burst.
     */
    public void triggerRange()
    {
        showToast("Manually triggering range measurement...");
        Global.send_heartbeat = false;
        String beep = ":MR\r";
        new Thread(new Runnable() { public void run() {
        for (int i=0; i<3; i++) {
            Global.mBluetoothLeService.serial_send_msg(beep.getBytes());
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // noop
            }
        }
        Global.send_heartbeat = true;
        }}).start();
    }

    /**
     * Every view write happens inside the posted runnable on the main thread. Each call re-reads
     * the unit preferences, so a settings change shows on the next 100 ms tick.
     */
    public static void refreshDisplay()
    {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (thisActivity == null) return;
                try {
                    double da;
                    if (Global.ActivityNumber == Global.HUD_ACTIVITY) {
                        // When disconnected, every value becomes a placeholder, but the unit
                        // labels still follow the preferences so the layout matches the chosen
                        // units.
                        if (!Global.btConnected) {
                            tv_connected.setText("DISCONNECTED");
                            tv_pro.setText("---");
                            tv_rng.setText("---");
                            tv_el.setText("- - - -");
                            tv_wd.setText("- - - -");
                            tv_ws.setText("---");
                            if (prefs.getString("wind_speed_units", "mph").equals("mph")) {
                                tv_wDir.setText("MPH @ ---");
                                tv_wDir.setText("MPH @ ---");
                            } else {
                                tv_wDir.setText("M/S @ ---");
                                tv_wDir.setText("M/S @ ---");
                            }
                            tv_mv.setText("---");
                            tv_temp.setText("---");
                            tv_pres.setText("---");
                            tv_da.setText("---");
                            tv_energy.setText("---");
                            tv_vel.setText("---");
                            if (prefs.getString("gun_parameter_units", "English").equals("English"))
                                tv_mvu.setText("FPS");
                            else
                                tv_mvu.setText("M/S");
                            if (prefs.getString("temperature_units", "F").equals("F"))
                                tv_tempu.setText("F");
                            else
                                tv_tempu.setText("C");
                            if (prefs.getString("pressure_units", "inHg").equals("inHg"))
                                tv_presu.setText("INHG");
                            else
                                tv_presu.setText("MBAR");
                            if (prefs.getString("da_units", "Feet").equals("Feet"))
                                tv_dau.setText("FT");
                            else
                                tv_dau.setText("M");
                            if (prefs.getString("distance_units", "Meters").equals("Meters"))
                                tv_rngu.setText("M");
                            else
                                tv_rngu.setText("Y");
                            if (prefs.getString("gun_parameter_units", "English").equals("English")) {
                                tv_energyu.setText("FT-LB");
                                tv_velu.setText("FPS");
                            } else {
                                tv_energyu.setText("J");
                                tv_velu.setText("M/S");
                            }
                        } else {
                            tv_connected.setText("CONNECTED");
                            tv_pro.setText(String.format("%s", RxData.curGunName));
                            // Elevation and windage show magnitudes to two decimals, and the arrow
                            // carries the sign. For example, an el of -1.25 shows "1.25" with the
                            // up arrow, and a wd1 of 0.4 shows "0.40" with the left arrow.
                            tv_el.setText(String.format("%2.2f", Math.abs(RxData.el)));
                            tv_wd.setText(String.format("%2.2f", Math.abs(RxData.wd1)));
                            if (RxData.el >= 0.0)
                                iv_el.setImageResource(R.mipmap.arrow_down);
                            else
                                iv_el.setImageResource(R.mipmap.arrow_up);
                            if (RxData.wd1 >= 0.0)
                                iv_wd.setImageResource(R.mipmap.arrow_left);
                            else
                                iv_wd.setImageResource(R.mipmap.arrow_right);
                            if (prefs.getString("wind_speed_units", "mph").equals("mph")) {
                                if (!weatherFlowConnected)
                                    tv_ws.setText(String.format("%3.0f", RxData.ws1));
                                // RxData.wd is shown as a clock position. For example, 9.0 formats
                                // as "MPH @  9:00", with a leading space from the width of 2.
                                tv_wDir.setText(String.format("MPH @ %2.0f:00", RxData.wd));
                            } else {
                                if (!weatherFlowConnected)
                                    tv_ws.setText(String.format("%3.0f", Convert.mph2mps(RxData.ws1)));
                                tv_wDir.setText(String.format("M/S @ %2.0f:00", RxData.wd));
                            }
                            if (prefs.getString("gun_parameter_units", "English").equals("English")) {
                                tv_mv.setText(String.format("%4.0f", RxData.mv));
                                tv_mvu.setText("FPS");
                            } else {
                                tv_mv.setText(String.format("%4.0f", Convert.feet2meters(RxData.mv)));
                                tv_mvu.setText("M/S");
                            }
                            if (prefs.getString("temperature_units", "F").equals("F")) {
                                tv_temp.setText(String.format("%4.0f", RxData.temp));
                                tv_tempu.setText("F");
                            } else {
                                tv_temp.setText(String.format("%4.0f", Convert.fahr2celsius(RxData.temp)));
                                tv_tempu.setText("C");
                            }
                            if (prefs.getString("pressure_units", "inHg").equals("inHg")) {
                                tv_pres.setText(String.format("%2.2f", RxData.pres));
                                tv_presu.setText("INHG");
                            } else {
                                // Pressure is converted from inHg to hPa only in the metric
                                // branch, and there it is shown as a whole number; inHg keeps two
                                // decimals.
                                tv_pres.setText(String.format("%4.0f", Convert.inhg2hpa(RxData.pres)));
                                tv_presu.setText("MBAR");
                            }
                            // Density altitude is computed in feet from temperature, pressure and
                            // humidity, and converted to meters only when the display asks for it.
                            da = Utilities.calc_density_altitude(RxData.temp, RxData.pres, RxData.hum);
                            if (prefs.getString("da_units", "Feet").equals("Feet")) {
                                tv_dau.setText("FT");
                                tv_da.setText(String.format("%3.0f", da));
                            } else {
                                tv_dau.setText("M");
                                tv_da.setText(String.format("%3.0f", Convert.feet2meters(da)));
                            }
                            if (prefs.getString("distance_units", "Meters").equals("Meters")) {
                                tv_rngu.setText("M");
                                // RxData.rng is converted with yards2meters for metric display and
                                // shown unchanged for yards, so it is treated as a yard value.
                                tv_rng.setText(String.format("%3.1f", Convert.yards2meters(RxData.rng)));
                            } else {
                                tv_rngu.setText("Y");
                                tv_rng.setText(String.format("%3.1f", RxData.rng));
                            }
                            if (prefs.getString("gun_parameter_units", "English").equals("English")) {
                                tv_energyu.setText("FT-LB");
                                tv_velu.setText("FPS");
                                tv_energy.setText(String.format("%4.0f", RxData.energy));
                                tv_vel.setText(String.format("%4.0f", RxData.velocity));
                            } else {
                                tv_energyu.setText("J");
                                tv_velu.setText("M/S");
                                tv_energy.setText(String.format("%4.0f", Convert.ftlbs2joules(RxData.energy)));
                                tv_vel.setText(String.format("%4.0f", Convert.feet2meters(RxData.velocity)));
                            }
                        }
                    }
                } catch(NullPointerException npe) {
                    ;
                }
            }
        });
    }
}
