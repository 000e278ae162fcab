/*
 * Stand-in for the ad network: no ad SDK is part of this build, so no ad is ever requested or shown.
 * loadBanner leaves the banner area empty and hidden and logs the banner view through
 * AnalyticsHelper; refresh and advance do nothing else.
 */
package com.mivorio.dev698257.app743972;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

	private AdManager() {
	}

	/** The screen's banner area stays empty and hidden. */
	public static void loadBanner(Activity activity, LinearLayout adLayout) {
		adLayout.setVisibility(View.GONE);
		AnalyticsHelper.logBannerView();
	}

	/** A screen comes back: the stand-in has no banner to reload. */
	public static void refresh() {
	}

	/** An interstitial turn is over: the stand-in has no ad rotation to move on. */
	public static void advance() {
	}
}
