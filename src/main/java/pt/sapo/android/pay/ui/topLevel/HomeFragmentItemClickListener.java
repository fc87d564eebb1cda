package pt.sapo.android.pay.ui.topLevel;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import pt.sapo.android.pay.ui.HistoryDetail;
import pt.sapo.android.pay.ui.adapter.HomeMovementsAdapter;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementElementObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementObject;

/**
 * Responsible for replicating the behavior of the Home fragment in the movement list when a movement is clicked
 */
class HomeFragmentItemClickListener implements AdapterView.OnItemClickListener {

    final Home.HomeFragment homeFragment;

    HomeFragmentItemClickListener(final Home.HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // do nothing if the position is of an unselectable row (like a header)
        if (!HomeMovementsAdapter.isRowClickable(position)) {
            return;
        }

        // Adapter rows 0 and 1 are skipped, so 7 rows yield 5 movements. getCount() below 2 makes
        // the array size negative.
        final MovementElementObject[] mov = new MovementElementObject[homeFragment.adapter.getCount() - 2];
        for (int i = 0; i < homeFragment.adapter.getCount() - 2; i++) {
            mov[i] = (MovementElementObject) homeFragment.adapter.getItem(i + 2);
        }
        // The id is shifted by the same 2, so clicking row 4 opens entry 2 of the JSON array.
        homeFragment.startActivity(new Intent(homeFragment.getActivity(), HistoryDetail.class)
                .putExtra("JSON", MovementObject.convertMovementElementsToJson(mov))
                .putExtra("id", position - 2));
    }
}
