/*
 * Adapts an ArrayAdapter to a ListView and adds multi-selection driven by an ActionMode. The
 * constructors register the adapter as the list's click and long-click listener. A long click
 * switches the list to multiple choice and starts SelectMultiple. Later clicks update the selected
 * count or end the mode when nothing is left checked. Outside that mode, clicks are passed on to
 * the context, which must be an Activity implementing PayArrayAdapterInterface. Ending the mode
 * clears the checks, turns choice mode off and nulls actionMode, so the next long click starts
 * over.
 */
package pt.sapo.android.pay.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pt.sapo.android.pay.R;

public class PayArrayAdapter<T> extends ArrayAdapter<T> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Non-null only while selection mode is active; this is the test that tells selection clicks
	 * from normal clicks.
	 */
	public ActionMode actionMode;
	protected int resource = -1;
	private ListView list;
	protected Context context;

	/**
	 * The ListView must be non-null and gets its item listeners replaced by this adapter.
	 */
	public PayArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects, ListView lv) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.resource = resource;

		list = lv;
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

	}

	public PayArrayAdapter(Context context, int resource, List<T> objects, ListView lv) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;

		list = lv;
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

	}


	public ArrayList<Integer> getCheckedPositions() {
		SparseBooleanArray ar = list.getCheckedItemPositions();
		ArrayList<Integer> lis = new ArrayList<Integer>();
		// Only true entries count, because the sparse array can keep positions that were
		// unchecked; for example {2:true, 5:false, 7:true} gives [2, 7].
		for (int i = 0; i < ar.size(); i++) {
			if (ar.valueAt(i) == true) {
				lis.add(ar.keyAt(i));
			}
		}
		return lis;
	}

	public void clearSelection() {
		list.clearChoices();
		// Visible rows are unchecked directly as well, and each row view must implement Checkable
		// for the cast.
		for (int i = 0; i < list.getChildCount(); i++) {
			((Checkable) list.getChildAt(i)).setChecked(false);
		}
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the first long click starts the mode, with a title counting one item; later long
		// clicks are consumed and do nothing.
		if (actionMode == null) {
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			actionMode = ((Activity) context).startActionMode(new SelectMultiple());
			int numberOfPositions = 1;
			actionMode.setTitle(String.format(context.getResources().getQuantityString(R.plurals.item_selected, numberOfPositions),
					numberOfPositions));
			list.setItemChecked(position, !((Checkable) view).isChecked());
		}

		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (actionMode != null) {

			// In multiple choice mode the ListView has already toggled the clicked row before
			// calling this listener, so the count includes that click; reaching zero ends the
			// mode.
			int numberChecked = getCheckedPositions().size();
			if (numberChecked <= 0) {
				actionMode.finish();
			} else {
				actionMode.invalidate();
				actionMode.setTitle(String.format(context.getResources().getQuantityString(R.plurals.item_selected, numberChecked), numberChecked));
			}

		} else {

			((PayArrayAdapterInterface) context).onItemClick(parent, view, position, id);

		}
	}


	private final class SelectMultiple implements ActionMode.Callback {


		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			// Also set here because the mode object is handed to this callback before
			// startActionMode returns.
			actionMode = mode;
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.menu_context_cards, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu never changes after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			((Activity) context).onOptionsItemSelected(item);
			// Finishing comes after the activity has handled the item, so it can still read
			// getCheckedPositions before onDestroyActionMode clears them.
			mode.finish();

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Checks are cleared while still in multiple choice mode; then the mode is switched
			// off and actionMode nulled, re-enabling normal clicks.
			clearSelection();

			list.setChoiceMode(ListView.CHOICE_MODE_NONE);

			actionMode = null;

		}
	}

}
