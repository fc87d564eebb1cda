/*
 * Hosts the 3-D Secure card-adding page in a WebView and turns the page's final "meowallet" deep
 * link into a result for the calling activity. onCreate loads the URL from the "3d_secure_url"
 * extra and installs a WebViewClient. Its two shouldOverrideUrlLoading overloads route into
 * handleDeeplink, which parses the link, checks its UUID against the "3d_secure_uuid" extra and
 * passes a WebView3DSResultObject to handleResult, which sets the result and finishes.
 */
package pt.sapo.android.pay.ui.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.sapo.android.pay.R;

public class AddCardWebViewActivity extends Activity{

    private WebView webView;

    /**
     * The empty body swallows the back key, so the screen is left only through a deep link that
     * reaches handleResult.
     */
    @Override
    public void onBackPressed(){
        //do not allow back pressed in this screen
    }

    @TargetApi(21)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar colouring uses APIs added in Lollipop, so older devices keep the theme's
        // default bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.statusbarColor));
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card_web_view);
        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @TargetApi(21)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This overload handles URLs only on SDK 21 and above; otherwise it returns false
                // and the WebView loads the URL itself.
                boolean shouldOverrideUrl = false;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    Uri url = request.getUrl();
                    shouldOverrideUrl = handleDeeplink(url);
                }
                return shouldOverrideUrl;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean shouldOverrideUrl = false;
                // This overload handles URLs only below SDK 21; otherwise it returns false and the
                // WebView proceeds.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    Uri urlUri = Uri.parse(url);
                    shouldOverrideUrl = handleDeeplink(urlUri);
                }
                return shouldOverrideUrl;
            }

            // Every "meowallet" URL returns true, which stops the WebView from loading it, and
            // finishes the activity whether or not its path parses. Other schemes return false and
            // load normally.
            private boolean handleDeeplink(Uri url) {
                boolean handled = false;
                if ("meowallet".equals(url.getScheme())) {

                    String originalUuid = getIntent().getStringExtra("3d_secure_uuid");

                    String urlPath = url.getPath();

                    // The result starts as a failure with no UUID, so a path that fails the
                    // pattern still finishes the activity with a failed result.
                    WebView3DSResultObject resultObject = new WebView3DSResultObject(false, null);
                    // Example: the path "/cardsecure/ab12-cd/confirm" gives group 1 "ab12-cd" and
                    // group 2 "confirm". Uppercase hex or an extra path segment fails the match.
                    final Pattern pattern = Pattern.compile("^/cardsecure/([0-9a-f-]*)/(confirm|cancel)$");
                    final Matcher matcher = pattern.matcher(urlPath);
                    if(matcher.find()){
                        try{
                            String uuid = matcher.group(1);

                            // A missing "3d_secure_uuid" extra makes this comparison false, so the
                            // link is treated as a mismatch.
                            if(uuid.equals(originalUuid)){
                                resultObject.setUuid(uuid);
                            }else{
                                //ERROR uuids do not match
                                resultObject.setResultOk(false);
                                resultObject.setUuid(null);
                                handleResult(resultObject);
                                return true;
                            }
                        }catch (Exception ex){
                            //on exception set return values
                            resultObject.setResultOk(false);
                            resultObject.setUuid(null);
                        }

                        try{
                            String urlConfirmOrCancel = matcher.group(2);

                            // Only the literal "confirm" yields success; "cancel" leaves resultOk
                            // false but keeps the UUID set.
                            resultObject.setResultOk("confirm".equals(urlConfirmOrCancel));
                        }catch (Exception ex){
                            //on exception set return values
                            resultObject.setResultOk(false);
                            resultObject.setUuid(null);
                        }
                    }




                    handleResult(resultObject);
                    handled = true;
                }
                return handled;
            }
        });
        String url = getIntent().getStringExtra("3d_secure_url");
        if(url != null){
            webView.loadUrl(url);
        }

    }

    /**
     * Always reports RESULT_OK. Success or failure travels only in the parcelled
     * "3d_secure_result" extra, so callers must read its resultOk flag.
     */
    private void handleResult(WebView3DSResultObject resultObject) {
        Intent intent = new Intent();
        intent.putExtra("3d_secure_result", resultObject);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView before the superclass teardown to release its resources.
        if(webView != null){
            webView.destroy();
        }
        super.onDestroy();
    }
}
