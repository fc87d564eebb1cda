/*
 * Transaction types with display strings. Both array builders read the same seven-entry filter
 * list, so a chosen label index points to the matching constant name.
 */
package pt.sapo.android.pay.utils.myenum;

import android.content.Context;

import pt.sapo.android.pay.R;

public enum PaymentTypes {

    All(R.string.pt_all),
    PAYMENT(R.string.pt_pay),
    WALLETFUNDS(R.string.pt_walletfunds),
    /**
     * Shares its label with WALLETFUNDS; only ADDFUNDS is in the filter list.
     */
    ADDFUNDS(R.string.pt_walletfunds),
    USERTRANSF(R.string.pt_usertransf),
    WITHDRAWFUNDS(R.string.pt_withdrawfunds),
    REFUND(R.string.pt_refund),
    GIFT(R.string.pt_gift),
    VERIFICATION(R.string.pt_verification),
    FEE (R.string.pt_fee_negative)
;

    int resId;

    PaymentTypes(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    /**
     * j always equals i, so the result is {"All", "PAYMENT", "ADDFUNDS", "USERTRANSF",
     * "WITHDRAWFUNDS", "REFUND", "GIFT"}.
     */
    public static String[] getUrlArrayForFilter(){
        PaymentTypes[] p = getArrayForFilter();
        String[] result = new String[p.length];
        int j = 0;
        for (int i =0 ; i< p.length; i++){
            result[j] = p[i].name();
            j++;
        }
        return result;
    }

    public static String[] getResIdArrayForFilter(Context c){
        PaymentTypes[] p = getArrayForFilter();
        String[] result = new String[p.length];
        int j = 0;
        for (int i =0 ; i< p.length; i++){
            result[j] = c.getString(p[i].getResId());
            j++;
        }

        return result;
    }

    /**
     * WALLETFUNDS, VERIFICATION and FEE are left out of the filter.
     */
    private static PaymentTypes[] getArrayForFilter(){
        return new PaymentTypes[]{All, PAYMENT, ADDFUNDS, USERTRANSF,
                WITHDRAWFUNDS, REFUND, GIFT};
    }
}
