/*
 * Payment status values with their display strings. getUrlArray and getResIdArray build arrays
 * from the same fixed filter list, so index i in one matches index i in the other.
 */
package pt.sapo.android.pay.utils.myenum;

import android.content.Context;

import pt.sapo.android.pay.R;

public enum PaymentStatus {

    All(R.string.ps_all),
    PENDING(R.string.ps_pending),
    FAILED(R.string.ps_failed),
    COMPLETED(R.string.ps_completed),
    VOIDED(R.string.ps_voided),
    /**
     * PROCESSING reuses the pending label and is not in the filter list.
     */
    PROCESSING(R.string.ps_pending);

    int resId;

    PaymentStatus(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    public static String[] getUrlArray(){
        PaymentStatus[] p = getArrayForFilter();
        String[] result = new String[p.length];
        for (int i =0 ; i< p.length; i++)
            result[i] = p[i].name();

        return result;
    }

    public static String[] getResIdArray(Context c){
        PaymentStatus[] p = getArrayForFilter();
        String[] result = new String[p.length];
        for (int i =0 ; i< p.length; i++)
            result[i] = c.getString(p[i].getResId());

        return result;
    }

    /**
     * Order is All, PENDING, FAILED, COMPLETED, VOIDED, so getUrlArray()[0] is "All" in mixed
     * case, because it comes from name().
     */
    private static PaymentStatus[] getArrayForFilter(){
        return new PaymentStatus[]{All, PENDING, FAILED,
                COMPLETED, VOIDED};
    }
}
