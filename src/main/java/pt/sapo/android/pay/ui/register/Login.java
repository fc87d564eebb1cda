/*
 * Runs the wallet sign-in screen: it reads an email and password (optionally prefilled from the
 * launching intent), sends them through PTPay.login, and finishes with a result code that tells
 * the caller which path to take next. login() stores the returned LoginObject, session and no-PIN
 * flag in fields, because an unverified device detours through ValidateDevice and onActivityResult
 * must finish the same decision from those saved values. Failures are turned into dialogs by the
 * error and showMessage overloads. Only some result codes close the screen, while LOGIN_DEFAULT
 * and LOGIN_NOK leave it open for another try.
 */
package pt.sapo.android.pay.ui.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.PayConstants;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.lemonogin.LemonoginWebView;
import pt.sapo.android.pay.ui.ValidateDevice;
import pt.sapo.android.pay.ui.topLevel.PayAnonymous;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.PrintMe;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.LoginObject;
import pt.sapo.android.paysdk.jsonobjects.SessionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class Login extends Activity {

    private static final String TAG = Login.class.getSimpleName();

    private EditText email;

    private EditText password;

    private ImageView iv_login;

    private View loginButton;

    private Button payWithoutWalletButton;

    /**
     * Checkout id read from SaveVariablesUtils in onCreate; when it is empty the
     * pay-without-wallet button stays hidden, otherwise it is handed to PayAnonymous.
     */
    private String externalCheckoutId;

    /**
     * Last submitted credentials. onLoginClick resets both to empty before validating, error()
     * uses their emptiness to choose its message, and goBackWithResults copies them into the
     * result intent.
     */
    private String _email = "";
    private String _password = "";

    /**
     * Results of the last login call, kept so onActivityResult can resume the routing after
     * ValidateDevice returns.
     */
    private boolean m_noPin = false;

    private boolean m_deviceVerified = false;

    private SessionObject m_session = null;
    private LoginObject m_loginObject = null;

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.login);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        iv_login = (ImageView) findViewById(R.id.iv_login);
        loginButton = findViewById(R.id.loginButton);
        payWithoutWalletButton = (Button) findViewById(R.id.payWithoutWalletButton);

        externalCheckoutId = SaveVariablesUtils.getExternalCheckoutId(getApplicationContext());
        Log.d(TAG, "------- externalCheckoutId: " + externalCheckoutId);
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        payWithoutWalletButton.setVisibility(TextUtils.isEmpty(externalCheckoutId) ? View.GONE : View.VISIBLE);

        if (PayConstants.envType.isSandbox()) {
            iv_login.setImageResource(R.drawable.sandbox_label_login);
        }

        String oldEmail = getIntent().getStringExtra("user");
        String pwdRegister = getIntent().getStringExtra("pwd");

        if (!TextUtils.isEmpty(oldEmail))
            email.setText(oldEmail);

        if (!TextUtils.isEmpty(pwdRegister))
            password.setText(pwdRegister);

        // Auto-submits only when both "user" and "pwd" extras are non-empty and no "url" extra is
        // present; with a "url" extra the fields are filled but the user must tap login.
        if (!(TextUtils.isEmpty(oldEmail)) && !(TextUtils.isEmpty(pwdRegister)) && (TextUtils.isEmpty(getIntent().getStringExtra("url"))))
            onLoginClick(null);

        // On dev and staging builds only, a long press on the login button returns
        // LemonoginWebView.RESULT_CODE with the launching intent and skips authentication.
        if (PayConstants.envType.isDev() || PayConstants.envType.isStg()) {
            loginButton.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    setResult(LemonoginWebView.RESULT_CODE, getIntent());
                    finish();
                    return true;
                }
            });

        }

    }

    /**
     * Endless ping-pong pulse on the android.R.id.icon view: each animation's end listener starts
     * the other one, so the loop never stops on its own.
     */
    private void zoomAnimation() {
        final Animation zoom_out = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        final Animation zoom_in = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoom_out.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                findViewById(android.R.id.icon).startAnimation(zoom_in);
            }
        });

        zoom_in.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                findViewById(android.R.id.icon).startAnimation(zoom_out);
            }
        });

        findViewById(android.R.id.icon).startAnimation(zoom_in);
    }

    /**
     * Hands registration back to the caller by finishing with LOGIN_REGISTER and the launching
     * intent, so its extras travel back unchanged.
     */
    public void onRegisterClick(View v)
    {
        setResult(PayConstants.Activity.LOGIN_REGISTER, getIntent());
        finish();
    }

    /**
     * Opens PayAnonymous on top of this screen without finishing it, forwarding the external
     * checkout id under the key that activity reads.
     */
    public void onPayAnonimous(View v) {
        Intent intent = new Intent(this, PayAnonymous.class);
        intent.putExtra("INTENT.EXTERNAL_CHECKOUT_ID", externalCheckoutId);
        startActivity(intent);
    }

    public void onLoginClick(View v) {
        _email = "";
        _password = "";

        if(TextUtils.isEmpty(email.getEditableText().toString()))
        {
            error();
        }
        else
        {
            _email = email.getEditableText().toString().toLowerCase();
            if(TextUtils.isEmpty(password.getEditableText().toString()))
            {
                error();
            }
            else {
                _password = password.getEditableText().toString();
                login();
            }
        }
    }

    public void onPwdRecoveryClick(View v){
        setResult(PayConstants.Activity.LOGIN_PWD_RECOVERY, getIntent());
        finish();
    }

    /**
     * Performs the network login and routes the outcome. Checks run in a fixed order: device
     * verification first, then the no-PIN flag, then the stored change-PIN flag, then whether a
     * session exists, then whether the account has several wallets. The first match picks the
     * result code.
     */
    @Background
    void login() {

        LoginObject loginObject;

        try {

            loginObject = PTPay.login(this, _email, _password);
            // Saved to fields as well as locals because the device-validation detour returns here
            // through onActivityResult, which reads only the fields.
            m_loginObject = loginObject;

            Log.d(TAG, PrintMe.print(getApplicationContext(), loginObject));

            SessionObject m_temp_session = loginObject.getSession();
            m_session = loginObject.getSession();

            boolean m_temp_noPin = loginObject.isNopin();
            m_noPin = loginObject.isNopin();

            if (m_session != null) {

                boolean m_temp_deviceVerified = loginObject.getSession().getConfig().isDeviceVerified();
                m_deviceVerified = loginObject.getSession().getConfig().isDeviceVerified();

                // For an unverified device the stored token and user name are wiped before
                // ValidateDevice starts. onActivityResult writes them back only if validation
                // returns RESULT_OK, so a cancelled validation leaves no stored credentials.
                if (!m_temp_deviceVerified) {

                    SharedPreferencesManager.storeAuthToken(getApplicationContext(), null);
                    SharedPreferencesManager.storeUserName(getApplicationContext(), null);

                    Intent intent = new Intent(this, ValidateDevice.class);
                    startActivityForResult(intent, PayConstants.REQUEST_CODE.VALIDATE_DEVICE);
                    return;
                }
            }

            Log.v(TAG, "login: saving auth and user id and user name");

            PayApp.INSTANCE.clearSessionTokenVariables();

            if (m_temp_noPin) {
                goBackWithResults(PayConstants.Activity.LOGIN_OK_NO_PIN);
            } else {
                // m_temp_session may be null on this path; in that case the getConfig call throws,
                // and the NullPointerException handler below reports LOGIN_NOK.
                if (SaveVariablesUtils.getChangePinValue(this)) {
                    PayApp.INSTANCE.setConfigObject(this, false, m_temp_session.getConfig());
                    goBackWithResults(PayConstants.Activity.LOGIN_OK_CHANGE_PIN);

                } else {
                    if (m_temp_session == null) {
                        goBackWithResults(PayConstants.Activity.LOGIN_OK);
                    } else {
                        PayApp.INSTANCE.setConfigObject(this, false, m_temp_session.getConfig());

                        // hasMultiWallets is read after setConfigObject, so it reflects the config
                        // just received from this login.
                        if (PayApp.INSTANCE.hasMultiWallets()) {
                            goBackWithResults(PayConstants.Activity.LOGIN_OK_WITH_PIN_WITH_MULTI_WALLETS);
                        } else {
                            // An analytics failure is logged and ignored so it cannot block a
                            // successful login.
                            try {
                                SapoAnalytics.getInstance(this).setNewSession();
                            } catch (Exception e) {
                                Log.w(TAG, "login: can't start an analytics session.");
                                e.printStackTrace();
                            }
                            goBackWithResults(PayConstants.Activity.LOGIN_OK_WITH_PIN);
                        }

                    }
                }
            }

        } catch (InterruptedIOException e) {
            Log.w(TAG, "login: not valid: reason: timeout");
            e.printStackTrace();
            errorTimeout();

        } catch (BusErrorException e) {
            Log.w(TAG, "login: not valid: reason: token");
            e.printStackTrace();
            busErrorDialog();

        } catch (PayException e) {
            Log.w(TAG, "login: not valid: reason: default");
            e.printStackTrace();
            error(PayConstants.Activity.LOGIN_NOK, e.getErrorObj());

        } catch (IOException e) {
            Log.e(TAG, "login: IOException ", e);
            e.printStackTrace();
            // Distinguishes a generic failure from being offline: with a connection the generic
            // dialog keeps the screen open, without one the no-connection dialog finishes the
            // screen with LOGIN_NOK.
            if (NetworkUtilities.checkNetworkConnection(this))
                error(PayConstants.Activity.LOGIN_NOK);
            else
                errorNoConnection();

        } catch (NullPointerException e) {
            Log.e(TAG, "login: NullPointerException ", e);
            e.printStackTrace();
            error(PayConstants.Activity.LOGIN_NOK);

        } catch (Exception e) {
            Log.e(TAG, "login: Exception ", e);
            e.printStackTrace();
            error(PayConstants.Activity.LOGIN_NOK);
        }
    }

    @RunOnUiThread
    private void busErrorDialog() {
        PayUtilsDialog.busErrorDialog(this).show();
    }

    /**
     * Chooses the message from the stored credentials. With both email and password set, an empty
     * stored auth token shows "operation denied" and a present token shows "wait". Otherwise the
     * authentication-failure text shows with LOGIN_DEFAULT, which keeps the screen open.
     */
    @RunOnUiThread
    private void error() {
        if (!TextUtils.isEmpty(_email) && !TextUtils.isEmpty(_password))
            if (TextUtils.isEmpty(SharedPreferencesManager.getAuthToken(this)))
                showMessage(R.string.login_problem_operation_denied, PayConstants.Activity.LOGIN_NOK);
            else
                showMessage(R.string.system_failure_wait, PayConstants.Activity.LOGIN_NOK);
        else
            showMessage(R.string.authentication_failure, PayConstants.Activity.LOGIN_DEFAULT);
    }

    private void error(int code) {
        error(code, null);
    }

    @RunOnUiThread
    private void error(int code, ErrorObject errorObj) {
        if (errorObj == null) {
            showMessage(R.string.system_failure_wait, PayConstants.Activity.LOGIN_NOK);

        } else if (errorObj.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            showMessage(R.string.system_failure_wait, code, errorObj);

        } else if (errorObj.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            showMessage(R.string.authentication_failure, code, errorObj);

        } else if (errorObj.getCode() == 20014) {
            showMessage(R.string.error_20014, code, errorObj);

        } else {
            showMessage(R.string.system_failure_wait, PayConstants.Activity.LOGIN_NOK, errorObj);
        }
    }

    @RunOnUiThread
    private void errorTimeout() {
        showMessage(R.string.error_timeout, PayConstants.Activity.LOGIN_NOK);
    }

    /**
     * Unlike showMessage, this dialog's OK button finishes the activity, returning LOGIN_NOK to
     * the caller.
     */
    @RunOnUiThread
    private void errorNoConnection() {
        new MarshmallowAlertDialogBuilder(Login.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.no_connection_2)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBackWithResults(PayConstants.Activity.LOGIN_NOK);
                    }
                })
                .create()
                .show();
    }

    private void showMessage(int message, int code) {
        showMessage(message, code, null);
    }

    /**
     * A null error gives a plain titled dialog in the light Material alert theme; otherwise
     * PayUtilsDialog.generalDialog builds it from the ErrorObject. resultCode is final because the
     * click listener captures it.
     */
    private void showMessage(final int message, final int resultCode, ErrorObject error) {

        AlertDialog.Builder b;
        if (error == null) {
            b = new MarshmallowAlertDialogBuilder(Login.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(message);
        } else {
            b = PayUtilsDialog.generalDialog(Login.this, message, error);
        }

        b.setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Log.d(TAG, "showMessage(): resultCode: " + resultCode);

                                // LOGIN_DEFAULT and LOGIN_NOK only dismiss the dialog and keep the login screen open
                                if (resultCode == PayConstants.Activity.LOGIN_DEFAULT || resultCode == PayConstants.Activity.LOGIN_NOK) {

                                } else {
                                    goBackWithResults(resultCode);
                                }
                            }
                        }
                );
        b.create().show();
    }

    @RunOnUiThread
    protected void goBackWithResults(int resultCode) {

        Intent resultIntent = getIntent();

        Log.d(TAG, "goBackWithResults(): resultCode: " + resultCode);

        resultIntent.putExtra("user", _email);

        // The typed password is added only for the no-PIN and change-PIN outcomes; for other codes
        // only an incoming "pwd" extra can remain.
        if (resultCode == PayConstants.Activity.LOGIN_OK_NO_PIN || resultCode == PayConstants.Activity.LOGIN_OK_CHANGE_PIN) {
            resultIntent.putExtra("pwd", _password);
        }

        setResult(resultCode, resultIntent);
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

        if (resultCode == RESULT_OK && requestCode == PayConstants.REQUEST_CODE.VALIDATE_DEVICE) {

            Log.v(TAG, "onActivityResult: VALIDATE_DEVICE");

            // Restores the credentials that login() erased before the detour. m_loginObject must
            // still hold the login response, since getKey and getName are read from it here.
            SharedPreferencesManager.storeAuthToken(getApplicationContext(), m_loginObject.getKey());
            SharedPreferencesManager.storeUserName(getApplicationContext(), m_loginObject.getName());

            try {

                // Repeats login()'s routing from the saved fields. This change-PIN branch does not
                // call setConfigObject, and this path does not call clearSessionTokenVariables as
                // login() does.
                if (m_noPin) {
                    goBackWithResults(PayConstants.Activity.LOGIN_OK_NO_PIN);
                } else {
                    if (SaveVariablesUtils.getChangePinValue(this)) {
                        goBackWithResults(PayConstants.Activity.LOGIN_OK_CHANGE_PIN);

                    } else {
                        if (m_session == null) {
                            goBackWithResults(PayConstants.Activity.LOGIN_OK);
                        } else {
                            PayApp.INSTANCE.setConfigObject(this, false, m_session.getConfig());

                            if (PayApp.INSTANCE.hasMultiWallets()) {
                                goBackWithResults(PayConstants.Activity.LOGIN_OK_WITH_PIN_WITH_MULTI_WALLETS);
                            } else {
                                try {
                                    SapoAnalytics.getInstance(this).setNewSession();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.w(TAG, "login: can't start an analytics session.");
                                }
                                goBackWithResults(PayConstants.Activity.LOGIN_OK_WITH_PIN);
                            }
                        }
                    }
                }

            } catch (NullPointerException e) {
                Log.e(TAG, "login: NullPointerException ", e);
                e.printStackTrace();
                error(PayConstants.Activity.LOGIN_NOK);

            } catch (Exception e) {
                Log.e(TAG, "login: Exception ", e);
                e.printStackTrace();
                error(PayConstants.Activity.LOGIN_NOK);
            }

        }
    }
}
