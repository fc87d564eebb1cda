/*
 * Carries the outcome of the 3-D Secure page between activities as a Parcelable: a success flag
 * and the confirmed UUID. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, flag first and then UUID.
 */
package pt.sapo.android.pay.ui.webview;

import android.os.Parcel;
import android.os.Parcelable;

public class WebView3DSResultObject implements Parcelable {
    private boolean resultOk;
    private String uuid;

    public WebView3DSResultObject(boolean resultOk, String uuid) {
        this.resultOk = resultOk;
        this.uuid = uuid;
    }


    protected WebView3DSResultObject(Parcel in) {
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        resultOk = in.readByte() != 0;
        uuid = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (resultOk ? 1 : 0));
        dest.writeString(uuid);
    }

    @Override
    public int describeContents() {
        // No file descriptors are parcelled, so this returns zero.
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel, for example when the result extra
     * is read back.
     */
    public static final Creator<WebView3DSResultObject> CREATOR = new Creator<WebView3DSResultObject>() {
        @Override
        public WebView3DSResultObject createFromParcel(Parcel in) {
            return new WebView3DSResultObject(in);
        }

        @Override
        public WebView3DSResultObject[] newArray(int size) {
            return new WebView3DSResultObject[size];
        }
    };

    public boolean getResultOk() {
        return resultOk;
    }

    public void setResultOk(boolean resultOk) {
        this.resultOk = resultOk;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
