/*
 * Robolectric tests of the bullet database path. The first test opens a new profile in the editor
 * and walks the type, vendor and bullet list screens; the picked bullet sets Global.ammoID, and
 * each list screen is then closed by its child's result. Reopening the editor and choosing item 2
 * of its dialog loads that bullet's drag curve into the current profile. The other tests check
 * that the database stays shut without a connected device, and that the seeded tables answer their
 * queries in order, are seeded once and are rebuilt from an older version.
 */
package com.telmerel.kilo2400.ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.kilo2400.ab.bulletlibrary.Bullet;
import com.telmerel.kilo2400.ab.bulletlibrary.BulletLibrary;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BulletDatabaseTest extends Harness {
    /**
     * Returns the controller rather than the activity, so a test can pause and resume the editor.
     */
    private ActivityController<ProfileEditorActivity> openEditor() throws Exception {
        ProfileListActivity list = open("ProfileListActivity", ProfileListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_create_profile);
        return next(list, ProfileEditorActivity.class);
    }

    /** Clicks the list row titled title and builds the screen it starts. */
    private static <T extends Activity> T pick(Activity list, String title, Class<T> type) throws Exception {
        // Each row shows its title in textViewTop and is clicked through idListClick; a null type
        // is for a click that starts no further screen.
        LinearLayout rows = list.findViewById(R.id.linearLayoutInsertionPoint);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.textViewTop)).getText().toString().equals(title)) {
                rows.getChildAt(i).findViewById(R.id.idListClick).performClick();
                return type == null ? null : next(list, type).get();
            }
        }
        throw new AssertionError(title);
    }

    /** Hands the child's result to the list screen that started it, which closes in turn. */
    private static void closes(Activity child, Activity parent) {
        // The child's result code is delivered by hand, and the parent is expected to be finishing
        // afterwards.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
        assertTrue(parent.isFinishing());
    }

    @Test
    public void aBulletPickedThroughTheListsFillsTheProfileWithItsCurve() throws Exception {
        // Connecting comes first, since the next test shows the database refusing to open without
        // a device.
        connect();
        ActivityController<ProfileEditorActivity> editor = openEditor();
        editor.get().findViewById(R.id.idBulletDB).performClick();
        AmmoTypeSelectActivity types = next(editor.get(), AmmoTypeSelectActivity.class).get();
        AmmoVendorSelectActivity vendors = pick(types, "Match", AmmoVendorSelectActivity.class);
        AmmoSelectActivity bullets = pick(vendors, "Sierra", AmmoSelectActivity.class);
        // This row's listener fills Global.selProfile, stores the bullet's id01 in Global.ammoID,
        // sets RESULT_OK and finishes.
        pick(bullets, "MatchKing 2275", null);
        assertEquals(Activity.RESULT_OK, shadowOf(bullets).getResultCode());
        closes(bullets, vendors);
        closes(vendors, types);
        // The same number, 1001, keys the library curve read below.
        assertEquals(1001, Global.ammoID);

        // Item 2 of the dialog shown after resuming is expected to copy the library curve into the
        // profile's DC table and set the units label to CC.
        editor.pause().resume();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Bullet curve = BulletLibrary.getInstance().getBulletByID(1001);
        assertEquals(10, Global.curProfile.dc);
        assertEquals(curve.cd[9], Global.curProfile.DC[9][1], 0);
        // The stored diameter of 0.78232 cm comes back as 0.78232 / 2.54 = 0.308 inches.
        assertEquals(0.308, Global.curProfile.bd, 0);
        assertEquals(175, Global.curProfile.bw, 0);
        assertEquals("CC", ((TextView) editor.get().findViewById(R.id.bcUnits)).getText().toString());
    }

    @Test
    public void theDatabaseStaysClosedUntilADeviceWasConnected() throws Exception {
        ProfileEditorActivity editor = openEditor().get();
        editor.findViewById(R.id.idBulletDB).performClick();
        settle();
        // Without a connection the click only shows this toast.
        assertEquals("You must connect to a KILO2400ABS device prior to using the bullet database...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void theDatabaseIsSeededOnceAndQueriedInOrder() throws Exception {
        Database db = Database.getInstance();
        // A null filter means all rows; the keys are expected in this iteration order.
        assertEquals(Arrays.asList("Match", "Hunting", "Target"), new ArrayList<>(db.getAmmunitionTypes(null).keySet()));
        assertEquals(Arrays.asList("Berger", "Hornady", "Sierra"), new ArrayList<>(db.getAmmunitionVendorNames(null).keySet()));
        assertEquals(Arrays.asList("Hornady", "Sierra"), new ArrayList<>(db.getAmmunitionVendorNames("Hunting").keySet()));
        assertEquals(Arrays.asList("Match", "Target"), new ArrayList<>(db.getAmmunitionTypes("Berger").keySet()));
        // Each count in the map equals the size of the matching bullet list.
        assertEquals(Long.valueOf(db.getAmmunitionByVendorType(null, "Match").size()), db.getAmmunitionTypes(null).get("Match"));
        assertEquals(Long.valueOf(db.getAmmunitionByVendorType("Sierra", null).size()), db.getAmmunitionVendorNames(null).get("Sierra"));
        List<Ammunition> sierra = db.getAmmunitionByVendorType("Sierra", null);
        assertEquals(165, sierra.get(0).getMassGrains(), 0);
        assertEquals(175, sierra.get(1).getMassGrains(), 0);
        assertEquals(0.78232, sierra.get(1).getDiameterCm(), 1e-9);

        // Clearing the static instance makes initialize open the existing file again; the count
        // stays at 6, so nothing is seeded twice.
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        Database.initialize(home);
        assertEquals(6, Database.getInstance().getAmmunitionByVendorType(null, null).size());

        // A database of an older version is rebuilt and seeded again.
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        SQLiteDatabase older = SQLiteDatabase.openOrCreateDatabase(home.getDatabasePath(Database.DATABASE), null);
        // An older version number than the current one makes initialize drop the tables and seed
        // them again.
        older.setVersion(399);
        older.close();
        Database.initialize(home);
        assertEquals(6, Database.getInstance().getAmmunitionByVendorType(null, null).size());
    }
}
