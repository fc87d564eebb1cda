/*
 * Shows a total for a start/end date-time range the user picks and fetches that total through
 * MyPtPay. The activity's click handlers forward to ReportFragment. Start and end clicks open a
 * date picker, whose callback stores the date and opens a time picker, whose callback stores the
 * time and writes formatted text into a TextView. The OK click reads those TextViews, converts
 * them with PayUtils.getServerTime and calls getTotal, which shows the total or routes failures to
 * a dialog. On first creation the range defaults to today 00:00–23:59 and is fetched at once.
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.util.Calendar;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.ReportObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class Report extends TopLevelActivity {

	private static String TAG = Report.class.getSimpleName();

	/**
	 * Set only in onCreate; the three click handlers dereference it, so they depend on onCreate
	 * having run.
	 */
	private ReportFragment myFragment;

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		// A fresh fragment is built on every onCreate, and replace discards whatever occupies
		// content_frame, so this field refers to the fragment currently shown.
		myFragment = new ReportFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, myFragment).commit();

	}

	/**
	 * The View parameter fits the click-handler signature; it is ignored and the work goes to the
	 * fragment.
	 */
	public void onStartClick(View v) {
		myFragment.onStartClick();
	}

	public void onEndClick(View v) {
		myFragment.onEndClick();
	}

	public void onOkClick(View v) {
		myFragment.onOkClick();
	}

	public static class ReportFragment extends Fragment implements
			DateInferface {

		/**
		 * tv_start and tv_end hold the user-format strings that onOkClick actually sends; the int
		 * fields below only seed the date pickers and build those strings.
		 */
		private TextView tv_start, tv_end, tv_total;
		private int year_start;
		/**
		 * Zero-based like Calendar.MONTH, which is also what DatePickerDialog reports, so values
		 * pass between them unchanged.
		 */
		private int month_start;
		private int day_start;
		private int hourOfDay_start;
		private int minute_start;
		private int year_end;
		private int month_end;
		private int day_end;
		private int hourOfDay_end;
		private int minute_end;

		public View onCreateView(LayoutInflater inf, ViewGroup container,
				Bundle savedInstanceState) {
			View report = inf.inflate(R.layout.report, container, false);

			// The layout uses the framework ids text1 and text2 for the start and end rows.
			tv_start = (TextView) report.findViewById(android.R.id.text1);
			tv_end = (TextView) report.findViewById(android.R.id.text2);
			tv_total = (TextView) report.findViewById(R.id.balance);
			TextView balance_title = (TextView) report.findViewById(R.id.balance_title);
			balance_title.setText(R.string.total);

			return report;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Log.v(TAG, "onActivityCreated");

			/*
			 * Default date & time
			 */
			Calendar c = Calendar.getInstance();
			// Example: on any day the defaults give that day 00:00 to the same day 23:59, covering
			// the whole current day.
			year_start = c.get(Calendar.YEAR);
			month_start = c.get(Calendar.MONTH);
			day_start = c.get(Calendar.DAY_OF_MONTH);
			hourOfDay_start = 0;
			minute_start = 0;
			year_end = year_start;
			month_end = month_start;
			day_end = day_start;
			hourOfDay_end = 23;
			minute_end = 59;

			/*
			 * Set start date
			 */
			String start = PayUtils.getUserTime(year_start, month_start,
					day_start, hourOfDay_start, minute_start);
			tv_start.setText(start);

			/*
			 * Set end date
			 */
			String end = PayUtils.getUserTime(year_end, month_end, day_end,
					hourOfDay_end, minute_end);
			tv_end.setText(end);

			// Goes through the same getServerTime conversion as onOkClick, so the first load and
			// later requests format dates identically.
			getTotal(PayUtils.getServerTime(start), PayUtils.getServerTime(end));

		}

		private void setStartDateDialog() {

			DatePickerFragment frag = new DatePickerFragment();

			Bundle args = new Bundle();
			// The picker opens on the currently stored start date; isStartDate tells its callback
			// which half of the range to update.
			args.putInt("year", year_start);
			args.putInt("monthOfYear", month_start);
			args.putInt("dayOfMonth", day_start);
			args.putBoolean("isStartDate", true);

			frag.setArguments(args);

			// Showing through the child manager makes this fragment the picker's parent, which the
			// pickers' onAttach needs for getParentFragment.
			frag.show(getChildFragmentManager(), "datePicker");

		}

		private void setEndDateDialog() {

			DatePickerFragment frag = new DatePickerFragment();

			Bundle args = new Bundle();
			args.putInt("year", year_end);
			args.putInt("monthOfYear", month_end);
			args.putInt("dayOfMonth", day_end);
			args.putBoolean("isStartDate", false);

			frag.setArguments(args);

			frag.show(getChildFragmentManager(), "datePicker");

		}

		private void setStartTimeDialog() {

			DialogFragment frag = new TimePickerFragment();

			Bundle args = new Bundle();
			// Only the flag is passed, so the time picker opens at the current clock time, not at
			// the previously chosen time.
			args.putBoolean("isStartDate", true);

			frag.setArguments(args);

			frag.show(getChildFragmentManager(), "timePicker");
		}

		private void setEndTimeDialog() {

			DialogFragment frag = new TimePickerFragment();

			Bundle args = new Bundle();
			args.putBoolean("isStartDate", false);

			frag.setArguments(args);

			frag.show(getChildFragmentManager(), "timePicker");
		}

		/*
		 * Runs in background; the progress indicator is shown by the
		 * IndeterminateProgress aspect and the total is set on the UI thread.
		 */
		@Background
		private void getTotal(final String start, final String end) {

			Log.d(this, "getTotal");
			try {
				// Catch order matters: the timeout case (InterruptedIOException) comes before
				// PayException, and anything else falls to the generic no-connection message.
				final ReportObject ans = MyPtPay.getTotalReport(getActivity(), start, end);
				Log.v(this, "getTotal: valid");
				// The total arrives as a string and is parsed by BigDecimal; a non-numeric value
				// throws NumberFormatException, which lands in the generic catch.
				tv_total.setText(BigDecimalUtils.balanceFormat(getActivity(), new BigDecimal(ans.getTotal())));
			} catch (InterruptedIOException e) {
				Log.w(TAG, "getTotal: not valid: reason: timeout");
				error(getString(R.string.error_timeout));
			} catch (PayException e) {
				Log.w(TAG, "getTotal: not valid: reason: default");
				payError(e);
			} catch (Exception e) {
				Log.e(TAG, "Error getTotal: ", e);
				error(getString(R.string.no_connection_2));
			}
		}

		@RunOnUiThread
		private void payError(final PayException e) {
			// With no attached activity, for example when the response arrives after the screen
			// closes, no dialog is shown.
			if (getActivity() == null) {
				return;
			}
			// Uses the activity's framework FragmentManager rather than the support one used for
			// the pickers.
			GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
		}

		@RunOnUiThread
		private void error(final String msg) {

			new MarshmallowAlertDialogBuilder(getActivity())
					.setTitle(R.string.dialog_problem_title)
					.setMessage(msg)
					.setPositiveButton(R.string.dialog_ok, null)
					.create()
					.show();

		}

		/**
		 * Takes a string resource id; setMessage(int) resolves it.
		 */
		@RunOnUiThread
		private void error(int msg) {

			new MarshmallowAlertDialogBuilder(getActivity())
					.setTitle(R.string.dialog_problem_title)
					.setMessage(msg)
					.setPositiveButton(R.string.dialog_ok, null)
					.create()
					.show();

		}

		public void onStartClick() {
			setStartDateDialog();
		}

		public void onEndClick() {
			setEndDateDialog();
		}

		public void onOkClick() {

			// The values come from the displayed text, so what is sent is exactly what the user
			// sees.
			String start = tv_start.getText().toString();
			if (TextUtils.isEmpty(start)) {
				error(R.string.tpa_total_error_1);
				return;
			}

			String end = tv_end.getText().toString();
			if (TextUtils.isEmpty(end)) {
				error(R.string.tpa_total_error_2);
				return;
			}

			String start_server = PayUtils.getServerTime(start);
			String end_server = PayUtils.getServerTime(end);
			getTotal(start_server, end_server);
		}

		/*
		 * Callback from DatePickerFragment
		 */
		@Override
		public void onDateSet(boolean isStartDate, final int year,
				final int monthOfYear, final int dayOfMonth) {

			Log.d(TAG, "year: " + year + " -- monthOfYear: " + monthOfYear
					+ " -- dayOfMonth: " + dayOfMonth);

			// The date step always chains into the matching time step. The TextView changes only
			// once a time is chosen, so cancelling the time picker leaves the new date in the
			// fields while the old text, which OK uses, stays.
			if (isStartDate) {
				year_start = year;
				month_start = monthOfYear;
				day_start = dayOfMonth;
				setStartTimeDialog();
			} else {
				year_end = year;
				month_end = monthOfYear;
				day_end = dayOfMonth;
				setEndTimeDialog();
			}
		}

		/*
		 * Callback from TimePickerFragment
		 */
		@Override
		public void onTimeSet(final boolean isStartDate, final int hourOfDay,
				final int minute) {
			if (isStartDate) {
				hourOfDay_start = hourOfDay;
				minute_start = minute;
				// The whole string is rebuilt from all five stored fields, combining the date from
				// onDateSet with this time.
				String start = PayUtils.getUserTime(year_start, month_start,
						day_start, hourOfDay_start, minute_start);
				tv_start.setText(start);
			} else {
				hourOfDay_end = hourOfDay;
				minute_end = minute;
				String end = PayUtils.getUserTime(year_end, month_end, day_end,
						hourOfDay_end, minute_end);
				tv_end.setText(end);
			}
		}

	}

	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		private ReportFragment handler;

		private boolean isStartDate;

		@Override
		public void onAttach(Activity act) {
			super.onAttach(act);
			try {
				// A missing parent yields a null handler without an exception, because casting
				// null succeeds; a parent of another type throws.
				handler = (ReportFragment) getParentFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(
						"This should be invoked by ReportFragment");
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			isStartDate = false;
			if (getArguments() != null) {
				// getBoolean returns false when the key is absent, so a missing flag means the end
				// date.
				isStartDate = getArguments().getBoolean("isStartDate");
			}

			final Calendar c = Calendar.getInstance();
			final int year;
			final int monthOfYear;
			final int dayOfMonth;

			// Year and day of 0 count as absent, but month uses containsKey because 0 is January,
			// a valid month.
			if (getArguments() != null && getArguments().getInt("year") != 0) {
				year = getArguments().getInt("year");
			} else {
				year = c.get(Calendar.YEAR);
			}

			if (getArguments() != null
					&& getArguments().containsKey("monthOfYear")) {
				monthOfYear = getArguments().getInt("monthOfYear");
			} else {
				monthOfYear = c.get(Calendar.MONTH);
			}

			if (getArguments() != null
					&& getArguments().getInt("dayOfMonth") != 0) {
				dayOfMonth = getArguments().getInt("dayOfMonth");
			} else {
				dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			}

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, monthOfYear,
					dayOfMonth);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			// The stored date is forwarded only while the picker view is shown on screen.
			if (view.isShown()) {

				handler.onDateSet(isStartDate, year, monthOfYear, dayOfMonth);

			}

		}
	}

	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {

		private ReportFragment handler;

		private boolean isStartDate;

		@Override
		public void onAttach(Activity act) {
			super.onAttach(act);
			try {
				handler = (ReportFragment) getParentFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(
						"This should be invoked by ReportFragment");
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			isStartDate = false;
			if (getArguments() != null) {
				isStartDate = getArguments().getBoolean("isStartDate");
			}

			final Calendar c = Calendar.getInstance();
			// The time opens at the present clock time; the 24-hour mode follows the device
			// setting.
			final int hour = c.get(Calendar.HOUR_OF_DAY);
			final int minute = c.get(Calendar.MINUTE);

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Unlike the date picker, this forwards without checking whether the view is shown.
			handler.onTimeSet(isStartDate, hourOfDay, minute);

		}

	}

}
