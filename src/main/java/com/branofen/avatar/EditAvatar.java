package com.branofen.avatar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;

import fenbevio.branofen.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a picture and choose the square to use as avatar. Started by Avatar with
 * startActivityForResult; on upload it returns RESULT_OK with the cut PNG bytes in the "avatar"
 * extra.
 */
public class EditAvatar extends BaseActivity {

	private static final int REQUEST_CODE_PICK = 1;

	private EditView editView;
	private Button buttonSelectPicture;
	private Button buttonUpload;
	private View layoutToast;
	private Bitmap bitmap;
	private LoadPictureTask loadPictureTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_edit_avatar);

		editView = (EditView) findViewById(R.id.editView);
		buttonSelectPicture = (Button) findViewById(R.id.buttonSelectPicture);
		buttonUpload = (Button) findViewById(R.id.buttonUpload);
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));

		buttonSelectPicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				selectPicture();
			}
		});

		buttonUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Nothing to return until a picture has been loaded into the edit view.
				if (bitmap != null) {
					Intent intent = new Intent();
					intent.putExtra("avatar", editView.cutBitmap());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		// The picker opens right away; the buttons are there to pick again or to confirm.
		selectPicture();
	}

	private void selectPicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.it_select_picture)), REQUEST_CODE_PICK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_PICK) {
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				loadPictureTask = new LoadPictureTask();
				loadPictureTask.execute(data.getData());
			} else if (bitmap == null) {
				// Cancelled before any picture was chosen: back to Avatar without a result.
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	private void showToast(String message) {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	/**
	 * Decodes the picked picture, scaled down by a power of two so that its longer side is at most
	 * the longer screen side. Returns 0 when done, 1 when the picture can't be read and 2 when it
	 * is smaller than the minimum avatar square.
	 */
	private class LoadPictureTask extends AsyncTask<Uri, Void, Integer> {

		private Bitmap bitmapLoaded;

		@Override
		protected Integer doInBackground(Uri... params) {
			Display display = getWindowManager().getDefaultDisplay();
			int maxSize = Math.max(display.getWidth(), display.getHeight());

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			if (!decode(params[0], bounds)) {
				return 1;
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (bounds.outWidth / (options.inSampleSize * 2) >= maxSize || bounds.outHeight / (options.inSampleSize * 2) >= maxSize) {
				options.inSampleSize *= 2;
			}
			if (!decode(params[0], options) || bitmapLoaded == null) {
				return 1;
			}

			int minSize = (int) getResources().getDimension(R.dimen.min_image_size_avatar);
			if (Math.min(bitmapLoaded.getWidth(), bitmapLoaded.getHeight()) < minSize) {
				return 2;
			}

			return 0;
		}

		private boolean decode(Uri uri, BitmapFactory.Options options) {
			InputStream inputStream = null;
			try {
				inputStream = getContentResolver().openInputStream(uri);
				if (inputStream == null) {
					return false;
				}
				bitmapLoaded = BitmapFactory.decodeStream(inputStream, null, options);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (SecurityException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				bitmap = bitmapLoaded;
				editView.setBitmapOriginal(bitmap);
				editView.invalidate();
			} else if (result == 2) {
				showToast(getResources().getString(R.string.it_image_is_too_small));
			} else {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}
		}
	}
}
