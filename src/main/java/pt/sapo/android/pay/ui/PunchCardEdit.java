/*
 * Edits a saved punch card. It fills the form from pc, loads the card's template detail to refresh
 * mandatory flags and the barcode, checks the input, and sends the edited card number, barcode and
 * field values. Each @Background method puts this in an array, wraps it in a closure and hands it
 * to the Background aspect. The closure calls a static *Around method, whose *Advice shows the
 * IndeterminateProgress indicator around the matching *Body method. The bodies share the inherited
 * pc, listOfFields, json and edit-text fields. A session token failure opens Pin with a request
 * code that onActivityResult maps back to the call to retry.
 */
package pt.sapo.android.pay.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import java.io.InterruptedIOException;

import org.aspectj.runtime.internal.AroundClosure;
import org.json.JSONArray;
import org.json.JSONException;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.aspects.IndeterminateProgress;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.Map;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.ui.topLevel.Transfer;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.LoyaltyFieldsAndViews;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;

public class PunchCardEdit extends PunchCardSubscribeAndEdit {

    private static String TAG = PunchCardEdit.class.getSimpleName();

    /**
     * Static entry used by EditSimpleCardClosure.run; it passes the activity both as the advice
     * target and as the activity, with a null closure because the advice calls editSimpleCardBody
     * directly.
     */
    static final void editSimpleCardAround(PunchCardEdit edit) {
        editSimpleCardAdvice(edit, IndeterminateProgress.aspectOf(), edit, null);
    }

    /**
     * Same bridge as editSimpleCardAround, reached from GetLpDetailClosure.run and ending in
     * getLpDetailBody.
     */
    static final void getLpDetailAround(PunchCardEdit edit) {
        getLpDetailAdvice(edit, IndeterminateProgress.aspectOf(), edit, null);
    }

    /**
     * Same bridge for the detail load, reached from GetPunchCardDetailClosure.run when its state
     * holds a PunchCardEdit.
     */
    static final void getPunchCardDetailAround(PunchCardEdit edit) {
        getPunchCardDetailAdvice(edit, IndeterminateProgress.aspectOf(), edit, null);
    }

    /**
     * Retries the call that the PIN prompt interrupted: 32 comes from getLpDetailBody and 19 from
     * editSimpleCardBody. Any result other than RESULT_OK, such as a cancelled PIN screen, retries
     * nothing. Request code 1, set by getPunchCardDetailBody, reaches the warning branch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == 32) {
                getLpDetail();
            } else if (requestCode == 19) {
                editSimpleCard();
            } else {
                Log.w(TAG, "onActivityResult: just not happen");
            }
        }
    }

    /**
     * Hides the second and third button rows and shows the edit-mode row in their place.
     */
    @Override
    protected void setButtons() {
        ll_btn_2.setVisibility(View.GONE);
        ll_btn_3.setVisibility(View.GONE);

        ll_btn_2_edit.setVisibility(View.VISIBLE);
    }

    /**
     * Calls setContent on each field entry; a null listOfFields is skipped.
     */
    private void setUserData() {
        if( listOfFields != null ) {
            for (LoyaltyFieldsAndViews l : listOfFields) {
                l.setContent();
            }
        }
    }

    @Override
    protected void setFields() {
        super.setFields();

        // Starts the template detail load, whose body later updates mandatory flags and the
        // barcode through setFieldsMandatory and setUserDataBarcode. The lines below fill the card
        // number and field contents from pc as it stands.
        getLpDetail();

        et_card_num.setText(pc.getCardNumber());

        setUserData();
    }

    /**
     * Hands the barcode update to the RunOnUiThread aspect through SetUserDataBarcodeClosure,
     * which calls back into setUserDataBarcodeBody; getLpDetailBody calls this after loading the
     * template.
     */
    @RunOnUiThread
    private void setUserDataBarcode() {
        pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
        Object[] os = {this};
        thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
                new SetUserDataBarcodeClosure(os));
    }

    final void setUserDataBarcodeBody() {

        // Writes a barcode only when pc reports a valid barcode and the barcode view exists. A
        // card with its own non-empty barcode number shows that number. A card without a barcode
        // field shows its card number instead. If the card has a barcode field whose value is
        // empty, the card number is not used and only a log line results.
        if (pc.isBarcodeOk() && et_barcode_number != null) {
            if (pc.isHasFieldBarcodeNumber() && !TextUtils.isEmpty(pc.getBarcodeNumber())) {
                et_barcode_number.setText(pc.getBarcodeNumber());
            } else {
                if (!pc.isHasFieldBarcodeNumber() && !TextUtils.isEmpty(pc.getCardNumber())) {
                    et_barcode_number.setText(pc.getCardNumber());
                } else {
                    Log.v(TAG, "setUserDataBarcode: not valid or does not have it: " + pc.printBarcode());
                }
            }
        } else {
            Log.v(TAG, "setUserDataBarcode: not valid or does not have it: " + pc.printBarcode());
        }
    }

    /**
     * Overrides the parent's detail load; GetPunchCardDetailClosure sees a PunchCardEdit in
     * state[0] and routes to getPunchCardDetailAround.
     */
    @Override
    @Background
    protected void getPunchCardDetail() {
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] os = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new GetPunchCardDetailClosure(os));
    }

    final protected void getPunchCardDetailBody() {
        Log.d(TAG, "getPunchCardDetail");
        try {
            // Replaces pc with the server copy looked up by the current card id, then redraws the
            // screen with fillView.
            pc = PTPay.getCardDetail(this, pc.getCardId());
            Log.v(TAG, "getPunchCardDetail: is valid");
            fillView();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: pin");
            this.startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: resource not found");
            // Both server error kinds show the message and error object in a GeneralDialog tagged
            // "GeneralDialog".
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(this.getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(this.getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            // Other exceptions are only logged; if getCardDetail itself threw, pc keeps its
            // previous value.
            Log.e(TAG, "getPucnCardDetail: Exception: ", e);
        }
    }

    @Background
    private void getLpDetail() {
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] os = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new GetLpDetailClosure(os));
    }

    final protected void getLpDetailBody() {
        Log.d(TAG, "getLpDetail");
        try {
            // The template id is turned into a string by concatenation, so template 7 is sent as
            // "7".
            PunchCardObject.PunchCardElementObject p = PTPay.getLpDetail(this, "" + pc.getTemplateId());
            Log.v(TAG, "getLpDetail: is valid");
            // setUserDataBarcode runs after setData(p), so it reads pc with the template detail
            // already set; the mandatory flags come from the same response's fields.
            pc.setData(p);
            setFieldsMandatory(p.getFields());
            setUserDataBarcode();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: pin");
            // Request code 32 makes onActivityResult call getLpDetail again once the PIN screen
            // returns RESULT_OK.
            this.startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 32);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(this.getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(this.getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "getLpDetail: Exception: ", e);
        }
    }

    @Background
    private void editSimpleCard() {
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] os = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new EditSimpleCardClosure(os));
    }

    final private void editSimpleCardBody() {
        Log.d(TAG, "editSimpleCard");
        // Both values default to empty strings. Each read sits in its own empty catch, so a
        // failing read, such as one on a null view, sends an empty string rather than aborting the
        // edit.
        String cardNumber = "";
        String barcodeNumber = "";
        try {
            try {
                cardNumber = et_card_num.getText().toString();
            } catch (Exception e) {
            }
            try {
                barcodeNumber = et_barcode_number.getText().toString();
            } catch (Exception e) {
            }
            // json is the array built by the last onEditClick; a retry from onActivityResult sends
            // that same array again.
            PTPay.editSimpleCard(this, pc.getCardId(), cardNumber, barcodeNumber, json);
            Log.v(TAG, "editSimpleCard: is valid");
            // On success the result is RESULT_OK and the screen closes, handing control back to
            // the caller.
            this.setResult(RESULT_OK);
            this.finish();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "editSimpleCard: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "editSimpleCard: not valid: reason: pin");
            // Request code 19 makes onActivityResult repeat editSimpleCard after a successful PIN
            // entry.
            this.startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 19);
        } catch (PayException e) {
            Log.w(TAG, "editSimpleCard: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(this.getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "editSimpleCard: Exception: ", e);
        }
    }

    public void onEditClick(View v) {
        // A fresh array on each click keeps values from an earlier attempt out of this request.
        json = new JSONArray();
        // The card number is required only when the view exists and pc marks it mandatory.
        if (et_card_num != null) {
            if (pc.isCardNumberMandatory() && TextUtils.isEmpty(et_card_num.getText().toString())) {
                error(getString(R.string.pc_card_number));
                return;
            }
        }

        // Unlike the card number, the barcode is required whenever its view exists, regardless of
        // any mandatory flag.
        if (et_barcode_number != null
                && TextUtils.isEmpty(et_barcode_number.getText().toString())) {
            error(getString(R.string.pc_card_barcode_number));
            return;
        }

        // Fields are checked in list order, and only when both the local list and pc's fields are
        // non-empty. The first missing field stops the submit, with its name as the error.
        // Non-empty fields add their info to json, and empty fields that are not missing are
        // skipped. A JSONException drops that field's entry silently. For example, with fields A
        // (filled), B (missing) and C, json gets A's info and the error names B.
        if( listOfFields != null && !listOfFields.isEmpty()) {
            if (pc.getFields() != null && pc.getFields().length > 0) {
                for (LoyaltyFieldsAndViews f : listOfFields) {
                    if (f.isMissing()) {
                        error(f.getFieldName());
                        return;
                    } else if (!f.isEmpty()) {
                        try {
                            json.put(f.getInfo());
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        }

        // Reached only after every check passes; the submit runs through the Background aspect.
        editSimpleCard();
    }

    /**
     * Matches server fields to local fields by position, not by id, as far as the shorter of the
     * two lists. When the ids at a position differ, that field keeps its current flag.
     */
    public void setFieldsMandatory(PunchCardObject.FieldsObject[] value) {

        // Nothing changes when either array is null. The loop stops at the shorter length, so 3
        // server fields and 2 local fields update indices 0 and 1 only.
        if( value != null && listOfFields != null ) {
            for (int i = 0; i < value.length && i < listOfFields.size(); i++) {
                if (value[i].getId() == listOfFields.get(i).getFieldsObject().getId()) {
                    listOfFields.get(i).getFieldsObject().setMandatory(value[i].isMandatory());
                } else {
                    Log.w(TAG, "setFieldsMandatory: this should not happen: " + value[i].getId());
                }
            }
        }

    }

    // Runs the call with a progress indicator, except for Launcher and Transfer activities.
    private static final void editSimpleCardAdvice(PunchCardEdit pce, IndeterminateProgress ip, Activity activity, AroundClosure ac) {
        // When the activity is a Map, the TopLevelActivity bar indicator is used instead of
        // showProgress. In both cases the finally block turns the indicator off whether the body
        // returns or throws.
        if (!(activity instanceof Launcher) && !(activity instanceof Transfer)) {
            if (!(activity instanceof Map)) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(ip,
                            activity, true);
                    ((PunchCardEdit) activity).editSimpleCardBody();
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(ip,
                            activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(ip,
                            (TopLevelActivity) activity, true);
                    ((PunchCardEdit) activity).editSimpleCardBody();
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(ip,
                            (TopLevelActivity) activity, false);
                }
            }
        } else {
            ((PunchCardEdit) activity).editSimpleCardBody();
        }

    }

    // Runs the call with a progress indicator, except for Launcher and Transfer activities.
    private static final void getLpDetailAdvice(PunchCardEdit pce, IndeterminateProgress ip, Activity activity, AroundClosure ac) {
        // Same dispatch as editSimpleCardAdvice, wrapping getLpDetailBody.
        if (!(activity instanceof Launcher) && !(activity instanceof Transfer)) {
            if (!(activity instanceof Map)) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(ip,
                            activity, true);
                    ((PunchCardEdit) activity).getLpDetailBody();
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(ip,
                            activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(ip,
                            (TopLevelActivity) activity, true);
                    ((PunchCardEdit) activity).getLpDetailBody();
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(ip,
                            (TopLevelActivity) activity, false);
                }
            }
        } else {
            ((PunchCardEdit) activity).getLpDetailBody();
        }
    }

    // Runs the call with a progress indicator, except for Launcher and Transfer activities.
    private static final void getPunchCardDetailAdvice(PunchCardEdit pce, IndeterminateProgress ip, Activity activity, AroundClosure ac) {
        // Same dispatch again, wrapping getPunchCardDetailBody.
        if (!(activity instanceof Launcher) && !(activity instanceof Transfer)) {
            if (!(activity instanceof Map)) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(ip,
                            activity, true);
                    ((PunchCardEdit) activity).getPunchCardDetailBody();
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(ip,
                            activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(ip,
                            (TopLevelActivity) activity, true);
                    ((PunchCardEdit) activity).getPunchCardDetailBody();
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(ip,
                            (TopLevelActivity) activity, false);
                }
            }
        } else {
            ((PunchCardEdit) activity).getPunchCardDetailBody();
        }
    }

    /**
     * Static bridge that lets SetUserDataBarcodeClosure reach the instance method
     * setUserDataBarcodeBody.
     */
    static final void setUserDataBarcodeBody(PunchCardEdit pce) {
        pce.setUserDataBarcodeBody();
    }

}
