/*
 * Supplies the parent loyalty list with every card page from PTPay.listOfCm and, after a detail
 * screen returns, reloads the detail for the element that was clicked. The inherited click fields
 * must be set before a result arrives, or the result is ignored.
 */
package pt.sapo.android.pay.ui.fragment;

import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.EmailNotValidException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.IncompleteRegistrationException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ServerErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.mobile.android.sapokit.common.Log;

public class LoyaltyProgramAllFragment extends LoyaltyProgramFragment {
    private static final String TAG = LoyaltyProgramAllFragment.class.getSimpleName();

    /**
     * Passes the parent's paging values straight to the list call.
     */
    @Override
    protected PunchCardObject getCards(int resultsPerPage, int offset) throws DeattachMobileException,
            DeattachMobileTpaException, IllegalStateException, SessionTokenException, BusErrorException,
            ResourceNotFoundException, ServerErrorException, EmailNotValidException,
            IncompleteRegistrationException, IOException, PayException {
        return PTPay.listOfCm(getActivity(), resultsPerPage, offset);
    }

    public void comingFromDetail(Intent data) {
        Log.v(TAG, "comingFromDetail");
        // Ignored when there are no extras or when no element was recorded as clicked.
        if (data == null || data.getExtras() == null || positionClicked < 0 || punchCardElementObjectClicked == null) {
            Log.v(TAG, "comingFromDetail: intent is null");
            return;
        }
        // The same "id" key is read first as an int, and a Bundle returns the default -1 when the
        // value is a String. A positive number is treated as a template and its detail is
        // reloaded; otherwise the key is read as a card id string, and an empty or missing one
        // does nothing.
        templateId = data.getExtras().getInt("id", -1);
        if (templateId > 0) {
            getLpDetail();
        } else {
            cardId = data.getExtras().getString("id");
            if (!TextUtils.isEmpty(cardId))
                getCardDetail();
        }
    }
}
