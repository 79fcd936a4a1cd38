/*
 * First screen of the bullet database: the ammunition types with their bullet counts. A type
 * opens the vendors of that type.
 */
package com.telmerel.kilo2400.ab;

import com.telmerel.kilo2400.ab.bulletlibrary.AmmoData;

import java.util.List;

public class AmmoTypeSelectActivity extends ListActivity {
	@Override
	protected List<AmmoData> getListItems() {
		return getCountItems(Database.getInstance().getAmmunitionTypes(null), AmmoVendorSelectActivity.class, EXTRA_TYPE, SELECT_VENDOR);
	}
}
