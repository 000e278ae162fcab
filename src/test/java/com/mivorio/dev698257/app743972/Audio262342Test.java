/*
 * Hooks the shared ExpandableScreenJobs tests up to Audio262342. The base class receives the
 * screen class and title resource, and the overrides set and read Audio262342_PlaylistManager's
 * playlist and status.
 */
package com.mivorio.dev698257.app743972;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ExpandableScreenJobs tests on Audio262342, each from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio262342Test extends ExpandableScreenJobs<Audio262342> {

	public Audio262342Test() {
		super(Audio262342.class, R.string.Audio262342_activity_title);
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio262342_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus managerStatus() {
		// The status is read against the Robolectric application context.
		return Audio262342_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}
}
