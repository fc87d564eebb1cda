/*
 * Lets the user type a punch card code by hand and opens that card's detail screen. The activity
 * places a PunchCardReadManualFragment in the content frame during onCreate and forwards submit
 * clicks to it. The fragment rejects blank input with a dialog. Otherwise it hands the search to
 * the Background aspect, whose closure runs fetchPunchCardFromClosure, which passes through two
 * nested progress wrappers before fetchPunchCard queries MyPtPay. Failures become dialogs, which
 * the private error helpers route through the RunOnUiThread aspect by packing the fragment and
 * message id into a state array that matching closure classes read back.
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.aspects.IndeterminateProgress;
import pt.sapo.android.pay.ui.PunchCardDetailDark;
import pt.sapo.android.pay.ui.PunchCardDetailWhite;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.sapokit.analytics.AnalyticsTimestamp;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class PunchCardSearch extends TopLevelActivity {
    /**
     * Static part describing the onCreate execution, built once by initJoinPoints and passed to
     * both timestamp advices; it is null until the static initializer has run.
     */
    private static JoinPoint.StaticPart onCreateJoinPoint = null;

    static {
        // Runs at class load, so onCreateJoinPoint is set before any onCreate call passes it to
        // the aspects.
        initJoinPoints();
    }

    /**
     * Log tag shared by the activity and the nested fragment's static fetch code.
     */
    private static final String TAG = PunchCardSearch.class.getSimpleName();

    /**
     * Fragment created in onCreate; onSubmitClick forwards to it, so it is null until onCreate has
     * run.
     */
    private PunchCardReadManualFragment myFragment;

    // Join point handed to the timestamp aspects around onCreate.
    private static void initJoinPoints() {
        Factory factory = new Factory("PunchCardSearch.java", PunchCardSearch.class);
        // Describes onCreate(Bundle savedInstanceState) returning void, declared on this class, as
        // a method-execution join point.
        onCreateJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onCreate", "pt.sapo.android.pay.ui.tpa.topLevel.PunchCardSearch",
                "android.os.Bundle", "savedInstanceState", "", "void"), 44);
    }

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        // The before-advice runs first inside the try and the after-advice sits in finally, so the
        // after-advice still runs if super.onCreate or the fragment setup throws.
        try {
            pt.sapo.mobile.android.sapokit.aspect.Timestamp.aspectOf()
                    .ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(this, onCreateJoinPoint);
            super.onCreate(savedInstanceState);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);

            myFragment = new PunchCardReadManualFragment();
            // replace swaps out whatever fragment is in content_frame, so each onCreate, including
            // one after recreation, installs a fresh fragment, and myFragment points at the one
            // just added.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, myFragment).commit();
        } finally {
            AnalyticsTimestamp.aspectOf()
                    .ajc$after$pt_sapo_android_sapokit_analytics_AnalyticsTimestamp$1$f238562a(this, onCreateJoinPoint);
        }
    }


    /**
     * The View argument is ignored; the click is forwarded to myFragment.
     */
    public void onSubmitClick(View view) {
        myFragment.onSubmitClick();
    }

    /**
     * Holds the code entry field and drives the search; the static helpers take the fragment as a
     * parameter so the aspect closures can call them.
     */
    public static class PunchCardReadManualFragment extends Fragment {

        /**
         * Code entry field bound in onCreateView; onSubmitClick and fetchPunchCard read it, so
         * both need the view to exist.
         */
        private EditText et;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View v = inflater.inflate(R.layout.punch_card_read_manual, container, false);
            // Looks up the platform id android.R.id.edit inside punch_card_read_manual.
            et = v.findViewById(android.R.id.edit);
            return v;
        }

        public void onSubmitClick() {
            // Whitespace-only input is treated as empty, because fetchPunchCard trims the code
            // before searching.
            if (TextUtils.isEmpty(et.getEditableText().toString().trim())) {
                // The hint text doubles as the name of the missing field inside the
                // problem_no_parameter message.
                errorParameter(R.string.pc_card_read_manual_hint);
            } else {
                getPunchCardSearch();
            }
        }

        @RunOnUiThread
        private void errorParameter(int error) {
            pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread aspect = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
            // state[0] is this and state[1] is the boxed message id; AjcClosure1 reads the id from
            // state[1] and takes the fragment from the args the aspect passes to run.
            Object[] state = {this, Conversions.intObject(error)};
            aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                    new PunchCardSearch$PunchCardReadManualFragment$AjcClosure1(state));
        }

        /**
         * Embeds the string for error in problem_no_parameter; error must be a string resource id,
         * since it is resolved with getString.
         */
        static final void showErrorParameterDialog(PunchCardReadManualFragment fragment, int error) {
            new MarshmallowAlertDialogBuilder(fragment.getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(
                            fragment.getString(R.string.problem_no_parameter,
                                    fragment.getString(error))).setPositiveButton(fragment.getString(R.string.dialog_ok), null)
                    .create().show();
        }

        @RunOnUiThread
        private void errorNoConnection() {
            pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread aspect = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
            // Only the fragment is stored; AjcClosure3 takes the fragment from the run args.
            Object[] state = {this};
            aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                    new PunchCardSearch$PunchCardReadManualFragment$AjcClosure3(state));
        }

        static final void showNoConnectionDialog(PunchCardReadManualFragment fragment) {
            new MarshmallowAlertDialogBuilder(fragment.getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(R.string.no_connection_2)
                    .setPositiveButton(R.string.dialog_ok, null).create().show();
        }

        @RunOnUiThread
        private void error(int error) {
            pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread aspect = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
            // Same layout as in errorParameter: AjcClosure5 reads the message id from state[1].
            Object[] state = {this, Conversions.intObject(error)};
            aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                    new PunchCardSearch$PunchCardReadManualFragment$AjcClosure5(state));
        }

        /**
         * error is used directly as the message resource id, unlike showErrorParameterDialog,
         * which embeds it in a template.
         */
        static final void showErrorDialog(PunchCardReadManualFragment fragment, int error) {
            new MarshmallowAlertDialogBuilder(fragment.getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(error).setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
        }

        @Background
        private void getPunchCardSearch() {
            pt.sapo.mobile.android.sapokit.aspect.Background aspect = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
            // AjcClosure11 ignores the run args and takes the fragment from state[0]; unlike the
            // RunOnUiThread calls, this aspect call is not given the fragment as a separate
            // argument.
            Object[] state = {this};
            aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(
                    new PunchCardSearch$PunchCardReadManualFragment$AjcClosure11(state));
        }

        static final void fetchPunchCardFromClosure(PunchCardReadManualFragment fragment) {
            // The fragment is passed both as the owner and as the progress target; the closure
            // argument is null because the advice calls the next step directly.
            outerProgressAdvice(fragment, IndeterminateProgress.aspectOf(), fragment, null);
        }

        private static final void fetchPunchCardWithInnerProgress(PunchCardReadManualFragment fragment) {
            innerProgressAdvice(fragment, IndeterminateProgress.aspectOf(), fragment, null);
        }

        // Shows the progress indicator of the hosting activity while the inner search runs.
        private static final void outerProgressAdvice(PunchCardReadManualFragment self,
                IndeterminateProgress progress, Fragment fragment, AroundClosure closure) {
            // If the host activity is not a TopLevelActivity, no progress is shown and the search
            // itself is skipped, because the inner call only happens inside these branches.
            if (fragment.getActivity() instanceof TopLevelActivity) {
                TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
                // HomeTpa hosts use showProgress; other TopLevelActivity hosts use
                // showProgressBarIndeterminate.
                if (activity instanceof HomeTpa) {
                    try {
                        // The finally block turns the indicator off again even when the inner step
                        // throws.
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress,
                                activity, true);
                        // Leads to innerProgressAdvice, which repeats the same host check and
                        // toggles the indicator around fetchPunchCard, so the indicator is
                        // switched on twice and off twice per search.
                        fetchPunchCardWithInnerProgress((PunchCardReadManualFragment) fragment);
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress,
                                activity, false);
                    }
                } else {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress,
                                activity, true);
                        fetchPunchCardWithInnerProgress((PunchCardReadManualFragment) fragment);
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress,
                                activity, false);
                    }
                }
            }
        }

        // Shows the progress indicator of the hosting activity while the search runs.
        private static final void innerProgressAdvice(PunchCardReadManualFragment self,
                IndeterminateProgress progress, Fragment fragment, AroundClosure closure) {
            // Same host check as outerProgressAdvice; reaching fetchPunchCard requires the
            // activity to still be a TopLevelActivity at this point.
            if (fragment.getActivity() instanceof TopLevelActivity) {
                TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
                if (activity instanceof HomeTpa) {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress,
                                activity, true);
                        fetchPunchCard((PunchCardReadManualFragment) fragment);
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress,
                                activity, false);
                    }
                } else {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress,
                                activity, true);
                        fetchPunchCard((PunchCardReadManualFragment) fragment);
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress,
                                activity, false);
                    }
                }
            }
        }

        private static final void fetchPunchCard(PunchCardReadManualFragment fragment) {
            Log.d(TAG, "getPunchCardSearch");
            try {
                // Searches with the trimmed text, matching the blank check in onSubmitClick, so
                // surrounding spaces never reach the search call.
                PunchCardObject.PunchCardElementObject pc = MyPtPay.getPunchCardSearch(fragment.getActivity(), fragment.et.getEditableText().toString().trim());
                // The card's most common image colour is normalised by PayUtils.getColour, and its
                // luminance picks the detail theme.
                String colorHex = PayUtils.getColour(pc.getCardImageMostCommonHexColor());
                float luminance = PayUtils.luminanceOption1(colorHex);
                // Strict comparison: a luminance of 0.3 opens PunchCardDetailDark, while exactly
                // 0.5 or above opens PunchCardDetailWhite.
                if (luminance < 0.5) {
                    // Both branches send the same extras and differ only in the target activity;
                    // BONUS_MANUAL and NO_FAVOURITE are set to true for cards found by typed code.
                    fragment.startActivity(new Intent(fragment.getActivity(), PunchCardDetailDark.class)
                            .putExtra("COLOUR", colorHex)
                            .putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(pc))
                            .putExtra("BONUS_MANUAL", true)
                            .putExtra("NO_FAVOURITE", true)
                    );
                } else {
                    fragment.startActivity(new Intent(fragment.getActivity(), PunchCardDetailWhite.class)
                            .putExtra("COLOUR", colorHex)
                            .putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(pc))
                            .putExtra("BONUS_MANUAL", true)
                            .putExtra("NO_FAVOURITE", true)
                    );
                }
            } catch (InterruptedIOException e) {
                // InterruptedIOException is a subclass of IOException, so this handler must stay
                // ahead of the IOException catch below, or timeouts would fall into the connection
                // check.
                Log.w(TAG, "getPunchCardSearch: not valid: reason: timeout");
                fragment.error(R.string.error_timeout);
            } catch (ResourceNotFoundException e) {
                Log.w(TAG, "getPunchCardSearch: not valid: reason: ResourceNotFoundException");
                // A card not found by the search maps to the bonus_manual_10004 message.
                fragment.error(R.string.bonus_manual_10004);
            } catch (PayException e) {
                Log.w(TAG, "getPunchCardSearch: not valid: reason: default");
                // Other PayException failures show the exception's message and error object in a
                // GeneralDialog on the activity's platform fragment manager, not through the error
                // helper.
                GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                        .show(fragment.getActivity().getFragmentManager(), "GeneralDialog");
            } catch (IOException e) {
                Log.e(TAG, "getPunchCardSearch: IOException ", e);
                // An IOException shows the no-connection dialog when no network connection is
                // detected; otherwise it shows the generic failure message.
                if (!NetworkUtilities.checkNetworkConnection(fragment.getActivity())) {
                    fragment.errorNoConnection();
                } else {
                    fragment.error(R.string.system_failure_wait);
                }
            } catch (Exception e) {
                // Anything else, including runtime exceptions from the search or the colour
                // handling, shows the generic failure message before being logged.
                fragment.error(R.string.system_failure_wait);
                Log.e(TAG, "Error accepting transaction", e);
            }
        }
    }
}
