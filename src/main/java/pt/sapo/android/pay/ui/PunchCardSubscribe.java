/*
 * Drives the screen where a user joins a loyalty program or accepts a pending card proposal,
 * building on the layout and fields managed by PunchCardSubscribeAndEdit. The program type in pc
 * decides which buttons show, which call loads the card and which PTPay call subscribes. Both
 * network calls go through the Background aspect and then through advice methods that wrap them in
 * a progress indicator before the static do methods run. A successful subscription opens a dark or
 * light detail screen chosen by card colour and closes this one. An expired session during
 * subscription sends the user to the PIN screen, and returning from it successfully retries.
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
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.LoyaltyFieldsAndViews;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.paysdk.utils.LoyaltyAnonymus;
import pt.sapo.android.paysdk.utils.LoyaltyProgramType;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.common.Log;

public class PunchCardSubscribe extends PunchCardSubscribeAndEdit {

    private static String TAG = PunchCardSubscribe.class.getSimpleName();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        if (resultCode == RESULT_OK) {
            //Make sure the request was successful
            switch (requestCode) {
                // back from the PIN screen: retry the subscription
                case 19: {
                    subscribePf();
                    break;
                }
                default: {
                    Log.w(TAG, "onActivityResult: just not happen");
                }
            }
        }//end if OK

    }

    @Override
    protected void setButtons() {

        if (pc.getProgramType() == LoyaltyProgramType.SC_PROPOSAL_PENDING_CLIENT) {
            ll_btn_2.setVisibility(View.GONE);
            ll_btn_3.setVisibility(View.VISIBLE);
        } else {
            ll_btn_3.setVisibility(View.GONE);
            ll_btn_2.setVisibility(View.VISIBLE);
        }

        ll_btn_2_edit.setVisibility(View.GONE);

    }

    @Background
    @Override
    protected void getPunchCardDetail() {
        // runs through the Background aspect, which then applies the progress advice
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] state = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new GetPunchCardDetailClosure(state));
    }

    /**
     * Replaces pc with the server copy and then fills the view. Template-based programs (PF_PUNCH,
     * PF_SIMPLE_ADD) are looked up by template id and a pending proposal by its card id, both sent
     * as strings; any other type shows error_19999 without a call.
     */
    private static void doGetPunchCardDetail(PunchCardSubscribe pcs) {

        Log.d(TAG, "getPFDetail");
        try {
            if (pcs.pc.getProgramType() == LoyaltyProgramType.PF_PUNCH || pcs.pc.getProgramType() == LoyaltyProgramType.PF_SIMPLE_ADD) {
                pcs.pc = PTPay.getLpDetail(pcs, "" + pcs.pc.getTemplateId());
            } else {
                if (pcs.pc.getProgramType() == LoyaltyProgramType.SC_PROPOSAL_PENDING_CLIENT) {
                    pcs.pc = PTPay.getCardDetail(pcs, "" + pcs.pc.getCardId());
                } else {
                    pcs.error(pcs.getString(R.string.error_19999));
                    return;
                }
            }

            Log.v(TAG, "getPunchCardDetail: is valid");

            // Runs only after a successful fetch; every failure branch below leaves pc and the
            // view as they were.
            pcs.fillView();

        } catch (InterruptedIOException iioe) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: timeout");
            pcs.error(pcs.getString(R.string.error_timeout));
        } catch (SessionTokenException ste) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: pin");
            // Request code 1 falls into the logging default of onActivityResult, so the detail is
            // not reloaded after the PIN screen.
            pcs.startActivityForResult(new Intent(pcs, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (ResourceNotFoundException rnfe) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: resource not found");
            GeneralDialog.newInstance(rnfe.getMessage(), rnfe.getErrorObj()).show(pcs.getFragmentManager(), "GeneralDialog");
        } catch (PayException pe) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: default");
            GeneralDialog.newInstance(pe.getMessage(), pe.getErrorObj()).show(pcs.getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            // Anything else is only logged, leaving the screen unchanged.
            Log.e(TAG, "getPucnCardDetail: Exception: ", e);
        }
    }

    @Background
    protected void subscribePf() {
        // runs through the Background aspect, which then applies the progress advice
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] state = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new SubscribePfClosure(state));
    }

    /**
     * Picks the PTPay call by program type. A punch template subscribes by template id with the
     * anonymity choice. A simple-add template also sends the typed card and barcode numbers and
     * the field JSON built by onSubscribeClick. A pending proposal is accepted by card id, and
     * other types show error_19999.
     */
    private static void doSubscribePf(PunchCardSubscribe pcs) {
        Log.d(TAG, "subscribePf");

        try {
            PunchCardObject.PunchCardElementObject pco = null;

            if (pcs.pc.getProgramType() == LoyaltyProgramType.PF_PUNCH) {
                pco = PTPay.subscribeLpPc(pcs, "" + pcs.pc.getTemplateId(), pcs.anonymous);
            } else {
                if (pcs.pc.getProgramType() == LoyaltyProgramType.PF_SIMPLE_ADD) {

                    String card_number = "";
                    // A missing view or text falls back to the empty string instead of aborting
                    // the subscription.
                    try {
                        card_number = pcs.et_card_num.getText().toString();
                    } catch (Exception e) {
                    }

                    String barcode_number = "";
                    try {
                        barcode_number = pcs.et_barcode_number.getText().toString();
                    } catch (Exception e) {
                    }

                    pco = PTPay.subscribeLpSc(pcs, "" + pcs.pc.getTemplateId(), pcs.anonymous,
                            card_number, barcode_number, pcs.json);
                } else {
                    if (pcs.pc.getProgramType() == LoyaltyProgramType.SC_PROPOSAL_PENDING_CLIENT) {
                        pco = PTPay.acceptLpSc(pcs, "" + pcs.pc.getCardId());
                    } else {
                        pcs.error(pcs.getString(R.string.error_19999));
                        return;
                    }
                }
            }

            Log.v(TAG, "subscribePf: is valid");

            // The card image's most common colour decides the detail theme: a luminance of 0.3
            // opens PunchCardDetailDark, while 0.5 or more opens PunchCardDetailWhite.
            String colour = PayUtils.getColour(pcs.pc.getCardImageMostCommonHexColor());
            float brightness = PayUtils.luminanceOption1(colour);


            if (brightness < .5) {
                // Reuses this activity's intent so its extras travel on, adds the colour, the new
                // card id and pc as JSON, and forwards any result to this screen's caller.
                pcs.startActivity(pcs.getIntent().setClass(pcs, PunchCardDetailDark.class).putExtra("COLOUR", colour).putExtra("id", pco.getCardId()).putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(pcs.pc)).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            } else {
                pcs.startActivity(pcs.getIntent().setClass(pcs, PunchCardDetailWhite.class).putExtra("COLOUR", colour).putExtra("id", pco.getCardId()).putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(pcs.pc)).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            }

            // Closing here keeps the subscribe screen out of the back stack once the card exists.
            pcs.finish();

        } catch (InterruptedIOException iioe) {
            Log.w(TAG, "subscribePf: not valid: reason: timeout");
            pcs.error(pcs.getString(R.string.error_timeout));
        } catch (SessionTokenException ste) {
            Log.w(TAG, "subscribePf: not valid: reason: pin");
            // Code 19 lets onActivityResult rerun subscribePf after a successful PIN entry, using
            // the pc, anonymity and json values still held by the activity.
            pcs.startActivityForResult(new Intent(pcs, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 19);
        } catch (PayException pe) {
            Log.w(TAG, "subscribePf: not valid: reason: default");
            GeneralDialog.newInstance(pe.getMessage(), pe.getErrorObj()).show(pcs.getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "subscribePf: Exception: ", e);
        }
    }

    /**
     * Validates input on the UI thread and stores anonymous and json on the activity before
     * starting subscribePf, which reads them later in the background.
     */
    public void onSubscribeClick(View view) {

        // With no checkbox the choice stays UNDEFINED; a ticked box means the user is not
        // anonymous (FALSE), an unticked one TRUE.
        anonymous = LoyaltyAnonymus.UNDEFINED;
        if (checkBox != null) {
            anonymous = checkBox.isChecked() ? LoyaltyAnonymus.FALSE : LoyaltyAnonymus.TRUE;
        }

        if (pc.getProgramType() == LoyaltyProgramType.SC_PROPOSAL_PENDING_CLIENT) {
            subscribePf();

        } else {
            if (pc.getProgramType() == LoyaltyProgramType.PF_PUNCH) {
                subscribePf();
            } else {
                if (pc.getProgramType() == LoyaltyProgramType.PF_SIMPLE_ADD) {

                    // The card number is required only when the program marks it mandatory,
                    // whereas a shown barcode field must always be filled.
                    if (et_card_num != null && pc.isCardNumberMandatory() && TextUtils.isEmpty(et_card_num.getText().toString())) {
                        error(getString(pt.sapo.android.pay.R.string.pc_card_number));
                        return;
                    }
                    if (et_barcode_number != null && TextUtils.isEmpty(et_barcode_number.getText().toString())) {
                        error(getString(pt.sapo.android.pay.R.string.pc_card_barcode_number));
                        return;
                    }

                    // A fresh array on each click keeps values from an earlier attempt out of this
                    // one. Any missing field stops with its name as the error. Filled fields add
                    // their info, empty optional ones are skipped, and an entry whose JSON fails
                    // is left out silently.
                    json = new JSONArray();
                    if (listOfFields != null && !listOfFields.isEmpty() && pc.getFields() != null && pc.getFields().length > 0) {
                        for (LoyaltyFieldsAndViews f : listOfFields) {
                            if (f.isMissing()) {
                                error(f.getFieldName());
                                return;
                            } else {
                                if (!f.isEmpty()) {
                                    try {
                                        json.put(f.getInfo());
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    }

                    subscribePf();

                } else {
                    // Unknown types do nothing beyond this warning.
                    Log.w(TAG, "onSubscribeClick: this should not happen: type: " + pc.getProgramType());
                }
            }
        }
    }

    //-----------------------aspect stuff----------------------------

    final static void getPunchCardDetailEntry(PunchCardSubscribe activity) {
        // Passes the activity as both target and activity, with no closure, to the progress
        // advice.
        getPunchCardDetailAdvice(activity, IndeterminateProgress.aspectOf(), activity, null);
    }

    private static final void getPunchCardDetailAdvice(final PunchCardSubscribe target, final IndeterminateProgress progress, final Activity activity, AroundClosure closure) {

        // Launcher and Transfer run the work with no progress indicator. Map shows the
        // indeterminate progress bar through TopLevelActivity, and everything else uses
        // showProgress.
        if (activity instanceof Launcher || activity instanceof Transfer) {
            doGetPunchCardDetail((PunchCardSubscribe) activity);
            return;
        }

        if (activity instanceof Map) {
            try {
                IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, (TopLevelActivity) activity, true);
                doGetPunchCardDetail((PunchCardSubscribe) activity);
            } finally {
                // In finally so the indicator is turned off even if the work throws.
                IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, (TopLevelActivity) activity, false);
            }
        } else {
            try {
                IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                doGetPunchCardDetail((PunchCardSubscribe) activity);
            } finally {
                IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
            }
        }

    }

    /**
     * Same entry shape as getPunchCardDetailEntry, routing the subscription through
     * subscribePfAdvice.
     */
    final static void subscribePfEntry(PunchCardSubscribe activity) {
        subscribePfAdvice(activity, IndeterminateProgress.aspectOf(), activity, null);
    }

    private static final void subscribePfAdvice(final PunchCardSubscribe target, final IndeterminateProgress progress, final Activity activity, AroundClosure closure) {

        // Same branch order as getPunchCardDetailAdvice: the instanceof checks run before any
        // indicator is shown, so the first two types never see one.
        if (activity instanceof Launcher || activity instanceof Transfer) {
            doSubscribePf((PunchCardSubscribe) activity);
            return;
        }

        if (activity instanceof Map) {
            try {
                IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, (TopLevelActivity) activity, true);
                doSubscribePf((PunchCardSubscribe) activity);
            } finally {
                IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, (TopLevelActivity) activity, false);
            }
        } else {
            try {
                IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                doSubscribePf((PunchCardSubscribe) activity);
            } finally {
                IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
            }
        }

    }

}
