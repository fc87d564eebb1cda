/*
 * Names three operating modes with fixed int codes 0, 1 and 2, returned by getValue.
 */
package pt.sapo.android.pay.utils.myenum;

public enum Modes {

    USER_ONLY(0),
    USER_MERCHANT_NO_TPA_MODE(1),
    USER_MERCHANT_TPA_MODE(2);
;

    private int value;

    Modes(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
