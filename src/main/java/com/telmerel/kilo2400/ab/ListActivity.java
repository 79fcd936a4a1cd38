/*
 * Abstract base for selection screens that fill a scrolling layout with one inflated row per
 * AmmoData returned by the subclass's getListItems. Each row shows the item's title and count in a
 * custom font, and clicks are wired to the item's listener. A positive result from any of the
 * three selection request codes makes this screen return RESULT_OK and finish, so nested
 * selections close back up the chain.
 */
package com.telmerel.kilo2400.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmerel.kilo2400.ab.bulletlibrary.AmmoData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List activity base class that provides a common interface for displaying items.
 */
public abstract class ListActivity extends Activity {
	/**
	 * Holds the top and bottom text, data and click listener for one row; onCreate builds its rows
	 * from AmmoData, not from this class.
	 */
	protected static class ListItem {
		public ListItem(String pTopText, String pBotText, PersistentData pData, View.OnClickListener pClickListener) {
			setTopText(pTopText);
			setBotText(pBotText);
			setClickListener(pClickListener);
			setData(pData);
		}
		
		public String getTopText() {
			return mTopText;
		}

		public void setTopText(String topText) {
			mTopText = topText;
		}

		public String getBotText() {
			return mBotText;
		}

		public void setBotText(String botText) {
			mBotText = botText;
		}

		public PersistentData getData() {
			return mData;
		}

		public void setData(PersistentData data) {
			mData = data;
		}

		public View.OnClickListener getClickListener() {
			return mClickListener;
		}

		public void setClickListener(View.OnClickListener clickListener) {
			mClickListener = clickListener;
		}

		private String mTopText;
		private String mBotText;
		private View.OnClickListener mClickListener;
		private PersistentData mData;
	}
	
	/**
	 * Request codes 1, 2 and 3, one per selection level, that onActivityResult recognizes.
	 */
	protected static final int SELECT_VENDOR = 1;
	protected static final int SELECT_TYPE = SELECT_VENDOR + 1;
	protected static final int SELECT_AMMO = SELECT_TYPE + 1;

	/**
	 * Intent extras that carry the chosen type and vendor down the chain.
	 */
	protected static final String EXTRA_TYPE = "type";
	protected static final String EXTRA_VENDOR = "vendor";
	
	protected abstract List<AmmoData> getListItems();

	/**
	 * One row per key of a count map from Database, in the map's order, with its count. A click
	 * opens next with this screen's extras plus the key under extra.
	 */
	protected List<AmmoData> getCountItems(Map<String, ?> counts, final Class<?> next, final String extra, final int requestCode) {
		List<AmmoData> items = new ArrayList<AmmoData>();
		for (final Map.Entry<String, ?> count : counts.entrySet()) {
			items.add(new AmmoData(count.getKey(), ((Number) count.getValue()).intValue() + " bullets", new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ListActivity.this, next).putExtras(getIntent()).putExtra(extra, count.getKey());
					startActivityForResult(intent, requestCode);
				}
			}));
		}
		return items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.list);
		
		// Rows are added in the order getListItems returns them, and each one is also kept in
		// getLayoutList so subclasses can reach it later.
		for(AmmoData listItemData : getListItems()) {
			LinearLayout ll = (LinearLayout)getLayoutInflater().inflate(R.layout.list_row, null);
			TextView title = ll.findViewById(R.id.textViewTop);
			TextView desc = ll.findViewById(R.id.textViewBot);
			LinearLayout listClick = ll.findViewById(R.id.idListClick);
			// The font is loaded from assets again for every row.
			Typeface font = Typeface.createFromAsset(getAssets(), "texgyreheros_regular.otf");
			title.setTypeface(font);
			desc.setTypeface(font);
			title.setText(listItemData.getTitle());
			desc.setText(listItemData.getCount());
			listClick.setOnClickListener(listItemData.mClickListener);
			LinearLayout ll1 = findViewById(R.id.linearLayoutInsertionPoint);
			ll1.addView(ll);
			getLayoutList().add(ll);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public List<LinearLayout> getLayoutList() {
		if (mLayoutList == null) {
			mLayoutList = new ArrayList<LinearLayout>();
		}
		
		return mLayoutList;
	}
	
	@Override
	public LayoutInflater getLayoutInflater() {
		if (mLayoutInflater == null) {
			mLayoutInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		return mLayoutInflater;
	}
	
	public LinearLayout getLinearLayout() {
		if (mLinearLayout == null) {
			mLinearLayout = findViewById(R.id.linearLayoutInsertionPoint);
		}

		return mLinearLayout;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A selection made in a child screen makes this screen finish with RESULT_OK too, so the
		// result moves up through each list level. A cancel, or any other request code, leaves
		// this screen open.
		if (((requestCode == SELECT_VENDOR) || (requestCode == SELECT_TYPE) || (requestCode == SELECT_AMMO)) && (resultCode != RESULT_CANCELED)) {
			setResult(RESULT_OK);
			finish();
		}
	}

	private LayoutInflater mLayoutInflater;
	private LinearLayout mLinearLayout;
	private List<LinearLayout> mLayoutList;
}
