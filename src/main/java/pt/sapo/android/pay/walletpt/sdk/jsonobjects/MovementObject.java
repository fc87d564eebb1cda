/*
 * Holds one page of movements and a has_more flag, with static Gson helpers that convert single
 * elements or arrays to JSON text and back.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.Gson;

public class MovementObject {
    /**
     * Copied from the has_more key; false when absent.
     */
    private boolean has_more;
    private MovementElementObject[] elements;

    public boolean isHas_more() {
        return has_more;
    }

    public MovementElementObject[] getElements() {
        return elements;
    }

    public static String convertMovementElementsToJson(MovementElementObject[] movementObject) {
        return new Gson().toJson(movementObject);
    }

    /**
     * Expects a JSON array, the form written by convertMovementElementsToJson. Null or empty input
     * gives null.
     */
    public static MovementElementObject[] convertJsonToMovementElements(String json) {
        return new Gson().fromJson(json, MovementElementObject[].class);
    }

    public static String convertMovementElementToJson(MovementElementObject movementElementObject) {
        return new Gson().toJson(movementElementObject);
    }

    /**
     * Expects one JSON object, as written by convertMovementElementToJson.
     */
    public static MovementElementObject convertJsonToMovementElement(String json) {
        return new Gson().fromJson(json, MovementElementObject.class);
    }
}
