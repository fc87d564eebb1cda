/*
 * Fragment that lists the user's cards plus a wallet option and records which one was picked.
 * onAttach keeps the host activity as a FragToActivityInterface, and onViewCreated reads the cards
 * from it to build one row per card under a header. Choosing a card stores it through
 * setCurrentCardElementObject, while choosing the wallet stores null. Both then click the cancel
 * button, which pops the back stack to leave this fragment.
 */
package pt.sapo.android.paysdk.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.utils.CardsImages;
import pt.sapo.android.paysdk.utils.ResourcesUtils;

public class CardsFragment extends Fragment {

	private FragToActivityInterface fragToActivity;
	/**
	 * Kept from onCreateView so populate can inflate the header and rows.
	 */
	private LayoutInflater infalter;
	private LinearLayout cardsContainer;
	private Button cancelButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		infalter = inflater;
		return inflater.inflate(ResourcesUtils.getLayoutID(getActivity(), "fragment_cards"), container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement FragToActivityInterface; otherwise attaching fails with a
			// ClassCastException that names the activity.
			fragToActivity = (FragToActivityInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragToActivityInterface");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		cardsContainer = (LinearLayout) view.findViewWithTag("cards_container");
		cancelButton = (Button) view.findViewWithTag("cards_cancel_button");
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStackImmediate();
			}
		});

		// click over WALLET button
		view.findViewWithTag("walletPT").setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Null clears any selected card when the wallet is chosen.
				fragToActivity.setCurrentCardElementObject(null);
				// Reuses the cancel button's handler to pop back.
				cancelButton.performClick();
			}
		});

		populate();
	}

	private void populate() {
		CardObject cardObj = fragToActivity.getCards();

		// With no card object or no elements, nothing is added beyond the layout's own views.
		if (cardObj != null) {
			CardObject.CardElementObject[] elements = cardObj.getElements();

			if (elements != null && elements.length > 0) {
				// cc header
				TextView title = (TextView) infalter.inflate(ResourcesUtils.getLayoutID(getActivity(), "cards_list_header"), null);
				title.setText(ResourcesUtils.getStringResourceByName(getActivity(), "payment_method_cc"));
				cardsContainer.addView(title);

				for (final CardObject.CardElementObject cardElementObject : elements) {
					// Each row shows the name with the last four digits in brackets, e.g. a card
					// named Visa ending 1234 reads "Visa (1234)", with an icon chosen by card
					// type.
					RelativeLayout row = (RelativeLayout) infalter.inflate(ResourcesUtils.getLayoutID(getActivity(), "cards_list_item"), null);
					((TextView) row.findViewWithTag("text1")).setText(cardElementObject.getName() + " (" + cardElementObject.getLast4() + ")");
					((ImageView) row.findViewWithTag("icon1")).setImageResource(ResourcesUtils.getDrawableID(getActivity(), CardsImages.get(cardElementObject.getType()).getResName()));
					cardsContainer.addView(row);

					setRowClickListener(row, cardElementObject);
				}
			}
		}
	}

	/**
	 * When the user clicks on some row
	 * 
	 * @param row
	 * @param cardElementObject
	 */
	private void setRowClickListener(RelativeLayout row, final CardObject.CardElementObject cardElementObject) {
		// Stores this row's card on the host, then leaves through the cancel button.
		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fragToActivity.setCurrentCardElementObject(cardElementObject);
				cancelButton.performClick();
			}
		});
	}
}
