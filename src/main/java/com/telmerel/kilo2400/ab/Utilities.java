/*
 * Holds static helpers for layouts, angles, device profile upload and density altitude. The font
 * helpers walk a view tree depth-first. sync_profiles uses Global.mBluetoothLeService and the
 * RxData.kilo_ack_received flag, which other code sets on an acknowledgement. It blocks the
 * calling thread for at least two seconds, and longer while it waits for acks. When it finishes it
 * re-enables Global.send_heartbeat and clears Global.send_profiles; Global.sync_failed is set when
 * a command went unacknowledged. The degree and clock helpers
 * give the same results as the matching methods in UnitType.
 */
package com.telmerel.kilo2400.ab;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeoutException;

public class Utilities {

    public static Handler UIHandler = new Handler(Looper.getMainLooper()) ;

    // Function to apply custom font to the entire layout
    public static void applyCustomFont(ViewGroup parent, Typeface font) {
        // Nested ViewGroups are recursed into first. Every TextView, EditText fields included,
        // gets the font and a size of 14. Other views are left alone.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Recursively apply custom font to child view groups
                applyCustomFont((ViewGroup) child, font);
            } else if (child instanceof TextView) {
                // Apply custom font to TextView
                ((TextView) child).setTypeface(font);
                ((TextView) child).setTextSize(14);
            } else if (child instanceof EditText) {
                // Apply custom font to EditText
                ((EditText) child).setTypeface(font);
                ((EditText) child).setTextSize(14);
            }
        }
    }

    // Function to apply custom font to all views in a layout
    public static void applyCustomFontWithoutChangingSize(ViewGroup parent, Typeface font) {
        // This walks the same way as applyCustomFont, but keeps each view's existing text size.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                // Recursively apply custom font to child view groups
                applyCustomFontWithoutChangingSize((ViewGroup) child, font);
            } else if (child instanceof TextView) {
                // Apply custom font to TextView
                ((TextView) child).setTypeface(font);
            } else if (child instanceof EditText) {
                // Apply custom font to EditText
                ((EditText) child).setTypeface(font);
            }
        }
    }

    //----------------------------------------------------------------------------
    // Convert degrees to clock level. Find the nearest 30 degree increment.
    //----------------------------------------------------------------------------
    public static double DegreesToOclock(double degrees){
        // For example, 45 degrees gives 1.5, with floor 1 and remainder 0.5, so the result is 1.5.
        double r_clock  = degrees / 30 ;
        double clock    = Math.floor(r_clock) ;
        double r_minute = r_clock - clock ;

        /*
            1:00 = 0.5
            1:30 = 1.0
        */

        if (r_minute < 0.25)
            return clock ;
        else if ((r_minute >= 0.25) && (r_minute < 0.75))
            return clock + 0.5 ;
        else
            return clock + 1 ;
    }

    //----------------------------------------------------------------------------
    // Set the profiles into the kilo
    //----------------------------------------------------------------------------
    public static void sync_profiles()
    {
        try {

            String profile_json;
            // Context 1 yields cmd1 and cmd2 for the current profile. Each is sent once, 1 s
            // apart, without waiting for an ack.
            Global.curProfile.GenerateCommandStrings(1);

            Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd1.getBytes());
            Thread.sleep(1000);
            Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd2.getBytes());
            Thread.sleep(1000);

            int valid_profile_context=0;
            // Each stored "profileN" JSON is loaded into Global.curProfile, overwriting it. Only
            // profiles with checked equal to 1 are sent, and they are numbered 1, 2, 3 and so on
            // in storage order.
            for (int i=0; i < Global.MAX_PROFILES; i++) {
                profile_json = Global.prefs.getString("profile" + i, null);
                Global.curProfile.JSONToProfile(profile_json);
                if (Global.curProfile.checked == 1) {
                    valid_profile_context+=1;
                    Global.curProfile.GenerateCommandStrings(valid_profile_context);
                    // Each of cmd3 to cmd9 is resent every 1.5 s until an ack arrives. The flag is
                    // cleared before each command so the previous ack does not count. A command
                    // that 12 sends leave without an ack ends the sync as failed.
                    RxData.kilo_ack_received = false;
                    for (int n = 0; !RxData.kilo_ack_received; n++) {
                        if (n == 12) throw new TimeoutException("No ack");
                        Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd3.getBytes());
                        Thread.sleep(1500);
                    }
                    RxData.kilo_ack_received = false;
                    for (int n = 0; !RxData.kilo_ack_received; n++) {
                        if (n == 12) throw new TimeoutException("No ack");
                        Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd4.getBytes());
                        Thread.sleep(1500);
                    }
                    RxData.kilo_ack_received = false;
                    for (int n = 0; !RxData.kilo_ack_received; n++) {
                        if (n == 12) throw new TimeoutException("No ack");
                        Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd5.getBytes());
                        Thread.sleep(1500);
                    }
                    RxData.kilo_ack_received = false;
                    for (int n = 0; !RxData.kilo_ack_received; n++) {
                        if (n == 12) throw new TimeoutException("No ack");
                        Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd6.getBytes());
                        Thread.sleep(1500);
                    }
                    RxData.kilo_ack_received = false;
                    for (int n = 0; !RxData.kilo_ack_received; n++) {
                        if (n == 12) throw new TimeoutException("No ack");
                        Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd7.getBytes());
                        Thread.sleep(1500);
                    }
                    RxData.kilo_ack_received = false;
                    for (int n = 0; !RxData.kilo_ack_received; n++) {
                        if (n == 12) throw new TimeoutException("No ack");
                        Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd8.getBytes());
                        Thread.sleep(1500);
                    }
                    RxData.kilo_ack_received = false;
                    for (int n = 0; !RxData.kilo_ack_received; n++) {
                        if (n == 12) throw new TimeoutException("No ack");
                        Global.mBluetoothLeService.serial_send_msg(Global.curProfile.cmd9.getBytes());
                        Thread.sleep(1500);
                    }
                    // For example, with checked profiles at indices 0, 2, 3, 6, 7 and 9, the first
                    // five are sent as contexts 1 to 5 and index 9 is never reached.
                    if (valid_profile_context==5) break; // Send at most 5 profiles
                }
            }
        }  catch (InterruptedException | TimeoutException e) {
            Global.sync_failed = true;
        }

        // These run after the loop ends, after a timeout or after an interrupt.
        Global.send_heartbeat = true;
        Global.send_profiles = false;
      }

    //----------------------------------------------------------------------------
    // Calculate Density Altitude (in imperial)
    //----------------------------------------------------------------------------
    public static double calc_density_altitude(double tempF, double pressHg, double altitude)
    {
        double phi = 0.235;
        double betta = 17.326;
        double psi = 145442.16;
        double R = 459.67;
        double m = 3.24;
        double c = 12.0;

        // tempF + 459.67 is the absolute (Rankine) temperature. For example, 29.92 inHg at 59 F
        // gives theta of about 0.99947, a first term of about 18.2, and so about 6.2 at altitude
        // 0. Each unit of altitude adds 3.24.
        double theta = pressHg * betta / (tempF + R);
        double da = psi*(1 - Math.pow(theta, phi))+m*altitude-c;

        return da;
    }

    //----------------------------------------------------------------------------
    // Convert a clock position to degrees
    //----------------------------------------------------------------------------
    public static double clock2Deg(double pAngle) {
        // Any result above 359 becomes 0, so both 12 and 13 give 0.
        double myDegrees = pAngle * 30.0 ;
        if (myDegrees > 359) myDegrees = 0 ; // fix edge case
        return myDegrees ;
    }


}
