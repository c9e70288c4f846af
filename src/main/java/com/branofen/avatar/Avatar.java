/*
 * Shows the user's current avatar from the server and lets them pick and upload a new one.
 * LoadJsonTask reads the avatar JSON and downloads its image into bitmap off the main thread;
 * createView shows it and links the button to EditAvatar. The picked bytes come back through
 * onActivityResult into avatar, which UploadAvatarTask posts; on success they become the shown
 * bitmap and avatar is cleared. After a login, avatar tells onActivityResult whether to retry the
 * upload or reload the screen.
 */
package com.branofen.avatar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Avatar extends BaseActivity implements DialogResult {

	/**
	 * Dialog id passed to DialogCustom and matched again in dialogResult.
	 */
	private static final int DIALOG_NOT_INTERNET_CONNECTION = 0;

	private FrameLayout frameLayoutLoading;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private ImageView imageViewAvatar;
	private Button buttonSelectPicture;
	/**
	 * Error text from the upload response, shown as a toast for status 4.
	 */
	private String message;

	private LoadJsonTask loadJsonTask;
	private UploadAvatarTask uploadAvatarTask;

	private Bitmap bitmap;
	/**
	 * Bytes waiting to upload, or null when none are waiting; set from the EditAvatar result and
	 * cleared only after a successful upload.
	 */
	private byte[] avatar = null;

	private DialogCustom dialogCustom;
	private ProgressDialogCustom progressDialogCustom;

	// toast
	private View layoutToast;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.it_avatar);

		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(final Void... params) {
			findViewsById();
			return generateContent();
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// Same status codes as generateContent: 0 ready, 1 no response or image download
			// failed, 2 "401", 3 not a JSON object.
			if (!backPressed) {
				if (result == 0) {
					createView();
				} else if (result == 1) {
					textViewMessage
							.setText(getResources()
									.getString(
											R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				} else if (result == 2) {
					final Intent intent = new Intent(getApplicationContext(),
							Login.class);
					intent.putExtra("cookie", "doesn't work");
					// Request code 0; onActivityResult handles the login's return in its else
					// branch.
					startActivityForResult(intent, 0);
				} else {
					textViewMessage
							.setText(getResources()
									.getString(
											R.string.it_an_unknown_error_has_occurred));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void findViewsById() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		imageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		buttonSelectPicture = (Button) findViewById(R.id.buttonSelectPicture);
		// Reused by each showToast call.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast,
				(ViewGroup) findViewById(R.id.frameLayoutRoot));
	}

	private void createView() {
		// bitmap stays null when the server gives no retina_image_url, leaving the layout's own
		// image.
		if (bitmap != null) {
			imageViewAvatar.setImageBitmap(bitmap);
		}

		buttonSelectPicture
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(final View view) {
						// Request code 1 marks a picture choice in onActivityResult.
						startActivityForResult(new Intent(
								getApplicationContext(), EditAvatar.class), 1);
					}
				});

		frameLayoutLoading.setVisibility(View.GONE);
	}

	private int generateContent() {
		final String url = getResources().getString(R.string.url_base)
				+ getResources().getString(R.string.url_avatar);
		final String jsonString = HttpManager.getInstance(
				getApplicationContext()).httpGet(url, true);

		// No cache is read here, so no response gives status 1 at once.
		if (jsonString == null) {
			return 1;
		}

		// unauthorized
		if (jsonString.compareToIgnoreCase("401") == 0) {
			return 2;
		}

		try {
			final Object object = new JSONTokener(jsonString).nextValue();
			if (!(object instanceof JSONObject)) {
				return 3;
			}

			final JSONObject jsonObject = (JSONObject) new JSONTokener(
					jsonString).nextValue();
			// A null or absent retina_image_url still ends in status 0, with no image.
			if (!jsonObject.isNull("retina_image_url")) {
				final byte[] imageData = HttpManager.getInstance(
						getApplicationContext()).httpGetImage(
						getResources().getString(R.string.url_base_no_versioning)
								+ jsonObject.getString("retina_image_url"));
				// A failed image download is reported the same way as no connection.
				if (imageData == null) {
					return 1;
				} else {
					bitmap = BitmapFactory.decodeByteArray(imageData, 0,
							imageData.length);
				}
			}
		} catch (final JSONException e) {
			// The exception is logged and the method goes on to return 0, so the screen shows
			// whatever had loaded.
			e.printStackTrace();
		}

		return 0;
	}

	private class UploadAvatarTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			progressDialogCustom = new ProgressDialogCustom(Avatar.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(final Void... params) {
			final String jsonString = HttpManager.getInstance(
					getApplicationContext()).httpPostImage(
					getResources().getString(R.string.url_base)
							+ getResources().getString(R.string.url_update_avatar),
					avatar);

			if (jsonString == null) {
				return 1;
			}

			// unauthorized
			if (jsonString.compareToIgnoreCase("401") == 0) {
				return 2;
			}

			try {
				final Object object = new JSONTokener(jsonString).nextValue();
				if (!(object instanceof JSONObject)) {
					return 3;
				}

				final JSONObject jsonObject = (JSONObject) new JSONTokener(
						jsonString).nextValue();
				// The server rejects the upload by sending an error key; its text goes into
				// message for status 4.
				if (!jsonObject.isNull("error")) {
					message = jsonObject.getString("error");
					return 4;
				}
			} catch (final JSONException e) {
				e.printStackTrace();
			}

			// it all went well, lets set the new picture
			bitmap = BitmapFactory
					.decodeByteArray(avatar, 0, avatar.length);
			// With avatar cleared, a later return from login reloads the screen instead of
			// uploading again.
			avatar = null;

			// set main menu refresh
			final SharedPreferences sharedPreferences = getSharedPreferences(
					"sharedPreferences", MODE_PRIVATE);
			// Sets mainMenuRefresh in the sharedPreferences file; commit writes at once, here on
			// the background thread.
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("mainMenuRefresh", true);
			editor.commit();

			return 0;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			progressDialogCustom.dismiss();

			if (result == 0) {
				imageViewAvatar.setImageBitmap(bitmap);
				showToast(getResources().getString(R.string.it_avatar_uploaded));
			} else if (result == 1) {
				// avatar is still set because only success clears it, so a retry from dialogResult
				// sends the same bytes.
				dialogCustom = new DialogCustom(Avatar.this, DIALOG_NOT_INTERNET_CONNECTION, Avatar.this, getResources().getString(
						R.string.it_retry), getResources().getString(R.string.it_cancel), getResources().getString(R.string.it_no_internet_connection_available), null);
				dialogCustom.setCancelable(false);
				dialogCustom.show();
			} else if (result == 2) {
				final Intent intent = new Intent(getApplicationContext(),
						Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			} else if (result == 3) {
				showToast(getResources().getString(
						R.string.it_an_unknown_error_has_occurred));
			} else {
				// Status 4 and any other code show the server's error text.
				showToast(message);
			}
		}
	}

	// show toast
	private void showToast(final String message) {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(message);
		// Uses the custom layoutToast view, with its text set just above.
		final Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the EditAvatar picture choice; any other code is a return from Login.
		if (requestCode == 1) {
			// a new image has been selected
			if (resultCode == RESULT_OK) {
				// The picked image arrives as the "avatar" byte-array extra.
				avatar = data.getExtras().getByteArray("avatar");
				uploadAvatarTask = new UploadAvatarTask();
				uploadAvatarTask.execute();
			}
		} else {
			// the result is coming back from the login
			if (avatar == null) {
				// No upload waiting means the login came from the first load, so this screen
				// restarts to fetch again.
				startActivity(new Intent(getApplicationContext(), Avatar.class));
				finish();
			} else {
				// An upload is waiting, so the login came from status 2 of UploadAvatarTask; the
				// same bytes are posted again.
				uploadAvatarTask = new UploadAvatarTask();
				uploadAvatarTask.execute();
			}
		}
	}

	@Override
	public void dialogResult(int dialogId, int result) {
		if (dialogId == DIALOG_NOT_INTERNET_CONNECTION) {
			// Result 1 posts the waiting bytes again; any other result leaves them waiting.
			if (result == 1) {
				uploadAvatarTask = new UploadAvatarTask();
				uploadAvatarTask.execute();
			}
		}
	}
}
