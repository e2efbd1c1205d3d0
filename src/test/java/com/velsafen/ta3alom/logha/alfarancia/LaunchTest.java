/*
 * Launches the main screen through TestHost with a MAIN intent and checks that its recycler list
 * holds the three bundled lessons, counted by the adapter rather than by laid-out rows.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherShowsTheBundledLessons() {
		Audio488399 activity = new TestHost().launch(new Intent(Intent.ACTION_MAIN)).get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
	}
}
