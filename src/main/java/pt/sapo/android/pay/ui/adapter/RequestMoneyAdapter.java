/*
 * Binds money request records to list rows, choosing the icon, status text, counterpart name,
 * amount, message and action buttons from the request status and from whether the current user
 * made the request. The status string is parsed into RequestMoneyStatus with COMPLETED as the
 * fallback. A pending row shows cancel to the requester, or reject and accept to the other party,
 * while REJECTED and COMPLETED rows hide every button and the button bar. Each button's tag
 * carries the request id and the row's tag its position, so a click can be traced back to its
 * request.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.myenum.RequestMoneyStatus;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.RequestMoneyObject.RequestMoneyElementObject;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;

public class RequestMoneyAdapter extends ArrayAdapter<RequestMoneyElementObject> {
	
	/**
	 * Log tag taken from the class name.
	 */
	private static final String TAG = RequestMoneyAdapter.class.getSimpleName();

	private Context context = null;
	private int resource = -1; 
	
	public RequestMoneyAdapter(Context context, int resource, List<RequestMoneyElementObject> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(resource, parent, false);
		}
		
		RequestMoneyElementObject requestMoneyElementObject = getItem(position);
		
		// valueOf throws for a null or unknown status string, so such a request is shown as
		// completed, with no buttons.
		RequestMoneyStatus status = RequestMoneyStatus.COMPLETED;
		try {
			status = RequestMoneyStatus.valueOf(requestMoneyElementObject.getStatus());
		} catch (Exception e) {
			// Unknown status: keep COMPLETED
		}
		
		// DEBUG
		Log.v(TAG, "status: " + status.name());

		// Finished statuses set the icon and status text here; PENDING rows get theirs inside the
		// requester and receiver branches below.
		if (status == RequestMoneyStatus.REJECTED) {
			((ImageView) convertView.findViewById(android.R.id.icon1)).setImageResource(R.drawable.request_money_rejected);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(context.getString(R.string.request_money_rejected));
			
		} else if (status == RequestMoneyStatus.COMPLETED) {
			((ImageView) convertView.findViewById(android.R.id.icon1)).setImageResource(R.drawable.request_money_rejected);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(context.getString(R.string.request_money_completed));
		}

		// The requester sees the destination as the counterpart under the "to" label; the other
		// side sees the origin under "from".
		if (requestMoneyElementObject.isIsrequester()) {

			// PENDING
			if (status == RequestMoneyStatus.PENDING) {
				((ImageView) convertView.findViewById(android.R.id.icon1)).setImageResource(R.drawable.request_money_out);
				((TextView) convertView.findViewById(android.R.id.text1)).setText(context.getString(R.string.request_money_out, PayUtils.getDateFormatList(context, requestMoneyElementObject.getDate())));
			}
			
			// The requester can only cancel; the block at the end hides this again when the
			// request is finished.
			convertView.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.btn_rejected).setVisibility(View.GONE);
			convertView.findViewById(R.id.btn_accept).setVisibility(View.GONE);
			
			((TextView) convertView.findViewById(R.id.tv_to_from)).setText(R.string.request_money_to);
			
			// A missing destination is shown as "?" rather than failing on getName.
			if (requestMoneyElementObject.getDestination() == null) {
				((TextView) convertView.findViewById(android.R.id.title)).setText("?");
			} else {
				((TextView) convertView.findViewById(android.R.id.title)).setText(requestMoneyElementObject.getDestination().getName());
			}
			
		} else {

			// PENDING
			if (status == RequestMoneyStatus.PENDING) {
				((ImageView) convertView.findViewById(android.R.id.icon1)).setImageResource(R.drawable.request_money_in);
				if (requestMoneyElementObject.getOrigin() == null) {
					((TextView) convertView.findViewById(android.R.id.text1)).setText(context.getString(R.string.request_money_in, "?"));
				} else {
					((TextView) convertView.findViewById(android.R.id.text1)).setText(context.getString(R.string.request_money_in, PayUtils.getDateFormatList(context, requestMoneyElementObject.getDate())));
				}
				
				// Reject and accept are offered only while pending, and cancel is hidden because
				// only the requester may cancel.
				convertView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
				convertView.findViewById(R.id.btn_rejected).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.btn_accept).setVisibility(View.VISIBLE);
			}
			((TextView) convertView.findViewById(R.id.tv_to_from)).setText(R.string.request_money_from);
			
			// A missing origin is shown as "?", as for the destination above.
			if (requestMoneyElementObject.getOrigin() == null) {
				((TextView) convertView.findViewById(android.R.id.title)).setText("?");
			} else {
				((TextView) convertView.findViewById(android.R.id.title)).setText(requestMoneyElementObject.getOrigin().getName());
			}
			
		}

		((TextView) convertView.findViewById(android.R.id.text2)).setText(BigDecimalUtils.balanceFormat(context, requestMoneyElementObject.getAmount()));
		((TextView) convertView.findViewById(R.id.text3)).setText(PayUtils.getCurrency(context, requestMoneyElementObject.getCurrency()));
		
		String msg = requestMoneyElementObject.getMessage();
		
		// The title and body are hidden or shown together, and are set on every bind because the
		// row may be recycled.
		if (TextUtils.isEmpty(msg)) {
			convertView.findViewById(R.id.tv_msg_title).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_msg).setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.tv_msg_title).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_msg).setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.tv_msg)).setText(msg);
		}

		// Runs after the branches above, so it overrides their button visibility: a rejected or
		// completed request never shows any action, and the whole button bar is hidden.
		if (status == RequestMoneyStatus.REJECTED || status == RequestMoneyStatus.COMPLETED) {
			convertView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
			convertView.findViewById(R.id.btn_rejected).setVisibility(View.GONE);
			convertView.findViewById(R.id.btn_accept).setVisibility(View.GONE);
			convertView.findViewById(R.id.ll_btn).setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.ll_btn).setVisibility(View.VISIBLE);
		}
		
		// All three buttons share the request id as their tag, so the button that is clicked
		// identifies the request.
		convertView.findViewById(R.id.btn_cancel).setTag(requestMoneyElementObject.getId());
		convertView.findViewById(R.id.btn_rejected).setTag(requestMoneyElementObject.getId());
		convertView.findViewById(R.id.btn_accept).setTag(requestMoneyElementObject.getId());
		// The row's tag holds its position in the list.
		convertView.setTag(position);
		convertView.setClickable(false);
		
		return convertView;
	}

	/**
	 * Only delegates to ArrayAdapter.
	 */
	@Override
	public void insert(RequestMoneyElementObject object, int index) {
		super.insert(object, index);
	}

}
