/*
 * Lists employee names as plain strings in checkable rows, passing text1 as the view id that
 * receives each string.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.Context;
import android.widget.ListView;

import java.util.ArrayList;

import pt.sapo.android.pay.R;

public class EmployeeAdapter extends PayArrayAdapter<String> {

    public EmployeeAdapter(Context context, ListView lv, ArrayList<String> employee) {
        super(context, R.layout.list_item_checkable_employee, android.R.id.text1, employee, lv);
    }

}
