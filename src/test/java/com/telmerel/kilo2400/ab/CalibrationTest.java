/*
 * Tests of the Calibration screen and of the abm_core solver it drives. The screen test syncs
 * profile slot 0, connects, opens the editor's calibrate screen and checks that muzzle velocity
 * and DSF are only set after a calculation, and that a DSF calculated before a pause is not kept.
 * The solver tests check that a zero computed once holds at a shorter range, that humidity changes
 * air density by the same ratio at two altitudes, that elevation grows with range, and that truing
 * recovers the muzzle velocity. The last test checks interpolation and extension of the
 * temperature-to-velocity table.
 */
package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CalibrationTest extends Harness {
    /** A solver loaded like Calibration loads it, for a 175 gr .308 at 2650 fps. */
    private static abm_core core(double range) {
        abm_core core = new abm_core();
        core.abm_init_ballistics();
        core.ou = Global.MILS;
        core.zr = 100;
        // maxr is the range the solver computes to; elevation reads core.elevation after
        // abm_calc_ballistics.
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
        // commit writes the slot at once, so it is stored before the device is connected.
        Global.prefs.edit().putString("profile0", synced.ProfileToJson()).commit();
        connect();
        device.send(":A3,59.0,29.92,50.0,40.0,1,Gun");
        device.send(":AB,1,5.0,0.5,0.5,600,0,0,0,1500,2000");
        ProfileListActivity list = open("ProfileListActivity", ProfileListActivity.class);
        ((LinearLayout) list.findViewById(R.id.llInsert)).findViewById(R.id.idClicker).performClick();
        ProfileEditorActivity editor = next(list, ProfileEditorActivity.class).get();
        shadowOf(editor).clickMenuItem(R.id.action_calibrate);
        ActivityController<Calibration> controller = next(editor, Calibration.class);
        Calibration calibration = controller.get();
        assertEquals("MIL", ((TextView) calibration.findViewById(R.id.tv_hold)).getText().toString());
        // Setting before any calculation is refused, and mv keeps its 2600.
        calibration.findViewById(R.id.tv_set_mv).performClick();
        assertEquals("You have not calculated a muzzle velocity...", ShadowToast.getTextOfLatestToast());
        assertEquals(2600, Global.curProfile.mv, 0);

        ((EditText) calibration.findViewById(R.id.et_mv_drop)).setText("7.5");
        calibration.findViewById(R.id.tv_calc).performClick();
        // A drop of 7.5 must give a velocity more than 1 fps away from 2600; setting it then
        // copies it exactly.
        assertNotEquals(2600.0, Calibration.calced_mv, 1.0);
        calibration.findViewById(R.id.tv_set_mv).performClick();
        assertEquals(Calibration.calced_mv, Global.curProfile.mv, 0);
        assertEquals("Muzzle velocity set to calibrated value...", ShadowToast.getTextOfLatestToast());

        calibration.findViewById(R.id.tv_set_dsf).performClick();
        assertEquals("You have not entered in a second range...", ShadowToast.getTextOfLatestToast());

        // A DSF calculated before the screen left counts no more once it is back.
        ((EditText) calibration.findViewById(R.id.et_dsf_drop)).setText("12");
        calibration.findViewById(R.id.tv_calc).performClick();
        // The pause and resume make the DSF calculated just before count no more, so the set is
        // refused again and dsf[1] stays 1.0.
        controller.pause().resume();
        calibration.findViewById(R.id.tv_set_dsf).performClick();
        assertEquals("You have not entered in a second range...", ShadowToast.getTextOfLatestToast());
        assertEquals(1.0, Global.curProfile.dsf[1], 0);
    }

    @Test
    public void theZeroHoldsShortOfTheZeroRangeAndHumidityThinsTheAirAtAnyAltitude() {
        abm_core zeroed = core(100);
        zeroed.abm_calc_ballistics();
        // The same solver, zeroed at 100, recomputed at 50 must match a fresh solver run to 50.
        zeroed.maxr = 50;
        zeroed.abm_calc_ballistics();
        abm_core fresh = core(50);
        fresh.abm_calc_ballistics();
        assertEquals(zeroed.elevation, fresh.elevation, 1e-9);
        assertEquals(zeroed.windage, fresh.windage, 1e-9);

        // Density from pressure and temperature alone at sea level, with the altitude term above it.
        double[] rho = new double[4];
        for (int k = 0; k < 4; k++) {
            abm_core core = core(300);
            // Integer division and remainder give k = 0..3 the altitudes 0, 0, 1000, 1000 and the
            // humidities 0, 100, 0, 100.
            core.alt = k / 2 * 1000.0;
            core.hum = k % 2 * 100.0;
            core.abm_calc_ballistics();
            rho[k] = core.rho;
        }
        // Humid over dry density must be the same ratio at both altitudes.
        assertEquals(rho[1] / rho[0], rho[3] / rho[2], 1e-9);
    }

    @Test
    public void dropGrowsWithRangeAndTruingRecoversTheMuzzleVelocity() {
        assertTrue(Math.abs(elevation(300)) < Math.abs(elevation(600)));
        assertTrue(Math.abs(elevation(600)) < Math.abs(elevation(1000)));

        // As Calibration does it: the same solver first computes the zero, then trues.
        abm_core core = core(800);
        // The drop at 800 comes from the helper's 2650 fps; truing from a wrong 2500 must get back
        // to 2650 within 2.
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
        // Row 0 holds temperatures and row 1 velocities; 80 and 40 degrees give a slope of 100 /
        // 40 = 2.5 fps per degree.
        Global.curProfile.mv_temp[0][0] = 80;
        Global.curProfile.mv_temp[1][0] = 2700;
        Global.curProfile.mv_temp[0][1] = 40;
        Global.curProfile.mv_temp[1][1] = 2600;
        core.temp = 60;
        // 60 is halfway, giving 2650; 90 extends upward to 2700 + 10 * 2.5 = 2725; 30 extends
        // downward to 2600 - 10 * 2.5 = 2575.
        assertEquals(2650, calibration.abm_interp_mv(), 1e-9);
        core.temp = 90;
        assertEquals(2725, calibration.abm_interp_mv(), 1e-9);
        core.temp = 30;
        assertEquals(2575, calibration.abm_interp_mv(), 1e-9);
        core.temp = 800;
        // 800 extends the same line: 2700 + 720 * 2.5 = 4500.
        assertEquals(4500, calibration.abm_interp_mv(), 0);
        Global.curProfile.mv_temp[0][1] = 0;
        // With the second temperature set to 0, the first velocity, 2700, is expected.
        assertEquals(2700, calibration.abm_interp_mv(), 0);

        // Below all six entries, the last segment is extended downward.
        for (int i = 0; i < 6; i++) {
            // The temperatures run 110, 90, 70, 50, 30, 10 and the velocities 2750 down to 2500.
            Global.curProfile.mv_temp[0][i] = 110 - 20 * i;
            Global.curProfile.mv_temp[1][i] = 2750 - 50 * i;
        }
        core.temp = 0;
        // Below 10 the last segment's slope of 2.5 gives 2500 - 10 * 2.5 = 2475 at 0.
        assertEquals(2475, calibration.abm_interp_mv(), 1e-9);
    }
}
