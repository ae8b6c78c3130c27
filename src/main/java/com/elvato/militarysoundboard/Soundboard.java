package com.elvato.militarysoundboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Soundboard extends Activity {
	AdView admobView;
	LinearLayout mAdSpace;
	private AudioManager mAudioManager;
	private String[] mSoundList;
	private SoundPlayer mSoundPlayer;
	private int mSoundCount = 0;
	private String mCrashDump = "";
	private String mCrashFile = "/.elvato/militarysoundboard/stack.trace";
	private String mTempDir;
	private TextView mVolumeLabel, mVolumeMeterLevel;
	private ImageView mVolumeMeter;
	private ImageButton mVolumeUpButton, mVolumeDownButton;
	private Typeface mDigitalFont;
	private int mVolumeLevel;
	private int mVolumeMax;
	private volatile boolean mVolumePressed = false;
	private Handler mVolumeMeterHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installed before anything else in onCreate, so a failure later in this method is still
		// caught by the CrashReporter.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

		// Must be set before checkForPreviousCrash, which reads this path.
		this.mCrashDump = Environment.getExternalStorageDirectory()
				+ this.mCrashFile;

		/* Check for previous crash */
		checkForPreviousCrash();

		/* Set our content view */
		setContentView(R.layout.main);

		/* Set our private vars */
		this.mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		this.mDigitalFont = Typeface.createFromAsset(getAssets(),
				"fonts/digital.ttf");
		this.mVolumeLabel = (TextView) findViewById(R.id.volumeLabel);
		this.mVolumeMeter = (ImageView) findViewById(R.id.volumeMeter);
		this.mVolumeUpButton = (ImageButton) findViewById(R.id.volumeUpButton);
		this.mVolumeDownButton = (ImageButton) findViewById(R.id.volumeDownButton);
		this.mVolumeMeterLevel = (TextView) findViewById(R.id.volumeMeterLevel);
		this.mVolumeLabel.setTypeface(this.mDigitalFont);
		this.mVolumeMeterLevel.setTypeface(this.mDigitalFont);

		/* Init the handlers */
		this.mVolumeMeterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				updateVolumeMeter();
			}
		};

		this.mVolumeUpButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					/* Stop looping the method */
					mVolumePressed = false;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					/* Start looping the method */
					mVolumePressed = true;
					// While the button is held, this thread raises the volume one step every 300
					// ms until ACTION_UP or ACTION_CANCEL clears the shared flag. Each ACTION_DOWN
					// starts a new thread.
					new Thread(new Runnable() {
						public void run() {
							while (mVolumePressed) {
								volumeUp();
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				}
				// Return false so that the onClick event will be fired.
				return false;
			}
		});

		this.mVolumeDownButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					/* Stop looping the method */
					mVolumePressed = false;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					/* Start looping the method */
					mVolumePressed = true;
					// Same hold-to-repeat loop as the up button, one step down every 300 ms. It
					// shares mVolumePressed with the up button, so releasing either button stops
					// both loops.
					new Thread(new Runnable() {
						public void run() {
							while (mVolumePressed) {
								volumeDown();
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}).start();
				}
				// Return false so that the onClick event will be fired.
				return false;
			}
		});

		// Check to see if our temp directory exists, if not, create it
		this.mTempDir = Environment.getExternalStorageDirectory()
				+ "/.elvato/militarysoundboard/temp/";
		if (!new File(this.mTempDir).exists()) {
			new File(this.mTempDir).mkdirs();
		}

		// Now, try to delete any lingering temp files.
		try {
			// list() gives null when the directory is missing or can't be read. The catch also
			// absorbs the NullPointerException that follows. Only the directory's direct entries
			// are deleted.
			String[] tempFiles = new File(this.mTempDir).list();
			for (int i = 0; i < tempFiles.length; i++) {
				new File(this.mTempDir + tempFiles[i]).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		/* Get the list of sound files in our assets directory */
		AssetManager assets = getResources().getAssets();
		// If listing the assets throws, this one-slot array stays in place. Its single null entry
		// would then fail at the replace call in the loop below. The Toast built in the catch is
		// never shown.
		this.mSoundList = new String[1];
		try {
			this.mSoundList = assets.list("soundboard");
		} catch (IOException e) {
			Toast msg = new Toast(this);
			msg.setDuration(Toast.LENGTH_LONG);
			msg.setText(R.string.asset_list_error);
			e.printStackTrace();
		}

		TableLayout soundTable = (TableLayout) findViewById(R.id.soundTable);
		soundTable.setColumnStretchable(0, true);
		soundTable.setColumnStretchable(1, true);
		soundTable.setColumnStretchable(2, true);

		this.mSoundCount = this.mSoundList.length;
		this.mSoundPlayer = new SoundPlayer(this);
		int id = 1000;

		// Overwritten at i == 0 before first use; when the sound list is empty the loop never runs
		// and this value goes unused.
		TableRow tr = (TableRow) findViewById(id);

		for (int i = 0; i < this.mSoundCount; i++) {
			/*
			 * We want to make new TableRows at i=0, 3, 6, 9, etc...
			 */
			int mod = 0;
			// Rows open at i = 0 (the i == 0 branch) and at i = 3, 6, 9...: for i > 2, (i + 1) % 3
			// is 1 at i = 3, 6, 9. Indices 1 and 2 keep mod 0 and fall into the first row.
			if (i != 0 && i > 2) {
				mod = (i + 1) % 3;
			}
			if (mod == 1) {
				tr = new TableRow(this);
				id = i + 1000;
				tr.setId(id);
				tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT));
			} else if (i == 0) {
				tr = new TableRow(this);
				tr.setId(id);
				tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
						TableRow.LayoutParams.WRAP_CONTENT));
			}

			String soundName = mSoundList[i].replace("_", " ").replace(
					".mp3", "");
			Button soundButton = new Button(this);
			soundButton.setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1));
			soundButton.setText(soundName);
			soundButton.setTextAppearance(this, R.style.textSoundName);
			// The tag is the button's index into mSoundList; playSound and chooser read it back
			// this way.
			soundButton.setTag(i);
			soundButton.setLongClickable(true);
			soundButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					playSound(v);
				}
			});
			soundButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					chooser(v);
					return true;
				}
			});
			tr.addView(soundButton);
			// A row is added to the table once its third button is in: mod is 0 at i = 2, 5, 8...
			// The i > 1 test keeps the first row back until index 2. The last sound adds its row
			// too, so a last row of one or two buttons shows.
			if ((mod == 0 && i > 1) || i == this.mSoundCount - 1) {
				tr.setPadding(0, 2, 0, 2);
				soundTable.addView(tr);
			}
		}
		this.admobView = (AdView) findViewById(R.id.AdMobAdView);
		this.mAdSpace = (LinearLayout) findViewById(R.id.adSpace);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback whenever the activity leaves the foreground.
		this.mSoundPlayer.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Volume and max are read again on each resume, since the volume may have changed while
		// the activity was in the background. updateVolumeMeter divides by mVolumeMax, so it must
		// be set before that call.
		this.mVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.mVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		updateVolumeMeter();

		// Ad stuff
		AdRequest adRequest = new AdRequest();
		String[] adKeywordArray = new String[] { "Android", "application",
				"military", "gun", "explosion", "sound", "soundboard" };
		Set<String> adKeywords = new HashSet<String>(Arrays
				.asList(adKeywordArray));
		adRequest.addKeywords(adKeywords);
		admobView.loadAd(adRequest);
	}

	/* Play the selected sound */
	public void playSound(View v) {
		String selectedSound = this.mSoundList[Integer.parseInt(v.getTag()
				.toString())];
		this.mSoundPlayer.playSound(selectedSound);
	}

	/*
	 * Sets the selected sound as the phone's ringtone and shows whether it
	 * succeeded
	 */
	public void saveRingtone(String soundName) {
		boolean success = this.mSoundPlayer.setRingtone(soundName);
		Toast msg = Toast.makeText(this, "", Toast.LENGTH_LONG);
		if (success) {
			msg.setText(R.string.ringtone_success);
		} else {
			msg.setText(R.string.ringtone_fail);
		}
		msg.show();
	}

	/*
	 * Sets the selected sound as the phone's notification sound and shows
	 * whether it succeeded
	 */
	public void saveNotification(String soundName) {
		boolean success = this.mSoundPlayer.setNotification(soundName);
		Toast msg = Toast.makeText(this, "", Toast.LENGTH_LONG);
		if (success) {
			msg.setText(R.string.notification_success);
		} else {
			msg.setText(R.string.notification_fail);
		}
		msg.show();
	}

	private void sendToFriend(String soundName) {
		this.mSoundPlayer.sendToFriend(soundName, this.mTempDir);
	}

	/*
	 * Lets the user choose what to do with a given sound
	 */
	private void chooser(View v) {
		final String selectedSound = this.mSoundList[Integer
				.parseInt(v.getTag().toString())];
		/* Let them choose what (re)action to take */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_options);
		// The order of entries in R.array.saveOptions has to match the case indices 0 to 2 below.
		// Any other index does nothing.
		builder.setItems(R.array.saveOptions,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						switch (which) {
						case 0:
							// set this as my ringtone
							saveRingtone(selectedSound);
							break;
						case 1:
							// set this as my notification alert
							saveNotification(selectedSound);
							break;
						case 2:
							// send this sound to a friend
							sendToFriend(selectedSound);
							break;
						default:
							break;
						}
					}
				});
		builder.show();
	}

	/*
	 * Check for a previous crash and prompt the user to send it to us if found
	 */
	public void checkForPreviousCrash() {
		// check for a crash report on the sdcard
		if ((new File(this.mCrashDump)).exists()) {
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.oops);
			builder.setMessage(R.string.crash_report_desc);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							String crashReport = "";
							// On a read or open error nothing is sent and the report is kept. The
							// reader is closed on every path.
							try (BufferedReader reader = new BufferedReader(
										new InputStreamReader(
												new FileInputStream(new File(
														mCrashDump))))) {
								String line = null;
								while ((line = reader.readLine()) != null) {
									crashReport += (line + "\n");
								}
							} catch (FileNotFoundException e) {
								return;
							} catch (IOException e) {
								return;
							}
							String subject = "Military Soundboard Error report";
							String body = getString(R.string.crash_report_req)
									+ " " + "\n\n" + crashReport + "\n\n";

							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent
									.putExtra(
											Intent.EXTRA_EMAIL,
											new String[] { "crash-reports@soundapp.example" });
							sendIntent.putExtra(Intent.EXTRA_TEXT, body);
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
							sendIntent.setType("message/rfc822");
							startActivity(Intent.createChooser(sendIntent,
									getString(R.string.send_via)));

							(new File(mCrashDump)).delete();
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The user doesn't want to report a crash
							// Check for
							// and delete the crash file
							if ((new File(mCrashDump)).exists()) {
								(new File(mCrashDump)).delete();
							}
						}
					});
			builder.show();
		}
	}

	private synchronized void updateVolumeMeter() {
		this.mVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Percent of the music stream's maximum, truncated. With a max of 15 and a level of 7: 7 /
		// 15 = 0.466..., giving 46, which shows meter image 4. Anything outside 0 to 99, such as
		// 100 at full volume, falls to the last image.
		int meterLevel = (int) (((float) this.mVolumeLevel / this.mVolumeMax) * 100);
		this.mVolumeMeterLevel.setText(Integer.toString(meterLevel));
		if (meterLevel >= 0 && meterLevel <= 9) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_0);
		} else if (meterLevel >= 10 && meterLevel <= 19) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_1);
		} else if (meterLevel >= 20 && meterLevel <= 29) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_2);
		} else if (meterLevel >= 30 && meterLevel <= 39) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_3);
		} else if (meterLevel >= 40 && meterLevel <= 49) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_4);
		} else if (meterLevel >= 50 && meterLevel <= 59) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_5);
		} else if (meterLevel >= 60 && meterLevel <= 69) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_6);
		} else if (meterLevel >= 70 && meterLevel <= 79) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_7);
		} else if (meterLevel >= 80 && meterLevel <= 89) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_8);
		} else if (meterLevel >= 90 && meterLevel <= 99) {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_9);
		} else {
			this.mVolumeMeter.setImageResource(R.drawable.volume_meter_10);
		}
	}

	private synchronized void volumeUp() {
		// Increase the streams volume
		int meterLevel = (int) (((float) this.mVolumeLevel / this.mVolumeMax) * 100);
		if (meterLevel < 100) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					this.mVolumeLevel + 1, AudioManager.FLAG_SHOW_UI);
			this.mVolumeLevel++;
			// The meter views may only be touched on the UI thread, so the refresh is posted to
			// the handler instead of being called from this thread.
			this.mVolumeMeterHandler.sendMessage(Message
					.obtain(mVolumeMeterHandler));
		}
	}

	private synchronized void volumeDown() {
		// Decrease the streams volume
		int meterLevel = (int) (((float) this.mVolumeLevel / this.mVolumeMax) * 100);
		// Stops at level 0; volumeUp stops once the level reaches the stream maximum (100
		// percent).
		if (meterLevel > 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					this.mVolumeLevel - 1, AudioManager.FLAG_SHOW_UI);
			this.mVolumeLevel--;
			this.mVolumeMeterHandler.sendMessage(Message
					.obtain(mVolumeMeterHandler));
		}
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // Each session started here is ended in onStop.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	  }
	  
	  @Override
	  public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	  }
}
