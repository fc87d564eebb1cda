/*
 * Receives row clicks that PayArrayAdapter forwards outside selection mode.
 */
package pt.sapo.android.pay.ui.adapter;

import android.view.View;
import android.widget.AdapterView;

public interface PayArrayAdapterInterface {

	public void onItemClick(AdapterView<?> parent, View view, int position, long id);

}
