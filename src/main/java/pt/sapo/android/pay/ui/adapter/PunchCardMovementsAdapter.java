/*
 * Binds punch card movement records to list rows: getView inflates the row layout only when no
 * recycled view is passed in, then fills the date, stamp kind, card number and amount from the
 * item at that position. The item's event type string is parsed into PunchCardEventType, and a
 * REWARD event changes both the stamp label and the amount columns. Every branch writes each of
 * these fields, so no value is left over from a recycled row.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.myenum.PunchCardEventType;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.PunchCardMovementObject.PunchCardMovementElementObject;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;

public class PunchCardMovementsAdapter extends ArrayAdapter<PunchCardMovementElementObject> {

	/**
	 * Kept for inflating rows and reading resources and strings in getView.
	 */
	private Context context = null;
	private int resource = -1; 
	
	public PunchCardMovementsAdapter(Context context, int resource, List<PunchCardMovementElementObject> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as is; attachToRoot is false because the list attaches the
		// returned view itself.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(resource, parent, false);
		}

		convertView.findViewById(R.id.ll_item).setBackgroundColor(context.getResources().getColor(R.color.colour_3));
		
		PunchCardMovementElementObject punchCardMovementElementObject = getItem(position);

		// valueOf throws for a null string or an unknown name, so such items keep NULL and are
		// shown as an ordinary stamp with an amount.
		PunchCardEventType eventType = PunchCardEventType.NULL;
		try {
			eventType = PunchCardEventType.valueOf(punchCardMovementElementObject.getEventType());
		} catch (Exception e) {
			// Do nothing
		}
		
		((TextView) convertView.findViewById(android.R.id.text1)).setText(PayUtils.getDateFormatList(context, PayUtils.formatPcDateToMillis(punchCardMovementElementObject.getDate())));

		// A REWARD row blanks the stamp label; otherwise an empty or null operation id means a
		// manual stamp and any other id an automatic one, e.g. "" gives pc_card_stamp_manual.
		if (eventType == PunchCardEventType.REWARD) {
			((TextView) convertView.findViewById(R.id.text4)).setText("");
			
		} else if (TextUtils.isEmpty(punchCardMovementElementObject.getOperationId())) {
			((TextView) convertView.findViewById(R.id.text4)).setText(R.string.pc_card_stamp_manual);

		} else {
			((TextView) convertView.findViewById(R.id.text4)).setText(R.string.pc_card_stamp_automatic);
		}
		
		((TextView) convertView.findViewById(android.R.id.title)).setText(punchCardMovementElementObject.getCardNumber());

		// A reward shows the bonus text in place of the amount and clears the currency.
		if (eventType == PunchCardEventType.REWARD) {
			((TextView) convertView.findViewById(android.R.id.text2)).setText(R.string.pc_card_stamp_bonus);
			((TextView) convertView.findViewById(R.id.text3)).setText("");
			
		} else {
			((TextView) convertView.findViewById(android.R.id.text2)).setText(BigDecimalUtils.balanceFormat(context, punchCardMovementElementObject.getAmount()));
			((TextView) convertView.findViewById(R.id.text3)).setText(context.getString(R.string.currency_eur));
		}
		
		return convertView;
	}

	/**
	 * Only delegates to ArrayAdapter.
	 */
	@Override
	public void insert(PunchCardMovementElementObject object, int index) {
		super.insert(object, index);
	}

}
