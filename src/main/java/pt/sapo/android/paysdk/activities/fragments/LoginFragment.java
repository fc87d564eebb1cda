package pt.sapo.android.paysdk.activities.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import pt.sapo.android.paysdk.connectivity.Connection;
import pt.sapo.android.paysdk.jsonobjects.LoginObject;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

/**
 * A class, similar to a <code>activity</code>, which contains all the logic of the
 * activity when the user needs to login.
 * 
 */
public class LoginFragment extends Fragment {

	/** A handler, used for receive the login response from the fragment. */
	private FragmentHandler handler;
	/** A reference of the object for communicate with the parent activity. */
	private FragToActivityInterface fragToActivity;
	/** A handler, used to receive the user's email input. */
	private EditText emailEditText;
	/** A handler, used to receive the user password */
	private EditText passwordEditText;
	/** A handler, used to get the ui's perform request button. */
	private Button loginButton;
	/** A handler, used for open the wallet website. */
	private Button registerButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is looked up by name at run time, so a "fragment_login" layout must exist in
		// the host app's package for inflation to succeed.
		return inflater.inflate(getResources().getIdentifier("fragment_login", "layout", getActivity().getPackageName()), container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement FragToActivityInterface. If it does not, the cast
			// error is rethrown with a message naming the activity.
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Views are found by tag, not by id. The layout must carry these four tags, or the
		// listener setup below fails on a null view.
		emailEditText = (EditText) getView().findViewWithTag("email");
		passwordEditText = (EditText) getView().findViewWithTag("password");
		loginButton = (Button) getView().findViewWithTag("loginButton");
		registerButton = (Button) getView().findViewWithTag("registerButton");
		
		setHandler();
		setButtonListeners();
	}

	/**
	 * Set the listener for the ui button to perform the login.
	 */
	private void setButtonListeners() {
		
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canDoLogin()) {
					// The email is lowercased and trimmed, but the password is only trimmed, so
					// its case is sent unchanged.
					fragToActivity.doLogin(emailEditText.getText().toString()
							.toLowerCase().trim(), passwordEditText.getText()
							.toString().trim(), handler);
				}
			}
		});
		
		registerButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This passes false as the last argument, while the no-PIN redirect after login
				// passes true.
				fragToActivity.goToWebsite(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_problem_title"), ResourcesUtils.getStringResourceByName(getActivity(), "dialog_redirect_to_site"), ResourcesUtils.getStringResourceByName(getActivity(), "wallet_site"), false);
			}
		});
	}

	/**
	 * Verify if the authenticating can be done. Checks if the email and
	 * password are not empty, and if the user is connected to the internet.
	 * In the case of the email or password being empty, or no connection,
	 * the function will also display a warning message.
	 * 
	 * @return an boolean, true if the login can be done, false otherwise.
	 */
	private boolean canDoLogin() {
		// Checks run in order, and only the first failing one shows a dialog. An empty email and
		// an empty password give the same message.
		boolean toReturn = false;
		if (TextUtils.isEmpty(emailEditText.getText().toString())) {
			fragToActivity.showDialog(
					ResourcesUtils.getStringResourceByName(getActivity(),
							"dialog_problem_title"),
					ResourcesUtils.getStringResourceByName(getActivity(),
							"authentication_failure"));
		} else if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
			fragToActivity.showDialog(
					ResourcesUtils.getStringResourceByName(getActivity(),
							"dialog_problem_title"),
					ResourcesUtils.getStringResourceByName(getActivity(),
							"authentication_failure"));
		} else {
			
			// Connectivity is checked only once both fields are non-empty.
			if (!Connection.isConnected(getActivity())) {
				fragToActivity.showDialog(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_problem_title"),
						ResourcesUtils.getStringResourceByName(getActivity(), "no_connection_2"));
				return toReturn;
			}
			toReturn = true;
			
		}
		return toReturn;
	}

	/**
	 * Initialize the {@linkplain LoginFragment#handler} handler. This is
	 * responsible for handling returns and errors from the API. If an error is
	 * reported, it show an warning message, and if the login is sucessfull, and
	 * the user has a pin, the activity will switch to the transaction fragment.
	 */
	private void setHandler() {
		handler = new FragmentHandler() {
			@Override
			public void onSuccess(Object object) {
				// A null response is treated like a missing session key and shown as an operation
				// denial.
				LoginObject loginObj = (LoginObject) object;
				if (loginObj == null
						|| TextUtils.isEmpty(loginObj.getSession().getKey())) {
					fragToActivity.showDialog(
							ResourcesUtils.getStringResourceByName(getActivity(), "dialog_problem_title"),
					ResourcesUtils.getStringResourceByName(getActivity(), "login_problem_operation_denied"));
				} else {
					// The fields are cleared only when a session key is present, so a denied login
					// keeps what the user typed.
					emailEditText.getText().clear();
					passwordEditText.getText().clear();
					
					if (loginObj.isNopin()) {
						
						// user doesn't have pin
						SharedPreferencesManager.storeAuthToken(null, "");						
						fragToActivity.goToWebsite(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_title_set_pin"), ResourcesUtils.getStringResourceByName(getActivity(), "dialog_redirect_to_site"), ResourcesUtils.getStringResourceByName(getActivity(), "wallet_site"), true);
						
					} else {
						// A user who already has a PIN goes straight to the transaction screen.
						fragToActivity.setTransactionFragment();
					}
				
				}
			}

			@Override
			public void onError(int errorCode) {
				// Every error code gets the same authentication-failure message, and the code
				// itself is not used.
				fragToActivity.showDialog(ResourcesUtils.getStringResourceByName(getActivity(),"dialog_problem_title"), ResourcesUtils.getStringResourceByName(getActivity(),"authentication_failure"));
			}
		};
	}
}
