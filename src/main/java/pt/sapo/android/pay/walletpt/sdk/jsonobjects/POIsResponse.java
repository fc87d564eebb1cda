/*
 * Gson model of a store listing: Poi entries under "stores" plus a total count.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class POIsResponse {

    @SerializedName("stores")
    private Poi[] pois;
    /**
     * Read from "total"; 0 when absent.
     */
    private int total;

    public POIsResponse() {
    }

    public Poi[] getPois() {
        return pois;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Same array as getPois; null when the reply had no "stores" key.
     */
    @Nullable
    public Poi[] getListOfPois() {
        return pois;
    }
}
