/*
 * Checks four helpers outside the screens: audio focus changes mapped to callback calls, the Glide
 * decode format set by the manifest module, texture limits recorded from a hardware canvas, and
 * AnimationStarter's rule about gone views. Each test builds its part directly on the Robolectric
 * application and checks its effect.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The small parts that the screens and services rest on. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	@Test
	public void focusChangesReachTheCallback() {
		final List<String> calls = new ArrayList<String>();
		final AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(),
				new FocusCallback() {
					@Override
					public void onFocusGain() {
						calls.add("gain");
					}

					@Override
					public void onFocusLoss(boolean canDuck) {
						calls.add(canDuck ? "duck" : "loss");
					}
				});
		// The test expects the focus request to be granted before any change is fed in.
		assertEquals(true, helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// A transient loss is reported as a plain loss with canDuck false; only the CAN_DUCK
		// change gives "duck".
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("[loss, loss, duck, gain]", calls.toString());
	}

	@Test
	public void glidePicksUpTheManifestModule() throws Exception {
		final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// decodeFormat is a private Glide field read by reflection; getDeclaredField throws if no
		// field of that name exists.
		final Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}

	@Test
	public void textureLimitsAreRecordedOnTheFirstHardwareDraw() {
		final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
		// An anonymous Canvas that claims hardware acceleration and 4096 by 2048 bitmap limits, so
		// onDraw takes its recording path.
		layout.onDraw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 2048;
			}
		});
		// TextureLimits fields are read through the class, so the recorded values are shared by
		// everything in the same process.
		assertEquals(4096, TextureLimits.maxWidth);
		assertEquals(2048, TextureLimits.maxHeight);
		// After recording, the layout is expected to mark itself as not drawing.
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void animationStartsOnlyOnAViewThatIsNotGone() {
		final View view = new View(RuntimeEnvironment.getApplication());
		final Animation animation = new AlphaAnimation(0f, 1f);
		view.setVisibility(View.GONE);
		// A GONE view gets no animation.
		new AnimationStarter(view, animation).run();
		assertNull(view.getAnimation());
		view.setVisibility(View.INVISIBLE);
		// INVISIBLE counts as not gone, so the same animation object is started on it.
		new AnimationStarter(view, animation).run();
		assertSame(animation, view.getAnimation());
	}
}
