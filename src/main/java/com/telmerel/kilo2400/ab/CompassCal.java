/*
 * Sends a compass-calibration command to the Bluetooth-connected device and shows whether the link
 * is up. Tapping the image while Global.btConnected is set pauses heartbeats and clears
 * RxData.kilo_ack_received. It then resends the command every half second until that flag becomes
 * true or the retries run out, and finally resumes heartbeats; the resends run on a thread of their
 * own. onResume starts one background thread, gated by Global.refreshCom, that posts
 * refreshDisplay to the main looper every 500 ms. The posted runnable updates the connection label
 * only while ActivityNumber marks this screen as current.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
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
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CompassCal extends AppCompatActivity
{
    /**
     * Last created instance; showToast and refreshDisplay do nothing while it is null.
     */
    static Activity thisActivity;
    private abm_core core = null;
    public static SharedPreferences prefs = null;
    public static ImageView iv_compass_cal = null;
    public static TextView  tv_device_name = null;
    public static TextView  tv_connected = null;
    
    public static int created = 0;
    
    public static Handler UIHandler;
    
    /**
     * Bound to the main looper once, when the class loads, so runnables posted from the refresh
     * thread update views on the UI thread.
     */
    static
    {
        UIHandler = new Handler(Looper.getMainLooper());
    }    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        thisActivity = this;
        created = 1;
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compass_cal);
        
        // Get preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String keepScrOn = prefs.getString("keep_screen_on","No");
        if(keepScrOn.equals("Yes")) 
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } 
        
        iv_compass_cal = findViewById(R.id.iv_compass_cal);
        
        tv_device_name = findViewById(R.id.tv_device_name);
        tv_connected  = findViewById(R.id.tv_connected);
        
        // Apply custom font to all text in this activity
        Typeface tf_hero = Typeface.createFromAsset(this.getAssets(), "texgyreheros_regular.otf");
        ViewGroup linearLayoutView = findViewById(R.id.compasCalLayout);
        Utilities.applyCustomFontWithoutChangingSize(linearLayoutView, tf_hero);
        
        // Set after the font pass, so this size is the one that stays on the device name.
        tv_device_name.setTextSize(14.0f);

        // Lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        tv_device_name.setText(Global.btName);         
        
        // Listeners ---------------------------------------------------------------------
        iv_compass_cal.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {    
                if(Global.btConnected)
                {
                    // Heartbeats are suspended for the exchange and restored after the loop,
                    // whether it ended by acknowledgment or by running out of retries.
                    Global.send_heartbeat = false;
                    
                    // Cleared before the first send so that an acknowledgment received earlier
                    // cannot end the loop.
                    RxData.kilo_ack_received = false;
                    
                    // The resends wait on their own thread, so the screen stays responsive.
                    new Thread(new Runnable() { public void run() {
                    int retries = 0;


                    // Resend the calibrate command until the KILO acknowledges it
                    while(!RxData.kilo_ack_received)
                    {
                    
                        // The command is sent as the bytes of this string, including the trailing
                        // carriage return.
                        String initStr = ":CL\r";
                        Global.mBluetoothLeService.serial_send_msg(initStr.getBytes());

                        
                        try{Thread.sleep(500);} catch(Exception e) {};
                        
                        // The post-increment means the check sees 0 through 11, so the command is
                        // sent at most 12 times, over about 6 seconds.
                        if(retries++ > 10) break;
                    }
                    
                    
                    Global.send_heartbeat = true;
                    }}).start();
                    
                }
                else
                {
                    showToast("You must be connected to the KILO to calibrate the compass.");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {

        }
    }

    @Override
    public void onResume() 
    {
        // Set before the refresh thread starts, because the posted runnables update the label only
        // when this value matches.
        Global.ActivityNumber = Global.COMPASS_CALIBRATE_ACTIVITY;

        // ========= REFRESH ON THREAD ==============================================
        Thread refreshThread = new Thread(new Runnable() 
        {
            public void run() 
            {    
                // Nothing in this class clears Global.refreshCom, so only the first onResume
                // starts a refresh loop and any later thread returns at once.
                if(Global.refreshCom) return;
                Global.refreshCom = true;
                
                Looper.prepare();
                
                // The outer loop restarts polling after an interrupt, so the thread keeps
                // refreshing for the life of the process.
                while(true)
                {
                    try 
                    {
                        while(true)
                        {
                            refreshDisplay();
                            
                            Thread.sleep(500);
                        }
                    } 
                    catch (InterruptedException e) 
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        refreshThread.start();        

        super.onResume();
    }    
  
    /**
     * Can be called from any thread because it only posts to UIHandler. The posted runnable checks
     * thisActivity and ActivityNumber, so the label is untouched while another screen is current,
     * and any exception from the views is swallowed.
     */
    public static void refreshDisplay()
    {
        UIHandler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                if(thisActivity != null)
                {    
                    try
                    {
                        if(Global.ActivityNumber == Global.COMPASS_CALIBRATE_ACTIVITY)
                        {
                            if(!Global.btConnected) tv_connected.setText("DISCONNECTED");
                            else tv_connected.setText("CONNECTED");                           
                        }
                    }
                    catch(Exception e)
                    {
                        
                    }
                }
            }            
        }); 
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
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) 
    {
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Used by the click handler when no device is connected.
     */
    public static void showToast(String string) 
    {
        if(thisActivity != null)
            Toast.makeText(thisActivity, string, Toast.LENGTH_SHORT).show();
    }    

}
