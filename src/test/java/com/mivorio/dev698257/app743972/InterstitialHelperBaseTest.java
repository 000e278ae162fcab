/*
 * Checks how InterstitialHelperBase.showAd orders the caller's action against the ad's show for
 * each AdState value, using a subclass whose hooks give fixed answers and record their calls. Each
 * test builds a Helper with a state and a flag for whether the ad shows, calls showAd and then the
 * advanceWhenReady or advanceWhenDismissed hooks, and compares the log's order of "show" and
 * action names.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** showAd runs the caller's action by the AdState rule of the helper. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

	/** The smallest interstitial helper: a fixed AdState, and an ad that is shown or not. */
	static final class Helper extends InterstitialHelperBase {
		/**
		 * Returned by getState on every call, so one helper keeps one AdState for its whole test.
		 */
		final int state;
		/**
		 * One flag answers canShow, isReady and doShow alike: the ad is either ready and shown or
		 * neither.
		 */
		final boolean shows;
		/**
		 * Filled in call order: "show" for each doShow, and the action's name when the action
		 * runs; tests compare its toString, such as "[show, action]".
		 */
		final List<String> log = new ArrayList<String>();

		Helper(int state, boolean shows) {
			this.state = state;
			this.shows = shows;
		}

		@Override
		protected int getState() {
			return state;
		}

		@Override
		protected boolean canShow() {
			return shows;
		}

		@Override
		protected boolean isReady(Activity activity) {
			return shows;
		}

		/**
		 * Fetches nothing, so readiness comes only from the shows flag.
		 */
		@Override
		protected void load() {
		}

		@Override
		protected boolean doShow(Activity activity) {
			log.add("show");
			return shows;
		}

		Runnable action(final String name) {
			return new Runnable() {
				@Override
				public void run() {
					log.add(name);
				}
			};
		}
	}

	/**
	 * Only passed through to the hooks; the activity is built but never created.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	@Test
	public void runAfterShowRunsTheActionOnceTheAdIsShown() {
		final Helper helper = new Helper(AdState.RUN_AFTER_SHOW, true);
		assertTrue(helper.showAd(activity, helper.action("action")));
		assertEquals("[show, action]", helper.log.toString());
	}

	@Test
	public void runBeforeShowRunsTheActionFirstAndOnlyOnce() {
		final Helper helper = new Helper(AdState.RUN_BEFORE_SHOW, false);
		// The ad isn't shown, so showAd gives false, yet the action has already run ahead of the
		// show.
		assertFalse(helper.showAd(activity, helper.action("action")));
		assertEquals("[action, show]", helper.log.toString());
	}

	@Test
	public void runWhenReadyWaitsForTheReadyAdNotForItsDismissal() {
		final Helper helper = new Helper(AdState.RUN_WHEN_READY, true);
		helper.showAd(activity, helper.action("action"));
		// A dismissal alone doesn't run a RUN_WHEN_READY action.
		helper.advanceWhenDismissed();
		assertEquals("[show]", helper.log.toString());
		helper.advanceWhenReady();
		// The second ready signal adds nothing to the log, so the action runs once only.
		helper.advanceWhenReady();
		assertEquals("[show, action]", helper.log.toString());
	}

	@Test
	public void runWhenReadyOrDismissedRunsTheActionOnDismissal() {
		final Helper helper = new Helper(AdState.RUN_WHEN_READY_OR_DISMISSED, true);
		helper.showAd(activity, helper.action("action"));
		helper.advanceWhenDismissed();
		assertEquals("[show, action]", helper.log.toString());
	}

	@Test
	public void anAdThatIsNotShownRunsTheWaitingActionAtOnce() {
		final Helper helper = new Helper(AdState.RUN_WHEN_READY, false);
		// With the ad not shown there is nothing to wait for, so the action follows the show
		// attempt at once.
		helper.showAd(activity, helper.action("action"));
		assertEquals("[show, action]", helper.log.toString());
	}

	@Test
	public void aNewShowAdReplacesTheActionStillWaiting() {
		final Helper helper = new Helper(AdState.RUN_WHEN_READY, true);
		helper.showAd(activity, helper.action("first"));
		helper.showAd(activity, helper.action("second"));
		// One ready signal runs only "second"; "first" was dropped when the second showAd replaced
		// it.
		helper.advanceWhenReady();
		assertEquals("[show, show, second]", helper.log.toString());
	}
}
