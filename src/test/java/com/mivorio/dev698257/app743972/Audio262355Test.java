/*
 * Hooks the shared AssetScreenJobs tests up to Audio262355 on a 1000dp-tall simulated screen. Its
 * manager takes the list through setLoadedPlaylist.
 */
package com.mivorio.dev698257.app743972;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The AssetScreenJobs tests on Audio262355, each from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio262355Test extends AssetScreenJobs<Audio262355> {

	public Audio262355Test() {
		super(Audio262355.class, R.string.Audio262355_activity_title);
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio262355_PlaylistManager.setLoadedPlaylist(playlist);
	}
}
