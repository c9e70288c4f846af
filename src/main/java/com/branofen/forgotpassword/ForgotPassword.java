/*
 * Asks the server to send password-reset instructions for the typed email or username, and reports
 * the outcome in a custom toast. Each button press starts a SendInstructionsTask. The task shows a
 * non-cancelable progress dialog, performs the HTTP GET in the background and turns the response
 * into a result code. onPostExecute maps that code to a message. onDestroy cancels the latest task
 * and dismisses the progress dialog.
 */
package com.branofen.forgotpassword;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ForgotPassword extends BaseActivity {
	
	private EditText editTextEmailUsername;
	private Button buttonSendInstructions;
	private View layoutToast;
	private SendInstructionsTask sendInstructionsTask;
	private ProgressDialogCustom progressDialogCustom;
	/**
	 * Holds the server's error text, set in the background and read in onPostExecute for result 3.
	 */
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.it_forgot_password);
        findViewsById();
        createView();
	}
	
	private void findViewsById() {
		
		editTextEmailUsername = (EditText)findViewById(R.id.editTextEmailUsername);
        buttonSendInstructions = (Button)findViewById(R.id.buttonSendInstructions);
        // The toast layout is inflated once and reused for every message.
        layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup)findViewById(R.id.frameLayoutRoot));
	}

	private void createView() {
		
		buttonSendInstructions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// A new task is created for each click, and the field keeps only the latest one,
				// which is the one onDestroy cancels.
				sendInstructionsTask = new SendInstructionsTask();
				sendInstructionsTask.execute();
			}
		});
	}
	
	private void showToast(String message) {
		
		TextView textView = (TextView)layoutToast.findViewById(R.id.textView);
		textView.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}
	
	@Override
	protected void onDestroy() {
		if (sendInstructionsTask != null) {
			// cancel(false) does not interrupt the request, but a cancelled AsyncTask does not run
			// onPostExecute, so no toast appears after the screen is gone.
			sendInstructionsTask.cancel(false);
		}
		// Closes the progress window so it does not outlive the activity.
		if (progressDialogCustom != null) {
			progressDialogCustom.dismiss();
		}
		super.onDestroy();
	}
	
	private class SendInstructionsTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			
			progressDialogCustom = new ProgressDialogCustom(ForgotPassword.this);
			// Being non-cancelable keeps the dialog up until onPostExecute, which blocks further
			// clicks on the button.
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			
			// The typed text is URL-encoded and appended to the base URL plus the forgot-password
			// path, so a value like "a b" is sent as "a+b".
			String response = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + 
					              getResources().getString(R.string.url_forgot_password) + URLEncoder.encode(editTextEmailUsername.getText().toString()), false);
			// A null response is treated as having no connection (code 1).
			if (response == null) {
				return 1;
			}
			else {
				try {
					// Checks the response's top-level JSON type first. An array, string or other
					// non-object value becomes code 2.
					Object jsonObjectRoot = new JSONTokener(response).nextValue();
					if (jsonObjectRoot instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject)new JSONTokener(response).nextValue();
						// An "error" key with a non-null value means the server refused. Its text
						// is kept for the toast and code 3 is returned.
						if (!jsonObject.isNull("error")) {
							message = jsonObject.getString("error");
							return 3;
						}
					}
					else {
						return 2;
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					return 2;
				}
			}
			// Reached only for a JSON object without an error, which counts as success.
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			progressDialogCustom.dismiss();
			// The codes are 0 for sent, 1 for no connection, 2 for an unreadable response, and
			// anything else (3) for the server's own message.
			if (result == 0) {
				showToast(getResources().getString(R.string.it_instructions_to_reset_the_password_have_been_sent));
			}
			else if (result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}
			else if (result == 2) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}
			else {
				showToast(message);
			}
		}
	}
}
