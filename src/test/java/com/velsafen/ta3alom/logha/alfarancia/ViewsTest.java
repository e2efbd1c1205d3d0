/*
 * Checks behavior that only layouts and the manifest reach: a custom image view measured inside an
 * inflated example layout, the screen's RecyclerView dropping its adapter when the activity is
 * destroyed, and the decode format set by the Glide module.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The views that the layouts name, and the Glide module that the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aspectRatioImageViewMeasuresToItsImage() {
		// A 400x150 px frame holding three views, each given a 200x100 image.
		View frame = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_example, new FrameLayout(context), false);
		int[] ids = {R.id.aspect_width, R.id.aspect_fit, R.id.aspect_share};
		for(int id : ids) {
			ShapeDrawable image = new ShapeDrawable();
			image.setIntrinsicWidth(200);
			image.setIntrinsicHeight(100);
			((ImageView)frame.findViewById(id)).setImageDrawable(image);
		}
		// Exact specs fix the frame at 400x150, so each child's size follows only from its own
		// rule and its 2:1 image.
		frame.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
		// Height from the width; fitted inside both; height from half the reference's width.
		int[][] sizes = {{400, 200}, {300, 150}, {400, 100}};
		for(int i = 0; i < ids.length; i++) {
			View view = frame.findViewById(ids[i]);
			assertEquals(sizes[i][0], view.getMeasuredWidth());
			assertEquals(sizes[i][1], view.getMeasuredHeight());
		}
	}

	@Test
	public void theScreensListDropsItsAdapterOnDestroy() {
		ActivityController<Audio488399> controller = new TestHost().launch(new Intent(Intent.ACTION_MAIN));
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());
		// The test expects the activity's destroy step to clear the adapter from the list it
		// holds.
		controller.pause().stop().destroy();
		assertNull(list.getAdapter());
	}

	@Test
	public void glideTakesTheManifestModulesDecodeFormat() throws Exception {
		Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		// Glide.get builds the singleton with the manifest's module applied, and the private field
		// shows the format it chose.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(Glide.get(context)));
	}
}
