/*
 * Maps barcode type names, compared without regard to case, to ZXing BarcodeFormat values;
 * getSessionStatusType scans the constants in order and returns NULL when no name matches.
 */
package pt.sapo.android.pay.utils.myenum;

import com.google.zxing.BarcodeFormat;

public enum BarcodeType {

    CHECKED("QRCode", BarcodeFormat.QR_CODE),
    CODE128("Code128", BarcodeFormat.CODE_128),
    INTERLEAVED2OF5("Interleaved2Of5", BarcodeFormat.ITF),
    CODE39("Code39", BarcodeFormat.CODE_39),
    /**
     * EAN128 has no ZXing format, so getBarcodeFormat returns null for it, as it does for NULL.
     */
    EAN128("EAN128", null),
    EAN13("EAN13", BarcodeFormat.EAN_13),
    EAN8("EAN8", BarcodeFormat.EAN_8),
    UPCA("UPCA", BarcodeFormat.UPC_A),
    UPCE("UPCE", BarcodeFormat.UPC_E),
    DATAMATRIX("DataMatrix", BarcodeFormat.DATA_MATRIX),
    NULL("", null);

    private String typeUrl;
    private BarcodeFormat barcodeFormat;

    BarcodeType(String typeUrl, BarcodeFormat barcodeFormat) {
        this.typeUrl = typeUrl;
        this.barcodeFormat = barcodeFormat;
    }

    public String getTypeUrl() {
        return typeUrl;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    /**
     * value must not be null, because equalsIgnoreCase is called on it and that throws
     * NullPointerException.
     */
    public static BarcodeType getSessionStatusType(String value) {
        BarcodeType statusEnum = NULL;
        for (BarcodeType m : BarcodeType.values()) {
            if (value.equalsIgnoreCase(m.typeUrl)) {
                statusEnum = m;
                break;
            }
        }
        return statusEnum;
    }
}
