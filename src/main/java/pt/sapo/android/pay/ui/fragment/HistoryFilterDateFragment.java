/*
 * Shows a single-choice list of date-range options and turns the checked one into a query fragment
 * of start and optional end dates. The framework calls onCreateView and then onActivityCreated,
 * which binds the list, so both getters return a neutral value before that. Tapping the last entry
 * opens a start-date dialog; its OK chains to an end-date dialog, and both write into the six day,
 * month and year fields that position 6 reads. Positions 1 to 5 take their dates from PayUtils
 * helpers.
 */
package pt.sapo.android.pay.ui.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;

import java.text.ParseException;
import java.util.Calendar;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;

@SuppressLint("ValidFragment")
public class HistoryFilterDateFragment extends Fragment {
	/**
	 * Labels for the list rows; the empty default leaves the list empty when the no-argument
	 * constructor is used.
	 */
	private String[] content = new String[0];
	private int initialPosition = 0;

	/**
	 * Query keys written before the date values; getSelectedItemsString always starts with the
	 * start key and appends the end key only for closed ranges.
	 */
	private static final String startDate = "&startdate=";
	private static final String enddate = "&enddate=";
	
	private ListView lv;



    public HistoryFilterDateFragment() {
    }

    /**
     * Values passed here live only in fields, so a framework re-creation through the empty
     * constructor starts with an empty list and position 0.
     */
    public HistoryFilterDateFragment(String[] content, int initialPosition) {
        this.content = content;
        this.initialPosition = initialPosition;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the movements layout and hides its empty view and header text so only the list
		// shows.
		View v = inflater.inflate(R.layout.movements, container, false);
		lv = (ListView) v.findViewById(android.R.id.list);
		
		v.findViewById(android.R.id.empty).setVisibility(View.GONE);
		v.findViewById(R.id.top_text_list).setVisibility(View.GONE);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here rather than in onCreateView because it needs the activity, and lv must
		// already be set by onCreateView.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_single_choice, content);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		lv.setAdapter (adapter);
		lv.setItemChecked (initialPosition, true);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> adapter, View view, int position, long id) {
				// Only the last entry opens the date dialogs; any other tap just moves the single
				// check.
				if (position == content.length - 1) {
					setStartDateDialog ();
				}
			}
		});
	}

	public int getSelectedItemsPosition () {
		// Before the view exists this returns -1, the same value ListView gives when nothing is
		// checked.
		if (lv == null) return -1;
		return lv.getCheckedItemPosition();
	}
	
	public String getSelectedItemsString () {
		if (lv == null) return "";
		int position = lv.getCheckedItemPosition();
		// Position 0 and "nothing checked" both mean no date filter, so the result is empty.
		if (position < 1) return "";
		
		StringBuilder sb = new StringBuilder (startDate);
		// Computed on every call although only position 1 uses it.
		String today = PayUtils.getDateStringUrl(System.currentTimeMillis());
		switch (position) {
			case 1:
				sb.append(today);
				break;
			case 2:
				sb.append(PayUtils.getThisWeekInitDate());
				break;
			case 3:
				// previous week: seven days before this week's start up to the day before it
				sb.append(PayUtils.getDateStringUrl(PayUtils.getThisWeekInitDateInMillis() - DateUtils.WEEK_IN_MILLIS));
				sb.append(enddate);
				// With the week starting on the 8th, this yields
				// startdate the 1st and enddate the 7th.
				sb.append(PayUtils.getDateStringUrl(PayUtils.getThisWeekInitDateInMillis() - DateUtils.DAY_IN_MILLIS));
				break;
			// Open-ended ranges such as this one carry only the start key; a ParseException from
			// the helper discards the whole filter.
			case 4:
				try {
					sb.append(PayUtils.getDateStringFirstDayThisMonth());
				} catch (ParseException e) {
					return "";
				}
				break;
			// Closed range: if either helper fails the result is empty rather than half a range.
			case 5:
				try {
					sb.append(PayUtils.getDateStringFirstDayLastMonth());
				} catch (ParseException e) {
					return "";
				}
				sb.append(enddate);
				try {
					sb.append(PayUtils.getDateStringLastDayLastMonth());
				} catch (ParseException e) {
					return "";
				}
				break;
			// DatePicker months are zero-based, hence the +1; values are not zero-padded, so month
			// index 0 and day 5 are written as 1 and 5. Any position above 6 matches no case and
			// returns the bare start key.
			case 6:
				sb.append(year_start+"-"+(month_start+1)+"-"+day_start);
				sb.append(enddate);
				sb.append(year_end+"-"+(month_end+1)+"-"+day_end);
				break;
		}
		return sb.toString();
	}
	
	// Home made Date picker
	private int day_start;
	private int month_start;
	private int year_start;
	
	/**
	 * Written by the end dialog; until it runs they keep their previous values, zero on a new
	 * instance.
	 */
	private int day_end;
	private int month_end;
	private int year_end;
	
	/**
	 * Also called directly by the custom OK button, which passes the picker's current values.
	 */
	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			year_start = year;
			month_start = monthOfYear;
			day_start = dayOfMonth;
		}
	};
	
	private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			year_end = year;
			month_end = monthOfYear;
			day_end = dayOfMonth;
		}
	};
	
	private void setStartDateDialog () {
		Calendar c = Calendar.getInstance();
		// Seeds the start fields with today, so cancelling still leaves a valid start date.
		year_start = c.get(Calendar.YEAR);
		month_start = c.get(Calendar.MONTH);
		day_start = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog builder = new DatePickerDialog(getActivity(), startDateSetListener, year_start, month_start, day_start);
		// On API 26 and above the picker also reports every change live into the start fields.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder.getDatePicker().setOnDateChangedListener(startDateChangedListener);
		
		builder.setMessage(getString(R.string.date_start));
		// The custom positive button copies the picker into the start fields and only then opens
		// the end dialog, so the end dialog never appears without a start date.
		builder.setButton(DatePickerDialog.BUTTON_POSITIVE, getString (R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
				startDateSetListener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
				setEndDateDialog ();
			}
		});
        // Cancel stops the chain; the end fields keep whatever they held before.
        builder.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString (R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                
            }
        });
		builder.show();
	}
	
	/**
	 * Same as the start dialog, but for the end fields. OK stores the end fields; the caller reads the range
	 * afterwards.
	 */
	private void setEndDateDialog () {
		Calendar c = Calendar.getInstance();
		// Seeds the end fields with today before the picker appears, so they are today unless the
		// user changes them.
		year_end = c.get(Calendar.YEAR);
		month_end = c.get(Calendar.MONTH);
		day_end = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog builder = new DatePickerDialog(getActivity(), endDateSetListener, year_end, month_end, day_end);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			builder.getDatePicker().setOnDateChangedListener(endDateChangedListener);
		
		builder.setMessage(getString(R.string.date_end));
		// Copies the picker into the end fields; nothing is sent from here, callers read the range
		// through the getters.
		builder.setButton(DatePickerDialog.BUTTON_POSITIVE, getString (R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				DatePicker dp = ((DatePickerDialog) dialog).getDatePicker();
				endDateSetListener.onDateSet(dp, dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
				// call getSelectedItemsPosition and, if needed, getSelectedItemsString later
			}
		});
        // Cancelling here still leaves the end fields set to today or, on API 26 and above, to
        // whatever the picker last showed.
        builder.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString (R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                
            }
        });
		builder.show();
	}
	
	// Tracks date changes straight from the picker (API 26+)
    private DatePicker.OnDateChangedListener startDateChangedListener = new DatePicker.OnDateChangedListener() {
        
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            year_start = year;
            month_start = monthOfYear;
            day_start = dayOfMonth;
        }
    };
    
    private DatePicker.OnDateChangedListener endDateChangedListener = new DatePicker.OnDateChangedListener() {
        
        @Override
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            year_end = year;
            month_end = monthOfYear;
            day_end = dayOfMonth;
        }
    }; 
	
}
