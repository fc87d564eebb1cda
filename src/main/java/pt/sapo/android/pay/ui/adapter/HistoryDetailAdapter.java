/*
 * Renders the detail of one history entry as list rows, each row a map of column values keyed by
 * columnTags. Row 0 is a summary of value, commission and total. Row 1 can be a status row, row 2
 * an invoice row, and the rest are label/value pairs in alternating layouts. Each call inflates a
 * fresh view and ignores convertView, since neighbouring rows use different layouts.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.myenum.PaymentStatus;

public class HistoryDetailAdapter extends ArrayAdapter<HashMap<String, String>> {

	private List<HashMap<String, String>> objects;
	private Context context = null;
	/**
	 * Keys for every row map; in general rows col1 holds the label and col2 the value. The array
	 * is public so callers can build their maps with the same keys.
	 */
	public final static String[] columnTags = new String[] { "col1", "col2",
			"col3", "col4", "col5" };

	public HistoryDetailAdapter(Context context,
			List<HashMap<String, String>> objects) {
		super(context, R.layout.history_detail_general, objects);
		this.objects = objects;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = null;

		if (position == 0) {
			// An empty col5 in row 0 selects the plain top-up summary, padded p, 2p, p, p. A
			// non-empty col5 holds a reference and selects the layout that also shows entity and
			// reference, padded on top only.
			if (TextUtils.isEmpty(objects.get(0).get(columnTags[4]))) {

				view = LayoutInflater.from(context).inflate(
						R.layout.dialog_top_up_math, parent, false);
				
				int p = (int) context.getResources().getDimension(R.dimen.padding_size_medium);
				view.setPadding(p, p * 2, p, p);
			} else {
				view = LayoutInflater.from(context).inflate(
						R.layout.dialog_history_detail_mb, parent, false);
				
				int p = (int) context.getResources().getDimension(R.dimen.padding_size_medium);
				view.setPadding(0, p, 0, 0);
				
				((TextView) view.findViewById(R.id.top_up_dialog_title_text_1))
						.setText(R.string.top_up_dialog_title_text_2);

			}

			((TextView) view.findViewById(R.id.tv_title_1))
					.setText(R.string.value_2);
			((TextView) view.findViewById(R.id.tv_title_3))
					.setText(R.string.value_total);

			((TextView) view.findViewById(R.id.tv_value)).setText(objects.get(
					position).get(columnTags[0]));
			((TextView) view.findViewById(R.id.tv_commission))
					.setText(objects.get(position).get(columnTags[1]));
			((TextView) view.findViewById(R.id.tv_total)).setText(objects.get(
					position).get(columnTags[2]));

			// Same col5 test as above: entity comes from col4, reference from col5, and the amount
			// repeats the total from col3.
			if (!TextUtils.isEmpty(objects.get(0).get(columnTags[4]))) {
				((TextView) view.findViewById(R.id.tv_ent)).setText(objects
						.get(position).get(columnTags[3]));
				((TextView) view.findViewById(R.id.tv_ref)).setText(objects
						.get(position).get(columnTags[4]));
				((TextView) view.findViewById(R.id.tv_amount)).setText(objects
						.get(position).get(columnTags[2]));
			}

			return view;
		}

		LayoutInflater inflater = LayoutInflater.from(context);

		// Row 1 is a status row only when its label equals the localised state string. Its value
		// is compared with the PENDING status text to pick the status layout; any other status
		// uses the blue row.
		if (position == 1 && context.getString(R.string.state).equals(objects.get(position).get(columnTags[0]))) {
			if (context.getString(
					PaymentStatus.PENDING.getResId()).equals(objects.get(position).get(columnTags[1]))) {
				view = inflater.inflate(R.layout.history_detail_status, parent,
						false);
			} else{
				view = inflater.inflate(R.layout.history_detail_general_blue, parent,
						false);
			}

			((TextView) view.findViewById(android.R.id.text1)).setText(objects
					.get(position).get(columnTags[0]));
			((TextView) view.findViewById(android.R.id.text2)).setText(objects
					.get(position).get(columnTags[1]));
			return view;
		} else if (position == 2
				&& !TextUtils.isEmpty(objects.get(position).get(columnTags[2]))) {
			// Row 2 becomes an invoice row when col3 is non-empty, showing the name from col1 and
			// the nif from col2.
			view = LayoutInflater.from(context).inflate(
					R.layout.history_detail_invoice, parent, false);

			((TextView) view.findViewById(R.id.name)).setText(objects.get(
					position).get(columnTags[0]));

			((TextView) view.findViewById(R.id.nif)).setText(objects.get(
					position).get(columnTags[1]));

			return view;
		}

		// The refundable row uses its own layout and sets no text from the map.
		if (context.getString(R.string.refundable).equals(
				objects.get(position).get(columnTags[0]))) {
			view = inflater.inflate(R.layout.history_detail_refundable, parent,
					false);
		} else {

			// Even positions use the general layout and odd ones the blue one, so rows 3, 4 and 5
			// come out blue, general, blue.
			if (position % 2 == 0) {
				view = inflater.inflate(R.layout.history_detail_general,
						parent, false);
			} else {
				view = inflater.inflate(R.layout.history_detail_general_blue,
						parent, false);
			}

			
			((TextView) view.findViewById(android.R.id.text1)).setText(objects
					.get(position).get(columnTags[0]));
			((TextView) view.findViewById(android.R.id.text2)).setText(objects
					.get(position).get(columnTags[1]));
			
			// The id row, and any row whose col3 starts with "trans: ", allows two lines of value
			// text instead of the layout default.
			if(context.getString(R.string.id).equals(objects.get(position).get(columnTags[0])) || (objects.get(position).get(columnTags[2]) != null &&
					objects.get(position).get(columnTags[2]).startsWith("trans: "))){
				((TextView) view.findViewById(android.R.id.text2))
				.setMaxLines(2);
			}

			
		}
		return view;
	}

}
