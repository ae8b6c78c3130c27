/*
 * Checks crash reporting under Robolectric. An uncaught exception or a direct
 * CrashReporter.makeReport call writes the trace, its cause and two version lines to a fixed file
 * in external storage. The next start of Soundboard offers that file in a dialog: its positive
 * button sends the text through a chooser and deletes the file, and the negative one only deletes
 * it. Every test starts the activity before making a crash, and the dialog tests start it a second
 * time to stand for the next launch.
 */
package com.elvato.militarysoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	/**
	 * Captured when the test instance is built, before the test or the activity replaces the
	 * default handler, so restoreHandler can put it back and one test's handler can't reach the
	 * next.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	private static File report() {
		return new File(Environment.getExternalStorageDirectory(), ".elvato/militarysoundboard/stack.trace");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static void assertReport(String report) {
		// The report must begin with the exception's own toString and also carry the cause's line,
		// so both levels of the chain are checked.
		assertTrue(report.startsWith("java.lang.RuntimeException: boom"));
		assertTrue(report.contains("java.lang.IllegalStateException: root"));
		assertTrue(report.contains("Version: 1.3.1\n"));
		assertTrue(report.contains("Version Code: 26\n"));
	}

	private static Soundboard start() {
		return Robolectric.buildActivity(Soundboard.class).setup().get();
	}

	@Test
	public void uncaughtExceptionWritesTheReportAndPassesTheCrashOn() throws Exception {
		final Throwable[] passedOn = new Throwable[1];
		// The recording handler is set before start(), so it is the existing default when the
		// activity starts; assertSame below then shows the very throwable is handed on to it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		start();
		RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root"));
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		// join returns only after the thread has died, and its uncaught exception is handled
		// before that, so the file exists when it is read.
		thread.join();

		assertReport(read(report()));
		assertSame(crash, passedOn[0]);
	}

	@Test
	public void makeReportWritesTheReportOfACaughtException() throws Exception {
		start();
		assertTrue(CrashReporter.makeReport(new RuntimeException("boom", new IllegalStateException("root"))));
		assertReport(read(report()));
	}

	@Test
	public void nextStartOffersTheReportAndYesSendsAndDeletesIt() throws Exception {
		start();
		CrashReporter.makeReport(new RuntimeException("boom", new IllegalStateException("root")));
		String written = read(report());
		// The second start finds the report that makeReport left and shows the dialog.
		Soundboard next = start();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(next.getString(R.string.oops), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before the started activity and the
		// file are checked.
		shadowOf(Looper.getMainLooper()).idle();

		Intent chooser = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(next.getString(R.string.send_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "crash-reports@soundapp.example" },
				send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(written));
		assertFalse(report().exists());
	}

	@Test
	public void noDeletesTheReportAndAStartWithoutOneShowsNoDialog() throws Exception {
		start();
		// Without a report on disk, a start shows no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		CrashReporter.makeReport(new RuntimeException("boom"));
		start();

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(report().exists());
	}
}
