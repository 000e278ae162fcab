package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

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
		assertEquals(true, helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		helper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("[loss, loss, duck, gain]", calls.toString());
	}

	@Test
	public void glidePicksUpTheManifestModule() throws Exception {
		final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		final Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
	}
}
