/*
 * Exercises the profile list, the editor and profile storage. Profiles are JSON strings kept in
 * Global.prefs under "profile" plus the slot number. The list shows and ticks them, the editor
 * converts units and saves through Global.saveProfiletoDB, and the sync sends the ticked ones as a
 * fixed sequence of commands. The static helpers write and read those slots directly, so a test
 * can start from a known store and check it afterwards.
 */
package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

public class ProfilesTest extends Harness {
    /** Stores profiles in the first slots the way the list and the sync leave them. */
    private static void storeProfiles(int count, int checked) {
        // Slots 0 to count - 1 get the names "Gun 0", "Gun 1" and so on, and only the first
        // checked of them are ticked, so storeProfiles(5, 4) leaves slot 4 unticked.
        for (int i = 0; i < count; i++) {
            GunProfile profile = new GunProfile();
            profile.InitGunProfile();
            profile.pro = "Gun " + i;
            profile.valid = 1;
            profile.checked = i < checked ? 1 : 0;
            Global.prefs.edit().putString("profile" + i, profile.ProfileToJson()).commit();
        }
    }

    private static GunProfile stored(int slot) {
        GunProfile profile = new GunProfile();
        profile.InitGunProfile();
        profile.JSONToProfile(Global.prefs.getString("profile" + slot, null));
        return profile;
    }

    private static LinearLayout rows(ProfileListActivity list) {
        // Every row is inflated into llInsert, so its child count is the number of listed
        // profiles.
        return list.findViewById(R.id.llInsert);
    }

    @Test
    public void aProfileMadeInTheEditorIsListedTickedAndSynced() throws Exception {
        connect();
        ActivityController<ProfileListActivity> controller = launch("ProfileListActivity", ProfileListActivity.class);
        ProfileListActivity list = controller.get();
        shadowOf(list).clickMenuItem(R.id.action_create_profile);
        ProfileEditorActivity editor = next(list, ProfileEditorActivity.class).get();
        ((EditText) editor.findViewById(R.id.nameEntry)).setText("Match 308");
        shadowOf(editor).clickMenuItem(R.id.action_save_profile);
        // Pausing and resuming the list is what brings the newly saved profile into its rows.
        controller.pause().resume();
        assertEquals("Match 308", ((TextView) rows(list).findViewById(R.id.profileName)).getText().toString());

        // Ticking the only profile makes it the first one sent, labelled PRO1.
        rows(list).findViewById(R.id.iv_checked).performClick();
        assertEquals("PROFILE (PRO1)", ((TextView) rows(list).findViewById(R.id.tv_profile)).getText().toString());
        shadowOf(list).clickMenuItem(R.id.action_sync_profiles);
        // The sync runs while send_profiles is set, and up to 200 x 100 ms is waited for it to
        // clear.
        for (int i = 0; i < 200 && Global.send_profiles; i++) Thread.sleep(100);
        settle();
        assertEquals("Success! Gun profiles are synchronized...", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(":A-", ":AG,01", ":AU,01", ":AN,Match 308", ":AP", ":AC", ":AM", ":AV", ":AS"),
                Arrays.asList(device.commands.stream().map(c -> c.startsWith(":AN") ? c : c.split(" ")[0]).toArray()));
    }

    @Test
    public void aSyncThatTheDeviceLeavesUnansweredFails() throws Exception {
        storeProfiles(1, 1);
        connect();
        ProfileListActivity list = open("ProfileListActivity", ProfileListActivity.class);
        device.answering = false;
        shadowOf(list).clickMenuItem(R.id.action_sync_profiles);
        for (int i = 0; i < 300 && Global.send_profiles; i++) Thread.sleep(100);
        settle();
        assertEquals("Error: Sync failed.  Please place the mobile device closer to the Kilo and try again...", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(":A-", ":AG,01"), device.commands.subList(0, 2));
        // After the first two commands, twelve more sends go out before the sync reports failure,
        // the same count at which the ack loops in ProtocolTest give up.
        assertEquals(12, device.commands.size() - 2);
    }

    @Test
    public void theListKeepsItsLimitsAndDeletesOnLongPress() throws Exception {
        storeProfiles(5, 4);
        setPref("gun_parameter_units", "Metric");
        ProfileListActivity list = open("ProfileListActivity", ProfileListActivity.class);
        // Five stored profiles give five rows; with metric gun units the bullet diameter is shown
        // in cm while the weight stays in grains.
        assertEquals(5, rows(list).getChildCount());
        assertEquals("0.780 cm 175 gr ", ((TextView) rows(list).findViewById(R.id.bulletName)).getText().toString());
        // Four are already ticked, so ticking the fifth is refused and slot 4 stays unticked in
        // storage.
        rows(list).getChildAt(4).findViewById(R.id.iv_checked).performClick();
        assertEquals("You can only select up to 4 profiles...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(4).checked);
        shadowOf(list).clickMenuItem(R.id.action_sync_profiles);
        assertEquals("Error: You must be connected to the Kilo to sync...", ShadowToast.getTextOfLatestToast());

        rows(list).getChildAt(0).findViewById(R.id.idClicker).performLongClick();
        // The long press asks first, and only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(4, rows(list).getChildCount());
        // Deleting leaves slot 0 in storage but marks it invalid, so the list drops to four rows.
        assertEquals(0, stored(0).valid);

        storeProfiles(Global.MAX_PROFILES, 0);
        // The list is rebuilt from the fully stored slots, so create now meets the limit.
        ProfileListActivity.listProfiles();
        shadowOf(list).clickMenuItem(R.id.action_create_profile);
        assertEquals("You cannot add any more profiles.  Either edit a current profile or delete a profile to create a new profile...",
                ShadowToast.getTextOfLatestToast());
        shadowOf(list).clickMenuItem(R.id.action_settings);
        assertEquals(QuickPrefsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theEditorConvertsUnitsTogglesAndSavesInStoredUnits() throws Exception {
        // A decimal comma locale changes nothing that is shown or saved.
        Locale.setDefault(Locale.GERMANY);
        setPref("gun_parameter_units", "Metric");
        ProfileListActivity list = open("ProfileListActivity", ProfileListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_create_profile);
        // Set before the editor opens; it is saved as 0 once CLEAR DSF is clicked below.
        Global.curProfile.vl[0] = 1.1;
        ProfileEditorActivity editor = next(list, ProfileEditorActivity.class).get();
        // Under metric gun units the muzzle velocity is shown in m/s.
        assertEquals("792", ((EditText) editor.findViewById(R.id.mvEntry)).getText().toString());
        assertEquals("CM", ((TextView) editor.findViewById(R.id.bdUnits)).getText().toString());
        assertEquals("CLEAR DSF", ((TextView) editor.findViewById(R.id.tv_dsf_clear)).getText().toString());

        editor.findViewById(R.id.bcUnits).performClick();
        assertEquals("G7", ((TextView) editor.findViewById(R.id.bcUnits)).getText().toString());
        assertEquals("0.243", ((EditText) editor.findViewById(R.id.bcEntry)).getText().toString());
        editor.findViewById(R.id.twUnits).performClick();
        assertEquals("CM-L", ((TextView) editor.findViewById(R.id.twUnits)).getText().toString());
        editor.findViewById(R.id.tv_dsf_clear).performClick();
        assertEquals("DROP SCALE (UNCALIBRATED)", ((TextView) editor.findViewById(R.id.tv_dsf_title)).getText().toString());
        EditText weight = editor.findViewById(R.id.bwEntry);
        // An empty weight box blocks the save, and nothing is written to slot 0.
        weight.setText("");
        shadowOf(editor).clickMenuItem(R.id.action_save_profile);
        assertEquals("Error: Every field must hold a number to save this profile...", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored(0).valid);
        weight.setText("180");
        // With the list empty, the save goes to slot 0.
        shadowOf(editor).clickMenuItem(R.id.action_save_profile);

        GunProfile saved = stored(0);
        assertEquals(1, saved.valid);
        assertEquals(1, saved.dc);
        // The shown 792 m/s is saved back in fps: 792 / 0.3048 = 2598.43, so the value rounded for
        // display is what is stored.
        assertEquals(2598.43, saved.mv, 0.001);
        // bt is saved negative after the twUnits toggle to CM-L.
        assertEquals(-11.25, saved.bt, 0.01);
        assertEquals(0.0, saved.vl[0], 0);
        assertEquals(180, saved.bw, 0);
    }

    @Test
    public void calibrationNeedsALinkAndASyncedProfile() throws Exception {
        storeProfiles(1, 0);
        ProfileListActivity list = open("ProfileListActivity", ProfileListActivity.class);
        rows(list).findViewById(R.id.idClicker).performClick();
        ProfileEditorActivity editor = next(list, ProfileEditorActivity.class).get();
        // Calibration checks for a link first, and only then whether the profile was synced.
        shadowOf(editor).clickMenuItem(R.id.action_calibrate);
        assertEquals("Error: You must be connected to the Kilo to calibrate this profile...", ShadowToast.getTextOfLatestToast());
        connect();
        shadowOf(editor).clickMenuItem(R.id.action_calibrate);
        assertEquals("Error: This profile must be synced to the Kilo first...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingChoosesAFreeSlotTheSameSlotOrTheSameName() throws Exception {
        // Slots 0 and 1 hold "Gun 0" and "Gun 1", and slot 2 is cleared so that it is the first
        // free one.
        storeProfiles(2, 0);
        Global.prefs.edit().remove("profile2").commit();
        Global.curProfile.pro = "Gun 1";
        // With no slot chosen and the default download mode, a name already in slot 1 still goes
        // to the free slot 2.
        assertTrue(Global.saveProfiletoDB());
        assertEquals("Gun 1", stored(2).pro);

        // A chosen slot is overwritten in place.
        Global.saveProfileNumber = 0;
        Global.curProfile.pro = "Gun 0";
        Global.curProfile.mv = 3000;
        assertTrue(Global.saveProfiletoDB());
        assertEquals(3000, stored(0).mv, 0);

        Global.saveProfileNumber = -1;
        setPref("download_profiles", "Replace Profile With Same Name");
        // Slot 0 is freed so that a free slot comes before the match; the same-name mode still
        // picks slot 1, the first holding "Gun 1", and records it in saveProfileNumber.
        Global.prefs.edit().remove("profile0").commit();
        Global.curProfile.pro = "Gun 1";
        Global.curProfile.mv = 2900;
        assertTrue(Global.saveProfiletoDB());
        assertEquals(1, Global.saveProfileNumber);
        assertEquals(2900, stored(1).mv, 0);

        Global.saveProfileNumber = -1;
        setPref("download_profiles", "Append to Profile List");
        // In append mode with every slot filled there is nowhere to save, and false is returned.
        storeProfiles(Global.MAX_PROFILES, 0);
        assertFalse(Global.saveProfiletoDB());
    }
}
