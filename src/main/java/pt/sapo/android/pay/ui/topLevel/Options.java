/*
 * Runs a settings screen: the activity hosts one OptionsFragment, forwards its View-taking click
 * handlers to it, and blocks several of them while a registration or email error flag is set. The
 * fragment fills its rows according to the saved mode and saves each toggle through
 * SaveVariablesUtils. It also runs three network operations (load shops, save the device name,
 * refresh the config); these carry the @Background annotation and report problems through dialog
 * helpers annotated @RunOnUiThread. Activity results come back through Options.onActivityResult,
 * which refreshes the wallet row, retries a pending operation, and always updates the
 * device-verified indicator.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InterruptedIOException;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.MultiWallets;
import pt.sapo.android.pay.ui.MyWebView;
import pt.sapo.android.pay.ui.ValidateDevice;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayAnalyticsFacade;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.ShopsObject;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.ConfigObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.android.pay.ui.About;
import pt.sapo.mobile.android.sapokit.about.AboutCommons;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class Options extends TopLevelActivity implements TopLevelActivity.DrawerListener {

    private static boolean userHasBeenWarnedToSelectExternalDevice;
    private OptionsFragment optionsFragment;
    /**
     * Static, so every Options instance shares it; onCreate sets it from the
     * REQUEST_MERCHANT_TO_SELECT_EXTERNAL_DEVICE extra, defaulting to false.
     */
    private static boolean fromPaymentToSelectExternalDevice;

    /**
     * Static so the nested OptionsFragment can use the same tag in its log calls.
     */
    private static String TAG = Options.class.getSimpleName();

    @Timestamp
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View root = findViewById(R.id.drawer_layout);


        fromPaymentToSelectExternalDevice = getIntent().getBooleanExtra("REQUEST_MERCHANT_TO_SELECT_EXTERNAL_DEVICE", false);

        // The fragment is created on the first global layout pass of the drawer layout, not
        // directly in onCreate, so optionsFragment stays null until that pass has run.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Removing the listener makes it fire once; otherwise every later layout pass
                // would replace the fragment with a new, empty instance.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                optionsFragment = new OptionsFragment();
                // commit() is asynchronous, so the fragment's views exist only after the
                // transaction runs, not when this callback returns.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, optionsFragment).commit();
            }
        });

        SmoothActionBarDrawerToggle drawerToggle = getDrawerToggle();
        // Registering as drawer listener is what makes OnDrawerSlideCallback below get called.
        drawerToggle.registerListener(this);
    }

    /**
     * Always returns false, so onBackPressed always falls through to super and
     * OnDrawerSlideCallback never closes the drawer.
     */
    private boolean showNoDevicePopup() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        // Guards the case where a result arrives before the deferred fragment creation in onCreate
        // has run.
        if(optionsFragment == null){
            return;
        }
        // Code 46 comes from onWalletClick's MultiWallets launch; the wallet label is reloaded
        // whatever the result code is, and setWallet also refreshes the shop label.
        if(requestCode == 46){
            optionsFragment.setWallet();
        }else if(resultCode == RESULT_OK){
            if(!TextUtils.isEmpty(optionsFragment.deviceName)){
                optionsFragment.saveName();
            }else{
                optionsFragment.getShops();
            }
        }
        // Runs for every result, including returns from ValidateDevice, so the green indicator
        // shows the current verification state.
        optionsFragment.checkIfDeviceIsVerified();
    }

    @Override
    public void onBackPressed() {
        if(!showNoDevicePopup()){
            super.onBackPressed();
        }
    }



    /**
     * These handlers take a View, the shape android:onClick needs, and simply delegate to the
     * fragment.
     */
    public void onSoundClick(View v){optionsFragment.onSoundClick();}
    public void onLogoutClick(View v){optionsFragment.onLogoutClick();}
    /**
     * Asks for confirmation first; only the positive button reaches the fragment, which clears the
     * session and restarts the app flow.
     */
    public void onPinChangeClick(View v){
        AlertDialog.Builder b = PayUtilsDialog.pinChangeDialog(this);
        b.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                optionsFragment.onPinChangeClick();
            }
        });
        b.setNegativeButton(R.string.dialog_no, null);
        b.create().show();
    }
    public void onAboutClick(View v){optionsFragment.onAboutClick();}
    public void onTermsClick(View v){optionsFragment.onTermsClick();}
    public void onCommissionClick(View v){optionsFragment.onCommissionClick();}
    public void onBootClick(View v){optionsFragment.onBootClick();}




    /**
     * The incomplete-registration flag is checked before the email flag, so when both are set only
     * the incomplete-registration message is shown; the fragment runs only when neither is set.
     */
    public void onNifClick(View v){

        if(PayConstants.incompleteRegistrationError){
            error(R.string.incomplete_registration_error);
        }else if(PayConstants.emailNotValidError){
            error(R.string.email_not_valid_error);
        }else{
            optionsFragment.onNifClick(tracker);
        }

    }
    public void onDeviceNameClick(View v){
        if(PayConstants.incompleteRegistrationError){
            error(R.string.incomplete_registration_error);
        }else if(PayConstants.emailNotValidError){
            error(R.string.email_not_valid_error);
        }else{
            optionsFragment.onDeviceNameClick();
        }
    }

    /**
     * Launched from the activity with request code 46 so that onActivityResult can recognise the
     * return and refresh the wallet name.
     */
    public void onWalletClick(View v){
        Log.v(TAG, "onWalletClick");
        if(PayConstants.incompleteRegistrationError){
            error(R.string.incomplete_registration_error);
        }else if(PayConstants.emailNotValidError){
            error(R.string.email_not_valid_error);
        }else{
            startActivityForResult(new Intent(this, MultiWallets.class), 46);
        }
    }

    public void onShopNameClick(View v){
        if(PayConstants.incompleteRegistrationError){
            error(R.string.incomplete_registration_error);
        }else if(PayConstants.emailNotValidError){
            error(R.string.email_not_valid_error);
        }else{
            optionsFragment.onShopNameClick();
        }
    }
    public void onRefreshClick(View v){optionsFragment.onRefreshClick();}
    public void onFeedbackClick(View v){optionsFragment.onFeedbackClick();}
    public void onValidateDeviceClick(View v){
        if(PayConstants.incompleteRegistrationError){
            error(R.string.incomplete_registration_error);
        }else if(PayConstants.emailNotValidError){
            error(R.string.email_not_valid_error);
        }else{
            optionsFragment.onValidateDeviceClick();
        }
   }

    /**
     * Activity-level dialog that takes a string resource; the fragment has its own String-based
     * error helper.
     */
    @RunOnUiThread
    private void error(final int msg){
        // show a dialog
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create()
                .show();

    }

    @Override
    public void OnDrawerSlideCallback(DrawerLayout drawerView) {
        // Because showNoDevicePopup returns false, this branch is never taken and the drawer
        // slides freely.
        if(showNoDevicePopup()){
            drawerView.closeDrawer(Gravity.LEFT);
        }
    }



    /**
     * Static nested fragment with a public no-argument constructor, which the framework needs to
     * recreate fragments. Its package-private fields are read by the enclosing activity.
     */
    public static class OptionsFragment extends Fragment {
        private CheckBox cb_nif, boot;
        private TextView tv_device_name, tv_shop_name, tv_wallet_name;
        /**
         * Holds a new device name between the dialog's OK and a successful save; saveName sets it
         * back to null on success, so a non-empty value means a save is still pending.
         */
        String deviceName;
        /**
         * Last shop list with at least one entry; showShopList and the automatic first-shop choice
         * both index into its elements.
         */
        ShopsObject shops;
        private View ll_feedback, ll_pin;
        private TextView tv_logout, tv_wallet_name_title;
        private CheckBox sound;

        public OptionsFragment(){}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Only the feedback row is looked up here, because onActivityCreated attaches its
            // long-click listener; the other views are looked up there through getView().
            View v = inflater.inflate(R.layout.options, container, false);
            ll_feedback = v.findViewById(R.id.ll_feedback);

            return v;
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Log.d(TAG, "onCreate:");

            cb_nif = ((CheckBox) getView().findViewById(R.id.cb_nif));
            boot = ((CheckBox) getView().findViewById(R.id.cb_boot));
            // The sound checkbox uses the platform toggle id, not an app id.
            sound = ((CheckBox) getView().findViewById(android.R.id.toggle));
            tv_logout = ((TextView) getView().findViewById(R.id.tv_logout));
            ll_pin =  getView().findViewById(R.id.ll_pin);
            tv_device_name = (TextView) getView().findViewById(R.id.tv_device_name);
            tv_wallet_name_title = (TextView) getView().findViewById(R.id.tv_wallet_name_title);
            tv_wallet_name = (TextView) getView().findViewById(R.id.tv_wallet_name);
            tv_shop_name = (TextView) getView().findViewById(R.id.tv_shop_name);

            // Sets the verification indicator as soon as the views are bound.
            checkIfDeviceIsVerified();



            // Hidden by default; only the TPA branch below shows it again.
            tv_wallet_name_title.setVisibility(View.GONE);

			/*
			 * tpa mode
			 */
            if(SaveVariablesUtils.getModeValue(getActivity()) == Modes.USER_MERCHANT_TPA_MODE){
                // TPA mode: the wallet name goes into the title row and the shop name into text1,
                // which is hidden when no shop name is saved. The user-name block further down
                // skips TPA mode, so text1 keeps the shop name.
                Log.v(TAG, "onActivityCreated: tpa mode");

                tv_wallet_name_title.setText( SaveVariablesUtils.getWalletName(getActivity()) );

                final String shopName = SaveVariablesUtils.getShopName(getActivity());
                ((TextView) getView().findViewById(android.R.id.text1)).setText(shopName);
                getView().findViewById(android.R.id.text1).setVisibility(TextUtils.isEmpty(shopName) ? View.GONE : View.VISIBLE);

                tv_logout.setText(R.string.d_logoutTpa);
                ll_pin.setVisibility(View.GONE);

                getView().findViewById(R.id.ll_boot).setVisibility(View.GONE);
                // The boot row is hidden here, but the checkbox still reflects the saved value so
                // onBootClick toggles from the correct state.
                boot.setChecked(SaveVariablesUtils.getBootValue(getActivity()));

                getView().findViewById(R.id.ll_nif).setVisibility(View.GONE);
                getView().findViewById(R.id.ll_refresh).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.ll_validate_device).setVisibility(View.GONE);
                tv_wallet_name_title.setVisibility(View.VISIBLE);

                getView().findViewById(R.id.ll_device).setVisibility(View.GONE);
                getView().findViewById(R.id.v_device).setVisibility(View.GONE);

            }
            else{
			/*
			 * merchant mode
			 */ if((SaveVariablesUtils.getModeValue(getActivity()) == Modes.USER_MERCHANT_NO_TPA_MODE)){
                // Merchant mode without TPA shows the boot, wallet, shop and device-name rows. For
                // any other mode neither branch runs and the layout's default visibility stays.
                Log.v(TAG, "onActivityCreated: merchant");
                getView().findViewById(R.id.ll_boot).setVisibility(View.VISIBLE);
                boot.setChecked(SaveVariablesUtils.getBootValue(getActivity()));
                getView().findViewById(R.id.ll_wallet_name).setVisibility(View.VISIBLE);
                setWallet();
                getView().findViewById(R.id.ll_shop_name).setVisibility(View.VISIBLE);
                // When no shop is saved, setShopTextView shows the placeholder and starts a silent
                // shop fetch that picks the first shop.
                setShopTextView();
                getView().findViewById(R.id.ll_device_name).setVisibility(View.VISIBLE);
                tv_device_name.setText(SharedPreferencesManager.getDeviceName(getActivity()));
                getView().findViewById(R.id.ll_refresh).setVisibility(View.GONE);
            }
            }

            // The initial checked states are set before the change listeners are attached below,
            // so restoring them does not write preferences again or send an analytics event.
            cb_nif.setChecked( SaveVariablesUtils.getShareNifAndName(getActivity()));
            sound.setChecked( SaveVariablesUtils.getSounds(getActivity()));


            // title
            final TextView tv_name = (TextView) getView().findViewById(android.R.id.text1);
            final String name = SaveVariablesUtils.getUserName(getActivity());
            // Skipped in TPA mode so the shop name placed in text1 above is not overwritten by the
            // user name.
            if(!TextUtils.isEmpty(name) && (SaveVariablesUtils.getModeValue(getActivity()) != Modes.USER_MERCHANT_TPA_MODE)){

                tv_name.setText( name);
            }

            // subtitle
            final TextView tv_email = (TextView) getView().findViewById(android.R.id.text2);
            final String email = SaveVariablesUtils.getUserEmail(getActivity());
            if(!TextUtils.isEmpty(email)){
                tv_email.setText(email);
            }

            // listeners
            sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SaveVariablesUtils.storeSounds(getActivity(), isChecked);
                }});

            boot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SaveVariablesUtils.storeBootValue(getActivity(), isChecked);

                }});

            cb_nif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SaveVariablesUtils.storeShareNifAndName(getActivity(), isChecked);
                    // Casts the host to Options to reach its tracker, so this fragment must be
                    // hosted by Options.
                    PayAnalyticsFacade.sendSettingsSendToUser(((Options) getActivity()).tracker, isChecked);
                }});

            // Long-pressing the feedback row opens BootMode. Returning true consumes the long
            // click, so the row's normal click does not also fire on release.
            ll_feedback.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    startActivity(new Intent(getActivity(), BootMode.class));
                    return true;
                }});
        }


        /**
         * INVISIBLE rather than GONE keeps the indicator's space in the layout, so the row does
         * not shift when verification changes.
         */
        public void checkIfDeviceIsVerified(){
            if(PayApp.INSTANCE.isDeviceVerified()){
                ((ImageView) getView().findViewById(R.id.validate_device_green_led)).setVisibility(View.VISIBLE);
            }else{
                ((ImageView) getView().findViewById(R.id.validate_device_green_led)).setVisibility(View.INVISIBLE);

            }
        }

        public void onSoundClick(){
            boolean value = !sound.isChecked();
            // setChecked fires the listener attached in onActivityCreated, which already saves the
            // value; the explicit save writes the same value again.
            sound.setChecked(value);
            SaveVariablesUtils.storeSounds(getActivity(), value);
        }

        public void onLogoutClick(){
            // Picks the TPA logout dialog or the normal logout dialog from the saved mode.
            if(SaveVariablesUtils.getModeValue(getActivity()) == Modes.USER_MERCHANT_TPA_MODE) {
                Log.v(TAG, "onActivityCreated: tpa mode");
                PayUtils.logoutTpaDialog(getActivity());
            }else{
                Log.v(TAG, "onActivityCreated: not tpa mode");
                PayUtils.logoutDialog(getActivity());
            }
        }

        public void onPinChangeClick(){
            PayApp.INSTANCE.clearSessionToken();
            // The change-pin flag is stored after clear(), so the clear does not erase it;
            // Launcher is then started with the flag set.
            SaveVariablesUtils.clear(getActivity());
            SaveVariablesUtils.storeChangePinValue(getActivity(), true);

            startActivity(new Intent(getActivity(), Launcher.class));
            // Finishing this activity keeps the settings screen, built for the cleared session,
            // out of the back stack.
            getActivity().finish();
        }

        public void onAboutClick(){
            final Intent aboutIntent = new Intent(getActivity(), About.class);
            // About receives whether to build its options menu and whether the device counts as a
            // tablet according to AboutCommons.
            aboutIntent.putExtra("BuildOptionsMenu", false);
            aboutIntent.putExtra("IsTablet", AboutCommons.isTabletDevice(getActivity()));
            startActivity(aboutIntent);
        }

        public void onTermsClick(){
            startActivity(new Intent(getActivity(), MyWebView.class).putExtra("TERMS_AND_CONDITIONS", true));
        }

        public void onCommissionClick(){
            startActivity(new Intent(getActivity(), MyWebView.class).putExtra("COMMISSION", true));
        }
        public void onBootClick(){
            boolean value = !boot.isChecked();
            boot.setChecked(value);
            SaveVariablesUtils.storeBootValue(getActivity(), value);
        }


        /**
         * Toggling fires cb_nif's listener, which saves the value and sends the analytics event;
         * the tracker parameter is not read here.
         */
        public void onNifClick(Tracker tracker){
            boolean value = !cb_nif.isChecked();
            cb_nif.setChecked(value);
            SaveVariablesUtils.storeShareNifAndName(getActivity(), value);
        }
        public void onDeviceNameClick(){

            // The current name both fills the editor and serves as the baseline for the no-change
            // check in the OK handler.
            final String name = SharedPreferencesManager.getDeviceName(getActivity());

            View v = getActivity().getLayoutInflater().inflate(R.layout.edit_name_mobile, null);
            final EditText et = ((EditText) v.findViewById(android.R.id.edit));
            // Input is capped at 45 characters; longer pasted text is cut by the filter.
            InputFilter[] filters = { new InputFilter.LengthFilter(45) };
            et.setFilters(filters);
            et.setText(name);

            AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(getActivity());
            b.setTitle(R.string.options_title_device_name_popup);
            b.setView(v);
            b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saves only when the text is non-empty and differs from the stored name; for
                    // example, pressing OK on an unchanged name does nothing and starts no network
                    // call.
                    if(!TextUtils.isEmpty(et.getText().toString())
                            && !(et.getText().toString().equals(name))){
                        deviceName = et.getText().toString();
                        saveName();
                    }
                }});
            b.setNegativeButton(R.string.dialog_cancel, null);

            final AlertDialog dialog = b.create();
            // Asks for the soft keyboard to open with the dialog, so the user can type at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();


            // The watcher is added after show(), because AlertDialog creates its buttons only when
            // shown; OK is disabled whenever the text is empty. setText ran before the watcher
            // existed, so an initially empty name leaves OK enabled until the first edit, and the
            // OK handler then rejects it.
            et.addTextChangedListener(new TextWatcher(){
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s));
                }});

        }

        /**
         * Called from onActivityCreated and from the activity's result handler; it reloads the
         * wallet label and then the shop label, since a new wallet can change which shop is saved.
         */
        @RunOnUiThread
        public void setWallet() {
            Log.d(TAG, "setWallet");
            tv_wallet_name.setText(SaveVariablesUtils.getWalletName(getActivity()));
            setShopTextView();
        }

        private void setShopTextView() {
            final String name = SaveVariablesUtils.getShopName(getActivity());
            // With no saved shop, the placeholder is shown and getShops(false) fetches silently,
            // saving the first shop if any exists.
            if(TextUtils.isEmpty(name)){
                tv_shop_name.setText(R.string.options_shop_none);
                getShops(false);
            }else{
                tv_shop_name.setText(name);
            }

        }
        public void onShopNameClick(){
            Log.d(TAG, "onShopNameClick");
            // The no-argument overload passes true, so the user gets the shop picker and error
            // dialogs.
            getShops();
        }
        public void onRefreshClick(){
            Log.d(TAG, "onRefreshClick");
            // Settings refresh: reloads the config from the server rather than any local value.
            getConfig();
        }
        public void onFeedbackClick(){
            Log.d(TAG, "onFeedbackClick");
            // launch feedback..
            String appVersion = "";
            String mobileVersion = "";
            try{
                // Each version lookup has its own try, so a failure leaves that value empty and
                // the email is still sent.
                appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            }catch(Exception ignored){}
            try {
                // Produces "manufacturer/model/release/sdk", which fills the feedback template
                // together with the app version name.
                mobileVersion = new StringBuilder(String.valueOf(Build.MANUFACTURER)).append("/").append(Build.MODEL).append("/").append(Build.VERSION.RELEASE).append("/").append(Build.VERSION.SDK_INT).toString();
            }catch(Exception ignored){}

            Intent intent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type asks for an email-capable app to handle the send intent.
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{getString(R.string.feedback_email)});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
            intent.putExtra(Intent.EXTRA_TEXT   , getString(R.string.feedback_text, mobileVersion, appVersion));
            startActivity(intent);
        }

        public void onValidateDeviceClick(){
            // A toast for an already verified device; otherwise ValidateDevice is started, and on
            // return the activity's result handler refreshes the indicator.
            if(PayApp.INSTANCE.isDeviceVerified()){
                Toast.makeText(getActivity(), R.string.validate_device_already_verified, Toast.LENGTH_SHORT).show();
            }else{
                Intent intent = new Intent(getActivity(), ValidateDevice.class);
                intent.putExtra("REQUEST_VERIFICATION_CODE", true);
                startActivityForResult(intent, 70);
            }
        }

        private void getShops(){// shows the shop list
            getShops(true);
        }


        @Background
        private void getShops(boolean withDialog){
            Log.d(TAG, "getShops");

            try {
                final ShopsObject shopsObject = MyPtPay.getShops(getActivity());

                Log.v(TAG, "getShops: is valid");
                // A total of 0 changes nothing: shops keeps its previous value and no message is
                // shown.
                if(shopsObject.getTotal() > 0){ //has shops
                    shops = shopsObject;
                    if(withDialog){
                        showShopList();
                    }else{
                        // Silent path: with a total of 3, element 0 is saved as the shop and
                        // shown, and the user never sees the other two.
                        SaveVariablesUtils.storeShopIdAndName(getActivity(), shops.getElements()[0].getId(), shops.getElements()[0].getName());
                        tv_shop_name.setText(shops.getElements()[0].getName());
                    }
                }
            } catch (InterruptedIOException e) {
                Log.w(TAG, "getShops: not valid: reason: timeout");
                if(withDialog){
                    error(getString(R.string.error_timeout));
                }
            } catch (SessionTokenException e) {
                Log.w(TAG, "getShops: not valid: reason: pin");
                if(withDialog){
                    // Asks for the PIN without going to the dashboard; a successful return reaches
                    // Options.onActivityResult, which, with no pending deviceName, calls
                    // getShops() again.
                    startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
                }
            } catch (BusErrorException e) {
                Log.w(TAG, "getShops: not valid: reason: pin");
                if(withDialog){
                    busErrorDialog();
                }
            } catch (PayException e) {
                Log.w(TAG, "getShops: not valid: reason: default");
                if(withDialog){
                    GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
                }
            } catch (IOException e) {
                Log.e(TAG, "getShops: IOException ", e);
                // An IOException alone gives no message; the no-connection dialog appears only
                // when the network check also fails.
                if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                    errorNoConnection();
                }
            } catch (Exception e) {
                Log.e(TAG, "getShops: Exception: trying to get the balance", e);

            }
        }

        @RunOnUiThread
        private void showShopList(){
            AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(getActivity());
            b.setTitle(R.string.options_title_shop_name);
            String[] names = shops.getNames();
            b.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The clicked position indexes getElements, so the names from getNames must be
                    // in the same order as the elements.
                    SaveVariablesUtils.storeShopIdAndName(getActivity(), shops.getElements()[item].getId(), shops.getElements()[item].getName());
                    tv_shop_name.setText(shops.getElements()[item].getName());
                }});
            b.create().show();
        }
        @Background
        final void saveName(){
            Log.d(TAG, "saveName");
            try {
                // The server save comes first; the local copy and the label change only if it
                // throws nothing, so a failure leaves the stored name as it was.
                MyPtPay.saveDeviceName(getActivity(), deviceName);

                Log.v(TAG, "saveName: is valid");
                // Keeps the existing device ID and replaces only the name stored next to it.
                SharedPreferencesManager.storeDeviceIDAndName(getActivity(), SharedPreferencesManager.getDeviceID(getActivity()), deviceName);
                tv_device_name.setText(deviceName);
                // Clearing marks the save as done, so a later successful activity result fetches
                // shops instead of saving again.
                deviceName = null;

            } catch (InterruptedIOException e) {
                Log.w(TAG, "saveName: not valid: reason: timeout");
                // Unlike getShops, this method has no silent mode, so every handled failure shows
                // a dialog or starts the PIN screen.
                error(getString(R.string.error_timeout));
            } catch (SessionTokenException e) {
                Log.w(TAG, "saveName: not valid: reason: pin");
                // deviceName is still set here, so when the PIN screen returns OK,
                // onActivityResult calls saveName again with the same name.
                startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
            } catch (BusErrorException e) {
                Log.w(TAG, "saveName: not valid: reason: pin");
                busErrorDialog();
            } catch (PayException e) {
                Log.w(TAG, "saveName: not valid: reason: default");
                GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
            } catch (IOException e) {
                Log.e(TAG, "saveName: IOException ", e);
                if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                    errorNoConnection();
                }
            } catch (Exception e) {
                Log.e(TAG, "saveName: Exception: trying to get the balance", e);

            }
        }




        @Background
        private void getConfig(){
            Log.d(TAG, "getConfig");

            try {

                final ConfigObject configObject = MyPtPay.refreshConfig(getActivity());
                Log.v(TAG, "getConfig: is valid");
                // The new config is stored before the drawer is rebuilt, so the drawer uses the
                // refreshed values.
                PayApp.INSTANCE.setConfigObject(getActivity(), true, configObject);
                refreshNavigationDrawer();

                // The success message is shown through the same problem-titled dialog helper that
                // the error cases use.
                error(getString(R.string.pc_card_settings_config));
            } catch (InterruptedIOException e) {
                Log.w(TAG, "getConfig: not valid: reason: timeout");
                error(getString(R.string.error_timeout));
            } catch (SessionTokenException e) {
                Log.w(TAG, "getConfig: not valid: reason: pin");
                // After the PIN screen returns OK, onActivityResult fetches shops or saves a
                // pending name; the config refresh itself is not repeated.
                startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
            } catch (BusErrorException e) {
                Log.w(TAG, "getConfig: not valid: reason: pin");
                busErrorDialog();
            } catch (PayException e) {
                Log.w(TAG, "getConfig: not valid: reason: default");
                GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
            } catch (IOException e) {
                Log.e(TAG, "getConfig: IOException ", e);
                if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                    errorNoConnection();
                }
            } catch (Exception e) {
                Log.e(TAG, "getConfig: Exception: trying to get the balance", e);

            }
        }

        @RunOnUiThread
        private void refreshNavigationDrawer(){
            ((Options) getActivity()).refreshNavigationDrawer();
        }

        @RunOnUiThread
        private void error(final String msg){
            // show a dialog
            new MarshmallowAlertDialogBuilder(getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create()
                    .show();
        }
        @RunOnUiThread
        private void busErrorDialog(){
            PayUtilsDialog.busErrorDialog(getActivity()).show();
        }
        @RunOnUiThread
        private void errorNoConnection() {
            new MarshmallowAlertDialogBuilder(getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(R.string.no_connection_2)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create()
                    .show();
        }
    }
}
