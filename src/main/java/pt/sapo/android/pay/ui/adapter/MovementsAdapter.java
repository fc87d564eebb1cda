/*
 * Fills each row of a list of wallet movements, which are the items of an ArrayAdapter. It picks a
 * type label, a title, a pending marker, the net amount and the currency for each row. The type
 * comes from PaymentTypes, and whether the movement is incoming comes from the sign of its amount.
 * Together these choose what the title shows: a client, merchant, counterpart, payment method or
 * status. Every field of a recycled row is written again, so no text is carried over from an
 * earlier position.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.myenum.PaymentMethod;
import pt.sapo.android.pay.utils.myenum.PaymentStatus;
import pt.sapo.android.pay.utils.myenum.PaymentTypes;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementElementObject;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.ui.widget.CheckableColourLinearLayout;

public class MovementsAdapter extends ArrayAdapter<MovementElementObject> {

	private Context context = null;
	/**
	 * The layout inflated for new rows; its root must be a CheckableColourLinearLayout because
	 * getView casts it.
	 */
	private int resource = -1;

	public MovementsAdapter(Context context, int resource, List<MovementElementObject> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// inflate the layout
		if (convertView == null) {
			// Inflation only happens when there is no recycled view to reuse.
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(resource, parent, false);
		}

		// object item based on the position
		MovementElementObject json = getItem(position);

		// Stays null when the type string is null or has no PaymentTypes constant, because valueOf
		// throws in both cases; a null type falls to the last title branch.
		PaymentTypes type = null;
		try {
			type = PaymentTypes.valueOf(json.getType());
		} catch (Exception e) {
		}

		// An empty string, never null, stands for a missing merchant or merchant name, so
		// TextUtils.isEmpty covers both cases.
		String merch = "";
		if (json.getMerchant() != null) {
			merch = json.getMerchant().getName();
		}
		if (merch == null) {
			merch = "";
		}

		String inv = "";
		if (json.getClient() != null) {
			inv = json.getClient().getName();
		}
		if (inv == null) {
			inv = "";
		}


		boolean receiving = false;
		try {
			// Incoming means an amount greater than zero; a NullPointerException thrown here
			// counts as outgoing.
			receiving = BigDecimalUtils.greater(json.getAmount(), BigDecimal.ZERO);
		} catch (NullPointerException n) {
			receiving = false;
		}

		((TextView) convertView.findViewById(android.R.id.text1)).setText(PayUtils.getDateFormatList(context, json.getDate()));


		// text 4 -- movement type
		if (type == PaymentTypes.WALLETFUNDS && !receiving) {
			((TextView) convertView.findViewById(R.id.text4)).setText(R.string.pt_walletfunds_negative);
		} else if (receiving && type != null && type == PaymentTypes.FEE) {
			((TextView) convertView.findViewById(R.id.text4)).setText(R.string.pt_fee_positive);
		} else {
			// The general case shows the label resource of the type, or the raw type string when
			// it has no PaymentTypes constant. Two cases are handled before it: WALLETFUNDS with
			// an amount of -5 shows pt_walletfunds_negative, and FEE with +2 shows
			// pt_fee_positive.
			try {
				((TextView) convertView.findViewById(R.id.text4)).setText(PaymentTypes.valueOf(json.getType()).getResId());
			} catch (Exception e) {
				((TextView) convertView.findViewById(R.id.text4)).setText(json.getType());
			}
		}

		// Hidden first, then set again below from the status.
		convertView.findViewById(R.id.yellow).setVisibility(View.GONE);

		// title -- merchant, client, counterpart, method or status
		((TextView) convertView.findViewById(android.R.id.title)).setText("");
		// The title was just cleared, so any branch that sets nothing, such as a transfer without
		// origin, leaves it blank. For a payment, an incoming one shows the client and an outgoing
		// one the merchant. When that name is empty, the title shows the status label, or the raw
		// status.
		if (type == PaymentTypes.PAYMENT) {

			if (receiving) {
				if (TextUtils.isEmpty(inv)) {
					try {
						((TextView) convertView.findViewById(android.R.id.title)).setText(PaymentStatus.valueOf(json.getStatus()).getResId());
					} catch (Exception e) {
						((TextView) convertView.findViewById(android.R.id.title)).setText(json.getStatus());
					}
				} else {
					((TextView) convertView.findViewById(android.R.id.title)).setText(inv);
				}
			} else {
				if (TextUtils.isEmpty(merch)) {
					try {
						((TextView) convertView.findViewById(android.R.id.title)).setText(PaymentStatus.valueOf(json.getStatus()).getResId());
					} catch (Exception e) {
						((TextView) convertView.findViewById(android.R.id.title)).setText(json.getStatus());
					}
				} else {
					((TextView) convertView.findViewById(android.R.id.title)).setText(merch);
				}
			}

		} else if (type == PaymentTypes.WALLETFUNDS) {
			// Wallet funding shows the payment method label, or the raw method string when it has
			// no PaymentMethod constant.
			try {
				((TextView) convertView.findViewById(android.R.id.title)).setText(PaymentMethod.valueOf(json.getMethod()).getResId());
			} catch (Exception e) {
				((TextView) convertView.findViewById(android.R.id.title)).setText(json.getMethod());
			}

		} else if (type == PaymentTypes.REFUND) {

			// An incoming refund shows the merchant, possibly blank; an outgoing one shows the
			// client or a fixed placeholder text.
			if (receiving) {
				((TextView) convertView.findViewById(android.R.id.title)).setText(merch);
			} else {
				if (TextUtils.isEmpty(inv)) {
					((TextView) convertView.findViewById(android.R.id.title)).setText(R.string.refund_mov_list_no_client);
				} else {
					((TextView) convertView.findViewById(android.R.id.title)).setText(inv);
				}
			}

		} else if (type == PaymentTypes.USERTRANSF) {

			// A transfer shows the sender when incoming and the receiver when outgoing.
			if (receiving) {
				if (json.getOrigin() != null) {
					((TextView) convertView.findViewById(android.R.id.title)).setText(json.getOrigin().getName());
				}
			} else {
				if (json.getDestination() != null) {
					((TextView) convertView.findViewById(android.R.id.title)).setText(json.getDestination().getName());
				}
			}

		} else if (type == PaymentTypes.GIFT) {

			// An outgoing gift leaves the title blank.
			if (receiving && json.getOrigin() != null) {
				((TextView) convertView.findViewById(android.R.id.title)).setText(json.getOrigin().getName());
			}

		} else {
			// Every other type, and an unknown one, shows the status.
			try {
				((TextView) convertView.findViewById(android.R.id.title)).setText(PaymentStatus.valueOf(json.getStatus()).getResId());
			} catch (Exception e) {
				((TextView) convertView.findViewById(android.R.id.title)).setText(json.getStatus());
			}
		}

		// status amarelo para pagamentos pendentes
		try {
			// Only PENDING makes the marker visible; an unknown or null status hides it.
			PaymentStatus stt = PaymentStatus.valueOf(json.getStatus());
			if (stt == PaymentStatus.PENDING) {
				convertView.findViewById(R.id.yellow).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.yellow).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			convertView.findViewById(R.id.yellow).setVisibility(View.GONE);
		}

		// text 2 -- net amount
		((TextView) convertView.findViewById(android.R.id.text2)).setText(BigDecimalUtils.balanceFormat(context, json.getAmount_net()));
		// text 3 -- currency
		((TextView) convertView.findViewById(R.id.text3)).setText(PayUtils.getCurrency(context, json.getCurrency()));
		// status icon
		convertView.findViewById(android.R.id.icon1).setVisibility(View.GONE);

		// The tag stores the position as an Integer for code that later gets hold of the row view.
		convertView.setTag(Integer.valueOf(position));

		((CheckableColourLinearLayout) convertView).setChecked(false);

		return convertView;
	}

    @Override
    public void insert(final MovementElementObject object, final int i) {
        // Only delegates to ArrayAdapter.insert.
        super.insert(object, i);
    }
}
