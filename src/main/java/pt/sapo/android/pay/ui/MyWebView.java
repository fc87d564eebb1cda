/*
 * Shows one web page, picked by boolean extras of the launching intent, under a toolbar, and
 * decides how the screen ends. onCreate picks the page and title. onKeyDown lets the back key walk
 * the WebView history first. Once no history is left, back falls through to onBackPressed, which
 * finishes with a result for password recovery or terms acceptance. The toolbar up arrow reuses
 * onBackPressed, so both ways out end alike.
 */
package pt.sapo.android.pay.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import pt.sapo.android.pay.R;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;

public class MyWebView extends ActionBarActivity {

    private static final String TAG = MyWebView.class.getSimpleName();

    private WebView web;

    /**
     * Voltar ao pressionar o botão
     */
    @Override
    public void onBackPressed() {
        // PWD_RECOVERY is tested before ACCEPT_TERMS_AND_CONDITIONS, so an intent with both set
        // ends as cancelled. The launching intent goes back as result data, so the caller gets its
        // own extras back.
        if ((getIntent() != null) && getIntent().getBooleanExtra("PWD_RECOVERY", false)) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
        } else if ((getIntent() != null) && getIntent().getBooleanExtra("ACCEPT_TERMS_AND_CONDITIONS", false)) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } else {
            // With neither extra set, default back handling runs and no result is set explicitly.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Sets the same result as onBackPressed before calling it; any other menu item
                // goes to the superclass.
                if ((getIntent() != null) &&
                        getIntent().getBooleanExtra("PWD_RECOVERY", false)) {
                    setResult(Activity.RESULT_CANCELED, getIntent());
                } else if ((getIntent() != null) &&
                        getIntent().getBooleanExtra("ACCEPT_TERMS_AND_CONDITIONS", false)) {
                    setResult(Activity.RESULT_OK, getIntent());
                }
                // The up arrow goes straight to the finishing logic and skips the WebView history,
                // unlike the hardware back key in onKeyDown.
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    @Timestamp
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        this.setContentView(R.layout.web);

        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.web = (WebView) this.findViewById(R.id.web);
        // Enabled before any loadUrl below, so scripts run on the first page load.
        this.web.getSettings().setJavaScriptEnabled(true);

        // Extras are checked in this order and the first true one wins: with COMMISSION and
        // PWD_RECOVERY both true, the commission page and title are shown. Both terms extras load
        // the same page and title.
        if (this.getIntent() == null) {
            Log.w(TAG, "onCreate: this should not happen: intent is null");
        } else if (this.getIntent().getBooleanExtra("ACCEPT_TERMS_AND_CONDITIONS", false)) {
            this.setTitle(R.string.options_terms);
            this.web.loadUrl(this.getString(R.string.pay_terms));
        } else if (this.getIntent().getBooleanExtra("COMMISSION", false)) {
            this.setTitle(R.string.options_commission);
            this.web.loadUrl(this.getString(R.string.pay_commission));
        } else if (this.getIntent().getBooleanExtra("TERMS_AND_CONDITIONS", false)) {
            this.setTitle(R.string.options_terms);
            this.web.loadUrl(this.getString(R.string.pay_terms));
        } else if (this.getIntent().getBooleanExtra("PWD_RECOVERY", false)) {
            this.setTitle(R.string.ab_title_pwd_recovery);
            final String url = this.getString(R.string.pay_pwd_recovery);
            this.web.loadUrl(url);
            Log.d(TAG, "onCreate: url: " + url);
        } else {
            // With no known extra set, the WebView is left without a page.
            Log.w(TAG, "onCreate: this should not happen");
        }

        if (Log.isVerbose()) {
            Log.v(TAG, "url" + this.web.getUrl());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // While the WebView has history, back moves one page back and the event is consumed.
        // Otherwise the superclass handles it, which ends in onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.web.canGoBack()) {
            this.web.goBack();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
