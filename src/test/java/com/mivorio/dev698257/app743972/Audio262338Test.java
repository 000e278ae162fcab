/*
 * Hooks the shared ExpandableScreenJobs tests up to Audio262338. The base class receives the
 * screen class and its title resource. The overrides set and read Audio262338_PlaylistManager's
 * playlist and build the expected missing-asset toast text.
 */
package com.mivorio.dev698257.app743972;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ExpandableScreenJobs tests on Audio262338, each from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio262338Test extends ExpandableScreenJobs<Audio262338> {

	public Audio262338Test() {
		super(Audio262338.class, R.string.Audio262338_activity_title);
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio262338_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	PlaylistStatus managerStatus() {
		return Audio262338_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}

	@Override
	String missingAssetToast() {
		// The expected toast is the track_info_not_available format string with "Missing" filled
		// in.
		return RuntimeEnvironment.getApplication().getString(R.string.track_info_not_available, "Missing");
	}
}
