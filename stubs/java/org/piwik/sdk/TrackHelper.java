// Stand-in for the Piwik Android SDK's TrackHelper: builds a screen or event hit and sends it with a Tracker.
package org.piwik.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackHelper {

	private TrackHelper() {
	}

	public static TrackHelper track() {
		return new TrackHelper();
	}

	/** A screen view of path (sent as url). */
	public Screen screen(String path) {
		return new Screen(path);
	}

	public EventBuilder event(String category, String action) {
		return new EventBuilder(category, action);
	}

	/** A screen view. */
	public static class Screen {

		private final String path;
		private String title;

		Screen(String path) {
			this.path = path;
		}

		/** The screen's title (sent as action_name). */
		public Screen title(String title) {
			this.title = title;
			return this;
		}

		public void with(Tracker tracker) {
			final Map<String, String> parameters = new LinkedHashMap<>();
			parameters.put("url", path);
			parameters.put("action_name", title);
			tracker.track(parameters);
		}
	}

	/** An event. */
	public static class EventBuilder {

		private final String category;
		private final String action;
		private String name;
		private Float value;

		EventBuilder(String category, String action) {
			this.category = category;
			this.action = action;
		}

		public EventBuilder name(String name) {
			this.name = name;
			return this;
		}

		public EventBuilder value(Float value) {
			this.value = value;
			return this;
		}

		public void with(Tracker tracker) {
			final Map<String, String> parameters = new LinkedHashMap<>();
			parameters.put("url", null);
			parameters.put("e_c", category);
			parameters.put("e_a", action);
			parameters.put("e_n", name);
			parameters.put("e_v", value == null ? null : String.valueOf(value));
			tracker.track(parameters);
		}
	}
}
