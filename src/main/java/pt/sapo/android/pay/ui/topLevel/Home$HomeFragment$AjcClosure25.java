/*
 * Lets AspectJ proceed into HomeFragment.setOnItemClickListener_aroundBody24. The fragment and the
 * click listener come from the captured state, and the ListView comes from the proceed arguments;
 * run always returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.widget.AdapterView;
import android.widget.ListView;

import org.aspectj.runtime.internal.AroundClosure;

public class Home$HomeFragment$AjcClosure25 extends AroundClosure {

    public Home$HomeFragment$AjcClosure25(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.setOnItemClickListener_aroundBody24((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) state[0], (ListView) args[0], (AdapterView.OnItemClickListener) state[2]);
        return null;
    }
}
