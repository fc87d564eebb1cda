// Replacement of the maker's toolkit, written from its callers: the about screen. It shows the
// application's icon, name, version and package, built in code (no app resources needed).
// Subclasses set up the title bar in initializeCustomTitleBar; the home button closes the screen.
package pt.sapo.mobile.android.sapokit.about;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeCustomTitleBar();

		ApplicationInfo info = getApplicationInfo();
		PackageManager pm = getPackageManager();
		String version;
		try {
			version = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = null;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		ImageView icon = new ImageView(this);
		icon.setImageDrawable(info.loadIcon(pm));
		layout.addView(icon);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(info.loadLabel(pm) + (version == null ? "" : "\n" + version) + "\n" + getPackageName());
		layout.addView(text);
		setContentView(layout);
	}

	/** Shows the application's name as the title. */
	public void initializeCustomTitleBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getApplicationInfo().loadLabel(getPackageManager()));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
