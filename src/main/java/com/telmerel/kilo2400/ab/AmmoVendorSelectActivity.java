/*
 * Second screen of the bullet database: the vendors of the chosen type with their bullet counts.
 * A vendor opens its bullets of that type.
 */
package com.telmerel.kilo2400.ab;

import com.telmerel.kilo2400.ab.bulletlibrary.AmmoData;

import java.util.List;

public class AmmoVendorSelectActivity extends ListActivity {
	@Override
	protected List<AmmoData> getListItems() {
		return getCountItems(Database.getInstance().getAmmunitionVendorNames(getIntent().getStringExtra(EXTRA_TYPE)), AmmoSelectActivity.class, EXTRA_VENDOR, SELECT_AMMO);
	}
}
