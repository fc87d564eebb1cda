/*
 * Shows a two-column grid of punch cards that loads in pages of 15 and lets the user refresh a
 * single card, fetch a template's detail or cancel a subscription. Each public action wraps its
 * work in a closure and hands it to the Background aspect. The closure then passes through two
 * nested progress-indicator wrappers before reaching a static body method that calls the service.
 * Results reach the adapter through runOnUiThread or the RunOnUiThread aspect. When a body catches
 * SessionTokenException, it opens the PIN screen with its own request code, and onActivityResult
 * uses that code to rerun the same action. The fields loading and noMoreData are shared between
 * the scroll listener and the paging bodies, and they decide when the next page is requested.
 */
package pt.sapo.android.pay.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.aspects.IndeterminateProgress;
import pt.sapo.android.pay.ui.adapter.PunchCardAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.EmailNotValidException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.IncompleteRegistrationException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ServerErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * The Loyalty Programs Fragment
 */
public abstract class LoyaltyProgramFragment extends Fragment {

    /**
     * Log tag, built from the simple class name.
     */
    protected static final String TAG = LoyaltyProgramFragment.class.getSimpleName();
    /**
     * Page size for every card request: the first page asks for 15 items from offset 0, and each
     * later page asks for 15 more.
     */
    private static final int LIST_SIZE = 15;
    /**
     * Item the user last tapped, set through setPositionClicked. updateReclycleViewBody removes
     * this object from the adapter before it inserts the refreshed one.
     */
    protected PunchCardObject.PunchCardElementObject punchCardElementObjectClicked;
    /**
     * Adapter index where updateReclycleViewBody inserts the refreshed item. It starts at -1 until
     * setPositionClicked is called.
     */
    protected int positionClicked = -1;
    /**
     * Card sent to the unsubscribe and card-detail calls. It starts empty and is set through
     * setCardId.
     */
    protected String cardId = "";
    /**
     * Template sent to the loyalty-program detail call, turned into a string by concatenation, so
     * 12 becomes "12". It starts at -1.
     */
    protected int templateId = -1;
    private RecyclerView mRecyclerView;
    /**
     * Set by the scroll listener just before it requests a page, and cleared in the finally block
     * of getMoreAllCardsBody. While it is true, further scroll events do not start another
     * request.
     */
    private boolean loading;
    /**
     * When true, the scroll listener stops requesting pages. getCardsBody sets it from the total
     * the server reports, and getMoreAllCardsBody sets it when a page comes back empty.
     */
    private boolean noMoreData = false;
    private StaggeredGridLayoutManager mLayoutManager;
    private PunchCardAdapter mAdapter;

    /**
     * Empty constructor
     */
    public LoyaltyProgramFragment() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Logs the request code, the result code, and whether the result was RESULT_OK.
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode + "  resultCode is ok: " + (resultCode == Activity.RESULT_OK));
        Log.v(TAG, "onActivityResult: " + PayUtils.printIntent(data));

        // The PIN was accepted: retry the call that asked for it
        if (resultCode == Activity.RESULT_OK) {
            // Each request code matches the one a body method passes to the PIN screen: 1 is
            // getCards, 25 is getMoreAllCards, 24 is cancelSubscription, 45 is getLpDetail and 44
            // is getCardDetail. Any other code, or a result other than OK, does nothing.
            if (requestCode == 1) {
                getCards();
            } else if (requestCode == 25) {
                getMoreAllCards();
            } else if (requestCode == 24) {
                cancelSubscription();
            } else if (requestCode == 45) {
                getLpDetail();
            } else if (requestCode == 44) {
                getCardDetail();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the grid layout and sets the text shown when there are no cards. The recycler
        // view is kept so onActivityCreated can attach its layout manager and adapter.
        View v = inflater.inflate(R.layout.punch_card_grid, container, false);
        ((TextView) v.findViewById(android.R.id.text2)).setText(R.string.cards_empty);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated");

        // The screen width in pixels and the density are read once here and passed to the adapter,
        // which receives them as its size inputs.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Two vertical columns. With GAP_HANDLING_NONE, the layout manager does not move items to
        // close gaps between the columns.
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        // Shifts the child views by the medium padding dimension, both across and down.
        mLayoutManager.offsetChildrenHorizontal((int) getResources().getDimension(R.dimen.padding_size_medium));
        mLayoutManager.offsetChildrenVertical((int) getResources().getDimension(R.dimen.padding_size_medium));

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new PunchCardAdapter(getActivity(), this, dm.widthPixels, dm.density);
        mRecyclerView.setAdapter(mAdapter);
        // Installs the endless-scroll listener. It reads mLayoutManager, so it must be set up
        // after the layout manager exists.
        mRecyclerView.setOnScrollListener(myScrollListener());


        // The first page is requested only when a session token exists. Otherwise the grid stays
        // empty until another path loads it.
        if (!PayApp.INSTANCE.isEmptySessionToken()) { // there is no need to call otherwise
            getCards();
        }

    }


    /**
     * Records the tapped item and its adapter position. updateReclycleViewBody uses both later to
     * replace that item in place after getCardDetail or getLpDetail returns.
     */
    public void setPositionClicked(int position, PunchCardObject.PunchCardElementObject object) {
        this.punchCardElementObjectClicked = object;
        this.positionClicked = position;
    }

    /**
     * Loads the first page. The fragment is wrapped as state element 0 of a closure, and the
     * closure is handed to the Background aspect's around advice, which controls when the closure
     * runs. Running the closure leads through getCardsOuterCall and the two progress wrappers to
     * getCardsBody.
     */
    @Background
    protected void getCards() {
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] args = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new LoyaltyProgramFragment$GetCardsClosure(args));
    }

    /**
     * Entry point for the closure. It passes the shared IndeterminateProgress instance to the
     * outer progress wrapper.
     */
    static final void getCardsOuterCall(LoyaltyProgramFragment fragment) {
        getCardsOuterAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void getCardsOuterAdvice(IndeterminateProgress progress, Fragment fragment) {
        // A HomeTpa host uses showProgress, and any other TopLevelActivity uses
        // showProgressBarIndeterminate. The finally block switches the indicator off even when the
        // wrapped call throws. The outer wrapper encloses the inner one, so the indicator is
        // switched on at each level and off again in reverse order.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    getCardsInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    getCardsInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Second stage of the chain. It passes the progress instance to the inner wrapper, which is
     * the one that calls getCardsBody.
     */
    private static final void getCardsInnerCall(LoyaltyProgramFragment fragment) {
        getCardsInnerAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void getCardsInnerAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Same rules as the outer wrapper: the indicator type depends on whether the host is
        // HomeTpa, and the finally block turns it off after getCardsBody returns or throws.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    getCardsBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    getCardsBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Fetches page 0 through the subclass's getCards, replaces the adapter contents with it, and
     * records whether more pages remain. Every failure is handled here and not rethrown.
     * updateHistory runs after any handled outcome.
     */
    private static final void getCardsBody(final LoyaltyProgramFragment fragment) {
        Log.d(TAG, "getCards");
        try {
            // Asks the subclass for the first 15 elements, starting at offset 0.
            PunchCardObject pc = fragment.getCards(LIST_SIZE, 0);
            Log.v(TAG, "getCards: is valid");

            final List<PunchCardObject.PunchCardElementObject> list = Arrays.asList(pc.getElements());
            // The adapter is changed on the UI thread, where the grid reads it. Clear comes before
            // add, so a reload never appends a second copy of the first page.
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.mAdapter.clear();
                    fragment.mAdapter.addAll(list);
                    fragment.mAdapter.notifyDataSetChanged();
                }
            });

            // More pages exist only if the server's total is larger than what has arrived. For
            // example, total 15 with 15 items gives noMoreData true, while total 40 with 15 items
            // gives false and lets scrolling fetch more.
            fragment.noMoreData = pc.getTotal() <= list.size();

        } catch (SessionTokenException e) {
            Log.w(TAG, "getCards: not valid: reason: pin");
            // An expired session opens the PIN screen with request code 1. When the PIN is
            // accepted, onActivityResult calls getCards again. The extra flag asks the PIN screen
            // not to go to the dashboard.
            fragment.startActivityForResult(new Intent(fragment.getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getCards: not valid: reason: timeout");
            // A timed-out request shows the localized timeout message in the error dialog.
            fragment.error(fragment.getString(R.string.error_timeout));

        } catch (EmailNotValidException e) {
            Log.v(TAG, "getCards: not valid: EmailNotValidException");
            // For these two cases, the exception's own message goes straight to the error dialog.
            fragment.error(e.getMessage());

        } catch (IncompleteRegistrationException e) {
            Log.v(TAG, "getCards: not valid: IncompleteRegistrationException");
            fragment.error(e.getMessage());

        } catch (PayException e) {
            Log.w(TAG, "getCards: not valid: reason: default");
            // Any other PayException shows GeneralDialog, built from the message and the
            // exception's error object, in the activity's fragment manager.
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(fragment.getActivity().getFragmentManager(), "GeneralDialog");

        } catch (Exception e) {
            // Any other exception is only logged, and no dialog is shown.
            Log.e(TAG, "Exception: trying to get cards list", e);

        }
        // Updates the empty view for whatever the adapter now holds, whether or not the fetch
        // succeeded.
        fragment.updateHistory();
    }


    /**
     * Loads the next page, called by the scroll listener. It follows the same closure, Background
     * advice and two-wrapper chain as getCards, ending in getMoreAllCardsBody.
     */
    @Background
    public void getMoreAllCards() {
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] args = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new LoyaltyProgramFragment$GetMoreAllCardsClosure(args));
    }

    /**
     * Entry point for the closure. It passes the shared IndeterminateProgress instance to the
     * outer progress wrapper.
     */
    static final void getMoreAllCardsOuterCall(LoyaltyProgramFragment fragment) {
        getMoreAllCardsOuterAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void getMoreAllCardsOuterAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Chooses showProgress for a HomeTpa host and showProgressBarIndeterminate otherwise. The
        // finally block clears the indicator whether the inner stage returns or throws.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    getMoreAllCardsInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    getMoreAllCardsInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Second stage of the chain. It passes the progress instance to the inner wrapper, which calls
     * getMoreAllCardsBody.
     */
    private static final void getMoreAllCardsInnerCall(LoyaltyProgramFragment fragment) {
        getMoreAllCardsInnerAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void getMoreAllCardsInnerAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Inner progress wrapper. It uses the same host checks and the same finally-based cleanup
        // around getMoreAllCardsBody.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    getMoreAllCardsBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    getMoreAllCardsBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Appends the next page to the adapter, or marks the end of the data when the page is empty.
     * The finally block clears loading so the scroll listener can ask again.
     */
    private static final void getMoreAllCardsBody(final LoyaltyProgramFragment fragment) {
        Log.d(TAG, "getMoreAllCards");
        try {
            // The offset is the number of items already in the adapter. With 15 shown, this asks
            // for 15 items starting at 15. With 30 shown, it starts at 30.
            PunchCardObject pc = fragment.getCards(LIST_SIZE, fragment.mAdapter.getItemCount());
            Log.v(TAG, "getMoreAllCards: is valid");

            final List<PunchCardObject.PunchCardElementObject> moreArticles = Arrays.asList(pc.getElements());

            if (Log.isVerbose())
                Log.v(TAG, "getMoreAllCards: moreArticles = " + moreArticles.size());

            // Add the new data to the current data set, on the UI thread where the grid reads it
            if (moreArticles.size() > 0) {
                fragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.mAdapter.addAll(moreArticles);
                        fragment.mAdapter.notifyDataSetChanged();
                        Log.v(TAG, "getMoreAllCards: cursorAdapter = " + fragment.mAdapter.getItemCount());
                    }
                });
            } else {
                // An empty page is the only way paging stops here. Once noMoreData is set, the
                // scroll listener returns early on every later scroll.
                fragment.noMoreData = true;
                Log.v(TAG, "getMoreAllCards: no more data");
            }

        } catch (SessionTokenException e) {
            Log.w(TAG, "getMoreAllCards: not valid: reason: pin");
            // An expired session opens the PIN screen with request code 25. On success,
            // onActivityResult calls getMoreAllCards again.
            fragment.startActivityForResult(new Intent(fragment.getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 25);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getMoreAllCards: not valid: reason: timeout");
            // A timed-out request shows the timeout message in the error dialog.
            fragment.error(fragment.getString(R.string.error_timeout));

        } catch (PayException e) {
            Log.w(TAG, "getMoreAllCards: not valid: reason: default");
            // Any other PayException shows GeneralDialog with the exception's message and error
            // object.
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(fragment.getActivity().getFragmentManager(), "GeneralDialog");

        } catch (Exception e) {
            Log.e(TAG, "getMoreAllCards: Exception: trying to get cards list", e);

        } finally {
            // Runs whatever the outcome, so that a failed page does not leave the listener blocked
            // by loading.
            fragment.loading = false;
        }
        // Updates the empty view for the new item count.
        fragment.updateHistory();
    }

    /**
     * Cancel Subscription
     */
    @Background
    final void cancelSubscription() {
        // Wraps the fragment in a closure and hands it to the Background aspect. The chain ends in
        // cancelSubscriptionBody, which acts on the current cardId.
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] args = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new LoyaltyProgramFragment$CancelSubscriptionClosure(args));
    }

    /**
     * Entry point for the closure. It passes the shared IndeterminateProgress instance to the
     * outer progress wrapper.
     */
    static final void cancelSubscriptionOuterCall(LoyaltyProgramFragment fragment) {
        cancelSubscriptionOuterAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void cancelSubscriptionOuterAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Uses showProgress for a HomeTpa host and the indeterminate progress bar otherwise. The
        // finally block turns the indicator off even if the cancellation throws.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    cancelSubscriptionInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    cancelSubscriptionInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Second stage of the chain. It passes the progress instance to the inner wrapper, which calls
     * cancelSubscriptionBody.
     */
    private static final void cancelSubscriptionInnerCall(LoyaltyProgramFragment fragment) {
        cancelSubscriptionInnerAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void cancelSubscriptionInnerAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Inner progress wrapper. It uses the same host checks and the same finally-based cleanup
        // around cancelSubscriptionBody.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    cancelSubscriptionBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    cancelSubscriptionBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Unsubscribes from the card in cardId, then reloads the first page so the grid reflects the
     * change. Failures are handled here and not rethrown.
     */
    private static final void cancelSubscriptionBody(LoyaltyProgramFragment fragment) {
        Log.d(TAG, "cancelSubscription");
        try {
            PTPay.unSubscribePc(fragment.getActivity(), fragment.cardId);
            Log.v(TAG, "cancelSubscription: cards list is valid");
            // The reload is requested only after the unsubscribe call returns without an
            // exception. It goes through getCards, so it passes through the Background advice
            // again.
            fragment.getCards();

        } catch (SessionTokenException e) {
            Log.w(TAG, "cancelSubscription: not valid: reason: pin");
            // An expired session opens the PIN screen with request code 24. On success,
            // onActivityResult calls cancelSubscription again with the same cardId.
            fragment.startActivityForResult(new Intent(fragment.getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 24);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "cancelSubscription: not valid: reason: timeout");
            // A timed-out request shows the timeout message in the error dialog.
            fragment.error(fragment.getString(R.string.error_timeout));

        } catch (PayException e) {
            Log.w(TAG, "cancelSubscription: not valid: reason: default");
            // Any other PayException shows GeneralDialog with its message and error object.
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(fragment.getActivity().getFragmentManager(), "GeneralDialog");

        } catch (Exception e) {
            // Any other exception is only logged, and the grid is not reloaded.
            Log.e(TAG, "cancelSubscription: Exception: trying to get cards list", e);

        }
    }

    @Background
    protected void getLpDetail() {
        // Wraps the fragment in a closure and hands it to the Background aspect. The chain ends in
        // getLpDetailBody, which uses templateId.
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] args = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new LoyaltyProgramFragment$GetLpDetailClosure(args));
    }

    /**
     * Entry point for the closure. It passes the shared IndeterminateProgress instance to the
     * outer progress wrapper.
     */
    static final void getLpDetailOuterCall(LoyaltyProgramFragment fragment) {
        getLpDetailOuterAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void getLpDetailOuterAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Uses showProgress for a HomeTpa host and the indeterminate progress bar otherwise. The
        // finally block turns the indicator off even if the inner stage throws.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    getLpDetailInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    getLpDetailInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Second stage of the chain. It passes the progress instance to the inner wrapper, which calls
     * getLpDetailBody.
     */
    private static final void getLpDetailInnerCall(LoyaltyProgramFragment fragment) {
        getLpDetailInnerAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void getLpDetailInnerAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Inner progress wrapper. It uses the same host checks and the same finally-based cleanup
        // around getLpDetailBody.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    getLpDetailBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    getLpDetailBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Fetches the detail for templateId and puts the returned element in place of the tapped item.
     */
    private static final void getLpDetailBody(LoyaltyProgramFragment fragment) {
        Log.d(TAG, "getLpDetail");
        try {
            // Concatenating with an empty string turns the int into its decimal text, so 5 becomes
            // "5".
            PunchCardObject.PunchCardElementObject pc = PTPay.getLpDetail(fragment.getActivity(), fragment.templateId + "");
            Log.v(TAG, "getLpDetail: is valid");

            // The replacement runs through the RunOnUiThread aspect and uses
            // punchCardElementObjectClicked and positionClicked. Both should therefore be set
            // before this call.
            fragment.updateReclycleView(pc);

        } catch (SessionTokenException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: pin");
            // An expired session opens the PIN screen with request code 45. On success,
            // onActivityResult calls getLpDetail again.
            fragment.startActivityForResult(new Intent(fragment.getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 45);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: timeout");
            // A timed-out request shows the timeout message in the error dialog.
            fragment.error(fragment.getString(R.string.error_timeout));

        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: resource not found");
            // A missing resource and any other PayException are shown in the same way, through
            // GeneralDialog.
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(fragment.getActivity().getFragmentManager(), "GeneralDialog");

        } catch (PayException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(fragment.getActivity().getFragmentManager(), "GeneralDialog");

        } catch (Exception e) {
            // Any other exception is only logged, and the grid is not changed.
            Log.e(TAG, "getLpDetail: Exception: ", e);

        }
    }

    @Background
    protected void getCardDetail() {
        // Wraps the fragment in a closure and hands it to the Background aspect. The chain ends in
        // getCardDetailBody, which uses cardId.
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        Object[] args = {this};
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new LoyaltyProgramFragment$GetCardDetailClosure(args));
    }

    /**
     * Entry point for the closure. It passes the shared IndeterminateProgress instance to the
     * outer progress wrapper.
     */
    static final void getCardDetailOuterCall(LoyaltyProgramFragment fragment) {
        getCardDetailOuterAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void getCardDetailOuterAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Uses showProgress for a HomeTpa host and the indeterminate progress bar otherwise. The
        // finally block turns the indicator off even if the inner stage throws.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    getCardDetailInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    getCardDetailInnerCall((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Second stage of the chain. It passes the progress instance to the inner wrapper, which calls
     * getCardDetailBody.
     */
    private static final void getCardDetailInnerCall(LoyaltyProgramFragment fragment) {
        getCardDetailInnerAdvice(IndeterminateProgress.aspectOf(), fragment);
    }

    // Runs the call with a progress indicator; skipped when the host is not a TopLevelActivity
    private static final void getCardDetailInnerAdvice(IndeterminateProgress progress, Fragment fragment) {
        // Inner progress wrapper. It uses the same host checks and the same finally-based cleanup
        // around getCardDetailBody.
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, true);
                    getCardDetailBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress, activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, true);
                    getCardDetailBody((LoyaltyProgramFragment) fragment);
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress, activity, false);
                }
            }
        }
    }

    /**
     * Fetches the current state of the card in cardId and puts it in place of the tapped item.
     */
    private static final void getCardDetailBody(LoyaltyProgramFragment fragment) {
        Log.d(TAG, "getCardDetail");
        try {
            PunchCardObject.PunchCardElementObject pc = PTPay.getCardDetail(fragment.getActivity(), fragment.cardId);
            Log.v(TAG, "getCardDetail: is valid");

            // The replacement goes through the RunOnUiThread aspect and uses the position recorded
            // by setPositionClicked.
            fragment.updateReclycleView(pc);

        } catch (SessionTokenException e) {
            Log.w(TAG, "getCardDetail: not valid: reason: pin");
            // An expired session opens the PIN screen with request code 44. On success,
            // onActivityResult calls getCardDetail again.
            fragment.startActivityForResult(new Intent(fragment.getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 44);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getCardDetail: not valid: reason: timeout");
            // A timed-out request shows the timeout message in the error dialog.
            fragment.error(fragment.getString(R.string.error_timeout));

        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getCardDetail: not valid: reason: resource not found");
            // A missing resource and any other PayException are both shown through GeneralDialog.
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(fragment.getActivity().getFragmentManager(), "GeneralDialog");

        } catch (PayException e) {
            Log.w(TAG, "getCardDetail: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(fragment.getActivity().getFragmentManager(), "GeneralDialog");

        } catch (Exception e) {
            // Any other exception is only logged, and the grid is not changed.
            Log.e(TAG, "getCardDetail: Exception: ", e);

        }
    }

    @RunOnUiThread
    private void updateReclycleView(PunchCardObject.PunchCardElementObject pc) {
        // Captures the fragment and the new element as closure state, then passes the closure to
        // the RunOnUiThread aspect along with this fragment.
        pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread uiThread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
        Object[] args = {this, pc};
        uiThread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this, new LoyaltyProgramFragment$UpdateReclycleViewClosure(args));
    }

    /**
     * Replaces one grid cell: it removes the previously tapped object, then inserts the new
     * element at positionClicked. If the card at position 3 was tapped, it is removed from index 3
     * and the refreshed card is inserted at 3, so the grid order stays the same.
     */
    static final void updateReclycleViewBody(LoyaltyProgramFragment fragment, PunchCardObject.PunchCardElementObject pc) {
        try {
            // The remove step comes before the insert, so the old copy does not remain next to the
            // new one. If removal throws, for example because the object is no longer present, the
            // catch ignores it and the insert still happens.
            int i = fragment.mAdapter.remove(fragment.punchCardElementObjectClicked);
            fragment.mAdapter.notifyItemRemoved(i);
        } catch (Exception e) {
            // nothing to remove
        }
        fragment.mAdapter.insert(pc, fragment.positionClicked);
        // Notifies only the inserted position, so the adapter animates a single item instead of
        // rebinding the whole grid.
        fragment.mAdapter.notifyItemInserted(fragment.positionClicked);
    }

    @RunOnUiThread
    void updateHistory() {
        // Passes a closure holding the fragment to the RunOnUiThread aspect, which runs
        // updateHistoryBody.
        pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread uiThread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
        Object[] args = {this};
        uiThread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this, new LoyaltyProgramFragment$UpdateHistoryClosure(args));
    }

    /**
     * Refreshes the adapter and sets the empty view from the item count: the view is hidden when
     * there is at least one card and shown when there are none.
     */
    static final void updateHistoryBody(LoyaltyProgramFragment fragment) {
        fragment.mAdapter.notifyDataSetChanged();
        if (fragment.mAdapter == null)
            //noinspection ConstantConditions
            fragment.getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        else if (fragment.mAdapter.getItemCount() > 0) {
            //noinspection ConstantConditions
            fragment.getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
        } else {
            Log.v(TAG, "updateHistory: cursor = 0");
            //noinspection ConstantConditions
            fragment.getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows the error string to the user
     *
     * @param error - the error string
     */
    @RunOnUiThread
    private void error(String error) {
        // Captures the fragment and the message as closure state, then passes the closure to the
        // RunOnUiThread aspect, which runs errorBody.
        pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread uiThread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
        Object[] args = {this, error};
        uiThread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this, new LoyaltyProgramFragment$ErrorClosure(args));
    }

    /**
     * Shows a dialog with the problem title, the given message and an OK button. The OK button has
     * a null listener, so it only closes the dialog.
     */
    static final void errorBody(LoyaltyProgramFragment fragment, String error) {

        new MarshmallowAlertDialogBuilder(fragment.getActivity())
                .setTitle(R.string.dialog_problem_title)
                .setMessage(error)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();

    }

    @RunOnUiThread
    public void showExpirationDialog(String message) {
        // Captures the fragment and the message, then passes the closure to the RunOnUiThread
        // aspect, which runs showExpirationDialogBody.
        pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread uiThread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
        Object[] args = {this, message};
        uiThread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this, new LoyaltyProgramFragment$ShowExpirationDialogClosure(args));
    }

    /**
     * Shows the expiration warning with two buttons. The remove button cancels the subscription
     * for the current cardId, and the neutral OK button only closes the dialog.
     */
    static final void showExpirationDialogBody(final LoyaltyProgramFragment fragment, String message) {
        AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(fragment.getActivity());
        b.setTitle(R.string.pc_card_dialog_title_expiration);
        b.setMessage(message);
        b.setPositiveButton(R.string.dialog_remove_card, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Starts the cancellation through the Background chain. After it succeeds,
                // cancelSubscriptionBody reloads the first page.
                fragment.cancelSubscription();
            }
        });
        b.setNeutralButton(R.string.dialog_ok, null);
        AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Builds the endless-scroll listener. It requests the next page when the last loaded items
     * come into view, unless loading or noMoreData blocks it.
     */
    private RecyclerView.OnScrollListener myScrollListener() {
        return new RecyclerView.OnScrollListener() {
            // The listener keeps these as its own fields and overwrites them on every scroll
            // event.
            private int visibleItemCount;
            private int totalItemCount;
            private int[] pastVisiblesItems;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (noMoreData || loading)
                    return;

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                // Passing null asks the layout manager for a new array holding the first visible
                // position of each of the two columns.
                pastVisiblesItems = mLayoutManager.findFirstVisibleItemPositions(null);

                // The request fires when the visible count plus the largest first-visible position
                // reaches the total. For example, 6 visible, first positions {9, 10} and a total
                // of 16 give 6 + 10 = 16, which is at least 16, so the next page is requested.
                if (visibleItemCount + Collections.max(Arrays.asList(ArrayUtils.toObject(pastVisiblesItems))) >= totalItemCount) {
                    // End has been reached
                    loading = true;
                    Log.v(TAG, "myScrollListener: Last Item ");
                    try {
                        getMoreAllCards();
                    } catch (Exception e) {
                        // A failure thrown while starting the request is logged, and the listener
                        // is left in place.
                        Log.e(TAG, "myScrollListener: The method assigned to onEnd property has failed unexpectedly", e);
                    }
                }
            }
        };
    }

    /**
     * Supplies one page of cards for the grid: getCardsBody calls it with 15 and offset 0, and
     * getMoreAllCardsBody with 15 and the current adapter count. The checked exceptions it
     * declares are caught in those bodies.
     */
    protected abstract PunchCardObject getCards(int LIST_SIZE, int offset) throws DeattachMobileException, DeattachMobileTpaException, IllegalStateException, SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException, EmailNotValidException, IncompleteRegistrationException, IOException, PayException;

    /**
     * Sets the card used by cancelSubscription and getCardDetail. It should be set before either
     * one, or before the expiration dialog's remove button, is used.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }
}
