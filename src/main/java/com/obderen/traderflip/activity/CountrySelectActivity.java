/*
 * Lists countries with their flags, puts a check mark on the selected one, and returns the tapped
 * country's code to the caller as an activity result. The starting selection comes from saved
 * state first, else from the launching intent's extra, else there is none. The adapter turns list
 * positions into country codes through a key array built from the map that CountryToPhonePrefix
 * supplies. A tap stores the code, redraws the list, sets RESULT_OK with the code under the same
 * extra key, and finishes.
 */
package com.obderen.traderflip.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.CountryToPhonePrefix;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class CountrySelectActivity extends BaseActivity {
	private static final String TAG = "CountrySelectActivity";

	/**
	 * One key serves three uses: the incoming extra, the saved-state entry and the extra in the
	 * result intent.
	 */
	public static final String DEFAULT_COUNTRY_CODE = "defaultCountryCode";

	/**
	 * Its iteration order becomes the row order, because the adapter copies its keys into an array
	 * once.
	 */
	private LinkedHashMap<String, String> mCountryMap;
	/**
	 * Stays null until saved state, the intent extra or a tap sets it; while null, no row shows
	 * the check mark, because key.equals(null) is false.
	 */
	private String mCountryCode; // code of the selected country
	private ListView countryListView;
	private CountrySelectAdapter mCountrySelectAdapter;

	private class CountrySelectAdapter extends BaseAdapter {

		/**
		 * This initial map is replaced by the constructor argument.
		 */
		private HashMap<String, String> mData = new LinkedHashMap<>();
		Context mContext;
		private String[] mKeys;

		public CountrySelectAdapter(Context context, HashMap<String, String> data) {
			mContext = context;
			mData = data;
			// The map must not change after construction: getCount reads the live map size, while
			// positions index this fixed key array.
			mKeys = mData.keySet().toArray(new String[data.size()]);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// The value here is the country name; the lookup goes through the key array, so row
			// position 0 gives the name for mKeys[0].
			return mData.get(mKeys[position]);
		}

        /**
         * Gives the country code for a row; the click handler uses it to record the selection.
         */
        public Object getKey(int position) {
            return mKeys[position];
        }

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			final String key = mKeys[position];
			final String value = getItem(position).toString();

			ViewHolder holder;
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A new row is inflated only when there is no recycled view; the ViewHolder kept in
			// the tag spares later findViewById calls.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.double_selector, null);
				holder = new ViewHolder();
				holder.countryName = (TextView) vi.findViewById(R.id.checked_text_item);
				holder.countryCode = (TextView) vi.findViewById(R.id.checked_item_text_2);
				holder.countryFlag = (ImageView) vi.findViewById(R.id.icon_action);
				holder.checkMark = (ImageView) vi.findViewById(R.id.checked_item_icon);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			holder.countryName.setText(value);
			// The flag drawable is resolved by name at runtime from the file name derived from the
			// country code.
			int countryFlagId = getResources().getIdentifier(CountryToPhonePrefix.getCountryFlagFileName(key), "drawable", getPackageName());
			holder.countryFlag.setImageResource(countryFlagId);
			// The check mark is hidden first because a recycled row may still show it from another
			// country; only the row whose key equals mCountryCode shows it again.
			holder.checkMark.setVisibility(View.INVISIBLE);
			if (key.equals(mCountryCode)){
				holder.checkMark.setImageResource(R.drawable.icon_check_mark);
				holder.checkMark.setVisibility(View.VISIBLE);
			}

			return vi;
		}

		private class ViewHolder {
			TextView countryName;
			TextView countryCode;
			ImageView countryFlag;
			ImageView checkMark;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		// Keeping the code here lets onCreate restore the check mark after recreation, such as a
		// rotation.
		savedInstanceState.putString(DEFAULT_COUNTRY_CODE, mCountryCode);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_select);

		Intent intentExtras = getIntent();
		// Saved state takes precedence over the intent, so a recreated activity uses the code it
		// saved rather than the caller's original extra.
		if (savedInstanceState != null) {
			mCountryCode = savedInstanceState.getString(DEFAULT_COUNTRY_CODE);
		} else if (intentExtras.hasExtra(DEFAULT_COUNTRY_CODE)) {
			mCountryCode = intentExtras.getStringExtra(DEFAULT_COUNTRY_CODE);
		}

		countryListView = (ListView) findViewById(R.id.list);
		mCountryMap = new CountryToPhonePrefix().getCountryList();

		mCountrySelectAdapter = new CountrySelectAdapter(CountrySelectActivity.this, mCountryMap);
		countryListView.setAdapter(mCountrySelectAdapter);
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mCountryCode = mCountrySelectAdapter.getKey(position).toString();

				// The list is redrawn so the check mark moves to the tapped row before the
				// activity finishes.
				mCountrySelectAdapter.notifyDataSetChanged();

				Intent intent = new Intent();
				intent.putExtra(DEFAULT_COUNTRY_CODE, mCountryCode);
				// The caller reads the chosen code from the same DEFAULT_COUNTRY_CODE extra it may
				// have passed in.
				CountrySelectActivity.this.setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
