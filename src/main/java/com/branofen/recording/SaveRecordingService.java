/*
 * Saves the current recording of RecordingService in the background, then stops itself. onCreate
 * starts SaveRecordingTask, which binds to RecordingService and waits until serviceConnection
 * marks the binding as done. It then calls saveRecording, unbinds and calls stopSelf.
 */
package com.branofen.recording;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

public class SaveRecordingService extends Service {
	private SaveRecordingTask saveRecordingTask;
	private RecordingService recordingService;
	/**
	 * Volatile so the worker thread's wait loop sees the write made by the connection callback on
	 * the main thread.
	 */
	private volatile boolean bound = false;

	@Override
	public void onCreate() {
		super.onCreate();
		saveRecordingTask = new SaveRecordingTask();
		saveRecordingTask.execute();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			RecordingService.RecordingBinder b = (RecordingService.RecordingBinder) service;
			recordingService = b.getService();
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			bound = false;
		}
	};

	/**
	 * This class saves a recording on a separate thread.
	 * */
	private class SaveRecordingTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			Intent intent = new Intent(getApplicationContext(), RecordingService.class);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			while(bound == false){}
			recordingService.saveRecording();
			if(bound){
				bound = false;
				unbindService(serviceConnection);
			}
			stopSelf();
			return 0;
		}
	}
}
