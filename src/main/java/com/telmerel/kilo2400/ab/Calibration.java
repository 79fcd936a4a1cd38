/*
 * Lets the user true the current profile's muzzle velocity and drag scale factor from observed
 * drops. onResume builds a fresh abm_core and loads it from Global.curProfile, from the
 * environment sources (phone overrides in Preferences, otherwise RxData readings) and from any MV
 * already calculated. It then runs the solver and fills the widgets with the truing range bounds
 * the solver reports. The calculate button repeats that setup, asks the core for a trued MV from
 * the first range/drop pair and for a trued DSF and its velocity from the second pair, and shows
 * both. The two set buttons copy those static results into Global.curProfile.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Calibration extends AppCompatActivity
{
    /**
     * Last created instance; showToast uses it as the context and shows nothing while it is null.
     */
    static Activity thisActivity;
    /**
     * Replaced by a new instance on every onResume so no truing state from an earlier visit
     * carries over; calcBallistics reinitialises and refills it before each use.
     */
    private abm_core core = null;
    public static EditText et_mv_rng = null;
    public static EditText et_mv_drop = null;
    public static EditText et_dsf_rng = null;
    public static EditText et_dsf_drop = null;
    public static TextView tv_mv_rng = null;
    public static TextView tv_dsf_rng = null;
    public static TextView tv_rngu = null;
    public static TextView tv_hold = null;
    public static TextView tv_cur_mv = null;
    public static TextView tv_new_mv = null;
    public static TextView tv_new_dsf = null;
    public static TextView tv_set_mv = null;
    public static TextView tv_set_dsf = null;
    public static TextView tv_calc = null;
    
    public static int created = 0;
    public static SharedPreferences prefs = null;

    /**
     * Ranges and drops as typed by the user, with ranges in the display distance unit; calcMV and
     * calcDSF convert the ranges to yards when that unit is meters.
     */
    public static double user_mv_rng = 0.0;
    public static double user_mv_drop = 0.0;
    public static double user_dsf_rng = 0.0;
    public static double user_dsf_drop = 0.0;
    
    /**
     * Results of the last calculation. calcBallistics treats a calced_mv of 0.0 as "nothing
     * calculated yet" and then falls back to the profile MV or its temperature table; onResume
     * resets all three to 0.0.
     */
    public static double calced_dsf = 1.0;
    public static double calced_mv  = 0.0;
    public static double calced_vel = 0.0;
    
    /**
     * Overwritten from core.velocitym after the MV step of each calculation; the set-DSF handler
     * stores it as the velocity of the first DSF breakpoint.
     */
    public static double mv_true_vel = 1.2;

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // Assigned before anything else so that showToast already works for the instruction toast
        // further down.
        thisActivity = this;
        created = 1;
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration);
        
        // Get preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the exact string "Yes" keeps the screen on; a missing preference reads as "No".
        String keepScrOn = prefs.getString("keep_screen_on","No");
        if(keepScrOn.equals("Yes")) 
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } 
        
        
        tv_mv_rng = findViewById(R.id.tv_mv_rng);
        tv_dsf_rng = findViewById(R.id.tv_dsf_rng);
        tv_rngu = findViewById(R.id.tv_rngu);
        tv_hold = findViewById(R.id.tv_hold);
        tv_cur_mv = findViewById(R.id.tv_cur_mv);
        tv_new_mv = findViewById(R.id.tv_new_mv);
        tv_new_dsf = findViewById(R.id.tv_new_dsf);
        tv_set_mv = findViewById(R.id.tv_set_mv);
        tv_set_dsf = findViewById(R.id.tv_set_dsf);
        tv_calc = findViewById(R.id.tv_calc);        
        
        et_mv_rng = findViewById(R.id.et_mv_rng);
        et_mv_drop = findViewById(R.id.et_mv_drop);
        et_dsf_rng = findViewById(R.id.et_dsf_rng);
        et_dsf_drop = findViewById(R.id.et_dsf_drop);
        


        
        // Apply custom font to all text in this activity
        Typeface tf_hero = Typeface.createFromAsset(this.getAssets(), "texgyreheros_regular.otf");
        ViewGroup linearLayoutView = findViewById(R.id.calView);
        Utilities.applyCustomFontWithoutChangingSize(linearLayoutView, tf_hero);

        // Lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        

        // The solver takes its hold setting, wind and (unless overridden) environment from RxData,
        // so the readings from the last ranging are what the calibration runs against.
        showToast("Prior to calibrating the current profile, you must first range a target with the same synced profile selected on the KILO2400ABS.");
        
        
        // Writes the calculated MV into the profile only when one was calculated and the
        // MV-temperature table is empty, meaning its first temperature and first velocity are
        // both 0.0. Otherwise calcBallistics would interpolate from the table and ignore the
        // single MV, so the user is told to enter the value there instead.
        tv_set_mv.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                // calced_mv is 0.0 until calculate has run on this visit.
                if(calced_mv == 0.0)
                {
                    showToast("You have not calculated a muzzle velocity...");
                }
                else if(Global.curProfile.mv_temp[0][0] == 0.0 && Global.curProfile.mv_temp[1][0] == 0.0)
                {
                    Global.curProfile.mv = calced_mv;
                    showToast("Muzzle velocity set to calibrated value...");
                }
                else
                {
                    showToast("You have created an MV-Temp Table.  Please manually input the calculated MV into the table with the current temperature.");
                }
            }
            
        });
        
        
        // The "- - - -" placeholder that populateWidgets writes, and the calculate handler writes
        // when the second pair fails to parse, contains a dash, so a dash is taken to mean that no
        // DSF was calculated.
        tv_set_dsf.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {                
                if(tv_new_dsf.getText().toString().contains("-"))
                {
                    showToast("You have not entered in a second range...");
                }
                else
                {
                    // Clears all six breakpoints in both the solver and the profile, then writes a
                    // three-point table. Index 0 gets factor 1.0 at the MV-step velocity, index 1
                    // gets the trued factor at its trued velocity, and index 2 gets factor 1.0 at
                    // velocity 0.0.
                    for(int i = 0; i < GunProfile.DSFS; i++)
                    {
                        core.dsf[i] = 1.0;
                        core.vl[i] = 1.0;
                        Global.curProfile.dsf[i] = 1.0;    
                        Global.curProfile.vl[i] = 0.0;    

                    }
                    Global.curProfile.dsf[0] = 1.0;
                    Global.curProfile.dsf[1] = calced_dsf;  
                    Global.curProfile.dsf[2] = 1.0;
                    Global.curProfile.vl[0] = mv_true_vel;
                    Global.curProfile.vl[1] = calced_vel;  
                    Global.curProfile.vl[2] = 0.0;
                    showToast("DSF set to calibrated value...");
                    
                }
            }
            
        });
        
        // Reloads the solver first so that both truing calls start from the current profile and
        // readings, not from the state left by a previous press.
        tv_calc.setOnClickListener(new View.OnClickListener() 
        {

            @Override
            public void onClick(View v) 
            {
                calcBallistics();

                // If either MV field is not a number, including the "- - - -" that populateWidgets
                // puts in the drop field, calced_mv keeps whatever MV calcBallistics loaded into
                // the solver.
                try
                {
                    user_mv_rng = Double.parseDouble
                          (et_mv_rng.getText().toString());
                    user_mv_drop = Double.parseDouble
                          (et_mv_drop.getText().toString());
                    
                    calcMV();
                }
                catch(NumberFormatException e)
                {
                    calced_mv = core.mv;
                }
                
                // The solver MV is in feet per second and is converted with feet2meters for metric
                // display; %4.0f rounds to whole units, so 2650.4 shows as 2650.
                if(prefs.getString("gun_parameter_units","English").equals("English")) tv_new_mv.setText(String.format("%4.0f", calced_mv));
                else tv_new_mv.setText(String.format("%4.0f", Convert.feet2meters(calced_mv)));
                
                // Stores the trued MV in the solver before the DSF step and before velocitym is
                // read.
                core.mv = calced_mv;
                
                mv_true_vel = core.velocitym;
                
                // The DSF pair is optional; when it fails to parse, the dash placeholder is shown,
                // and the set-DSF handler checks for it.
                try
                {
                    user_dsf_rng = Double.parseDouble
                        (et_dsf_rng.getText().toString());
                    user_dsf_drop = Double.parseDouble
                        (et_dsf_drop.getText().toString());
                    
                    calcDSF();
                    
                    // Shows the trued factor and the velocity it applies at, each with three
                    // decimals.
                    tv_new_dsf.setText(String.format("%1.3f @ %1.3fM", 
                          calced_dsf,
                          calced_vel));
                }
                catch(NumberFormatException e)
                {
                    tv_new_dsf.setText("- - - -");
                }

            }
            
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // No request codes are handled, so results from other activities are ignored.
        switch (requestCode)
        {

        }
    }

    @Override
    public void onResume() 
    {
        Global.ActivityNumber = Global.CALIBRATE_ACTIVITY;
    

        // A fresh core and zeroed results make the first calcBallistics use the profile MV or its
        // temperature table instead of a previous calibration.
        core = new abm_core();
        calced_dsf = 0.0;
        calced_mv  = 0.0;        
        calced_vel = 0.0;

        // populateWidgets reads the truing bounds and MV that calcBallistics leaves in the core,
        // so it has to run second.
        calcBallistics();
        populateWidgets();
  
        super.onResume();
     
    }

    public void onPause() 
    {
        super.onPause();   
    }

    public void onDestroy() 
    {
        super.onDestroy();   
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.menu_calibration, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) 
    {
        // Handle item selection
        switch (menuItem.getItemId()) 
        {
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Static so that code without a reference to the activity can show a message through
     * thisActivity.
     */
    public static void showToast(String string) 
    {
        if(thisActivity != null)
            Toast.makeText(thisActivity, string, Toast.LENGTH_SHORT).show();
    }    
    
    /**
     * Resets the solver and copies in the profile's bullet, drag and zero data together with the
     * current environment. It then computes the trajectory, followed by the MV and drag truing
     * bounds (slbtr, subtr, subbr, slbbr) that populateWidgets displays and that the truing calls
     * work within.
     */
    private void calcBallistics()
    {
        core.abm_init_ballistics();
        
        core.bd = Global.curProfile.bd;
        core.bl = Global.curProfile.bl;
        core.bw = Global.curProfile.bw;
        core.bt = Global.curProfile.bt;          
        core.sd = 1;
        // Drag scale factors are neutralised to 1.0 with 0.0 velocities, so the trajectory is
        // computed without any earlier DSF truing from the profile.
        for(int i = 0; i < GunProfile.DSFS; i++)
        {
            core.dsf[i] = 1.0;
            core.vl[i] = 0.0;
        }
        core.dc = Global.curProfile.dc;
        core.bc = Global.curProfile.bc;        
        // All 32 drag-table rows are copied; the second column is multiplied by the matching
        // core.INV entry.
        for(int i = 0; i < GunProfile.DCPTS; i++)
        {
            core.DC[i][0] = Global.curProfile.DC[i][0];
            core.DC[i][1] = Global.curProfile.DC[i][1] * core.INV[i];
        }
        
        // #######################  ENVIRONMENTAL #######################
        if(Preferences.overrideTemp == 1) core.temp = Preferences.phoneTemp;
        else core.temp = RxData.temp;

        // Use the calibrated muzzle velocity if one was calculated, else the profile's
        if(calced_mv == 0.0)
        {
            core.mv = Global.curProfile.mv;      
            
            // The table counts as empty when its first temperature and first velocity are both
            // 0.0, the same test the set-MV handler uses.
            if(Global.curProfile.mv_temp[0][0] == 0.0 && 
                    Global.curProfile.mv_temp[1][0] == 0.0) core.mv = Global.curProfile.mv;
            else
                core.mv = abm_interp_mv();
        }
        else
        {
            core.mv = calced_mv;
        }
        
        core.maxr = 1000.0;
        
        core.ou = RxData.curHoldSetting;
        core.zr = Global.curProfile.zr;
        
        core.shi = Global.curProfile.shi;            
        
        if(Preferences.overrideAz == 1) 
            core.az = Preferences.phoneAz;                         
        else core.az = RxData.az;
        
        core.lat = Preferences.latitude;
        
        if(Preferences.overrideInc == 1) core.lang = Preferences.phoneInc;
        else core.lang = RxData.incl;
        
        if(Preferences.overridePres == 1) core.pres = Preferences.phonePres;
        else core.pres = RxData.pres;
        
        if(Preferences.overrideHum == 1) core.hum = Preferences.phoneHum;
        else core.hum = RxData.hum;
        
        core.alt = 0.0;
        core.rho = 0.0;
        core.ws = RxData.ws1;
        // RxData.wd is multiplied by 30 before it reaches the solver, so a reading of 3 becomes
        // 90.
        core.wd = RxData.wd * 30.0;            
        
        core.zo = Global.curProfile.zo;
        core.zh = Global.curProfile.zh;
        core.zTemp = 0.0;
        core.zPres = 0.0;
        core.zHum = 0.0;
        core.zFAR = 0.0;
   
        core.ssfH = 1.0;
        core.ssfV = 1.0;
        
        
        // Calculate profile ballistics
        core.abm_use_wind_profile = 0;
        core.abm_varset = 1;
        core.dsfi = 1;                
        core.abm_calc_ballistics();
        
        // Trajectory results are only printed to standard output; nothing here shows them on
        // screen.
        System.out.println("Elevation: " + core.elevation);
        System.out.println("Windage:   " + core.windage);
        System.out.println("TOF:       " + core.tof);
        System.out.println("Vel - M:   " + core.velocitym);
        
        // Run after abm_calc_ballistics; these calls fill the slbtr, subtr, subbr and slbbr bounds
        // printed below.
        core.abm_get_mv_truing_bounds();
        core.abm_get_drag_truing_bounds();
        
        System.out.println("slbtr:     " + core.slbtr);
        System.out.println("subtr:     " + core.subtr);
        System.out.println("subbr:     " + core.subbr);
        System.out.println("slbbr:     " + core.slbbr);
        
    }
    
    
    /**
     * Gets from the core the MV that would produce the typed drop at the typed range, after
     * converting the range to yards when distances are shown in meters.
     */
    public void calcMV()
    {
        double yd_rng = user_mv_rng;
        // Range in yards for the trued MV calculation
        if(prefs.getString("distance_units","Meters").equals("Meters")) yd_rng = Convert.meters2yards(yd_rng);
        
        calced_mv = core.abm_get_trued_mv(yd_rng, user_mv_drop);
    }
    
    /**
     * Uses the same unit handling as calcMV. abm_get_trued_dsf returns nothing and leaves its
     * results in true_dsf and true_vel, which are copied into the static fields.
     */
    private void calcDSF()
    {
        double yd_rng = user_dsf_rng;
        if(prefs.getString("distance_units","Meters").equals("Meters")) yd_rng = Convert.meters2yards(yd_rng);
        
        core.abm_get_trued_dsf(yd_rng, user_dsf_drop);
        calced_dsf = core.true_dsf;
        calced_vel = core.true_vel;
        
    }

    /**
     * The solver's bounds are in yards and are converted for meter display. The MV range field is
     * prefilled with the midpoint of slbtr and subtr (bounds of 300 and 500 give 400), and the DSF
     * range field with subbr, which the label shows as a lower limit.
     */
    private void populateWidgets() 
    {
        if(prefs.getString("distance_units","Meters").equals("Meters"))
        {
            tv_mv_rng.setText(String.format("%3.0f - %3.0f M", 
                  Convert.yards2meters(core.slbtr),
                  Convert.yards2meters(core.subtr)));
            
            et_mv_rng.setText(String.format("%3.0f", (Convert.yards2meters(core.slbtr) + Convert.yards2meters(core.subtr)) / 2.0));
            
            tv_dsf_rng.setText(String.format("> %3.0f", Convert.yards2meters(core.subbr))); 
            et_dsf_rng.setText(String.format("%3.0f", Convert.yards2meters(core.subbr)));
            
            tv_rngu.setText("M");
        }
        else
        {
        
            tv_mv_rng.setText(String.format("%3.0f - %3.0f Y", 
                  core.slbtr,
                  core.subtr));
            
            et_mv_rng.setText(String.format("%3.0f", (core.slbtr + core.subtr) / 2.0));
            
            tv_dsf_rng.setText(String.format("> %3.0f", core.subbr));  
            
            et_dsf_rng.setText(String.format("%3.0f", core.subbr));
            
            tv_rngu.setText("Y");
        }
        
        // core.mv here is whichever MV calcBallistics chose: the profile value, the interpolated
        // table value, or a previous calibration.
        if(prefs.getString("gun_parameter_units","English").equals("English")) tv_cur_mv.setText(String.format("CURRENT\n%4.0f", core.mv));
        else tv_cur_mv.setText(String.format("CURRENT\n%4.0f", Convert.feet2meters(core.mv)));

        // Any hold setting other than Global.MILS is labelled MOA.
        if(core.ou == Global.MILS) tv_hold.setText("MIL");
        else tv_hold.setText("MOA");
        
        // The drop fields start with a non-numeric placeholder, so calculate leaves MV and DSF
        // unchanged until the user types real drops. The DSF result shows the placeholder too,
        // since onResume has cleared the result it stood for.
        et_mv_drop.setText("- - - -"); 
        et_dsf_drop.setText("- - - -"); 
        tv_new_dsf.setText("- - - -");
       
    }    
    
    /**
     * Interpolates MV at core.temp from the profile table, where row 0 holds up to six
     * temperatures and row 1 the matching velocities. The result is clamped before it is returned.
     */
    public double abm_interp_mv()
    {
        double truemv = Global.curProfile.mv;
        
        int i = 0;
        int j = 0;
        double m = 0.0;
        
        // A 0.0 temperature marks an unused slot, so j counts every non-zero entry wherever it
        // sits in the row.
        for(i = 0; i < GunProfile.MVTEMPS; i++)
        {
            if(Global.curProfile.mv_temp[0][i] != 0.0) j++;            
        }


        // With zero or one entries there is nothing to interpolate, so the first velocity is used
        // as it is.
        if(j == 0 || j == 1)
        {
            truemv = Global.curProfile.mv_temp[1][0];
        }
        else
        {
            // Find current interval ***********************************
            for(i = 0; i < j; i++)
            {                
                // Stops at the first entry whose temperature is at or below core.temp; with
                // temperatures in descending order this selects the bracketing pair, and if no
                // entry qualifies, i ends equal to j.
                if(core.temp >= Global.curProfile.mv_temp[0][i])
                {
                    break;                    
                }
            }
            
            // i == 0 means core.temp is at or above the first temperature, so the line through
            // points 0 and 1 is extended upward. With 80→2700 and 40→2600, m is 2.5, and 90 gives
            // 2700 + 10×2.5 = 2725.
            if(i == 0 && j != 0)
            {
                m = (Global.curProfile.mv_temp[1][0] - Global.curProfile.mv_temp[1][1]) / 
                    (Global.curProfile.mv_temp[0][0] - Global.curProfile.mv_temp[0][1]);
                
                truemv = Global.curProfile.mv_temp[1][0] + 
                    ((core.temp - Global.curProfile.mv_temp[0][0]) * m);
            }
            
            // For i from 1 to j-1, the line through points i-1 and i is evaluated from point i,
            // which interpolates between them when core.temp lies in that interval.
            if(i == 1 && j != 1)
            {
                m = (Global.curProfile.mv_temp[1][0] - Global.curProfile.mv_temp[1][1]) / 
                    (Global.curProfile.mv_temp[0][0] - Global.curProfile.mv_temp[0][1]);
                
                truemv = Global.curProfile.mv_temp[1][1] + 
                    ((core.temp - Global.curProfile.mv_temp[0][1]) * m);
            }  
            
            if(i == 2 && j != 2)
            {
                m = (Global.curProfile.mv_temp[1][1] - Global.curProfile.mv_temp[1][2]) / 
                    (Global.curProfile.mv_temp[0][1] - Global.curProfile.mv_temp[0][2]);
                
                truemv = Global.curProfile.mv_temp[1][2] + 
                    ((core.temp - Global.curProfile.mv_temp[0][2]) * m);
            }   
            
            if(i == 3 && j != 3)
            {
                m = (Global.curProfile.mv_temp[1][2] - Global.curProfile.mv_temp[1][3]) / 
                    (Global.curProfile.mv_temp[0][2] - Global.curProfile.mv_temp[0][3]);
                
                truemv = Global.curProfile.mv_temp[1][3] + 
                    ((core.temp - Global.curProfile.mv_temp[0][3]) * m);
            } 
            
            if(i == 4 && j != 4)
            {
                m = (Global.curProfile.mv_temp[1][3] - Global.curProfile.mv_temp[1][4]) / 
                    (Global.curProfile.mv_temp[0][3] - Global.curProfile.mv_temp[0][4]);
                
                truemv = Global.curProfile.mv_temp[1][4] + 
                    ((core.temp - Global.curProfile.mv_temp[0][4]) * m);                        
            }      
            
            if(i == 5 && j != 5)
            {
                m = (Global.curProfile.mv_temp[1][4] - Global.curProfile.mv_temp[1][5]) / 
                    (Global.curProfile.mv_temp[0][4] - Global.curProfile.mv_temp[0][5]);
                
                truemv = Global.curProfile.mv_temp[1][5] + 
                    ((core.temp - Global.curProfile.mv_temp[0][5]) * m);                        
            }  
            
            // #############################
            
            if(i == 2 && j == 2)
            {
                // i == j means core.temp is below every entry, so the last segment is extended
                // downward from point j-1. With the two points above, 30 gives 2600 − 10×2.5 =
                // 2575.
                m = (Global.curProfile.mv_temp[1][0] - Global.curProfile.mv_temp[1][1]) / 
                    (Global.curProfile.mv_temp[0][0] - Global.curProfile.mv_temp[0][1]);
                
                truemv = Global.curProfile.mv_temp[1][1] -
                    ((Global.curProfile.mv_temp[0][1] - core.temp) * m);
            }   
            
            if(i == 3 && j == 3)
            {
                m = (Global.curProfile.mv_temp[1][1] - Global.curProfile.mv_temp[1][2]) / 
                    (Global.curProfile.mv_temp[0][1] - Global.curProfile.mv_temp[0][2]);
                
                truemv = Global.curProfile.mv_temp[1][2] -
                    ((Global.curProfile.mv_temp[0][2] - core.temp) * m);
            } 
            
            if(i == 4 && j == 4)
            {
                m = (Global.curProfile.mv_temp[1][2] - Global.curProfile.mv_temp[1][3]) / 
                    (Global.curProfile.mv_temp[0][2] - Global.curProfile.mv_temp[0][3]);
                
                truemv = Global.curProfile.mv_temp[1][3] -
                    ((Global.curProfile.mv_temp[0][3] - core.temp) * m);                        
            }      
            
            if(i == 5 && j == 5)
            {
                m = (Global.curProfile.mv_temp[1][3] - Global.curProfile.mv_temp[1][4]) / 
                    (Global.curProfile.mv_temp[0][3] - Global.curProfile.mv_temp[0][4]);
                
                truemv = Global.curProfile.mv_temp[1][4] -
                    ((Global.curProfile.mv_temp[0][4] - core.temp) * m);                        
            }      
            
            if(i == 6 && j == 6)
            {
                m = (Global.curProfile.mv_temp[1][4] - Global.curProfile.mv_temp[1][5]) / 
                    (Global.curProfile.mv_temp[0][4] - Global.curProfile.mv_temp[0][5]);
                
                truemv = Global.curProfile.mv_temp[1][5] -
                    ((Global.curProfile.mv_temp[0][5] - core.temp) * m);                        
            }      
        }
        
        // The result is clamped to 200–4500, so an extrapolated 4700 becomes 4500.
        if(truemv > 4500.0) truemv = 4500.0;
        if(truemv < 200.0) truemv = 200.0;
        
        return truemv;
        
    }    

}
