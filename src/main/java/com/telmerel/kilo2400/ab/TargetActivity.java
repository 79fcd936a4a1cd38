/*
 * Shows azimuth and incline from RxData with per-field manual override, plus latitude, target
 * speed and target direction. Widgets are kept in static fields so the static refreshDisplay and
 * saveValues can reach them from any thread. onResume starts one background thread, guarded by
 * Global.refreshTgt, that posts refreshDisplay to the main looper every 100 ms. Edited values go
 * to Preferences on pause, on a direction toggle and before a sync. Target speed is always stored
 * in mph, with its sign giving the direction. The sync menu item sends one ":AX" command
 * repeatedly until RxData.kilo_ack_received is set or the attempts run out.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class TargetActivity extends AppCompatActivity {

    // Store the UI refresher
    public static Handler UIHandler = new Handler(Looper.getMainLooper()) ;
    /**
     * Set in onCreate and checked for null by showToast and refreshDisplay; onDestroy does not
     * clear it.
     */
    static Activity thisActivity ;
    /**
     * Set to 1 in onCreate; not read in this class.
     */
    public static int created = 0 ;
    /**
     * saveValues and onResume read this, so onCreate must have run before either is called.
     */
    public static SharedPreferences prefs;

    public static TextView tv_device_name;
    public static TextView tv_connected;

    public static ImageView iv_az;
    public static ImageView iv_inc;

    public static EditText et_az;
    public static EditText et_inc;
    public static EditText et_lat;
    public static EditText et_ts;

    public static TextView tv_td;
    public static TextView tv_ts;

    protected void onCreate(Bundle savedInstanceState)
    {
        thisActivity = this ;
        created = 1;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.target);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The screen stays on only when the "keep_screen_on" preference is exactly "Yes"; a
        // missing preference counts as "No".
        if (prefs.getString("keep_screen_on", "No").equals("Yes"))
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        tv_device_name = findViewById(R.id.tv_device_name);
        tv_connected = findViewById(R.id.tv_connected);

        iv_az = findViewById(R.id.iv_az);
        iv_inc = findViewById(R.id.iv_inc);

        tv_ts = findViewById(R.id.tv_ts);

        tv_td = findViewById(R.id.tv_td);

        et_az = findViewById(R.id.et_az);
        et_inc = findViewById(R.id.et_inc);
        et_lat = findViewById(R.id.et_lat);
        et_ts = findViewById(R.id.et_ts);

        // Show the connected device name
        tv_device_name.setText(Global.btName);

        // Apply the Custom Font
        Typeface font = Typeface.createFromAsset(getAssets(), "texgyreheros_regular.otf");
        ViewGroup rootView = findViewById(R.id.targetView);
        // This gives every text view under targetView the font and a text size of 14.
        Utilities.applyCustomFont(rootView, font);

        tv_device_name.setTextSize(14);

        // Force PORTRAIT orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //
        // When the azimuth button is pressed
        //
        iv_az.setOnClickListener(new View.OnClickListener() {
            // Taps are ignored while disconnected. Any override value other than 1 counts as off,
            // so a tap turns it on, enables manual entry and shows the gray icon; the next tap
            // reverses that. The new state is persisted immediately.
            public void onClick(View v) {

                if (Global.btConnected == false) return ;

                if (Preferences.overrideAz != 1) {
                    iv_az.setImageResource(R.mipmap.device_gray);
                    et_az.setEnabled(true);
                    Preferences.overrideAz = 1 ;

                } else {
                    iv_az.setImageResource(R.mipmap.icon_kilo_front);
                    et_az.setEnabled(false);
                    Preferences.overrideAz = 0 ;

                }

                Preferences.saveSettings();

            }
        });

        //
        // When the incline button is pressed
        //
        iv_inc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // This works the same way as the azimuth toggle, but for incline and
                // Preferences.overrideInc.
                if (Global.btConnected == false) return;
                if (Preferences.overrideInc != 1) {
                    iv_inc.setImageResource(R.mipmap.device_gray);
                    et_inc.setEnabled(true);
                    Preferences.overrideInc = 1 ;
                } else {
                    iv_inc.setImageResource(R.mipmap.icon_kilo_front);
                    et_inc.setEnabled(false);
                    Preferences.overrideInc = 0 ;
                }

                Preferences.saveSettings();

            }
        });

        tv_td.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
                // saveValues reads this label to set the sign of the speed, so these two exact
                // strings must match the ones checked there and in onResume.
                if (tv_td.getText().toString().equals("L to R")) {
                tv_td.setText("R to L");
                } else {
                    tv_td.setText("L to R");
                }
                saveValues();
            }
        });

    }

    public void onResume()
    {
        // refreshDisplay posts do work only while this value marks this screen as current.
        Global.ActivityNumber = Global.TARGET_ACTIVITY;
        // The format shows four decimals, for example 38.12345 becomes "38.1235".
        et_lat.setText(String.format(Locale.US, "%4.4f",Preferences.latitude));
        // A stored speed of zero or more means "L to R" and a negative one means "R to L". For
        // example, -12.4 shows "R to L" with the text " 12" in mph.
        if (Preferences.targetSpeed >= 0)
        {
            tv_td.setText("L to R");
        } else {
            tv_td.setText("R to L");
        }

          // Target speed is stored as mph and shown in the selected units
        if (prefs.getString("wind_speed_units","mph").equals("mph"))
        {
            et_ts.setText(String.format(Locale.US, "%3.0f", Math.abs(Preferences.targetSpeed)));
            tv_ts.setText("MPH");
        } else {
            // The stored mph value is converted with Convert.mph2mps for display only; saveValues
            // converts it back.
            et_ts.setText(String.format(Locale.US, "%3.0f", Math.abs(Convert.mph2mps(Preferences.targetSpeed))));
            tv_ts.setText("M/S");
        }


        // The thread sets refreshTgt itself, so later resumes start no second loop. The loop never
        // exits and keeps posting after leaving this screen; those posts do nothing because of the
        // ActivityNumber check.
        if (!Global.refreshTgt)
        {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    if (Global.refreshTgt) return;
                    Global.refreshTgt = true;
                    Looper.prepare();
                    for (;;) {
                        try {
                            refreshDisplay();
                            Thread.sleep(100); // Loop every 100ms
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            thread.start();
        }

        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Saving here keeps field edits when the user leaves the screen.
        saveValues();
        super.onPause() ;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy() ;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_target, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_target_sync) {
            if (Global.btConnected)
            {
                showToast("Syncing environmental data to Kilo...");
                // Saving first means the command below uses the values currently in the fields.
                saveValues();
                // Write values to the Kilo
                double _phoneAz = Preferences.phoneAz;
                double _phoneInc = Preferences.phoneInc;
                double _latitude = Preferences.latitude;
                double _targetSpeed = Preferences.targetSpeed;
				int _overrideAz = Preferences.overrideAz ;
				int _overrideInc = Preferences.overrideInc ;
                // For example, az 123, inc 4.5, latitude 38.5, speed -10 and overrides 0 and 1
                // give ":AX,123.000,4.500,38.500,-10.000,0,1" followed by CR.
                String cmd = String.format(Locale.US, ":AX,%3.3f,%3.3f,%3.3f,%3.3f,%d,%d\r",
                        _phoneAz, _phoneInc, _latitude, _targetSpeed, _overrideAz, _overrideInc);
                // Heartbeat sending is paused while waiting for the acknowledgement and re-enabled
                // at the end. The ack flag is cleared first so an earlier ack cannot end the loop.
                Global.send_heartbeat = false;
                RxData.kilo_ack_received = false;
                // attempt goes 0 through 11 before the break, so the command is sent at most 12
                // times, 500 ms apart. That is about 6 s, on a thread of its own so the screen
                // stays responsive.
                new Thread(new Runnable() { public void run() {
                int attempt = 0;
                while (!RxData.kilo_ack_received)
                {
                    Global.mBluetoothLeService.serial_send_msg(cmd.getBytes());
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    if (attempt > 10) {
                        break;
                    }
                    attempt++;
                }

                Global.send_heartbeat = true;
                }}).start();
            } else {
                showToast("Error: You must be connected to the Kilo to sync...");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public static void showToast(String str)
    {
        // This does nothing once no activity has been created.
        if (thisActivity != null) {
            Toast.makeText(thisActivity, str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This can be called from any thread. The view updates are posted to the main looper, because
     * views may only be touched there.
     */
    public static void refreshDisplay()
    {
           // Set the UI Elements
        UIHandler.post(new Runnable() {
            @Override
            public void run() {

                if (thisActivity == null) return ;
                if (Global.ActivityNumber != Global.TARGET_ACTIVITY) return ;

                if (!Global.btConnected) {
                    tv_connected.setText("DISCONNECTED");
                    iv_az.setImageResource(R.mipmap.icon_kilo_front_blank);
                    iv_inc.setImageResource(R.mipmap.icon_kilo_front_blank);

                    // While disconnected the fields show "---", but for an overridden one, which
                    // keeps the user's value for the link's return. A save of "---" fails to parse
                    // and keeps the previous Preferences.
                    if (Preferences.overrideAz == 0) et_az.setText("---");
                    if (Preferences.overrideInc == 0) et_inc.setText("---");
                } else {
                    tv_connected.setText("CONNECTED");

                    // The format rounds to a whole number, for example 123.6 becomes "124".
                    String az = String.format("%3.0f", RxData.az);
                    String inc = String.format("%3.0f", RxData.incl);

                    // Overridden fields are not overwritten, so what the user typed is kept.
                    if (Preferences.overrideAz == 0) {
                        et_az.setText(az);
                    }
                    if (Preferences.overrideInc == 0) {
                        et_inc.setText(inc);
                    }

                    if (Preferences.overrideAz == 1)
                        iv_az.setImageResource(R.mipmap.device_gray);
                    else
                        iv_az.setImageResource(R.mipmap.icon_kilo_front);

                    if (Preferences.overrideInc == 1)
                        iv_inc.setImageResource(R.mipmap.device_gray);
                    else
                        iv_inc.setImageResource(R.mipmap.icon_kilo_front);
                }
            }
        });
    }

    //
    // Function to save off values after editing
    //
    public static void saveValues()
    {

        // All four fields are parsed before any assignment, so one unparsable field, such as "---"
        // or an empty field, leaves every stored value unchanged.
        try
        {
            double _phoneAz = Double.parseDouble(et_az.getText().toString()) ;
            double _phoneInc = Double.parseDouble(et_inc.getText().toString());
            double _latitude = Double.parseDouble(et_lat.getText().toString()) ;
            double _targetSpeed = Double.parseDouble(et_ts.getText().toString()) ;

            double ts_temp = _targetSpeed;
            // When the units are not mph, the entry is treated as m/s and converted, so the stored
            // speed is always in mph.
            if (!prefs.getString("wind_speed_units", "mph").equals("mph")) {
                ts_temp = Convert.mps2mph(_targetSpeed);
            }

            // "R to L" stores a negative speed, for example an entry of 10 becomes -10.
            if (tv_td.getText().toString().equals("R to L"))
            {
                ts_temp = ts_temp * -1.0;
            }

            Preferences.phoneAz = _phoneAz ;
            Preferences.phoneInc = _phoneInc ;
            Preferences.latitude = _latitude ;
            Preferences.targetSpeed = ts_temp ;
            Preferences.saveSettings();

        } catch (NumberFormatException ignored) {
        }
    }
}
