/*
 * Builds event maps, each carrying the package name, and passes them to a.a with "page_view" or
 * "banner_ad". Each method, including startSession's call to a.b(), runs only when a.a() returns
 * true.
 */
package com.mivorio.dev698257.app743972;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsHelper {

	public static void logPageView(String activityType) {
		if (a.a()) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("package_name", "com.mivorio.dev698257.app743972");
			// A null or empty activity type leaves the key out of the map rather than sending an
			// empty value.
			if (!(activityType == null || activityType.equals(""))) {
				map.put("activity_type", activityType);
			}
			a.a("page_view", map);
		}
	}

	public static boolean isTracking() {
		return a.a();
	}

	public static void startSession() {
		if (a.a()) {
			a.b();
		}
	}

	public static void logBannerView() {
		if (a.a()) {
			final Map<String, String> map = new HashMap<String, String>();
			map.put("package_name", "com.mivorio.dev698257.app743972");
			a.a("banner_ad", map);
		}
	}
}
