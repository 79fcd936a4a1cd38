package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CalibrationTest extends Harness {
    /** A solver loaded like Calibration loads it, for a 175 gr .308 at 2650 fps. */
    private static abm_core core(double range) {
        abm_core core = new abm_core();
        core.abm_init_ballistics();
        core.ou = Global.MILS;
        core.zr = 100;
        core.maxr = range;
        core.ws = 0;
        core.abm_varset = 1;
        core.dsfi = 1;
        return core;
    }

    /** The elevation, in mils, the solver gives at range yards. */
    private static double elevation(double range) {
        abm_core core = core(range);
        core.abm_calc_ballistics();
        return core.elevation;
    }

    @Test
    public void truedMuzzleVelocityIsSetIntoTheProfile() throws Exception {
        GunProfile synced = new GunProfile();
        synced.InitGunProfile();
        synced.valid = 1;
        synced.checked = 1;
        Global.prefs.edit().putString("profile0", synced.ProfileToJson()).commit();
        connect();
        device.send(":A3,59.0,29.92,50.0,40.0,1,Gun");
        device.send(":AB,1,5.0,0.5,0.5,600,0,0,0,1500,2000");
        ProfileListActivity list = open("ProfileListActivity", ProfileListActivity.class);
        ((LinearLayout) list.findViewById(R.id.llInsert)).findViewById(R.id.idClicker).performClick();
        ProfileEditorActivity editor = next(list, ProfileEditorActivity.class).get();
        shadowOf(editor).clickMenuItem(R.id.action_calibrate);
        Calibration calibration = next(editor, Calibration.class).get();
        assertEquals("MIL", ((TextView) calibration.findViewById(R.id.tv_hold)).getText().toString());

        ((EditText) calibration.findViewById(R.id.et_mv_drop)).setText("7.5");
        calibration.findViewById(R.id.tv_calc).performClick();
        assertNotEquals(2600.0, Calibration.calced_mv, 1.0);
        calibration.findViewById(R.id.tv_set_mv).performClick();
        assertEquals(Calibration.calced_mv, Global.curProfile.mv, 0);
        assertEquals("Muzzle velocity set to calibrated value...", ShadowToast.getTextOfLatestToast());

        calibration.findViewById(R.id.tv_set_dsf).performClick();
        assertEquals("You have not entered in a second range...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dropGrowsWithRangeAndTruingRecoversTheMuzzleVelocity() {
        assertTrue(Math.abs(elevation(300)) < Math.abs(elevation(600)));
        assertTrue(Math.abs(elevation(600)) < Math.abs(elevation(1000)));

        // As Calibration does it: the same solver first computes the zero, then trues.
        abm_core core = core(800);
        core.abm_calc_ballistics();
        double drop = Math.abs(core.elevation);
        core.mv = 2500;
        assertEquals(2650, core.abm_get_trued_mv(800, drop), 2);
    }

    @Test
    public void muzzleVelocityIsInterpolatedFromTheTemperatureTable() {
        Calibration calibration = new Calibration();
        abm_core core = new abm_core();
        ReflectionHelpers.setField(calibration, "core", core);
        Global.curProfile.mv_temp[0][0] = 80;
        Global.curProfile.mv_temp[1][0] = 2700;
        Global.curProfile.mv_temp[0][1] = 40;
        Global.curProfile.mv_temp[1][1] = 2600;
        core.temp = 60;
        assertEquals(2650, calibration.abm_interp_mv(), 1e-9);
        core.temp = 90;
        assertEquals(2725, calibration.abm_interp_mv(), 1e-9);
        core.temp = 30;
        assertEquals(2575, calibration.abm_interp_mv(), 1e-9);
        core.temp = 800;
        assertEquals(4500, calibration.abm_interp_mv(), 0);
        Global.curProfile.mv_temp[0][1] = 0;
        assertEquals(2700, calibration.abm_interp_mv(), 0);
    }
}
