package pt.sapo.android.pay.utils.myenum;

/**
 * Status of a money request, as the server names it.
 */
public enum RequestMoneyStatus {

    PENDING,
    REJECTED,
    COMPLETED

}
