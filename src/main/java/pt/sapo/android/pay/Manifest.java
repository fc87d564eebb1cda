/*
 * Exposes the app's custom maps permission name as a string constant.
 */
package pt.sapo.android.pay;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="pt.sapo.android.pay.permission.MAPS_RECEIVE";
    }
}
