/*
 * Edits the shared Global.curProfile on a single form. loadProfileDataintoWidgets copies each
 * profile value into the widgets, converting the stored inch, feet-per-second, yard and Fahrenheit
 * figures into the units chosen in the default SharedPreferences. saveProfileData reverses each
 * conversion, writes the profile with Global.saveProfiletoDB and navigates up. The toggle buttons
 * change Global.curProfile directly and then redraw the whole form, so the profile object, not the
 * widgets, carries state between redraws. Choosing a bullet opens AmmoTypeSelectActivity; when
 * onResume later finds Global.ammoSelected at 1, it asks for a drag model and copies the bullet
 * data into the profile.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.Locale;

import com.telmerel.kilo2400.ab.bulletlibrary.Bullet;
import com.telmerel.kilo2400.ab.bulletlibrary.BulletLibrary;

public class ProfileEditorActivity extends AppCompatActivity {
    static int created;
    /**
     * Holds the most recently created instance. The static toast helpers use it as their Context,
     * and so does the calibration Intent. Nothing here clears it, so the null checks only matter
     * before the first onCreate.
     */
    static Activity thisActivity;
    public static TextView dbBtn, dcBtn, twBtn, clearDsfBtn;
    /**
     * Read on every load and save to pick the unit system. onCreate assigns it before the first
     * loadProfileDataintoWidgets call, which would otherwise dereference null.
     */
    public static SharedPreferences prefs;

    /**
     * Bound to the main looper in a static initializer, so it exists before any instance. Work
     * posted through it runs on the UI thread whichever thread posts it.
     */
    public static Handler UIHandler;

    static {
        UIHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that toast helpers called during creation already see this
        // instance.
        thisActivity = this;
        created = 1;

        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.profile_editor);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        dbBtn = findViewById(R.id.idBulletDB);
        dcBtn = findViewById(R.id.bcUnits);
        twBtn = findViewById(R.id.twUnits);
        clearDsfBtn = findViewById(R.id.tv_dsf_clear);

        // The font is loaded from assets on every onCreate and handed to Utilities.applyCustomFont
        // together with the profileView root.
        Typeface tf_hero = Typeface.createFromAsset(getAssets(),"texgyreheros_regular.otf");
        ViewGroup root = findViewById(R.id.profileView);
        Utilities.applyCustomFont(root, tf_hero);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Fills the form from Global.curProfile. This depends on prefs being assigned a few lines
        // above.
        loadProfileDataintoWidgets();

        dbBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the name is copied back into the profile before leaving. onResume redraws
                // every field from Global.curProfile, so without this step a name typed but not
                // saved would be replaced on return.
                EditText nameET = findViewById(R.id.nameEntry);
                Global.curProfile.pro = nameET.getText().toString();

                // A value of 0 in Global.previousDeviceConnection blocks the bullet database and
                // shows a toast instead. The toast goes through the handler-based helper.
                if (Global.previousDeviceConnection == 0) {
                    showExternalToast("You must connect to a KILO2400ABS device prior to using the bullet database...");
                } else {
                    Intent i = new Intent(ProfileEditorActivity.this, AmmoTypeSelectActivity.class);
                    // Started as the type selection. The result itself is not read here; the
                    // drag-model dialog in onResume is driven by Global.ammoSelected.
                    startActivityForResult(i, ListActivity.SELECT_TYPE);
                }
            }
        });

        dcBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switches between drag code 0 (label G1) and 1 (label G7) and rescales the
                // coefficient by 0.512. For example, bc 0.500 becomes 0.256 going to G7, and 0.256
                // returns to 0.500 going back. Any other code, such as 10 from the custom curve,
                // leaves the profile unchanged and only redraws.
                if(Global.curProfile.dc == 0) {
                    Global.curProfile.dc = 1;
                    Global.curProfile.bc = Global.curProfile.bc*0.512;
                } else if(Global.curProfile.dc == 1) {
                    Global.curProfile.dc = 0;
                    Global.curProfile.bc = Global.curProfile.bc/0.512;
                }
                //reload profile data on screen
                loadProfileDataintoWidgets();
            }
        });

        clearDsfBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Resets all six drop-scale entries to a factor of 1.0 and their vl values to 0.
                // After the redraw, vl[0] being 0 makes the title read uncalibrated and blanks
                // this button's own text.
                for(int i=0;i<GunProfile.DSFS;i++) {
                    Global.curProfile.dsf[i] = 1.0;
                    Global.curProfile.vl[i] = 0;
                }
                //reload profile data on screen
                loadProfileDataintoWidgets();
            }
        });

        twBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //flip twist direction and reload profile data on screen
                Global.curProfile.bt = Global.curProfile.bt*-1;
                loadProfileDataintoWidgets();
            }
        });
    }

    /**
     * Rewrites every widget from Global.curProfile, converting each value with Convert according
     * to three preferences. When unset, these default to English, Meters and F. Any text typed but
     * not yet saved is overwritten, which is why the toggles change the profile first and then
     * call this method.
     */
    public void loadProfileDataintoWidgets() {
        EditText mvET, shET, zhET, zoET, twET, bdET, blET, mv1, mv2, mv3, mv4, mv5, mv6;
        // The English branch shows the stored values directly: velocities in FPS and lengths in
        // inches. The other branch converts to metres per second and centimetres. Numbers are
        // written with a decimal point whatever the phone's locale, since saving parses them so.
        if (prefs.getString("gun_parameter_units", "English").equals("English")) {
            mvET = findViewById(R.id.mvEntry);
            // "%3.0f" rounds to a whole number with a minimum width of three, so 2650.4 shows as
            // "2650". "%1.3f" keeps three decimals, so 0.5 shows as "0.500".
            mvET.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv));
            shET = findViewById(R.id.shEntry);
            shET.setText(String.format(Locale.US, "%1.2f", Global.curProfile.shi));
            zhET = findViewById(R.id.zhEntry);
            zhET.setText(String.format(Locale.US, "%1.2f", Global.curProfile.zh));
            zoET = findViewById(R.id.zoEntry);
            zoET.setText(String.format(Locale.US, "%1.2f", Global.curProfile.zo));
            twET = findViewById(R.id.twEntry);
            // The field always shows the absolute twist. Direction lives only in the twUnits
            // label, which saveProfileData reads back.
            twET.setText(String.format(Locale.US, "%2.2f", Math.abs(Global.curProfile.bt)));
            bdET = findViewById(R.id.bdEntry);
            bdET.setText(String.format(Locale.US, "%1.3f", Global.curProfile.bd));
            blET = findViewById(R.id.blEntry);
            blET.setText(String.format(Locale.US, "%1.3f", Global.curProfile.bl));
            mv1 = findViewById(R.id.mv1);
            // Row 1 of mv_temp holds the six velocities of the velocity/temperature table. Row 0,
            // filled further down, holds the matching temperatures.
            mv1.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[1][0]));
            mv2 = findViewById(R.id.mv2);
            mv2.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[1][1]));
            mv3 = findViewById(R.id.mv3);
            mv3.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[1][2]));
            mv4 = findViewById(R.id.mv4);
            mv4.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[1][3]));
            mv5 = findViewById(R.id.mv5);
            mv5.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[1][4]));
            mv6 = findViewById(R.id.mv6);
            mv6.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[1][5]));
            TextView mvUnits = findViewById(R.id.mvUnits);
            mvUnits.setText("FPS");
            TextView mvUnits2 = findViewById(R.id.mvUnits2);
            mvUnits2.setText("FPS");
            TextView shUnits = findViewById(R.id.shUnits);
            shUnits.setText("IN");
            TextView zhUnits = findViewById(R.id.zhUnits);
            zhUnits.setText("IN");
            TextView zoUnits = findViewById(R.id.zoUnits);
            zoUnits.setText("IN");
            TextView bdUnits = findViewById(R.id.bdUnits);
            bdUnits.setText("IN");
            TextView blUnits = findViewById(R.id.blUnits);
            blUnits.setText("IN");
            // Any bt that is not greater than zero, including 0, is labelled as a left twist.
            if(Global.curProfile.bt > 0) {
                TextView twUnits = findViewById(R.id.twUnits);
                twUnits.setText("IN-R");
            } else {
                TextView twUnits = findViewById(R.id.twUnits);
                twUnits.setText("IN-L");
            }
        } else {
            mvET = findViewById(R.id.mvEntry);
            mvET.setText(String.format(Locale.US, "%3.0f", Convert.feet2meters(Global.curProfile.mv)));
            shET = findViewById(R.id.shEntry);
            shET.setText(String.format(Locale.US, "%1.2f", Convert.in2cm(Global.curProfile.shi)));
            zhET = findViewById(R.id.zhEntry);
            zhET.setText(String.format(Locale.US, "%1.2f", Convert.in2cm(Global.curProfile.zh)));
            zoET = findViewById(R.id.zoEntry);
            zoET.setText(String.format(Locale.US, "%1.2f", Convert.in2cm(Global.curProfile.zo)));
            twET = findViewById(R.id.twEntry);
            // The conversion to centimetres happens before abs, so the sign is dropped from the
            // converted value.
            twET.setText(String.format(Locale.US, "%2.2f", Math.abs(Convert.in2cm(Global.curProfile.bt))));
            bdET = findViewById(R.id.bdEntry);
            bdET.setText(String.format(Locale.US, "%1.3f", Convert.in2cm(Global.curProfile.bd)));
            blET = findViewById(R.id.blEntry);
            blET.setText(String.format(Locale.US, "%1.3f", Convert.in2cm(Global.curProfile.bl)));
            mv1 = findViewById(R.id.mv1);
            mv1.setText(String.format(Locale.US, "%3.0f", Convert.feet2meters(Global.curProfile.mv_temp[1][0])));
            mv2 = findViewById(R.id.mv2);
            mv2.setText(String.format(Locale.US, "%3.0f", Convert.feet2meters(Global.curProfile.mv_temp[1][1])));
            mv3 = findViewById(R.id.mv3);
            mv3.setText(String.format(Locale.US, "%3.0f", Convert.feet2meters(Global.curProfile.mv_temp[1][2])));
            mv4 = findViewById(R.id.mv4);
            mv4.setText(String.format(Locale.US, "%3.0f", Convert.feet2meters(Global.curProfile.mv_temp[1][3])));
            mv5 = findViewById(R.id.mv5);
            mv5.setText(String.format(Locale.US, "%3.0f", Convert.feet2meters(Global.curProfile.mv_temp[1][4])));
            mv6 = findViewById(R.id.mv6);
            mv6.setText(String.format(Locale.US, "%3.0f", Convert.feet2meters(Global.curProfile.mv_temp[1][5])));
            TextView mvUnits = findViewById(R.id.mvUnits);
            mvUnits.setText("M/S");
            TextView mvUnits2 = findViewById(R.id.mvUnits2);
            mvUnits2.setText("M/S");
            TextView shUnits = findViewById(R.id.shUnits);
            shUnits.setText("CM");
            TextView zhUnits = findViewById(R.id.zhUnits);
            zhUnits.setText("CM");
            TextView zoUnits = findViewById(R.id.zoUnits);
            zoUnits.setText("CM");
            TextView bdUnits = findViewById(R.id.bdUnits);
            bdUnits.setText("CM");
            TextView blUnits = findViewById(R.id.blUnits);
            blUnits.setText("CM");
            if(Global.curProfile.bt > 0) {
                TextView twUnits = findViewById(R.id.twUnits);
                twUnits.setText("CM-R");
            } else {
                TextView twUnits = findViewById(R.id.twUnits);
                twUnits.setText("CM-L");
            }
        }

        // The zero range is stored in yards. It is converted for display only when the distance
        // preference is Meters, and any other value shows yards with the label "Y".
        if (prefs.getString("distance_units", "Meters").equals("Meters")) {
            EditText zrET = findViewById(R.id.zrEntry);
            zrET.setText(String.format(Locale.US, "%3.0f", Convert.yards2meters(Global.curProfile.zr)));
            TextView zrUnits = findViewById(R.id.zrUnits);
            zrUnits.setText("M");
        } else {
            EditText zrET = findViewById(R.id.zrEntry);
            zrET.setText(String.format(Locale.US, "%3.0f", Global.curProfile.zr));
            TextView zrUnits = findViewById(R.id.zrUnits);
            zrUnits.setText("Y");
        }

        // Temperatures are stored in Fahrenheit and converted to Celsius for any preference other
        // than F.
        if (prefs.getString("temperature_units", "F").equals("F")) {
            EditText t1 = findViewById(R.id.t1);
            t1.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[0][0]));
            EditText t2 = findViewById(R.id.t2);
            t2.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[0][1]));
            EditText t3 = findViewById(R.id.t3);
            t3.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[0][2]));
            EditText t4 = findViewById(R.id.t4);
            t4.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[0][3]));
            EditText t5 = findViewById(R.id.t5);
            t5.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[0][4]));
            EditText t6 = findViewById(R.id.t6);
            t6.setText(String.format(Locale.US, "%3.0f", Global.curProfile.mv_temp[0][5]));
            TextView tUnits = findViewById(R.id.tpUnits);
            tUnits.setText("F");
        } else {
            EditText t1 = findViewById(R.id.t1);
            t1.setText(String.format(Locale.US, "%3.0f", Convert.fahr2celsius(Global.curProfile.mv_temp[0][0])));
            EditText t2 = findViewById(R.id.t2);
            t2.setText(String.format(Locale.US, "%3.0f", Convert.fahr2celsius(Global.curProfile.mv_temp[0][1])));
            EditText t3 = findViewById(R.id.t3);
            t3.setText(String.format(Locale.US, "%3.0f",Convert.fahr2celsius(Global.curProfile.mv_temp[0][2])));
            EditText t4 = findViewById(R.id.t4);
            t4.setText(String.format(Locale.US, "%3.0f", Convert.fahr2celsius(Global.curProfile.mv_temp[0][3])));
            EditText t5 = findViewById(R.id.t5);
            t5.setText(String.format(Locale.US, "%3.0f", Convert.fahr2celsius(Global.curProfile.mv_temp[0][4])));
            EditText t6 = findViewById(R.id.t6);
            t6.setText(String.format(Locale.US, "%3.0f", Convert.fahr2celsius(Global.curProfile.mv_temp[0][5])));
            TextView tUnits = findViewById(R.id.tpUnits);
            tUnits.setText("C");
        }

        // Code 0 is labelled G1 and code 1 G7. Every other code, such as 10 set by the
        // custom-curve choice, is labelled CC, because both remaining branches set the same text
        // whatever bc is.
        if(Global.curProfile.dc == 0) {
            TextView dcUnits = findViewById(R.id.bcUnits);
            dcUnits.setText("G1");
        } else if (Global.curProfile.dc == 1) {
            TextView dcUnits = findViewById(R.id.bcUnits);
            dcUnits.setText("G7");
        } else if (Global.curProfile.bc == 1) {
            TextView dcUnits = findViewById(R.id.bcUnits);
            dcUnits.setText("CC");
        } else {
            TextView dcUnits = findViewById(R.id.bcUnits);
            dcUnits.setText("CC");
        }

        // The name, ballistic coefficient and bullet weight are shown the same way in every unit
        // system.
        EditText nameET = findViewById(R.id.nameEntry);
        nameET.setText(Global.curProfile.pro);
        EditText bcET = findViewById(R.id.bcEntry);
        bcET.setText(String.format(Locale.US, "%1.3f", Global.curProfile.bc));
        EditText bwET = findViewById(R.id.bwEntry);
        bwET.setText(String.format(Locale.US, "%3.0f", Global.curProfile.bw));

        // Only vl[0] decides the calibration title. When it is 0 the clear button's text is set to
        // empty.
        if(Global.curProfile.vl[0] == 0) {
            TextView dsfTitle = findViewById(R.id.tv_dsf_title);
            dsfTitle.setText("DROP SCALE (UNCALIBRATED)");
            TextView clearDSF = findViewById(R.id.tv_dsf_clear);
            clearDSF.setText("");
        } else {
            TextView dsfTitle = findViewById(R.id.tv_dsf_title);
            dsfTitle.setText("DROP SCALE (CALIBRATED)");
            TextView clearDSF = findViewById(R.id.tv_dsf_clear);
            clearDSF.setText("CLEAR DSF");
        }
    }

    /**
     * Reads the form back into Global.curProfile, converting each entry into the stored units,
     * then saves the profile and leaves the screen. Assignments happen one field at a time, so the
     * order below decides which fields are already updated if a parse fails; such a failure saves
     * nothing and keeps the screen open.
     */
    public void saveProfileData() {
        try {
            EditText mvET, shET, zhET, zoET, twET, bdET, blET, mv1, mv2, mv3, mv4, mv5, mv6;
            // Mirrors the branch in loadProfileDataintoWidgets. Metric entries go through
            // meters2feet and cm2in so that the profile stays in feet per second and inches.
            if (prefs.getString("gun_parameter_units", "English").equals("English")) {
                mvET = findViewById(R.id.mvEntry);
                Global.curProfile.mv = Double.parseDouble(mvET.getText().toString());
                shET = findViewById(R.id.shEntry);
                Global.curProfile.shi = Double.parseDouble(shET.getText().toString());
                zhET = findViewById(R.id.zhEntry);
                Global.curProfile.zh = Double.parseDouble(zhET.getText().toString());
                zoET = findViewById(R.id.zoEntry);
                Global.curProfile.zo = Double.parseDouble(zoET.getText().toString());
                twET = findViewById(R.id.twEntry);
                // The twist field holds a magnitude, so bt is positive here. Its sign is restored
                // from the label after both branches.
                Global.curProfile.bt = Double.parseDouble(twET.getText().toString());
                bdET = findViewById(R.id.bdEntry);
                Global.curProfile.bd = Double.parseDouble(bdET.getText().toString());
                blET = findViewById(R.id.blEntry);
                Global.curProfile.bl = Double.parseDouble(blET.getText().toString());
                mv1 = findViewById(R.id.mv1);
                Global.curProfile.mv_temp[1][0] = Double.parseDouble(mv1.getText().toString());
                mv2 = findViewById(R.id.mv2);
                Global.curProfile.mv_temp[1][1] = Double.parseDouble(mv2.getText().toString());
                mv3 = findViewById(R.id.mv3);
                Global.curProfile.mv_temp[1][2] = Double.parseDouble(mv3.getText().toString());
                mv4 = findViewById(R.id.mv4);
                Global.curProfile.mv_temp[1][3] = Double.parseDouble(mv4.getText().toString());
                mv5 = findViewById(R.id.mv5);
                Global.curProfile.mv_temp[1][4] = Double.parseDouble(mv5.getText().toString());
                mv6 = findViewById(R.id.mv6);
                Global.curProfile.mv_temp[1][5] = Double.parseDouble(mv6.getText().toString());
            } else {
                mvET = findViewById(R.id.mvEntry);
                Global.curProfile.mv = Convert.meters2feet(Double.parseDouble(mvET.getText().toString()));
                shET = findViewById(R.id.shEntry);
                Global.curProfile.shi = Convert.cm2in(Double.parseDouble(shET.getText().toString()));
                zhET = findViewById(R.id.zhEntry);
                Global.curProfile.zh = Convert.cm2in(Double.parseDouble(zhET.getText().toString()));
                zoET = findViewById(R.id.zoEntry);
                Global.curProfile.zo = Convert.cm2in(Double.parseDouble(zoET.getText().toString()));
                twET = findViewById(R.id.twEntry);
                Global.curProfile.bt = Convert.cm2in(Double.parseDouble(twET.getText().toString()));
                bdET = findViewById(R.id.bdEntry);
                Global.curProfile.bd = Convert.cm2in(Double.parseDouble(bdET.getText().toString()));
                blET = findViewById(R.id.blEntry);
                Global.curProfile.bl = Convert.cm2in(Double.parseDouble(blET.getText().toString()));
                mv1 = findViewById(R.id.mv1);
                Global.curProfile.mv_temp[1][0] = Convert.meters2feet(Double.parseDouble(mv1.getText().toString()));
                mv2 = findViewById(R.id.mv2);
                Global.curProfile.mv_temp[1][1] = Convert.meters2feet(Double.parseDouble(mv2.getText().toString()));
                mv3 = findViewById(R.id.mv3);
                Global.curProfile.mv_temp[1][2] = Convert.meters2feet(Double.parseDouble(mv3.getText().toString()));
                mv4 = findViewById(R.id.mv4);
                Global.curProfile.mv_temp[1][3] = Convert.meters2feet(Double.parseDouble(mv4.getText().toString()));
                mv5 = findViewById(R.id.mv5);
                Global.curProfile.mv_temp[1][4] = Convert.meters2feet(Double.parseDouble(mv5.getText().toString()));
                mv6 = findViewById(R.id.mv6);
                Global.curProfile.mv_temp[1][5] = Convert.meters2feet(Double.parseDouble(mv6.getText().toString()));
            }
            TextView twUnits = findViewById(R.id.twUnits);
            // Recovers the direction that loadProfileDataintoWidgets wrote into the label. For
            // example, field "10.00" with IN-L stores bt as -10, and with IN-R bt stays 10.
            if(twUnits.getText().toString().contains("-L")) {
                Global.curProfile.bt = Global.curProfile.bt*-1.0;
            }
            // Converts a metre entry back to yards, so zr is stored in yards whichever preference
            // is set.
            if (prefs.getString("distance_units", "Meters").equals("Meters")) {
                EditText zrET = findViewById(R.id.zrEntry);
                Global.curProfile.zr = Convert.meters2yards(Double.parseDouble(zrET.getText().toString()));
            } else {
                EditText zrET = findViewById(R.id.zrEntry);
                Global.curProfile.zr = Double.parseDouble(zrET.getText().toString());
            }
            // Celsius entries are converted back to Fahrenheit, keeping row 0 of mv_temp in one
            // unit.
            if (prefs.getString("temperature_units", "F").equals("F")) {
                EditText t1 = findViewById(R.id.t1);
                Global.curProfile.mv_temp[0][0] = Double.parseDouble(t1.getText().toString());
                EditText t2 = findViewById(R.id.t2);
                Global.curProfile.mv_temp[0][1] = Double.parseDouble(t2.getText().toString());
                EditText t3 = findViewById(R.id.t3);
                Global.curProfile.mv_temp[0][2] = Double.parseDouble(t3.getText().toString());
                EditText t4 = findViewById(R.id.t4);
                Global.curProfile.mv_temp[0][3] = Double.parseDouble(t4.getText().toString());
                EditText t5 = findViewById(R.id.t5);
                Global.curProfile.mv_temp[0][4] = Double.parseDouble(t5.getText().toString());
                EditText t6 = findViewById(R.id.t6);
                Global.curProfile.mv_temp[0][5] = Double.parseDouble(t6.getText().toString());
            } else {
                EditText t1 = findViewById(R.id.t1);
                Global.curProfile.mv_temp[0][0] = Convert.celsius2fahr(Double.parseDouble(t1.getText().toString()));
                EditText t2 = findViewById(R.id.t2);
                Global.curProfile.mv_temp[0][1] = Convert.celsius2fahr(Double.parseDouble(t2.getText().toString()));
                EditText t3 = findViewById(R.id.t3);
                Global.curProfile.mv_temp[0][2] = Convert.celsius2fahr(Double.parseDouble(t3.getText().toString()));
                EditText t4 = findViewById(R.id.t4);
                Global.curProfile.mv_temp[0][3] = Convert.celsius2fahr(Double.parseDouble(t4.getText().toString()));
                EditText t5 = findViewById(R.id.t5);
                Global.curProfile.mv_temp[0][4] = Convert.celsius2fahr(Double.parseDouble(t5.getText().toString()));
                EditText t6 = findViewById(R.id.t6);
                Global.curProfile.mv_temp[0][5] = Convert.celsius2fahr(Double.parseDouble(t6.getText().toString()));
            }

            // The name, bc and bw are parsed last. A failure anywhere earlier leaves these three
            // at their previous values.
            EditText nameET = findViewById(R.id.nameEntry);
            Global.curProfile.pro = nameET.getText().toString();
            EditText bcET = findViewById(R.id.bcEntry);
            Global.curProfile.bc = Double.parseDouble(bcET.getText().toString());
            EditText bwET = findViewById(R.id.bwEntry);
            Global.curProfile.bw = Double.parseDouble(bwET.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Nothing is saved and the screen stays, so the user can mend the field.
            showToast("Error: Every field must hold a number to save this profile...");
            return;
        }

        Global.saveProfiletoDB();
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void onResume() {
        // Global.ammoSelected at 1 means a bullet was chosen, so the drag-model dialog opens over
        // the redrawn form.
        if(Global.ammoSelected == 1) {
            drag_curve_select();
        }

        // Reset so that the dialog appears once per selection, not on every later resume.
        Global.ammoSelected = 0;
        // Also runs on the first resume after onCreate, so the form is filled twice at start-up.
        loadProfileDataintoWidgets();

        super.onResume();
    }

    /**
     * Asks for a drag model after a bullet has been picked. The choice sets bc and dc; bullet
     * diameter, weight and length are then copied from Global.selProfile whatever was chosen.
     */
    public void drag_curve_select() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        CharSequence[] items = {"G1", "G7", "AB Custom Curve" };
        builder.setTitle("Select a Drag Model").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Looked up from Global.ammoID for every choice, but only the custom-curve branch
                // reads it.
                Bullet curAmmo = BulletLibrary.getInstance().getBulletByID(Global.ammoID);
                if(which == 0) {
                    // G1 takes its coefficient from Global.selProfile.bc and sets drag code 0.
                    Global.curProfile.bc = Global.selProfile.bc;
                    Global.curProfile.dc = 0;
                } else if(which == 1) {
                    // G7 takes its coefficient from Global.selProfile.bt and sets drag code 1, the
                    // code the dcBtn toggle treats as G7.
                    Global.curProfile.bc = Global.selProfile.bt;
                    Global.curProfile.dc = 1;
                } else {
                    // The custom curve uses a coefficient of 1 and drag code 10. Code 10 makes
                    // loadProfileDataintoWidgets show CC and makes the dcBtn toggle do nothing.
                    Global.curProfile.bc = 1;
                    Global.curProfile.dc = 10;
                    // Copies 32 mach/drag-coefficient pairs into the DC table, mach in column 0
                    // and drag coefficient in column 1. The bullet's mach and cd arrays must hold
                    // at least 32 entries.
                    for(int i=0;i<GunProfile.DCPTS;i++) {
                        Global.curProfile.DC[i][0] = curAmmo.mach[i];
                        Global.curProfile.DC[i][1] = curAmmo.cd[i];
                    }
                }
                Global.curProfile.bd = Global.selProfile.bd;
                Global.curProfile.bw = Global.selProfile.bw;
                Global.curProfile.bl = Global.selProfile.bl;
                // Redraws the form so that the new coefficient, drag label and bullet dimensions
                // appear at once.
                loadProfileDataintoWidgets();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            // Calibration needs a live Bluetooth connection and a profile whose checked flag is 1.
            // Each missing condition gets its own error toast and the menu event is still
            // consumed.
            case R.id.action_calibrate:
                if(Global.btConnected) {
                    if(Global.curProfile.checked == 1) {
                        Intent i= new Intent(thisActivity, Calibration.class);
                        startActivity(i);
                    } else {
                        showToast("Error: This profile must be synced to the Kilo first...");
                    }
                } else {
                    showToast("Error: You must be connected to the Kilo to calibrate this profile...");
                }
                return true;
            case R.id.action_save_profile:
                // Saving also leaves the screen through NavUtils.
                saveProfileData();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the toast on the calling thread, so it is for callers already on the UI thread.
     */
    public static void showToast(String message) {
        if (thisActivity != null) {
            Toast toast = Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Posts the toast to the main-looper handler, so background threads can call it too.
     * thisActivity is read when the runnable runs, not when it is posted.
     */
    public static void showExternalToast(final String message) {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(thisActivity != null) {
                    Toast toast = Toast.makeText(thisActivity, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }
}
