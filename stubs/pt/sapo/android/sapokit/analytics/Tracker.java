// Stand-in for the maker's analytics library, written from its callers: hands the hits of one
// analytics domain to SapoAnalytics, which keeps them in memory.
package pt.sapo.android.sapokit.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private final SapoAnalytics analytics;
	private final String domain;

	Tracker(SapoAnalytics analytics, String domain) {
		this.analytics = analytics;
		this.domain = domain;
	}

	SapoAnalytics getAnalytics() {
		return analytics;
	}

	boolean send(Map<String, String> hit) {
		Map<String, String> copy = new HashMap<String, String>(hit);
		copy.put("domain", domain);
		analytics.record(copy);
		return true;
	}
}
