/*
 * Renders a list of Step3Utils items as rows: section headers, saved payment methods with a name
 * and icon, and action rows for loading, refresh and add. Every call to getView inflates a fresh
 * layout chosen from the item, looked up by name through ResourcesUtils. Header rows are made
 * non-selectable through areAllItemsEnabled and isEnabled.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class Step3Adapter extends ArrayAdapter<Step3Utils> {

    private static final String TAG = Step3Adapter.class.getSimpleName();
    /**
     * This is the same list given to the superclass; getView and isEnabled index it directly by
     * position.
     */
    private List<Step3Utils> objects;
    private Context context;

    public Step3Adapter(Context context, int textViewResourceId,
                         List<Step3Utils> objects) {
        super(context, textViewResourceId, objects);
        this.objects = objects;
        this.context = context;
    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;
        // convertView is not reused; each branch below inflates a new row.
        LayoutInflater inflater = LayoutInflater.from(context);

        // Headers are checked first, because a header item carries the HEADER type and has no
        // payment method info.
        if(objects.get(position).isHeader()) {
            v = inflater.inflate(ResourcesUtils.getLayoutID(context, "list_item_header_card"), parent, false);
            ((TextView) v.findViewById(android.R.id.text1)).setText(objects.get(position).getName());
        } else {
            if(objects.get(position).getItemType() == Step3Utils.DEFAULT) {
                v = inflater.inflate(ResourcesUtils.getLayoutID(context, "list_item_card"), parent, false);
                // With no last four digits the row shows just the name; otherwise the "src_text_2"
                // resource is formatted with the name and the digits.
                if(TextUtils.isEmpty(objects.get(position).getPaymentMethodInfo().getLast4())) {
                    ((TextView) v.findViewById(android.R.id.text1)).setText(objects.get(position).getPaymentMethodInfo().getName());
                } else {
                    ((TextView) v.findViewById(android.R.id.text1)).setText(
                            ResourcesUtils.getStringResourceByName(context, "src_text_2",
                                    objects.get(position).getPaymentMethodInfo().getName(),
                                    objects.get(position).getPaymentMethodInfo().getLast4()));
                }
                // If setting the icon throws, the icon view is hidden instead.
                try {
                    v.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
                    ((ImageView) v.findViewById(android.R.id.icon1)).setImageResource(objects.get(position).getPaymentMethodInfo().getResId());
                } catch(Exception e) {
                    v.findViewById(android.R.id.icon1).setVisibility(View.GONE);
                }
            } else {
                // Action rows show only a text label; the loading row also makes its progress view
                // visible.
                switch ((objects.get(position).getItemType())) {
                    case Step3Utils.LOADING:
                        v = inflater.inflate(ResourcesUtils.getLayoutID(context, "list_item_card_refresh_loading_add"), parent, false);
                        v.findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                        ((TextView) v.findViewById(android.R.id.text1)).setText(ResourcesUtils.getStringResourceByName(context, "step3_loading"));
                        break;
                    case Step3Utils.REFRESH:
                        v = inflater.inflate(ResourcesUtils.getLayoutID(context, "list_item_card"), parent, false);
                        ((TextView) v.findViewById(android.R.id.text1)).setText(ResourcesUtils.getStringResourceByName(context, "step3_refresh"));
                        break;
                    case Step3Utils.ADD:
                        v = inflater.inflate(ResourcesUtils.getLayoutID(context, "list_item_card"), parent, false);
                        ((TextView) v.findViewById(android.R.id.text1)).setText(ResourcesUtils.getStringResourceByName(context, "ab_title_cards_add"));
                        break;
                    default:
                        // No layout is inflated for other types, so convertView is returned
                        // unchanged.
                        MyLog.w(TAG, "this should not happen");
                        break;
                }
            }
        }

        return v;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return !objects.get(position).isHeader();
    }
}
