/*
 * Hooks the shared AssetScreenJobs tests up to Audio262343. The h1000dp qualifier gives the
 * simulated device a 1000dp screen height, and the only hook sets the manager's current playlist.
 */
package com.mivorio.dev698257.app743972;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The AssetScreenJobs tests on Audio262343, each from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio262343Test extends AssetScreenJobs<Audio262343> {

	public Audio262343Test() {
		super(Audio262343.class, R.string.Audio262343_activity_title);
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio262343_PlaylistManager.setCurrentPlaylist(playlist);
	}
}
