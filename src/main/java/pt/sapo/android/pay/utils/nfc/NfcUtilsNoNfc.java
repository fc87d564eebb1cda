/*
 * NfcUtils gets a null adapter, and every method that would touch it is overridden, so no call
 * reaches the null adapter; both status checks report false.
 */
package pt.sapo.android.pay.utils.nfc;

import android.app.Activity;

/**
 * NfcUtils for a device without NFC: never enabled, and every call does nothing.
 */
public class NfcUtilsNoNfc extends NfcUtils {

    /**
     * Package-private; NfcUtils.getInstance makes one when the device reports no adapter.
     */
    NfcUtilsNoNfc(Activity activity) {
        super(activity, null);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isNdefPushEnabled() {
        return false;
    }

    @Override
    public void enableSendingBuyNfcMessage(String name, String nif) {
    }

    @Override
    public void disableSendingMessage() {
    }

    @Override
    public void enableGettingMessage() {
    }

    @Override
    public void disableGettingMessage() {
    }
}
