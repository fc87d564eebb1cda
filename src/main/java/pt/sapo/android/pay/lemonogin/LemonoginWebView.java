package pt.sapo.android.pay.lemonogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import pt.sapo.android.pay.R;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

public class LemonoginWebView extends Activity
{
	public static final int REQUEST_CODE = 999;
	public static final int RESULT_CODE = 998;
	public static final String URL = "url";
	
	private static final String HTTP_LOMONOGIN = "https://cld.pt/dl/download/263b0a2e-eab4-4bc4-96c1-5d036e22de2f/lemonogin.html";
	private static final String USERNAME = "username=";
	private static final String PASSWORD = "password=";
	
	private static final String TAG = LemonoginWebView.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate");
		try
		{
			setContentView(R.layout.lemonogin_web_view);
		}
		finally
		{
			InjectViewAspect.aspectOf()
					.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
		}
		final WebView myWebView = (WebView) findViewById(R.id.webview);
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.loadUrl(HTTP_LOMONOGIN);
	}
		
	/**
	 * Finishes without setting a result, so the caller receives RESULT_CANCELED.
	 */
	public void onCancelClick(View v)
	{
		finish();
	}

	public static String getUser(Intent data)
	{
		if (data != null)
		{
			String url = data.getStringExtra(URL);
			if (url != null && url.length() > 0)
			{
				final String[] info1 = url.split("&");
				if (info1 != null && info1.length > 0)
				{
					for (String info2 : info1)
					{
						if (info2.contains(USERNAME))
						{
							info2 = info2.substring(info2.lastIndexOf(USERNAME), info2.length());
							return info2.replace(USERNAME, "");
						}
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Same parsing as getUser, keyed on password=.
	 */
	public static String getPwd(Intent data)
	{
		if (data != null)
		{
			String url = data.getStringExtra(URL);
			if (url != null && url.length() > 0)
			{
				final String[] info1 = url.split("&");
				if (info1 != null && info1.length > 0)
				{
					for (String info2 : info1)
					{
						if (info2.contains(PASSWORD))
						{
							info2 = info2.substring(info2.lastIndexOf(PASSWORD), info2.length());
							return info2.replace(PASSWORD, "");
						}
					}
				}
			}
		}
		return "";
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// The url may carry the user's credentials, so it is not logged
			Log.v(TAG, "shouldOverrideUrlLoading");
			if (url != null && url.startsWith("lemonogin://"))
			{
				Intent data = getIntent().putExtra(URL, url);
				setResult(Activity.RESULT_OK, data);
			}
			finish();
			return true;
		}
	}
}
