/*
 * Stand-in for the analytics SDK that AnalyticsHelper, LaunchCallback and MivorioActivity call,
 * under the shrunk names a and b that the served SDK does not hold (see README). It sends nothing
 * anywhere, it records the session starts and events it is given so that they can be read back,
 * and runs the registered launch callback when the first session starts.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class a {

	/** One logged event: its name and its parameters. */
	public static final class Event {
		public final String name;
		public final Map<String, String> params;

		Event(String name, Map<String, String> params) {
			this.name = name;
			this.params = params;
		}
	}

	public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
	public static int sessions;
	private static b launchCallback;

	private a() {
	}

	/** Whether analytics is on; the stand-in always records. */
	public static boolean a() {
		return true;
	}

	/** Registers the callback run when the app's session first starts. */
	public static synchronized void a(b callback) {
		launchCallback = callback;
	}

	/** Starts a session; the first one runs the launch callback. */
	public static void b() {
		final b callback;
		synchronized (a.class) {
			sessions++;
			callback = sessions == 1 ? launchCallback : null;
		}
		if (callback != null) {
			callback.a();
		}
	}

	public static void a(String name, String value) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put(name, value);
		events.add(new Event(name, params));
	}

	public static void a(String name, Map<String, String> params) {
		events.add(new Event(name, new HashMap<String, String>(params)));
	}
}
