/*
 * Binds bank accounts into a checkable list, where each row shows the account name and the account
 * number converted from IBAN to NIB form by PayUtils.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.paysdk.jsonobjects.BankAccountObject;

public class AccountsAdapter extends PayArrayAdapter<BankAccountObject.BankAccountElementObject> {

	public AccountsAdapter(Context context,List<BankAccountObject.BankAccountElementObject> objects, ListView lv) {
		super(context, R.layout.list_item_checkable_account, objects, lv);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	// A new row is inflated from the inherited resource only when no recycled convertView is
    	// passed in. Both texts are overwritten on every call, so a reused row never keeps values
    	// from its earlier account.
    	if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(resource, parent, false);
		}
    	BankAccountObject.BankAccountElementObject object = getItem(position);
    	((TextView) convertView.findViewById(android.R.id.text1)).setText(object.getName());
    	((TextView) convertView.findViewById(android.R.id.text2)).setText(PayUtils.getNibFormatFromIban(object.getNumber()));
		return convertView;
	}
	
}
