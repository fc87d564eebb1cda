/*
 * Binds one loyalty form field definition to the view that edits it. setContent copies the stored
 * content into the view. isMissing and isEmpty check whether the user left it blank. getInfo reads
 * the view's current value back into a JSON entry keyed by the field id. The view type decides how
 * values are written and read: EditText as text, CheckBox as a boolean, MyLoyaltyTextView through
 * its own result.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.utils.MyLoyaltyTextView;
import pt.sapo.mobile.android.sapokit.common.Log;

public class LoyaltyFieldsAndViews {

    /**
     * View can be
     * EditText (string)
     * CheckBox (boolean)
     * MyLoyaltyTextView
     */
    private View v;
    private PunchCardObject.FieldsObject fieldsObject;

    public LoyaltyFieldsAndViews(View v, PunchCardObject.FieldsObject fieldsObject) {
        this.v = v;
        this.fieldsObject = fieldsObject;
    }

    public PunchCardObject.FieldsObject getFieldsObject() {
        return fieldsObject;
    }

    private long getId() {
        return fieldsObject.getId();
    }

    /**
     * CheckBox gets true only for "true" in any case. Any other text, or null, leaves it
     * unchecked. A MyLoyaltyTextView is left as it is.
     */
    public void setContent() {
        if (v instanceof EditText) {
            ((EditText) v).setText(fieldsObject.getContent());
        } else if (v instanceof CheckBox) {
            try {
                ((CheckBox) v).setChecked(Boolean.parseBoolean(fieldsObject.getContent()));
            } catch (Exception e) {
                Log.e("LoyaltyFieldsAndViews", "setContent: error ", e);
            }
        } else if (v instanceof MyLoyaltyTextView) {

        }
    }

    /**
     * Returns a String for EditText, a Boolean for CheckBox, and getResult for MyLoyaltyTextView.
     * Any other view gives null.
     */
    private Object getName() {
        if (v instanceof EditText) {
            return ((EditText) v).getText().toString();
        } else if (v instanceof CheckBox) {
            return ((CheckBox) v).isChecked();
        } else if (v instanceof MyLoyaltyTextView) {
            return ((MyLoyaltyTextView) v).getResult();
        }

        return null;
    }

    /**
     * A CheckBox never counts as empty, since false is a valid answer. Unknown view types are not
     * empty either.
     */
    private boolean isEmptyName() {
        if (v instanceof EditText) {
            return TextUtils.isEmpty(((EditText) v).getText().toString());
        } else if (v instanceof CheckBox) {
            return false;
        } else if (v instanceof MyLoyaltyTextView) {
            return ((MyLoyaltyTextView) v).isEmpty();
        }

        return false;
    }

    /**
     * A null fieldsObject makes this false, so an unbound view is never reported missing.
     */
    public boolean isMissing() {
        return fieldsObject != null && fieldsObject.isMandatory() && isEmptyName();
    }

    public String getFieldName() {
        return fieldsObject.getName();
    }

    public boolean isEmpty() {
        return isEmptyName();
    }

    /**
     * For example, a checked CheckBox for field 7 gives {"id":7,"content":true}. With org.json,
     * putting a null content removes the key, so other view types produce only "id". fieldsObject
     * must be non-null because getId reads it.
     */
    public JSONObject getInfo() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        json.put("content", getName());
        return json;
    }
}
