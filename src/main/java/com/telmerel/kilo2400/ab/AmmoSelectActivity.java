/*
 * Last screen of the bullet database: the bullets of the chosen vendor and type. Picking one puts
 * its size, weight and G1/G7 coefficients into Global.selProfile (bc holds the G1 and bt the G7
 * coefficient, as ProfileEditorActivity's drag-model dialog reads them), its id01 into
 * Global.ammoID, and closes the chain of list screens.
 */
package com.telmerel.kilo2400.ab;

import android.view.View;

import com.telmerel.kilo2400.ab.bulletlibrary.AmmoData;

import java.util.ArrayList;
import java.util.List;

public class AmmoSelectActivity extends ListActivity {
	@Override
	protected List<AmmoData> getListItems() {
		List<AmmoData> items = new ArrayList<AmmoData>();
		String vendor = getIntent().getStringExtra(EXTRA_VENDOR);
		String type = getIntent().getStringExtra(EXTRA_TYPE);

		for (final Ammunition ammo : Database.getInstance().getAmmunitionByVendorType(vendor, type)) {
			String details = String.format("%1.3f\" %3.0f gr  G1 %1.3f  G7 %1.3f", Convert.cm2in(ammo.getDiameterCm()),
					ammo.getMassGrains(), ammo.getG1Bc(), ammo.getG7Bc());
			items.add(new AmmoData(ammo.getBrand() + " " + ammo.getPartNumber(), details, new View.OnClickListener() {
				public void onClick(View v) {
					GunProfile bullet = new GunProfile();
					bullet.bd = Convert.cm2in(ammo.getDiameterCm());
					bullet.bl = Convert.cm2in(ammo.getLengthCm());
					bullet.bw = ammo.getMassGrains();
					bullet.bc = ammo.getG1Bc();
					bullet.bt = ammo.getG7Bc();
					Global.selProfile = bullet;
					Global.ammoID = (int) ammo.getID01();
					Global.ammoSelected = 1;
					setResult(RESULT_OK);
					finish();
				}
			}));
		}
		return items;
	}
}
