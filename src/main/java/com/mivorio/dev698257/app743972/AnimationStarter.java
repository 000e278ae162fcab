/*
 * Starts an Animation on a View when run, holding the view only weakly so that a pending run does
 * not keep it from being collected.
 */
package com.mivorio.dev698257.app743972;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

	private final WeakReference<View> viewRef;
	private final Animation animation;
	
	public AnimationStarter(View view, Animation animation){
		viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	
	@Override
	public final void run() {
		final View view = viewRef.get();

		// A collected view, a null animation or a GONE view skips the start, but an INVISIBLE view
		// still gets it.
		if(view != null && animation != null && view.getVisibility() != View.GONE){
			view.startAnimation(animation);
		}
	}

}
