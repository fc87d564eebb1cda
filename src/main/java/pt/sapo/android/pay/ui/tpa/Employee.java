/*
 * Lets the user pick, add or delete employee names kept through SaveVariablesUtils. The activity
 * hosts an EmployeeFragment that lists the saved names and forwards menu, dialog and list-click
 * callbacks to it. Tapping a name stores it as the selected employee and closes the screen. The
 * add action opens an EmployeeDialog whose positive answer both saves the name and appends it to
 * the list. On back or cancel, the selection is corrected when it no longer matches a saved name.
 */
package pt.sapo.android.pay.ui.tpa;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.adapter.EmployeeAdapter;
import pt.sapo.android.pay.ui.adapter.PayArrayAdapterInterface;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.dialog.EmployeeDialog;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;

@SuppressLint("NewApi")
public class Employee extends ActionBarActivity implements PayArrayAdapterInterface,
		EmployeeDialog.NoticeDialogListener {

	private static final String TAG = Employee.class.getSimpleName();

	/**
	 * Created in onCreate and used by the menu, dialog and click callbacks, so those callbacks
	 * rely on onCreate having run first.
	 */
	private EmployeeFragment myFragment;

	public static class EmployeeFragment extends Fragment {

		private EmployeeAdapter cursorAdapter;
		private ListView list;
		/**
		 * Snapshot of the saved names; adapter positions index into it for clicks and deletes.
		 */
		private ArrayList<String> employee;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.buy_step_3, container, false);
			v.findViewById(R.id.actionbar).setVisibility(View.GONE);
			list = (ListView) v.findViewById(android.R.id.list);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Copies the saved names into a new, independent ArrayList each time the activity is
			// created.
			employee = new ArrayList<String>(Arrays.asList(SaveVariablesUtils.getEmployeeNameList(getActivity()).toArray(
					new String[] {})));

			// With no saved names there is no adapter, and the add dialog opens at once;
			// addEmployee creates the adapter later.
			if (employee != null && employee.size() > 0) {
				cursorAdapter = new EmployeeAdapter(getActivity(), list, employee);
				list.setAdapter(cursorAdapter);
			}
			else {
				DialogFragment newFragment = new EmployeeDialog();
				newFragment.show(getActivity().getFragmentManager(), "EmployeeDialog");
			}
		}

		public void deleteNames() {
			Log.d(TAG, "deleteNames");
			if (cursorAdapter == null) {
				return;
			}
			
			// Checked positions are looked up in the snapshot taken in onActivityCreated, not in
			// the freshly saved list.
			ArrayList<Integer> toBeDeleted = cursorAdapter.getCheckedPositions();

			if (toBeDeleted != null && toBeDeleted.size() > 0) {
				Log.d(TAG, "deleteNames: size: " + toBeDeleted.size());
				for (Integer i : toBeDeleted) {
					SaveVariablesUtils.deleteEmployeeNameFromList(getActivity(), employee.get(i));
				}
			}

			// Refills from the saved list so the display reflects deletions, even when nothing was
			// checked.
			cursorAdapter.clear();
			cursorAdapter.addAll(SaveVariablesUtils.getEmployeeNameList(getActivity()));
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SaveVariablesUtils.storeEmployeeName(getActivity(), employee.get(position));
			getActivity().finish();
		}

		/**
		 * Creates the adapter lazily because none exists when the list started out empty.
		 */
		public void addEmployee(String s) {
			// The adapter is only created when names already existed
			if (cursorAdapter == null) {
				cursorAdapter = new EmployeeAdapter(getActivity(), list, employee);
				list.setAdapter(cursorAdapter);
			}
			cursorAdapter.add(s);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cards, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

		switch (item.getItemId()) {
			case R.id.action_add:
				DialogFragment newFragment = new EmployeeDialog();
				newFragment.show(getFragmentManager(), "EmployeeDialog");
				break;
			case R.id.action_delete:
				myFragment.deleteNames();
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_2);

		myFragment = new EmployeeFragment();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// Replace leaves this fragment as the only content of the frame.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, myFragment).commit();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same cancel logic so the selection stays consistent.
		onCancelClick(null);
	}

	@Override
	public void onDialogPositiveClick(String s) {
		// User touched the dialog's positive button
		SaveVariablesUtils.storeEmployeeName(this, s);
		// The name is saved first, then shown, so the adapter and stored list agree.
		myFragment.addEmployee(s);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		myFragment.onItemClick(parent, view, position, id);
	}

	public void onCancelClick(View v) {
		// When the selected name is missing from the saved list, for example after it was deleted,
		// the first saved name becomes the selection. With list [Ana, Rui] and "Zé" deleted, Ana
		// is stored; with an empty list, the selection is removed.
		if (!SaveVariablesUtils.getEmployeeNameList(this).contains(SaveVariablesUtils.getEmployeeName(this))) {
			String[] employee = SaveVariablesUtils.getEmployeeNameList(this).toArray(new String[] {});

			if (employee != null && employee.length > 0) {
				SaveVariablesUtils.storeEmployeeName(this, employee[0]);
			}
			else {
				SaveVariablesUtils.removeSelectedEmployeeName(this);
			}
		}

		finish();
	}

}
