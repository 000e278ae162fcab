/*
 * Starts every launcher activity of the merged manifest through ScreenTestSupport, then prints its
 * title with every visible non-empty text and saves a PNG of its whole window. The screen size
 * comes from the w400dp-h700dp qualifiers, and NATIVE graphics mode makes drawing produce real
 * pixels. The activities are handled one at a time, each with a fresh ScreenTestSupport.
 */
package com.mivorio.dev698257.app743972;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The start command (see README): starts each launcher activity of the manifest as Android's
 * launcher would, prints the texts it shows and saves a screenshot to target/screens/<Activity>.png.
 * Left out of the plain test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {

	@Test
	public void startEachLauncherActivity() throws Exception {
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		final List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// The screens.dir system property can move the output; mkdirs creates missing parents and
		// does nothing if the folder exists.
		final File folder = new File(System.getProperty("screens.dir", "target/screens"));
		folder.mkdirs();
		for (ResolveInfo entry : entries) {
			final String name = entry.activityInfo.name;
			// asSubclass throws ClassCastException if a launcher entry names a class that is not
			// an Activity.
			final Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
			// Binds the real AudioService and runs the services the screen starts, as Android would.
			final Activity activity = new ScreenTestSupport().launch(type).get();
			final View root = activity.getWindow().getDecorView();
			final StringBuilder texts = new StringBuilder();
			collectTexts(root, texts);
			System.out.println(type.getSimpleName() + " [" + activity.getTitle() + "]:" + texts);
			// createBitmap rejects a zero width or height, so a view that has no size yet still
			// gets a 1x1 bitmap.
			final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
					Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			final File png = new File(folder, type.getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  screenshot: " + png);
		}
	}

	/**
	 * Appends the text of each visible TextView depth-first in child order, each on a new indented
	 * line; a view that is not VISIBLE is skipped with its whole subtree, so texts inside a hidden
	 * parent never appear.
	 */
	private static void collectTexts(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
