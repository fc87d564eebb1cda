/*
 * Shows a multiple-choice list whose row 0 stands for every entry and keeps that row in sync with
 * the others. resIdContent supplies the row labels and urlContent the query values for the same
 * positions. getSelectedItemsString returns the parameter followed by comma-separated values of
 * the checked rows, or an empty string when row 0 is checked.
 */
package pt.sapo.android.pay.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import pt.sapo.android.pay.R;
import pt.sapo.mobile.android.sapokit.common.Log;

public class HistoryFilterFragment extends Fragment {
	private static final String TAG = HistoryFilterFragment.class.getSimpleName();
	private String[] resIdContent = new String[0];
	private String[] urlContent = new String[0];
	private String parameter;
	/**
	 * Positions to pre-check; null means nothing starts checked.
	 */
	private int[] initialPosition = null;
	
	private ListView lv;

	public HistoryFilterFragment () {
	}
	@SuppressLint("ValidFragment")
	public HistoryFilterFragment (String[] resIdContent, String[] urlContent, String parameter, int[] initialPosition) {
		this.resIdContent = resIdContent;
		this.urlContent = urlContent;
		this.parameter = parameter;
		this.initialPosition = initialPosition;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.movements, container, false);
		lv = (ListView) v.findViewById(android.R.id.list);
		
		v.findViewById(android.R.id.empty).setVisibility(View.GONE);
		v.findViewById(R.id.top_text_list).setVisibility(View.GONE);
		
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_multiple_choice, resIdContent);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		lv.setAdapter (adapter);
		// Each index is checked as given; row 0 among them checks only that row, not the others.
		if (initialPosition != null)
		for (int i : initialPosition)
			lv.setItemChecked (i, true);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> adapter, View view, int position, long id) {
				if (position == 0) // In case TODOS was checked/unchecked, all entries should change state accordingly
					setAllItemChecked (((Checkable)view).isChecked());
				else {
					// In case one entry was unchecked, TODOS should be unchecked too
					if (((Checkable)view).isChecked() == false)
						setFirstItemChecked (false);
					// In case one entry was checked, probably all entries are checked, and consequently TODOS should be checked too
					else if (((Checkable)view).isChecked() == true)
						probablyCheckAll ();
				}
			}
		});
	}
	/**
	 * Used when row 0 toggles; row 0 is included in the loop, so it keeps the state it was just
	 * given.
	 */
	private void setAllItemChecked (boolean value) {
		for (int i = 0; i < lv.getCount(); i++)
			lv.setItemChecked (i, value);
	}
	private void setFirstItemChecked (boolean value) {
		lv.setItemChecked (0, value);
	}
	private void probablyCheckAll () {
		// The count covers checked rows, including row 0 if it is checked, and the +1 stands in
		// for row 0. With 5 rows, checking the fourth entry gives 4+1 >= 5, so row 0 is checked
		// too.
		int count = lv.getCheckedItemCount();
		if (count+1 >= lv.getCount())
			setFirstItemChecked (true);
	}

	/**
	 * The checked-positions array can keep false entries for rows that were unchecked, so true
	 * keys are packed to the front and the rest are padded with -1: {1:true, 2:false, 3:true}
	 * gives [1, 3, -1]. Returns null before the view exists.
	 */
	public int[] getSelectedItemsPosition () {
		if (lv == null) return null;
		SparseBooleanArray position = lv.getCheckedItemPositions();
		int[] r = new int[position.size()];
		int j = 0;
		for (int i = 0; i < position.size(); i++) {
			int key = position.keyAt(i);
			if (position.get(key) == true) {
				r[j] = key;
				j++;
			}
		}
		for (int i = j; i < position.size(); i++)
			r[i] = -1;
		return r;
	}
	public String getSelectedItemsString () {
		if (lv == null) {
			Log.v(TAG, "getSelectedItems: lv is null");
			return "";
		}
		StringBuilder sb = new StringBuilder ();
		SparseBooleanArray position = lv.getCheckedItemPositions();
		// Row 0 checked means no filter, so an empty string is returned.
		if (position.get(0) == true) {
			Log.v(TAG, "getSelectedItems: todos was selected");
			return "";
		}

		// Indexes run over urlContent's length, not over the array's size; any exception from
		// reading an index is swallowed and that index is skipped.
		for (int i = 0; i < urlContent.length; i++) {
			try {
				int key = position.keyAt(i);
				// Skips row 0 and any key past urlContent. With rows 2 and 3 checked the result is
				// parameter + urlContent[2] + "," + urlContent[3].
				if (key > 0 && position.get(key) == true && key < urlContent.length) {
					if (sb.length() == 0)
						sb.append(parameter); // only write the parameter if it isn't already added
					else
						sb.append(","); // all following arguments should be comma separated
					sb.append(urlContent[key]);
				}
			}
			catch (Exception e) {
			}
		}
		return sb.toString();
	}
}
