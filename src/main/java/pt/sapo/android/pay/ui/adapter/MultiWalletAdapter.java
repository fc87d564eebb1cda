package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pt.sapo.android.paysdk.jsonobjects.WalletsObject;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Lists wallets by name in the text1 view of the given layout.
 */
public class MultiWalletAdapter extends ArrayAdapter<WalletsObject.WalletElementObject> {

    private static String TAG = MultiWalletAdapter.class.getSimpleName();
    private int resource = -1;


    public MultiWalletAdapter(Context context, int resource, List<WalletsObject.WalletElementObject> users) {
        super(context, resource, users);
        Log.d(TAG, "MultiWalletAdapter");
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        WalletsObject.WalletElementObject user = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // The layout passed to the constructor must contain android.R.id.text1.
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        // Lookup view for data population
        TextView tv = (TextView) convertView.findViewById(android.R.id.text1);

        // Populate the data into the template view using the data object
        tv.setText(user.getName());
        return convertView;
    }

    /**
     * Returns the index of the first wallet whose name matches ignoring case, so "Main" matches
     * "main". An empty or null name, or no match, gives -1.
     */
    public int getPositonForName(final String name) {

        if (!TextUtils.isEmpty(name)) {
            final int size = getCount();
            for (int i = 0; i < size; ++i) {
                // Comparing from name means a wallet with a null name simply does not match.
                if (name.equalsIgnoreCase(getItem(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
