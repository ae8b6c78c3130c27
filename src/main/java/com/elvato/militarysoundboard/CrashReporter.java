package com.elvato.militarysoundboard;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds a plain-text crash report and writes it to a fixed file on external storage, replacing
 * any earlier report.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Handler that was installed before this one; uncaughtException passes every crash on to it
	 * after writing the report.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private static final String APP_VERSION = "1.3.1";
	private static final int APP_VERSION_CODE = 26;
	/**
	 * Static so makeReport can use it, but it is only set in the constructor; until one instance
	 * exists it is "" and makeReport writes to that path.
	 */
	private static String mCrashDump = "";
	private String mCrashFile = "/.elvato/militarysoundboard/stack.trace";
	
	public CrashReporter() {
		// Must be read before this object is registered as the default handler, or the chained
		// call would come back to itself.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		mCrashDump = Environment.getExternalStorageDirectory() + mCrashFile;
	}
	
    public void uncaughtException(Thread t, Throwable e) {
    	
    	String report = "";
    	
    	final StackTraceElement[] arr = e.getStackTrace();
    	
    	report += e.toString() + "\n\n";
    	report += "--------- Stack trace ---------\n\n";
    	for (int i=0; i<arr.length; i++) {
    		report += "    " + arr[i].toString() + "\n";
    	}
    	report += "-------------------------------\n\n";
    	
    	// If the exception was thrown in a background thread inside
    	// AsyncTask, then the actual exception can be found with getCause
    	report += "--------- Cause ---------\n\n";
    	// Only one level of cause is written; a cause nested inside the cause is not followed.
    	final Throwable cause = e.getCause();
    	
    	if (cause != null) {
			report += cause.toString() + "\n\n";
	    	
	    	final StackTraceElement[] arr1 = cause.getStackTrace();
	    	for (int i=0; i<arr1.length; i++) {
	    		report += "    " + arr1[i].toString() + "\n";
	    	}
		}
    	
    	report += "-------------------------------\n\n";
    	
    	report += "--------- Device ---------\n\n";
    	report += "Brand: " + Build.BRAND + "\n";
    	report += "Device: " + Build.DEVICE + "\n";
    	report += "Model: " + Build.MODEL + "\n";
		report += "Id: " + Build.ID + "\n";
		report += "Product: " + Build.PRODUCT + "\n";
    	
    	report += "-------------------------------\n\n";
    	
    	report += "--------- Firmware ---------\n\n";
    	report += "SDK: " + Build.VERSION.SDK + "\n";
    	report += "Release: " + Build.VERSION.RELEASE + "\n";
		report += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
    	
    	report += "-------------------------------\n\n";
    	
    	report += "--------- Military Soundboard ---------\n\n";
    	report += "Version: " + APP_VERSION + "\n";
    	report += "Version Code: " + APP_VERSION_CODE + "\n";
    	
    	report += "-------------------------------\n\n";
    	
    	// Write the content of the stack trace to a file
    	// File will be overwritten each time
    	try {
    		
    		// Delete old stack.trace file (if it exists)
    		if (new File(mCrashDump).exists()) {
    			new File(mCrashDump).delete();
    		}
    		
			// If this or write throws, the failure is swallowed so the crash still reaches the
			// previous handler; an opened stream is closed either way.
			FileOutputStream trace = new FileOutputStream(mCrashDump);
			try {
				trace.write(report.getBytes());
				trace.flush();
			} finally {
				trace.close();
			}
		} 
    	catch (IOException ioe) {
			// Uh-oh, something went terribly wrong.
		}
    	
    	// Chaining keeps the platform's normal crash behaviour once the report is on disk.
    	defaultUEH.uncaughtException(t, e);    	
    }
    
    /**
     * Same report as uncaughtException but for a caught exception; returns true only when the file
     * was fully written.
     */
    public static boolean makeReport(Exception e) {
    	
    	String report = "";
    	
    	final StackTraceElement[] arr = e.getStackTrace();
    	
    	report += e.toString() + "\n\n";
    	report += "--------- Stack trace ---------\n\n";
    	for (int i=0; i<arr.length; i++) {
    		report += "    " + arr[i].toString() + "\n";
    	}
    	report += "-------------------------------\n\n";
    	
    	// If the exception was thrown in a background thread inside
    	// AsyncTask, then the actual exception can be found with getCause
    	report += "--------- Cause ---------\n\n";
    	final Throwable cause = e.getCause();
    	
    	if (cause != null) {
			report += cause.toString() + "\n\n";
	    	
	    	final StackTraceElement[] arr1 = cause.getStackTrace();
	    	for (int i=0; i<arr1.length; i++) {
	    		report += "    " + arr1[i].toString() + "\n";
	    	}
		}
    	
    	report += "-------------------------------\n\n";
    	
    	report += "--------- Device ---------\n\n";
    	report += "Brand: " + Build.BRAND + "\n";
    	report += "Device: " + Build.DEVICE + "\n";
    	report += "Model: " + Build.MODEL + "\n";
		report += "Id: " + Build.ID + "\n";
		report += "Product: " + Build.PRODUCT + "\n";
    	
    	report += "-------------------------------\n\n";
    	
    	report += "--------- Firmware ---------\n\n";
    	report += "SDK: " + Build.VERSION.SDK + "\n";
    	report += "Release: " + Build.VERSION.RELEASE + "\n";
		report += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
    	
    	report += "-------------------------------\n\n";
    	
    	report += "--------- Military Soundboard ---------\n\n";
    	report += "Version: " + APP_VERSION + "\n";
    	report += "Version Code: " + APP_VERSION_CODE + "\n";
    	
    	report += "-------------------------------\n\n";

    	try {
    		
    		// Delete old stack.trace file (if it exists)
    		if (new File(mCrashDump).exists()) {
    			new File(mCrashDump).delete();
    		}
    		
			FileOutputStream trace = new FileOutputStream(mCrashDump);
			try {
				trace.write(report.getBytes());
				trace.flush();
			} finally {
				trace.close();
			}
			
			return true;
		} 
    	catch (IOException ioe) {
			// Uh-oh, something went terribly wrong.
		}
      
		return false;
    }
    
}
