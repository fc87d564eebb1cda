/*
 * Gives each card verification state the string, colour and validate-button visibility to display;
 * UNVERIFIED and VERIFYING carry the same three values, so they look identical.
 */
package pt.sapo.android.pay.utils.myenum;

import android.view.View;

import pt.sapo.android.pay.R;

public enum CardVerificationStatus {

    UNVERIFIED(R.string.cvs_unverif, R.color.colour_51, View.VISIBLE),
    VERIFYING(R.string.cvs_unverif, R.color.colour_51, View.VISIBLE),
    VERIFIED(R.string.cvs_verif, R.color.colour_50, View.GONE),
    VERIFICATION_EXHAUSTED(R.string.cvs_verif_exhausted, R.color.colour_32, View.GONE);

    private int resIdString;
    private int resIdColour;

    /**
     * A View visibility constant: VISIBLE for UNVERIFIED and VERIFYING, GONE for VERIFIED and
     * VERIFICATION_EXHAUSTED.
     */
    private int validateBtnVisibility;

    CardVerificationStatus(int resIdString, int resIdColour, int validateBtnVisibility) {
        this.resIdString = resIdString;
        this.resIdColour = resIdColour;
        this.validateBtnVisibility = validateBtnVisibility;
    }

    public int getResIdString() {
        return resIdString;
    }

    public int getResIdColour() {
        return resIdColour;
    }

    public int getValidateBtnVisibility() {
        return validateBtnVisibility;
    }
}
