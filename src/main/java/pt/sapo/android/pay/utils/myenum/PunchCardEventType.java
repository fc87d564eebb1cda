package pt.sapo.android.pay.utils.myenum;

/**
 * Three punch card event kinds; NULL is an ordinary constant, not Java null.
 */
public enum PunchCardEventType {
    ACCUMULATION,
    REWARD,
    NULL;

}
