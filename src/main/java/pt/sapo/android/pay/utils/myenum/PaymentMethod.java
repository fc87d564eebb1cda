package pt.sapo.android.pay.utils.myenum;

import pt.sapo.android.pay.R;

/**
 * Method of a movement, as the server names it, with its label. CARD_PRESENT is a card read at
 * a merchant's terminal.
 */
public enum PaymentMethod {

    WALLET(R.string.pm_wallet),
    CC(R.string.pm_cc),
    MB(R.string.pm_mb),
    SEPA(R.string.pm_sepa),
    CARD_PRESENT(R.string.pm_card_present);

    int resId;

    PaymentMethod(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
