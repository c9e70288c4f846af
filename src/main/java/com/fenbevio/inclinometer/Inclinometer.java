package com.fenbevio.inclinometer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;

import com.fenbevio.R;
import com.fenbevio.ar.CameraPreview;
import com.fenbevio.statistics.ActivityStatistics;

/**
 * Camera preview with a pitch read-out that is fed from the accelerometer and magnetic sensors.
 */
public class Inclinometer extends ActivityStatistics {
	/** Camera */
	private Camera camera;
	
	/** Camera preview */
	private CameraPreview cameraPreview;
	
	/** Aspect ratio */
	private float aspectRatio;
	
	/** FrameLayout Camera preview */
	private FrameLayout frameLayoutCameraPreview;
	
	/** Sensor manager */
	private SensorManager sensorManager;
	
	/** Inclinometer view */
	private InclinometerView inclinometerView;
	
	/** FrameLayout Loading */
	private FrameLayout frameLayoutLoading;
	
	/** Load task */
	private LoadTask loadTask;
	
	/** Back pressed */
	private boolean backPressed = false;
	
	/** Sensor event listener for sensors used */
	private SensorEventListener sensorEventListener = new SensorEventListener() {
		/** Values accelerometer */
		private float[] valuesAccelerometer = null;
		
		/** Values magnetic field */
		private float[] valuesMagneticField = null;
		
		/** Rotation matrix */
		private float[] rotationMatrix = new float[16];
		
		/** Orientation angles array */
		private float[] orientation = new float[3];
		
		/** Method called when sensor data is being produced */
		public void onSensorChanged(SensorEvent event) {
			// Get a filtered copy of the raw accelerometer or magnetic values from the device sensor.
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				// Values are cloned because the framework may reuse the event array. The first
				// reading is returned as is and becomes the filter state.
				valuesAccelerometer = lowPass(event.values.clone(), valuesAccelerometer);
			}else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
				valuesMagneticField = lowPass(event.values.clone(), valuesMagneticField);
			}			

			// if both accelerometer and magnetic field data are available
			if(valuesAccelerometer != null && valuesMagneticField != null){
				// compute rotation matrix
				SensorManager.getRotationMatrix(rotationMatrix, null, valuesAccelerometer, valuesMagneticField);

				// get the azimuth (orientation[0]), pitch (orientation[1]) and roll (orientation[2]) in radians
				SensorManager.getOrientation(rotationMatrix, orientation);

				if(inclinometerView != null){
					boolean isRoll = false;
					
					// A positive roll angle sets the isRoll flag; pitch is passed in degrees.
					if(Math.toDegrees(orientation[2]) > 0)
						isRoll = true;
					
					inclinometerView.setInclination((float) Math.toDegrees(orientation[1]), isRoll);
				}
			}			
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	/**
	 * With ALPHA at 1, the filter output equals the latest input. For example, an output of 2 and
	 * an input of 5 gives 2 + 1 * (5 - 2) = 5.
	 */
	static final float ALPHA = 1f;
	/**
	 * Updates output in place and returns it. A null output means no previous reading exists, so
	 * the input itself is used.
	 */
	protected float[] lowPass( float[] input, float[] output ) {
        if ( output == null ) 
        	return input;
           for ( int i=0; i<input.length; i++) {
                   output[i] = output[i] + ALPHA * (input[i] - output[i]);
           }
           return output;
	}
	
	/** Called when the Activity is first created */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inclinometer);
		
		// Retrieve aspect ratio of display.
		Display display = getWindowManager().getDefaultDisplay(); 
		// Width divided by height. For example, 1080 / 1920 gives 0.5625.
		aspectRatio = (float)display.getWidth() / (float)display.getHeight();
		
		loadTask = new LoadTask();
		loadTask.execute();
	}
	
	/** Find views and layouts by ID */
	private void findViewsByID(){	
		// Camera preview frame layout
		frameLayoutCameraPreview = (FrameLayout) findViewById(R.id.frameLayoutCameraPreview);
		
		// Inclinometer view
		inclinometerView = (InclinometerView) findViewById(R.id.inclinometerView);	
		
		// Loading frame layout
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
	}
	
	/** Generate content */
	private void generateContent(){
		if(camera == null){
			initializeCamera();
		}
	}
	
	/** Method creating the content view based on all the retrieved data */
	private void createView(){
		if (camera != null) {
			if(cameraPreview == null){
				// Created only once per resume cycle; onPause clears it after the camera is
				// released.
				cameraPreview = new CameraPreview(this, camera, aspectRatio);
			}
			
			// The child-count check prevents adding the same preview twice when onResume has
			// already added it.
			if(frameLayoutCameraPreview.getChildCount() == 0){
				frameLayoutCameraPreview.addView(cameraPreview);
			}
		}
		
		// Hide loading view
		frameLayoutLoading.setVisibility(View.GONE);		
	}
	
	/** Initialize camera */
	private void initializeCamera(){
		// Left null when the device has no camera or opening it fails; every later step checks for
		// null.
		camera = null;
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			try{
				camera = Camera.open();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/** Class LoadTask used to find the views and open the camera in a dedicated thread */
	private class LoadTask extends AsyncTask<Void, Void, Integer> {		
		/** Method executed during the task */
		@Override
		protected Integer doInBackground(Void... params) {
			// These calls run off the UI thread. Only createView, in onPostExecute, changes the
			// views.
			findViewsByID();
			generateContent();
			
			// After back is pressed, the view is not built for an Activity that is finishing.
			if(backPressed == true){
				return -1;
			}else{
				return 0;
			}
		}
		
		/** Method called at the end of the task */
		@Override
		protected void onPostExecute(Integer result) {	
			if(result == 0){
				createView();
			}
		}
    }
	
	/** Method called when the application resumes */
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume can run before LoadTask finishes. That is why the frame layout may still be
		// null below and the preview is attached later by createView.
		if(sensorManager == null){
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}
		
		// Register magnetic field and accelerometer sensors.
		sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		// onPause releases the camera, so it is reopened here on every resume.
		if(camera == null){
			initializeCamera();
		}
		
		if(camera != null){
			if(cameraPreview == null){
				cameraPreview = new CameraPreview(this, camera, aspectRatio);
			}
			
			if(frameLayoutCameraPreview != null){
				if(frameLayoutCameraPreview.getChildCount() == 0){
					frameLayoutCameraPreview.addView(cameraPreview);
				}
			}			
		}
	}
	
	/** Method called when the application pauses */
	@Override
	protected void onPause() {
		super.onPause();
		
		if(sensorManager != null){
			// Unregisters from both sensors at once, since one listener serves both.
			sensorManager.unregisterListener(sensorEventListener);
		}
		
		if(camera != null){
			// The camera is released on every pause and set to null so that onResume opens it
			// again.
			camera.release();   
			camera = null;
		}
		
		if(frameLayoutCameraPreview != null){
			// The preview is removed so that a new preview, bound to the reopened camera, can be
			// added on resume.
			if(frameLayoutCameraPreview.getChildCount() == 1){
				frameLayoutCameraPreview.removeView(cameraPreview);
			}
		}
		
		cameraPreview = null;
	}
	
	/** Handle back button */
	public void onBackPressed() {
		super.onBackPressed();
		backPressed = true;
    }
}
