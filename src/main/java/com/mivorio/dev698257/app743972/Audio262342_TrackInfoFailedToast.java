package com.mivorio.dev698257.app743972;

import android.widget.Toast;

final class Audio262342_TrackInfoFailedToast implements Runnable {
    final Audio262342 outer;

    Audio262342_TrackInfoFailedToast(Audio262342 audio)
    {
	    super();
	    outer = audio;
	}

    @Override
    public final void run()
    {
        outer.removeDialog(Audio262342.DIALOG_TASK_PROGRESS);
        // Closes dialog 3 and tells the user that track info could not be fetched.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
