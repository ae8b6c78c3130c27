/*
 * Starts Soundboard once and checks its first screen. There must be one button per sound in the
 * assets, labelled with spaces for underscores, at most three to a row. The screen must also show
 * a numeric volume level in a non-default typeface and the ad view. The test also checks that
 * starting keeps the temp sharing folder but empties it of earlier files.
 */
package com.elvato.militarysoundboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Environment;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {

	@Test
	public void startShowsVolumeBarAndAButtonForEverySoundThreeToARow() throws Exception {
		// A stale file is put in the temp folder before the start, so the last two checks show the
		// folder kept and its old contents removed.
		File temp = new File(Environment.getExternalStorageDirectory(), ".elvato/militarysoundboard/temp");
		temp.mkdirs();
		File old = new File(temp, "old.mp3");
		old.createNewFile();

		Soundboard activity = Robolectric.buildActivity(Soundboard.class).setup().get();

		TableLayout table = activity.findViewById(R.id.soundTable);
		List<String> shown = new ArrayList<String>();
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			// Each row holds at most three buttons; with four sounds the last row holds one.
			assertTrue(row.getChildCount() <= 3);
			for (int b = 0; b < row.getChildCount(); b++) {
				shown.add(((Button) row.getChildAt(b)).getText().toString());
			}
		}
		// One button for each of the four sounds in assets/soundboard/, the last row holding one.
		assertEquals(Arrays.asList("Air Raid Siren", "Grenade", "Machine Gun", "Tank Cannon"), shown);

		TextView level = activity.findViewById(R.id.volumeMeterLevel);
		assertTrue(level.getText().toString().matches("\\d+"));
		assertNotNull(level.getTypeface());
		// The level must use a typeface the activity set, not the platform default.
		assertNotEquals(Typeface.DEFAULT, level.getTypeface());
		assertNotNull(activity.findViewById(R.id.AdMobAdView));
		assertTrue(temp.isDirectory());
		assertFalse(old.exists());
	}
}
