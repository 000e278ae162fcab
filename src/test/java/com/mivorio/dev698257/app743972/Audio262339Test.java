/*
 * Hooks the shared ExpandableScreenJobs tests up to Audio262339. The base class receives the
 * screen class and title resource, and the overrides set and read Audio262339_PlaylistManager's
 * playlist. No toast override appears here.
 */
package com.mivorio.dev698257.app743972;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ExpandableScreenJobs tests on Audio262339, each from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio262339Test extends ExpandableScreenJobs<Audio262339> {

	public Audio262339Test() {
		super(Audio262339.class, R.string.Audio262339_activity_title);
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		// This manager takes its list through setCurrentPlaylist, not setPlaylist.
		Audio262339_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus managerStatus() {
		return Audio262339_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}
}
