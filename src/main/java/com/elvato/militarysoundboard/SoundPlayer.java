package com.elvato.militarysoundboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays, saves and shares sounds read from the "soundboard/" assets folder through one shared
 * MediaPlayer.
 */
public class SoundPlayer {
	
	// Context required for this class
	private Context mContext;
	
	// Media player
	private MediaPlayer mPlayer;
	
	// Constructor
	public SoundPlayer(Context ctx) {
		
		mContext = ctx;
		
		initializeSoundboard();
	}
	
	
	// Initialize the soundboard
	public void initializeSoundboard() {
		
		// Initialize the new media player
		mPlayer = new MediaPlayer();	
	}
	
	// Stop any sounds that are playing
	public void stop() {
		
		// stop() is only valid while playing; reset() afterwards returns the player to the idle
		// state that setDataSource requires.
		if (mPlayer.isPlaying())
			mPlayer.stop();
		
		mPlayer.reset();
	}
	
	public void playSound(String soundName) {
		
		// Stopping and resetting first lets a new sound cut off the current one instead of failing
		// in a non-idle state.
		if (mPlayer.isPlaying()) 
			mPlayer.stop();
		
		mPlayer.reset();
		
		try {
			AssetManager assets = mContext.getAssets();
			
			// openFd needs the asset to be stored uncompressed in the package; otherwise it throws
			// IOException, which is caught below.
			AssetFileDescriptor descriptor = assets.openFd("soundboard/" + soundName);
			
			FileDescriptor fd = descriptor.getFileDescriptor();			
			
			// Offset and length are needed because the descriptor points into the whole package
			// file, not just this asset.
			try {
				mPlayer.setDataSource(fd, descriptor.getStartOffset(), descriptor.getLength());
			} finally {
				// Closing here is fine once setDataSource has taken the descriptor, and also when
				// it failed.
				descriptor.close();
			}
			
					
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// Reached only once the data source is set; a failed prepare returns before start.
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		try {
			mPlayer.prepare();

		} catch (IllegalStateException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		mPlayer.start();
		
	}
	
	// Set selected sound as a ringtone
	public boolean setRingtone(String soundName) {
		
		String savePath = Environment.getExternalStorageDirectory() + "/media/audio/ringtones/";
		
		byte[] fileBuffer = null;
		
		// Get the contents of the raw asset
		try {
			InputStream file = mContext.getAssets().open("soundboard/" + soundName);
			// available() is taken as the full asset size and a single read() fills the buffer; no
			// loop checks for a short read.
			fileBuffer = new byte[file.available()];
			file.read(fileBuffer);
			file.close();
		} catch (IOException e) {
			Log.d("Ringtone", "IO Exception hit");
			e.printStackTrace();
			return false;
		}
		
		boolean pathExists = new File(savePath).exists();
		
		if (!pathExists) {
			new File(savePath).mkdirs();
			Log.d("Soundboard", "Make new dirs called: " + savePath);
		}
		
		try {
			
			// Underscores in the asset name become spaces in the saved file name, so that name is
			// used again for the scan broadcast.
			FileOutputStream soundSaved = new FileOutputStream(savePath + soundName.replace("_", " "));
			try {
				soundSaved.write(fileBuffer);
				soundSaved.flush();
			} finally {
				soundSaved.close();
			}
			
		} catch (FileNotFoundException e) {
			Log.d("Ringtone", "FileNotFoundException hit");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.d("Ringtone", "IO Exception hit");
			e.printStackTrace();
			return false;
		}
		
		
		// Asks the media scanner to index the new file so it appears in the system's sound
		// pickers.
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + soundName.replace("_", " "))));
		
		return true;
	}
	
	// Set the selected sound as a notification alert
	public boolean setNotification(String soundName) {
		
		String savePath = Environment.getExternalStorageDirectory() + "/media/audio/notifications/";
		
		byte[] fileBuffer = null;
		
		// Get the contents of the raw asset
		try {
			InputStream file = mContext.getAssets().open("soundboard/" + soundName);
			fileBuffer = new byte[file.available()];
			file.read(fileBuffer);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		boolean pathExists = new File(savePath).exists();
		
		if (!pathExists) {
			new File(savePath).mkdirs();
		}
		
		try {
			// Unlike setRingtone, failures here return false without logging.
			FileOutputStream soundSaved = new FileOutputStream(savePath + soundName.replace("_", " "));
			try {
				soundSaved.write(fileBuffer);
				soundSaved.flush();
			} finally {
				soundSaved.close();
			}
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
		
		
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + soundName.replace("_", " "))));
		
		return true;
	}
		
	// Share sound via email or texting
	public void sendToFriend(String soundName, String tempDir) {
		
		// If the asset read or the temporary file's write fails, nothing is shared.
		byte[] fileBuffer = null;
				
		// Get the contents of the raw asset
		try {
			InputStream file = mContext.getAssets().open("soundboard/" + soundName);
			fileBuffer = new byte[file.available()];
			file.read(fileBuffer);
			file.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		// Delete the old temporary file, then write it anew
		try {
			
			// tempDir is joined without a separator, so it must end with one.
			File deleteFile = new File(tempDir + soundName);
			
			if(deleteFile.exists())
				deleteFile.delete();
			
			FileOutputStream soundSaved = new FileOutputStream(tempDir + soundName);
			try {
				soundSaved.write(fileBuffer);
				soundSaved.flush();
			} finally {
				soundSaved.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} 
		// Share the temporary file
		Intent i=new Intent(android.content.Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(tempDir + soundName)));
		i.setType("audio/mp3");
		mContext.startActivity(Intent.createChooser(i, mContext.getString(R.string.send_via)));
	}
}
