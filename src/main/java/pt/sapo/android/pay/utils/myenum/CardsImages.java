/*
 * Binds each card brand key to three drawables and a background colour for display. Several brands
 * reuse the Visa top-up and accept drawables, and AMEX also uses the Visa top-up image.
 */
package pt.sapo.android.pay.utils.myenum;

import pt.sapo.android.pay.R;

public enum CardsImages {

    /**
     * Arguments go in the order name, resId, resIdTopUp, resIdCardList, resIdBkgColour. For VISA
     * the *_card_list drawable therefore lands in resId, while getResIdCardList returns
     * miura_accept_visa.
     */
    VISA("visa", R.drawable.visa_card_list, R.drawable.topup_card_visa, R.drawable.miura_accept_visa, R.color.colour_54),
    VISA_ELECTRON("visa_electron", R.drawable.visa_electron_card_list, R.drawable.topup_card_visa_electron, R.drawable.miura_accept_visa, R.color.colour_54),
    AMEX("american_express", R.drawable.american_express_card_list, R.drawable.topup_card_visa, R.drawable.miura_accept_ame_xpress, R.color.colour_56),
    CIRRUS("cirrus", R.drawable.card_icon_cirrus, R.drawable.topup_card_visa, R.drawable.miura_accept_visa, R.color.colour_54),
    DELTA("delta", R.drawable.card_icon_delta, R.drawable.topup_card_visa, R.drawable.miura_accept_visa, R.color.colour_54),
    DISCOVER("discover", R.drawable.card_icon_discover, R.drawable.topup_card_visa, R.drawable.miura_accept_visa, R.color.colour_54),
    MAESTRO("maestro", R.drawable.card_icon_maestro, R.drawable.topup_card_maestro, R.drawable.miura_accept_maestro, R.color.colour_32),
    MASTERCARD("mastercard", R.drawable.mastercard_card_list, R.drawable.topup_card_mastercard, R.drawable.miura_accept_mastercard, R.color.colour_55),
    PAYPAL("paypal", R.drawable.card_icon_paypal, R.drawable.topup_card_visa, R.drawable.miura_accept_visa, R.color.colour_54);

    int resId;
    /**
     * A lowercase key separate from the enum's name(): for AMEX, getName returns
     * "american_express" and name() returns "AMEX".
     */
    String name;

    int resIdTopUp;
    int resIdCardList;
    int resIdBkgColour;

    CardsImages(String name, int resId, int resIdTopUp, int resIdCardList, int resIdBkgColour) {
        this.resId = resId;
        this.name = name;

        this.resIdTopUp = resIdTopUp;
        this.resIdCardList = resIdCardList;
        this.resIdBkgColour = resIdBkgColour;
    }

    public int getResId() {
        return resId;
    }

    public int getResIdTopUp() {
        return resIdTopUp;
    }

    public int getResIdCardList() {
        return resIdCardList;
    }

    public String getName() {
        return name;
    }

    public int getResIdBkgColour() {
        return resIdBkgColour;
    }
}
