package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;

import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's first screen starts the analytics session, logs the launch, the page view and the banner. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void firstScreenLogsLaunchPageViewAndBanner() {
		a.sessions = 0;
		a.events.clear();
		final ScreenTestSupport support = new ScreenTestSupport();
		support.launch(Audio262343.class);
		support.launch(Audio262355.class);

		final List<String> events = new ArrayList<String>();
		for (a.Event event : a.events) {
			events.add(event.name + event.params.get("activity_type"));
		}
		// The launch callback runs once, for the app's first session; each screen logs its page view.
		assertEquals("[package_namenull, app_launchnull, page_viewAudio, banner_adnull, page_viewAudio, banner_adnull]",
				events.toString());
		assertEquals(2, a.sessions);
		assertEquals("com.mivorio.dev698257.app743972", a.events.get(1).params.get("package_name"));
	}
}
