/*
 * Collects a PIN on screen and sends it to the host activity to be checked. onViewCreated finds
 * the views by tag; onResume wires the logout button, builds the pin box array, shows the prompt
 * and clears any earlier input. buttonPress then grows or shrinks the pin buffer and redraws the
 * boxes. When the buffer fills every box, checkPin sends it through FragToActivityInterface. The
 * reply handler then either opens the transaction screen, lets the user retry, or sends them back
 * to login.
 */
package pt.sapo.android.paysdk.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

public class PinFragment extends Fragment {
	
	private static final String TAG = PinFragment.class.getSimpleName();
	
	private TextView tv_message_1;
	private TextView tv_message_2;
	private TextView tv_name;
	private ImageView iv_message;
	private View fl_message;
	private ImageView pin1;
	private ImageView pin2;
	private ImageView pin3;
	private ImageView pin4;
	
	private Button logoutButton;

	private FragToActivityInterface fragToActivity;

	/**
	 * Built in onResume, so its length of four sets the PIN length, and buttonPress must not be
	 * called before onResume has run.
	 */
	ImageView[] pinBoxes;
	/**
	 * Digits typed so far; it never holds more characters than there are pin boxes.
	 */
	StringBuffer pin = new StringBuffer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(getResources().getIdentifier("fragment_pin","layout", getActivity().getPackageName()),
				container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			fragToActivity = (FragToActivityInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragToActivityInterface");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		logoutButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// Passing true asks the activity for a fresh login; the forced re-login after
				// failed tries passes false.
				fragToActivity.askForLogin(true);			
			}
		});
		
		
		pinBoxes = new ImageView[] { pin1, pin2, pin3, pin4 };

		setUserName();
		
		showMessage(
				ResourcesUtils.getStringResourceID(getActivity(), "pin_insert"),
				ResourcesUtils.getColorID(getActivity(), "colour_38"), 
						ResourcesUtils.getDrawableID(getActivity(), "lock_icon"));

		// Clearing on every resume means that coming back to this screen, even after a successful
		// check, always starts from an empty PIN.
		pin.setLength(0);// Limpar Pin por precaução
		showPIN();
		
	}
	
	

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pin1 = (ImageView) view.findViewWithTag("pin1");
		pin2 = (ImageView) view.findViewWithTag("pin2");
		pin3 = (ImageView) view.findViewWithTag("pin3");
		pin4 = (ImageView) view.findViewWithTag("pin4");
		iv_message = (ImageView) view.findViewWithTag("iv_message");
		fl_message = view.findViewWithTag("fl_message");
		tv_message_1 = (TextView) view.findViewWithTag("tv_message_1");
		tv_message_2 = (TextView) view.findViewWithTag("tv_message_2");
		tv_name = (TextView) view.findViewWithTag("tv_name");
		logoutButton = (Button) view.findViewWithTag("logout");
	}

	private void setUserName() {
		
		String name = SharedPreferencesManager.getUserName(getActivity());
		
		if (TextUtils.isEmpty(name)) {
			tv_name.setText(ResourcesUtils.getStringResourceByName(getActivity(), "no_name_default"));			
		} else {
			tv_name.setText(getString(ResourcesUtils.getStringResourceID(getActivity(), "hello_user"), name));
		}
		
	}

	/**
	 * Arguments are resource ids; a negative colour leaves the background as it is, and a negative
	 * icon hides the image.
	 */
	private void showMessage(int text, int colour, int lock) {
		tv_message_1.setText(text);
		if (colour >= 0) {
			fl_message.setBackgroundColor(getResources().getColor(colour));
		}
		if (lock >= 0) {
			iv_message.setImageResource(lock);
			iv_message.setVisibility(View.VISIBLE);
		} else {
			iv_message.setVisibility(View.GONE);
		}
		// Any second message line from an earlier state is always hidden.
		tv_message_2.setVisibility(View.GONE);
	}

	/**
	 * Takes the key value from the button text, or from the view tag when the text is empty or the
	 * view is an image, for example a delete image tagged "pinDelete".
	 */
	public void buttonPress(View v) {
		String value = null;
		if (v instanceof Button) {
			value = "" + ((Button) v).getText();
		}
		if (TextUtils.isEmpty(value)) {
			if (v instanceof Button) {
				value = (String) ((Button) v).getTag();
			} else {
				value = (String) ((ImageView) v).getTag();
			}
		}
		buttonPress(value);
	}

	/**
	 * Example: with "12" entered, "3" gives "123" and three filled boxes; "pinDelete" on "123"
	 * gives "12"; a fifth digit on a full PIN is ignored.
	 */
	public void buttonPress(String value) {
		if ("pinDelete".equals(value)) {
			if (pin.length() > 0) {
				pin.deleteCharAt(pin.length() - 1);
			}
		} else if (pin.length() < pinBoxes.length) {
			pin.append(value);
		} else {
			// Returning here skips both the redraw and a second submission of the same full PIN.
			return;
		}
		showPIN();

		// Reaching four digits submits at once, with no confirm key.
		if (pin.length() == pinBoxes.length) {
			checkPin();
		}
	}
	
	
	
	private void showPIN() {

		for (int i = 0; i < pinBoxes.length; i++) {
			// Boxes below the current length show the filled ball drawable; the rest are made
			// transparent.
			pinBoxes[i].setImageResource((i < pin.length()) ? ResourcesUtils.getDrawableID(getActivity(), "pin_ball") : android.R.color.transparent);
		}
	}

	@SuppressLint("NewApi")
	private void checkPin() {
		
		// The buffer stays full while the request is pending, so further digits are ignored until
		// the reply clears it.
		fragToActivity.sendPin(pin.toString(), new FragmentHandler() {

			@Override
			public void onSuccess(Object object) {
				showMessage(ResourcesUtils.getStringResourceID(getActivity(), "pin_correct"), 
						ResourcesUtils.getColorID(getActivity(), "colour_41"), 
						ResourcesUtils.getDrawableID(getActivity(), "lock_icon_unlock"));
				fragToActivity.setTransactionFragment();
			}

			@Override
			public void onError(int errorCode) {
				
				// A wrong PIN that still leaves tries: the buffer is emptied so the user can type
				// the PIN again.
				if (errorCode == PayConstants.JSON.INVALID_PIN_CODE) {
					// wrong pin, let the user try again
					showMessage(ResourcesUtils.getStringResourceID(getActivity(), "pin_wrong"), 
							ResourcesUtils.getColorID(getActivity(), "colour_40"), 
							ResourcesUtils.getDrawableID(getActivity(), "lock_icon"));
					fl_message.setBackgroundColor(getResources().getColor(ResourcesUtils.getColorID(getActivity(), "colour_40")));
					pin.setLength(0);
					showPIN();
				} else if (errorCode == PayConstants.JSON.FORCE_LOGIN) {
					// no pin tries left, the user must log in again
					fragToActivity.showDialog(ResourcesUtils.getStringResourceByName(getActivity(), "pin_wrong"), ResourcesUtils.getStringResourceByName(getActivity(), "pin_wrong_tries_end"));
					// Passing false lets the activity tell this forced login apart from a logout
					// chosen by the user.
					fragToActivity.askForLogin(false);
				} else {
					// generic error
					fragToActivity.showGenericErrorDialog();
					// Other errors also clear the input, so the same PIN is not left on screen
					// after the error.
					pin.setLength(0);
					showPIN();
				}
			}
		});
	}
	
	

}
