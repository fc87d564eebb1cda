/*
 * Lists card brands, each tied to an image view id. A lowercase-keyed map, built once in the
 * static block, lets a brand be found by name without regard to case.
 */
package pt.sapo.android.pay.utils.myenum;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import pt.sapo.android.pay.R;

public enum MiuraSupportedCards {

    MASTERCARD("MASTERCARD", R.id.mastercard),
    MAESTRO("MAESTRO", R.id.maestro),
    VISA("VISA", R.id.visa),
    VISA_ELECTRON("VISA_ELECTRON", R.id.visa_electron),
    AMEX("AMERICAN_EXPRESS", R.id.amex);

    /**
     * Filled in the static block, which runs after every constant exists, so values() is complete
     * there.
     */
    private static final Map<String, MiuraSupportedCards> lookup = new HashMap<>();

    static
    {
        for (MiuraSupportedCards card : MiuraSupportedCards.values())
        {
            lookup.put(card.getName().toLowerCase(), card);
        }
    }

    private String name;
    private int imageViewId;

    MiuraSupportedCards(String name, int imageViewId) {
        this.name =  name;
        this.imageViewId = imageViewId;
    }

    public String getName() {
        return name;
    }

    public int getImageViewId() {
        return imageViewId;
    }

    @Nullable
    public static MiuraSupportedCards getMiuraSupportedCardByName(@NonNull String name) {
        return lookup.get(name.toLowerCase());
    }
}
