/*
 * Gson model of a POI search reply nested as SearchResponse, SearchResult, Category and POIs.
 * getListOfPois walks that chain to reach the Poi array.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import pt.sapo.android.sapokit.analytics.Log;

public class POIBySearch {

    private static final String TAG = POIBySearch.class.getSimpleName();

    @SerializedName("SearchResponse")
    private SearchResponse searchResponse;

    @Nullable
    public Poi[] getListOfPois() {
        Poi[] poisList;

        try {
            poisList = searchResponse.getSearchResult().getCategory().getPois();
        } catch (Exception e) {
            Log.e(TAG, "getListOfPois", e);
            poisList = new Poi[0];
        }

        return poisList;
    }

    /**
     * Each nested class mirrors one capitalized JSON key on the path to the POI array.
     */
    public static class SearchResponse {
        @SerializedName("SearchResult")
        private SearchResult searchResult;

        public SearchResult getSearchResult() {
            return searchResult;
        }
    }

    public static class SearchResult {
        @SerializedName("Category")
        private Category category;

        public Category getCategory() {
            return category;
        }
    }

    public static class Category {
        @SerializedName("POIs")
        private Poi[] pois;

        public Poi[] getPois() {
            return pois;
        }
    }

}
