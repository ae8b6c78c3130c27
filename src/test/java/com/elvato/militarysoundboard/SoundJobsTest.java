/*
 * Drives the sound and volume buttons of Soundboard under Robolectric and checks their effects:
 * playback on the activity's MediaPlayer, asset copies written for ringtones, notifications or
 * sharing, volume steps shown on the meter, the ad request and the analytics session. Buttons are
 * found by their place in the sound table, three to a row, and the save options come from the list
 * dialog that a long press opens. Private fields are read by reflection, and the main looper is
 * idled after gestures so posted work has run before anything is asserted.
 */
package com.elvato.militarysoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SoundJobsTest {
	/**
	 * One controller per test instance, so start(), pause() and resume() within a test all act on
	 * the same activity.
	 */
	private final ActivityController<Soundboard> controller = Robolectric.buildActivity(Soundboard.class);

	private Soundboard start() {
		return controller.setup().get();
	}

	/** The button of the sound at this index of the table, three to a row. */
	private static View button(Soundboard activity, int index) {
		TableLayout table = activity.findViewById(R.id.soundTable);
		// Row is index / 3 and column is index % 3: index 3 gives row 1, column 0, which is the
		// Tank Cannon button.
		return ((TableRow) table.getChildAt(index / 3)).getChildAt(index % 3);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the Machine Gun button (index 2) and picks this item of the save options. */
	private static void chooseOption(Soundboard activity, int item) {
		button(activity, 2).performLongClick();
		// clickOnItem picks the entry by position; the tests pass 0 for ringtone, 1 for
		// notification and 2 for send.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static byte[] asset(Context context, String name) throws Exception {
		try (InputStream in = context.getAssets().open("soundboard/" + name)) {
			return in.readAllBytes();
		}
	}

	private static DataSource sourceOf(Context context, String name) throws Exception {
		AssetFileDescriptor fd = context.getAssets().openFd("soundboard/" + name);
		// The descriptor's start offset and length in the package are kept, so this source equals
		// the one the player was given for that asset. The descriptor is closed once its values
		// are copied.
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		return source;
	}

	@Test
	public void tapPlaysThatSoundAnotherTapCutsItAndPauseStopsIt() throws Exception {
		// The host's part: the media info of every data source, named by its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every source gets a 60000 ms duration and no preparation delay, so prepare and start
		// succeed at once and isPlaying is true right after the click.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Soundboard activity = start();
		// Two private fields deep: the activity's sound player, then the MediaPlayer inside it,
		// which the test expects to serve both taps.
		MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mSoundPlayer"), "mPlayer");

		button(activity, 1).performClick();
		assertTrue(player.isPlaying());
		assertEquals(sourceOf(activity, "Grenade.mp3"), shadowOf(player).getDataSource());

		// A second tap while Grenade plays switches this same player to Tank Cannon.
		button(activity, 3).performClick();
		assertTrue(player.isPlaying());
		assertEquals(sourceOf(activity, "Tank_Cannon.mp3"), shadowOf(player).getDataSource());

		controller.pause();
		assertFalse(player.isPlaying());
	}

	private void assertSaved(int item, String folder, int toast) throws Exception {
		Soundboard activity = start();
		chooseOption(activity, item);

		// The file is saved under the button's label, with a space, while the asset name has an
		// underscore.
		File saved = new File(Environment.getExternalStorageDirectory(), folder + "/Machine Gun.mp3");
		assertArrayEquals(asset(activity, "Machine_Gun.mp3"), Files.readAllBytes(saved.toPath()));
		// get(0) relies on the media scan being the first broadcast the activity sent in this
		// test.
		Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(saved.getPath(), scan.getData().getPath());
		assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneOptionSavesTheSoundToRingtones() throws Exception {
		assertSaved(0, "media/audio/ringtones", R.string.ringtone_success);
	}

	@Test
	public void notificationOptionSavesTheSoundToNotifications() throws Exception {
		assertSaved(1, "media/audio/notifications", R.string.notification_success);
	}

	@Test
	public void aSoundMissingFromTheAssetsGivesTheFailToastsAndNoCrash() {
		Soundboard activity = start();
		SoundPlayer player = ReflectionHelpers.getField(activity, "mSoundPlayer");
		player.playSound("Missing.mp3");
		assertFalse(ReflectionHelpers.<MediaPlayer>getField(player, "mPlayer").isPlaying());
		ReflectionHelpers.callInstanceMethod(activity, "sendToFriend", ClassParameter.from(String.class, "Missing.mp3"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.saveRingtone("Missing.mp3");
		assertEquals(activity.getString(R.string.ringtone_fail), ShadowToast.getTextOfLatestToast());
		activity.saveNotification("Missing.mp3");
		assertEquals(activity.getString(R.string.notification_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(activity).getBroadcastIntents().isEmpty());
	}

	@Test
	public void sendOptionSharesACopyInTheTempFolder() throws Exception {
		Soundboard activity = start();
		chooseOption(activity, 2);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.send_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/mp3", send.getType());
		// The shared copy keeps the asset's underscored name and is passed as a file Uri.
		File copy = new File(Environment.getExternalStorageDirectory(),
				".elvato/militarysoundboard/temp/Machine_Gun.mp3");
		assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertArrayEquals(asset(activity, "Machine_Gun.mp3"), Files.readAllBytes(copy.toPath()));
	}

	/** Holds the button down long enough for a few steps, releases it and lets the meter follow. */
	private static void hold(Soundboard activity, int buttonId) throws Exception {
		View button = activity.findViewById(buttonId);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// These sleeps are real time, not the looper's clock; idle() afterwards runs the meter
		// updates posted meanwhile.
		Thread.sleep(1500);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Thread.sleep(400);
		idle();
	}

	private static void assertMeter(Soundboard activity, String level, int image) {
		assertEquals(level, ((TextView) activity.findViewById(R.id.volumeMeterLevel)).getText().toString());
		ImageView meter = activity.findViewById(R.id.volumeMeter);
		assertEquals(image, shadowOf(meter.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void holdingUpRaisesTheVolumeToTheMaximumAndDownLowersItToZero() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max - 2, 0);
		Soundboard activity = start();
		// The level is an integer percent. For a max of 15, a volume of 13 gives 13 * 100 / 15 =
		// 86, which the test expects shown with volume_meter_8.
		assertMeter(activity, Integer.toString((max - 2) * 100 / max), R.drawable.volume_meter_8);

		hold(activity, R.id.volumeUpButton);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertMeter(activity, "100", R.drawable.volume_meter_10);

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// Pausing and resuming puts the activity through onResume again after the level was
		// changed outside it.
		controller.pause().resume();
		hold(activity, R.id.volumeDownButton);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertMeter(activity, "0", R.drawable.volume_meter_0);

		// A gesture that the system cancels stops the loop as a release does.
		View up = activity.findViewById(R.id.volumeUpButton);
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(100);
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// The level is read right after the cancel; the same level 700 ms later shows that no step
		// followed it.
		int level = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		Thread.sleep(700);
		assertEquals(level, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void resumeAsksTheAdViewForAnAdWithTheSevenKeywords() {
		Soundboard activity = start();
		// AdView keeps the request last passed to loadAd in its private request field. Comparing
		// the keywords as sets ignores their order.
		Object request = ReflectionHelpers.getField(activity.findViewById(R.id.AdMobAdView), "request");
		Set<String> keywords = ReflectionHelpers.getField(request, "keywords");
		assertEquals(new HashSet<String>(Arrays.asList("Android", "application", "military", "gun",
				"explosion", "sound", "soundboard")), keywords);
	}

	@Test
	public void startOpensAFlurrySessionAndStopEndsIt() {
		Soundboard activity = start();
		// FlurryAgent keeps the session context and key in static fields, and onEndSession clears
		// them only for the context that opened the session.
		assertSame(activity, ReflectionHelpers.getStaticField(FlurryAgent.class, "sessionContext"));
		assertEquals("YOUR_FLURRY_API_KEY", ReflectionHelpers.getStaticField(FlurryAgent.class, "apiKey"));
		controller.pause().stop();
		assertNull(ReflectionHelpers.getStaticField(FlurryAgent.class, "sessionContext"));
	}
}
