// Stand-in for the maker's analytics library, written from its callers: one hit, built field by
// field and sent through a Tracker (kept in memory, see SapoAnalytics).
package pt.sapo.android.sapokit.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsMetrics {

	public enum Metric {
		PageRequest, Actions
	}

	public enum ActionType {
		Execute, Click
	}

	private final Tracker tracker;
	private final Map<String, String> hit;

	private AnalyticsMetrics(Tracker tracker, Map<String, String> hit) {
		this.tracker = tracker;
		this.hit = hit;
	}

	/** False when there is no tracker to send to. */
	public boolean send() {
		return tracker != null && tracker.send(hit);
	}

	public static class MetricBuilder {

		private final Tracker tracker;
		private final boolean withSession;
		private final Map<String, String> hit = new HashMap<String, String>();

		/** withSession adds the analytics session number to the hit. */
		public MetricBuilder(Tracker tracker, Metric metric, String name, boolean withSession) {
			this.tracker = tracker;
			this.withSession = withSession;
			hit.put("metric", metric.name());
			hit.put("name", name);
		}

		public MetricBuilder addSection(String section) {
			return put("section", section);
		}

		public MetricBuilder addSubSection(String subSection) {
			return put("subsection", subSection);
		}

		public MetricBuilder addContent(String content) {
			return put("content", content);
		}

		public MetricBuilder addContentType(String contentType) {
			return put("contenttype", contentType);
		}

		public MetricBuilder addAction(ActionType action) {
			return put("action", action.name());
		}

		public MetricBuilder addActionDetail(String actionDetail) {
			return put("actiondetail", actionDetail);
		}

		/** withTimestamp adds the time of the build, in ms. */
		public AnalyticsMetrics build(boolean withTimestamp) {
			Map<String, String> built = new HashMap<String, String>(hit);
			if (withSession && tracker != null) {
				built.put("session", String.valueOf(tracker.getAnalytics().getSession()));
			}
			if (withTimestamp) {
				built.put("timestamp", String.valueOf(System.currentTimeMillis()));
			}
			return new AnalyticsMetrics(tracker, built);
		}

		private MetricBuilder put(String key, String value) {
			hit.put(key, value);
			return this;
		}
	}
}
