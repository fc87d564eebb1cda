/*
 * Shows the user's saved payment cards in a RecyclerView and lets the user delete or validate one.
 * When the fragment starts with a session token, it fetches the list. getCards and deleteCard each
 * hand a closure to the Background aspect, which runs the network call inside a progress
 * indicator. Adapter changes and the empty-view toggle are then posted back to the UI thread. A
 * delete first records the clicked position in a field that removeCard reads, and afterwards the
 * list is reloaded. An expired session opens the Pin screen for a result, and a confirmed PIN
 * repeats the call that failed.
 */
package pt.sapo.android.pay.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.aspects.IndeterminateProgress;
import pt.sapo.android.pay.ui.adapter.CardsAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.SchemeOperations;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.ui.CardValidation;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class CardsFragment extends Fragment {

    private static final String TAG = CardsFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CardsAdapter adapter;

    /**
     * Last card array received from the server, or an empty array when the response had no
     * elements. The adapter is filled in the same order, so adapter positions index straight into
     * this array. It stays null until the first load completes.
     */
    private CardObject.CardElementObject[] cards;

    /**
     * Index into cards of the card chosen for deletion. onDeleteClick sets it before deleteCard
     * runs, and it stays -1 until the first such click.
     */
    private int position = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (attachToRoot false); the fragment manager adds the
        // returned view to the container itself.
        View v = inflater.inflate(R.layout.list_cards, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onCreate");

        // The TextView with id android.R.id.text2 gets the no-cards message, while refreshHistory
        // later shows or hides the android.R.id.empty view.
        TextView emptyText = ((TextView) getView().findViewById(android.R.id.text2));
        emptyText.setText(R.string.cards_empty);

        // Tells RecyclerView that adapter changes never change its own size, so it can skip
        // re-measuring itself on each update.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new CardsAdapter(getActivity(), new ArrayList<CardObject.CardElementObject>());
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Only call getCards if we have a sessionToken
        if (!PayApp.INSTANCE.isEmptySessionToken()) {
            getCards();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode );
        // Only a confirmed result retries. Request code 1 comes from the PIN prompt in loadCards
        // and 24 from the one in removeCard, so each retry repeats the call that hit the expired
        // session.
        if (resultCode == Activity.RESULT_OK) {
            Log.v(TAG, "onActivityResult: OK");
            if (requestCode == 1) {
                getCards();
            } else if (requestCode == 24) {
                deleteCard();
            }
        }
    }

    public static Uri buildCardsecureCardUri(Context c, String status) {

        Uri.Builder uriBuilder = new Uri.Builder();

        uriBuilder.scheme(c.getString(R.string.schema))
                .authority(c.getString(R.string.schema_cardsecure_host))
                .appendPath(c.getString(R.string.schema_cardsecure_path))
                .appendQueryParameter(c.getString(R.string.schema_cardsecure_operation), SchemeOperations.CARD.operationName())
                .appendQueryParameter(c.getString(R.string.schema_cardsecure_status), status);

        Log.d(TAG, "buildCardsecureCheckoutUri -- uri = " + uriBuilder.build().toString());

        return uriBuilder.build();
    }

    // Shows the activity's progress indicator while the body runs; the body is skipped outside a TopLevelActivity
    private static void withProgress(Fragment fragment, IndeterminateProgress progress, Runnable body) {
        if (fragment.getActivity() instanceof TopLevelActivity) {
            TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
            // HomeTpa activities toggle showProgress, other TopLevelActivity subclasses toggle the
            // indeterminate progress bar. The finally blocks turn the indicator off even when the
            // body throws.
            if (activity instanceof HomeTpa) {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress,
                            activity, true);
                    body.run();
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(progress,
                            activity, false);
                }
            } else {
                try {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress,
                            activity, true);
                    body.run();
                } finally {
                    IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(progress,
                            activity, false);
                }
            }
        }
    }

    /**
     * Hands a LoadCardsClosure holding this fragment at index 0 to the Background aspect's around
     * advice, which runs _getCards; the method returns before any cards arrive.
     */
    @Background
    public void getCards() {
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new LoadCardsClosure(new Object[]{this}));
    }

    // Runs on the background thread, wrapped twice in the progress indicator
    static final void _getCards(final CardsFragment fragment) {
        withProgress(fragment, IndeterminateProgress.aspectOf(), new Runnable() {
            @Override
            public void run() {
                withProgress(fragment, IndeterminateProgress.aspectOf(), new Runnable() {
                    @Override
                    public void run() {
                        fragment.loadCards();
                    }
                });
            }
        });
    }

    /**
     * Fetches the cards, publishes them to the adapter and stores whether at least one exists.
     * Every failure is caught, so updateHistory runs in all cases and the empty view always
     * matches the adapter.
     */
    private void loadCards() {
        Log.d(TAG, "getCards");

        try {
            CardObject cardList = PTPay.getCards(getActivity());


            Log.v(TAG, "getCards: cards list is valid");


            // Null elements empty the adapter, as an empty array does.
            cards = cardList.getElements();
            if (cards == null) {
                cards = new CardObject.CardElementObject[0];
            }

            // The list is changed on the UI thread, where the RecyclerView reads it.
            final List<CardObject.CardElementObject> list = Arrays.asList(cards);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.clear();
                    adapter.addAll(list);
                }
            });

            Log.v(TAG, "getCards: cursorAdapter = " + adapter.getItemCount());
            // True when at least one card came back; e.g. two cards store true, while null or
            // empty elements store false.
            SaveVariablesUtils.storeHasCc(getActivity(),  cards.length > 0);

        }catch (InterruptedIOException e){
            Log.w(TAG, "getCards: not valid: reason: timeout" );
            // error posts the dialog to the UI thread, since this catch runs on the background
            // thread.
            error(getString(R.string.error_timeout));

        } catch (SessionTokenException e) {
            Log.w(TAG, "getCards: not valid: reason: pin" );

            // Asks for the PIN again with DO_NOT_GO_TO_DASHBOARD set to true. Request code 1 makes
            // onActivityResult reload the list once the PIN is confirmed.
            Intent confirmIntent = new Intent(getActivity(), Pin.class);
            confirmIntent.putExtra("DO_NOT_GO_TO_DASHBOARD", true);
            startActivityForResult(confirmIntent, 1);

        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getCards: not valid: reason: resource not found" );

            // The server's message and error object are shown in a GeneralDialog; the generic
            // PayException branch below does the same.
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                    .show(getActivity().getFragmentManager(), "GeneralDialog");

        }catch (PayException e) {
            Log.w(TAG, "getCards: not valid: reason: default" );

            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                    .show(getActivity().getFragmentManager(), "GeneralDialog");

        } catch (Exception e) {
            // Unexpected failures are only logged, with no dialog shown to the user.
            Log.e(TAG, "getCards: Exception: trying to get cards list", e);
        }
        updateHistory();
    }

    @Background
    public void deleteCard() {
        // Same hand-off as getCards, but with a RemoveCardClosure, so _deleteCard runs through the
        // Background aspect with the progress indicator.
        pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
        background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new RemoveCardClosure(new Object[]{this}));
    }

    // Runs on the background thread, wrapped twice in the progress indicator
    static final void _deleteCard(final CardsFragment fragment) {
        withProgress(fragment, IndeterminateProgress.aspectOf(), new Runnable() {
            @Override
            public void run() {
                withProgress(fragment, IndeterminateProgress.aspectOf(), new Runnable() {
                    @Override
                    public void run() {
                        fragment.removeCard();
                    }
                });
            }
        });
    }

    private void removeCard() {

        Log.d(TAG, "deleteCard");

        // The card's token is the id sent to the server, taken from the position recorded by
        // onDeleteClick.
        String id = cards[position].getToken();

        try {
            MyPtPay.deleteCard(getActivity(), id);

            Log.v(TAG, "deleteCard: card was deleted: " + id);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "deleteCard: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "deleteCard: not valid: reason: pin");

            Intent confirmIntent = new Intent(getActivity(), Pin.class);
            confirmIntent.putExtra("DO_NOT_GO_TO_DASHBOARD", true);
            startActivityForResult(confirmIntent, 24);
            // Returns without reloading. The PIN result with request code 24 reruns deleteCard
            // using the same stored position.
            return;

        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "deleteCard: not valid: reason: resource not found");

            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                    .show(getActivity().getFragmentManager(), "GeneralDialog");

        }catch (PayException e) {
            Log.w(TAG, "deleteCard: not valid: reason: default");

            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                    .show(getActivity().getFragmentManager(), "GeneralDialog");

        } catch (Exception e) {
            Log.e(TAG, "Exception: trying to get cards list", e);
        }

        // Reloads the list after success and after every handled failure except the session case,
        // so the screen shows what the server still holds.
        getCards();
    }

    /**
     * Hands a RefreshHistoryClosure to the RunOnUiThread aspect with this fragment as target, so
     * the empty-view toggle can be requested from loadCards on the background thread.
     */
    @RunOnUiThread
    void updateHistory() {
        pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
        thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                new RefreshHistoryClosure(new Object[]{this}));
    }

    static final void _updateHistory(CardsFragment fragment) {
        fragment.refreshHistory();
    }

    /**
     * Shows the empty view when there is no adapter or it holds no items, and hides it otherwise;
     * e.g. three cards set it GONE, zero set it VISIBLE.
     */
    private void refreshHistory() {
        if (adapter == null) {
            getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else if (adapter.getItemCount() > 0) {
            getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
        } else {
            Log.v(TAG, "updateHistory: cursor = 0");
            getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    @RunOnUiThread
    private void error(String msg) {
        pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
        // The closure state holds the fragment at index 0 and the message at index 1, which
        // ShowErrorClosure reads back.
        thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                new ShowErrorClosure(new Object[]{this, msg}));
    }

    static final void _error(CardsFragment fragment, String msg) {
        fragment.showError(msg);
    }

    private void showError(String msg) {
        // Builds a problem-titled dialog with the given message and a single OK button that has no
        // click listener of its own.
        new MarshmallowAlertDialogBuilder(getActivity())
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create()
                .show();
    }


    /**
     * Records the position before deleteCard starts, because removeCard reads the field later on
     * the background thread; a newer click overwrites it.
     */
    public void onDeleteClick(int position) {
        this.position = position;
        deleteCard();
    }

    public void onValidateClick(int position) {
        // Opens CardValidation with the chosen card serialized to JSON under the extra "JSON"; the
        // position indexes cards in adapter order.
        startActivity(new Intent(getActivity(), CardValidation.class).putExtra("JSON", CardObject.convertCardElementToJson(cards[position])));
    }

}
