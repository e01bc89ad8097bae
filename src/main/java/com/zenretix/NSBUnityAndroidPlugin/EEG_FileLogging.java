package com.zenretix.NSBUnityAndroidPlugin;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes EEG data to a CSV file. Each call to ::LogResults does its writing in a new thread
 * to minimise work done on the Unity UI updating thread, one thread at a time.
 */
public class EEG_FileLogging {
	/**
	 * The instance is created eagerly, so the null check in init only matters if this field is
	 * cleared elsewhere.
	 */
	static EEG_FileLogging instance = new EEG_FileLogging();
	File outfile = null;
	FileWriter writer = null;
	String eegfilepath="", eegdata_filename = "eeg_data.csv";
	boolean initialised = false;
	
	/**
	 * Must be called before doing any logging
	 * @param context
	 */
	public static void init(Context context) {
		if(instance==null) instance = new EEG_FileLogging();
		instance.m_init(context);
	}
	
	/**
	 * Creates the output file under the app's external files directory if it does not exist yet
	 * @param context
	 */
	void m_init(Context context) {
		String root_dir = context.getExternalFilesDir(null).getAbsolutePath() + "/Unity/";
		File eegfile_dir = new File(root_dir);
		eegfile_dir.mkdirs();
		this.eegfilepath = root_dir + this.eegdata_filename;
		this.outfile = new File(this.eegfilepath);
		try {
			MainActivity.LogInfo("IO", "Zenretix log init at: " + this.eegfilepath);
			
			if(!this.outfile.exists()) {
				MainActivity.LogInfo("IO", "File does not exist: " + this.eegfilepath);
				if(!this.outfile.createNewFile())
					throw new IOException("Failed to create " + this.eegfilepath);
				else MainActivity.LogInfo("IO", "File created: " + this.eegfilepath);
			}
			else MainActivity.LogInfo("IO", "File exists: " + this.eegfilepath);
			if(!this.outfile.setWritable(true))
				throw new IOException("File not writable: " + this.eegfilepath);
		}
		catch(IOException ioe) {
			Log.e("IO Exception", "EEG_FileLogging.m_init() " + ioe.getMessage());
		}
		
		// Set even when creating or making the file writable failed; m_LogResults still checks
		// canWrite before each write.
		this.initialised = true;
	}
	
	/**
	 * Closes the output file
	 */
	public static void close() {
		instance.m_close();
	}
	
	/**
	 * Closes the writer if logging was initialised and a writer exists
	 */
	void m_close() {
		// Does nothing before init.
		if(!this.initialised) return;
		if(this.writer!=null) {
			try {
				this.writer.close();
			}
			catch(IOException ioe) {
				Log.e("IO Exception", "EEG_FileLogging.m_close() " + ioe.getMessage());
			}
		}
	}
	
	/**
	 * Wrapper to static call
	 * @param data_buff
	 * @param abdt
	 * @param chok
	 * @param append
	 */
	public static void LogResults(float data_buff[], float abdt[], boolean[] chok, boolean append) {
		// Each call gets its own thread so the caller returns at once. m_LogResults lets one call
		// write at a time, in no set order.
		Thread logging_thread = new Thread(new Runnable(){
			public void run() {
				instance.m_LogResults(data_buff, abdt, chok, append);
			}
		});
		logging_thread.start();
	}
	
	/**
	 * Writes data_buff, abdt and chok to the output file, one comma separated line each
	 */
	synchronized void m_LogResults(float data_buff[], float abdt[], boolean[] chok, boolean append) {
		if(this.outfile==null) {
			return;
		}
		
		// An empty data_buff writes nothing, even when abdt or chok hold values.
		if(!this.outfile.canWrite() || data_buff.length<=0) {
			return;
		}
		MainActivity.LogInfo("IO","Writing data buffer of length: " + data_buff.length);
		String line_write = data_buff[0]+"";
		for(int i=1;i<data_buff.length;i++) {
			line_write = line_write + "," + data_buff[i];
		}
		
		// abdt and chok each get their own line only when non-empty, e.g. data_buff {1,2}, abdt
		// {}, chok {true} writes "1.0,2.0\ntrue\n".
		if(abdt.length>0) {
			line_write = line_write + "\n";
			line_write = line_write + abdt[0];
			for(int i=1;i<abdt.length;i++) {
				line_write = line_write + "," + abdt[i];
			}
		}
		
		if(chok.length>0) {
			line_write = line_write + "\n";
			line_write = line_write + chok[0];
			for(int i=1;i<chok.length;i++) {
				line_write = line_write + "," + chok[i];
			}
		}
		
		line_write = line_write + "\n";
	
		try {
			// A new writer is opened and closed on every call; with append false the file is
			// truncated and holds only this call's lines.
			this.writer = new FileWriter(this.outfile, append);
			this.writer.flush();
			this.writer.write(line_write);
			this.writer.close();
		}
		catch(IOException ioe) {
			Log.e("IO Exception", "EEG_FileLogging.m_LogResults()" + ioe.getMessage());
		}
	}
}
