package com.mivorio.dev698257.app743972;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * For the screens' tests: starts a screen from its launcher entry with the real AudioService bound,
 * and runs the services it starts as the system would (AudioService commands on the bound service,
 * IntentService jobs such as its PlaylistManager on this thread). Every track plays for 5 s.
 */
final class ScreenTestSupport {

	static final int TRACK_MILLIS = 5000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service;
	/** The actions of the services the screen started, in order (e.g. "...PlaylistManager.action.EXPAND"). */
	final List<String> started = new ArrayList<String>();

	ScreenTestSupport() {
		// Every asset descriptor is one of the apk: its offset tells the tracks apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	/** The stored repeat and shuffle modes that the screens share. */
	SharedPreferences modes() {
		return app.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Starts the screen as the launcher does, through its launcher entry of the manifest. */
	<T extends Activity> ActivityController<T> launch(Class<T> screen) {
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (entry.activityInfo.name.equals(screen.getName())) {
				final ActivityController<T> controller = Robolectric.buildActivity(screen,
						new Intent(launcher).setClassName(app, entry.activityInfo.name)).setup();
				pump();
				return controller;
			}
		}
		throw new AssertionError(screen.getSimpleName() + " is no launcher entry");
	}

	/** Runs the main looper and the started services until nothing is left to do. */
	void pump() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				return;
			}
			started.add(next.getAction());
			final String name = next.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(next, 0, 1);
			} else {
				try {
					final Class<? extends IntentService> job = Class.forName(name).asSubclass(IntentService.class);
					Robolectric.buildIntentService(job, next).create().handleIntent().destroy();
				} catch (ClassNotFoundException | ClassCastException e) {
					throw new AssertionError("cannot run " + name, e);
				}
			}
		}
	}

	/** Waits (up to 10 s) for background work such as an AsyncTask to reach the main thread. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			pump();
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** The MediaPlayer/MediaMetadataRetriever data source of an asset of the apk. */
	DataSource asset(String path) throws IOException {
		final AssetFileDescriptor descriptor = app.getAssets().openFd(path);
		try {
			return DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} finally {
			descriptor.close();
		}
	}

	/** The titles of the list's rows, each followed by "|". */
	static String rows(RecyclerView list) {
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			s.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('|');
		}
		return s.toString();
	}
}
