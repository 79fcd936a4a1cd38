/*
 * One row of a bullet database list: a title, a line of detail such as a bullet count, and what
 * a click on the row does.
 */
package com.telmerel.kilo2400.ab.bulletlibrary;

import android.view.View;

public class AmmoData {
	public AmmoData(String pTitle, String pCount, View.OnClickListener pClickListener) {
		mTitle = pTitle;
		mCount = pCount;
		mClickListener = pClickListener;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getCount() {
		return mCount;
	}

	public View.OnClickListener mClickListener;
	private String mTitle;
	private String mCount;
}
