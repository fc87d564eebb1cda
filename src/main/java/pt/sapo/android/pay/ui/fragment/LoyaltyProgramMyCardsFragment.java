/*
 * Feeds the parent loyalty list with the user's own cards from PTPay.listOfCmMyCards, one page per
 * call. After a detail screen returns, it refreshes the whole list rather than a single element.
 */
package pt.sapo.android.pay.ui.fragment;

import android.content.Intent;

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

public class LoyaltyProgramMyCardsFragment extends LoyaltyProgramFragment {
    private static final String TAG = LoyaltyProgramMyCardsFragment.class.getSimpleName();

    /**
     * Passes the parent's page size and offset unchanged to the my-cards call.
     */
    @Override
    protected PunchCardObject getCards(int resultsPerPage, int offset) throws DeattachMobileException,
            DeattachMobileTpaException, IllegalStateException, SessionTokenException, BusErrorException,
            ResourceNotFoundException, ServerErrorException, EmailNotValidException,
            IncompleteRegistrationException, IOException, PayException {
        return PTPay.listOfCmMyCards(getActivity(), resultsPerPage, offset);
    }

    /**
     * Ignores the intent, even when it is null, and reloads the list through the parent's
     * getCards.
     */
    public void comingFromDetail(Intent data) {
        Log.v(TAG, "comingFromDetail");
        getCards();
    }
}
