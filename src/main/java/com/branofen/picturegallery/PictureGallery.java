/*
 * Shows one picture full screen, taken from the "path" extra of the starting intent. onCreate
 * picks a background task by the path's scheme: an http or https address is fetched through
 * HttpManager, and anything else is decoded as a local file. Each task looks up the views and
 * fills the shared bitmap field on its worker thread. Back on the UI thread it either hands the
 * bitmap to createView or replaces the progress bar with an error message.
 */
package com.branofen.picturegallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branofen.BaseActivity;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

public class PictureGallery extends BaseActivity {
	private LoadImageTask loadImageTask;
	private LoadTask loadTask;
	private FrameLayout frameLayoutLoading;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private ImageView imageViewPhoto;
	private String path;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_picture_gallery);
		path = getIntent().getExtras().getString("path");
		if (path.toLowerCase().startsWith("https://")
				|| path.toLowerCase().startsWith("http://")) {
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
		} else {
			loadTask = new LoadTask();
			loadTask.execute();
		}
	}

	/**
	 * This method sets each widget to its object.
	 * */
	private void findViewsById(){
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhoto);
	}

	/**
	 * This method creates the view.
	 * */
	private void createView(){
		// Called only from the tasks' onPostExecute, so it runs on the UI thread after bitmap has
		// been set in doInBackground.
		imageViewPhoto.setImageBitmap(bitmap);
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * This class loads bitmap on a separated thread. 
	 * */
	private class LoadImageTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			int result;
			findViewsById();
			// A null byte array counts as a failed download (result 1) and is reported as missing
			// connectivity.
			byte[] bytes = HttpManager.getInstance(getApplicationContext()).httpGetImage(path);
			if(bytes == null){
				result = 1;
			}else{
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				result = 0;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// When backPressed is set, the result is dropped and the views are left untouched.
			if(backPressed == false){
				if(result == 0){
					createView();
				}else{
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * This class loads bitmap on a separated thread. 
	 * */
	private class LoadTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			int result = 0;
			findViewsById();
			// Result -1 means external storage is not mounted, and the file is then not read at
			// all.
			if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false){
				result = -1;
			}else{
				bitmap = BitmapFactory.decodeFile(path);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result == 0){
				createView();
			}else{
				textViewMessage.setText(getResources().getString(R.string.it_unable_to_access_storage_media));
				progressBar.setVisibility(View.GONE);
				textViewMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
