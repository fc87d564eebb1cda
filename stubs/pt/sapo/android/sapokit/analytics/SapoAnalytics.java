// Stand-in for the maker's analytics library, written from its callers: it keeps every hit in
// memory (queued until dispatch, then dispatched) and sends nothing out of the process.
package pt.sapo.android.sapokit.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapoAnalytics {

	private static SapoAnalytics instance;

	private final String app;
	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private final List<Map<String, String>> queued = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> dispatched = new ArrayList<Map<String, String>>();
	private int session = 1;

	private SapoAnalytics(String app) {
		this.app = app;
	}

	public static synchronized SapoAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new SapoAnalytics(context.getPackageName());
		}
		return instance;
	}

	public synchronized Tracker getTracker(String domain) {
		Tracker tracker = trackers.get(domain);
		if (tracker == null) {
			tracker = new Tracker(this, domain);
			trackers.put(domain, tracker);
		}
		return tracker;
	}

	public synchronized void setNewSession() {
		session++;
	}

	/** Moves the queued hits to the dispatched ones. */
	public synchronized void dispatch() {
		Log.d("SapoAnalytics", "dispatch: " + queued.size() + " hits");
		dispatched.addAll(queued);
		queued.clear();
	}

	synchronized int getSession() {
		return session;
	}

	synchronized void record(Map<String, String> hit) {
		hit.put("app", app);
		queued.add(hit);
	}
}
