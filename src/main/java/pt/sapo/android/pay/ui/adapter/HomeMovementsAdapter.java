/*
 * Builds the home screen list: row 0 shows the last known balance, row 1 a movements header, and
 * each later row one wallet movement. A movement row shows its date, type label, counterpart
 * title, net amount, currency and a pending marker. The movement type and the sign of the amount
 * together choose the labels, and enum lookups that fail fall back to the raw strings. setAnimate
 * arms a one-shot highlight that the next rendering of row 2 consumes.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.myenum.PaymentMethod;
import pt.sapo.android.pay.utils.myenum.PaymentStatus;
import pt.sapo.android.pay.utils.myenum.PaymentTypes;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementElementObject;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.CheckableColourLinearLayout;

public class HomeMovementsAdapter extends ArrayAdapter<MovementElementObject> {

    private static final String TAG = HomeMovementsAdapter.class.getSimpleName();

    public static final int POSITION_BALANCE = 0, POSITION_HEADER = 1, POSITION_TOTAL_BALANCE_HEADER = 2;

    private Context context = null;

    private int resource = -1;

    /**
     * animate is set by setAnimate and cleared once row 2 has played the animation; withStamp
     * decides whether that row also shows its stamp icon.
     */
    private boolean animate = false, withStamp = false;

    private Animation animation;

    public HomeMovementsAdapter(Context context, int resource, List<MovementElementObject> objects) {
        super(context, resource, objects);

        this.context = context;
        this.resource = resource;
        // Loaded once here and reused for every highlighted row.
        animation = AnimationUtils.loadAnimation(context, R.anim.enter_top);
    }

    /**
     * Only the two header rows are not clickable; position 2 and every movement row are.
     */
    public static boolean isRowClickable(int position) {
        return position != HomeMovementsAdapter.POSITION_BALANCE && position != HomeMovementsAdapter.POSITION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);

        // The backing list still needs entries at indexes 0 and 1, which these header rows ignore.
        // Movement rows read getItem(position) with the same index, so the first movement sits at
        // index 2.
        if (position == POSITION_BALANCE) {
            // BALANCE HEADER
            view = inflater.inflate(R.layout.balance, parent, false);
            TextView tv_balance_1 = (TextView) view.findViewById(R.id.tv_balance_1);
            TextView tv_balance_currency_1 = (TextView) view
                    .findViewById(R.id.tv_balance_currency_1);

            // With no balance loaded yet the default balance text is shown; the currency is euro
            // in both cases.
            if (PayApp.INSTANCE.getBalanceValueLast() == null) {
                tv_balance_1.setText(R.string.balance_default_2);
                tv_balance_currency_1.setText(R.string.currency_eur);
            } else {
                tv_balance_1.setText(BigDecimalUtils.balanceFormat(context, BigDecimalUtils
                        .balanceFormat(context, PayApp.INSTANCE.getBalanceValueLast())));
                tv_balance_currency_1.setText(R.string.currency_eur);

            }

        } else if (position == POSITION_HEADER) {
            view = inflater.inflate(R.layout.movements_header, parent, false);

        } else {

            view = inflater.inflate(resource, parent, false);

            MovementElementObject json = getItem(position);

            PaymentTypes type = null;
            // valueOf throws on a null or unknown type. The error is swallowed and type stays
            // null, which sends the title to the status fallback below.
            try {
                type = PaymentTypes.valueOf(json.getType());
            } catch (Exception e) {
            }

            // A missing merchant or client, or a null name, becomes "", so the isEmpty checks and
            // setText calls below never receive null.
            String merchantName = "";
            if (json.getMerchant() != null) {
                merchantName = json.getMerchant().getName();
            }
            if (merchantName == null) {
                merchantName = "";
            }
            String invoiceName = "";
            if (json.getClient() != null) {
                invoiceName = json.getClient().getName();
            }
            if (invoiceName == null) {
                invoiceName = "";
            }

            boolean incomeMovement = false;
            // Income means an amount strictly above zero, so a zero amount counts as outgoing. A
            // NullPointerException from the comparison is caught and also leaves the flag false.
            try {
                incomeMovement = BigDecimalUtils.greater(json.getAmount(), BigDecimal.ZERO);
            } catch (NullPointerException e) {
            }

            ((TextView) view.findViewById(android.R.id.text1)).setText(PayUtils.getDateFormatList(
                    context, json.getDate()));

            // Outgoing wallet funds and incoming fees get their own signed labels; for example, an
            // amount of -5 on WALLETFUNDS shows the negative label. Otherwise the enum's string is
            // used, or the raw type when the lookup fails.
            if (type == PaymentTypes.WALLETFUNDS && !incomeMovement) {
                ((TextView) view.findViewById(R.id.text4))
                        .setText(R.string.pt_walletfunds_negative);

            } else if (incomeMovement && type != null && type == PaymentTypes.FEE) {
                ((TextView) view.findViewById(R.id.text4)).setText(R.string.pt_fee_positive);

            } else {
                try {
                    ((TextView) view.findViewById(R.id.text4)).setText(PaymentTypes.valueOf(
                            json.getType()).getResId());
                } catch (Exception e) {
                    ((TextView) view.findViewById(R.id.text4)).setText(json.getType());
                }
            }

            // The marker and title start cleared. Branches that set nothing, such as an outgoing
            // GIFT or a transfer with no origin or destination, therefore leave an empty title.
            view.findViewById(R.id.yellow).setVisibility(View.GONE);
            ((TextView) view.findViewById(android.R.id.title)).setText("");

            // Payments show the counterpart: the client name for income, the merchant name for
            // outgoing. Each falls back to the status label, or to the raw status when that lookup
            // fails.
            if (type == PaymentTypes.PAYMENT) {
                if (incomeMovement) {
                    if (TextUtils.isEmpty(invoiceName)) {
                        try {
                            ((TextView) view.findViewById(android.R.id.title)).setText(PaymentStatus
                                    .valueOf(json.getStatus()).getResId());
                        } catch (Exception e) {
                            ((TextView) view.findViewById(android.R.id.title)).setText(json
                                    .getStatus());
                        }

                    } else {
                        ((TextView) view.findViewById(android.R.id.title)).setText(invoiceName);
                    }
                } else if (TextUtils.isEmpty(merchantName)) {
                    try {
                        ((TextView) view.findViewById(android.R.id.title)).setText(PaymentStatus
                                .valueOf(json.getStatus()).getResId());
                    } catch (Exception e) {
                        ((TextView) view.findViewById(android.R.id.title)).setText(json
                                .getStatus());
                    }
                } else {
                    ((TextView) view.findViewById(android.R.id.title)).setText(merchantName);
                }
            } else if (type == PaymentTypes.WALLETFUNDS) {
                // Wallet funds show the payment method label, or the raw method string if it has
                // no matching constant.
                try {
                    ((TextView) view.findViewById(android.R.id.title)).setText(PaymentMethod
                            .valueOf(json.getMethod()).getResId());
                } catch (Exception e) {
                    ((TextView) view.findViewById(android.R.id.title)).setText(json.getMethod());
                }

            } else if (type == PaymentTypes.REFUND) {
                // Incoming refunds show the merchant name, which may be empty; outgoing ones show
                // the client name or a fixed no-client text.
                if (incomeMovement) {
                    ((TextView) view.findViewById(android.R.id.title)).setText(merchantName);
                } else {
                    if (TextUtils.isEmpty(invoiceName)) {
                        ((TextView) view.findViewById(android.R.id.title))
                                .setText(R.string.refund_mov_list_no_client);
                    } else {
                        ((TextView) view.findViewById(android.R.id.title)).setText(invoiceName);
                    }
                }

            } else if (type == PaymentTypes.USERTRANSF) {
                // Transfers show the sender on income and the receiver otherwise; a missing origin
                // or destination leaves the title empty.
                if (incomeMovement) {
                    if (json.getOrigin() != null) {
                        ((TextView) view.findViewById(android.R.id.title)).setText(json.getOrigin()
                                .getName());
                    }
                } else {

                    if (json.getDestination() != null) {
                        ((TextView) view.findViewById(android.R.id.title)).setText(json
                                .getDestination().getName());
                    }
                }

            } else if (type == PaymentTypes.GIFT) {
                if (incomeMovement) {
                    if (json.getOrigin() != null) {
                        ((TextView) view.findViewById(android.R.id.title)).setText(json.getOrigin()
                                .getName());
                    }
                }

            } else {
                // Any other type, including one that failed to parse, shows the status label or
                // the raw status.
                try {
                    ((TextView) view.findViewById(android.R.id.title)).setText(PaymentStatus.valueOf(
                            json.getStatus()).getResId());
                } catch (Exception e) {
                    ((TextView) view.findViewById(android.R.id.title)).setText(json.getStatus());
                }
            }
            try {
                // Only PENDING shows the yellow marker; unknown or null statuses hide it.
                PaymentStatus status = PaymentStatus.valueOf(json.getStatus());
                if (status == PaymentStatus.PENDING) {
                    view.findViewById(R.id.yellow).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.yellow).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                view.findViewById(R.id.yellow).setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(android.R.id.text2)).setText(BigDecimalUtils
                    .balanceFormat(context, json.getAmount_net()));
            ((TextView) view.findViewById(R.id.text3)).setText(PayUtils.getCurrency(context,
                    json.getCurrency()));

            // The stamp icon is hidden by default; only the highlighted row may show it.
            view.findViewById(android.R.id.icon1).setVisibility(View.GONE);
            // The tag stores the list position, so code holding only the row view can recover it.
            view.setTag(position);

            // The root of resource must be a CheckableColourLinearLayout, because both branches
            // cast the row to it. The highlighted row is drawn checked and every other row
            // unchecked.
            if (position == 2 && animate) {
                Log.v(TAG, "anim");
                view.startAnimation(animation);
                ((CheckableColourLinearLayout) view).setChecked(true);
                // Clearing the flag makes the animation run once, so later redraws of row 2 show
                // it unchecked.
                animate = false;

                if (withStamp) {
                    view.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
                }

            } else {
                ((CheckableColourLinearLayout) view).setChecked(false);

            }

        }

        return view;
    }

    @Override
    public void insert(MovementElementObject object, int index) {
        super.insert(object, index);

    }

    /**
     * Arms the highlight for the next draw of row 2; the parameter also decides whether that row
     * shows its stamp icon.
     */
    public void setAnimate(boolean withStamp) {
        animate = true;
        this.withStamp = withStamp;
    }

}
