/*
 * Lets the user recommend the app to an email address. A click on the send button checks the typed
 * address against EMAIL_PATTERN. A match starts SendRecommendationTask, which shows a
 * non-cancelable progress dialog, calls the recommend URL with the address appended and maps the
 * reply to a result code. onPostExecute turns each code into a toast, or, for an unauthorized
 * reply, opens Login for a result, after which onActivityResult restarts this screen.
 */
package com.branofen.recommend;

import android.content.Intent;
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
import com.branofen.login.Login;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Recommend extends BaseActivity {
	private static final String EMAIL_PATTERN =
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
					"[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private SendRecommendationTask sendRecommendationTask;
	private EditText editTextEmail;
	private Button buttonSendRecommendation;
	private ProgressDialogCustom progressDialogCustom;
	private Pattern pattern;
	private Matcher matcher;
	private View layoutToast;
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_recommend);
		findViewsById();
		pattern = Pattern.compile(EMAIL_PATTERN);
		createView();
	}


	/**
	 * This method sets each widget to its object.
	 * */
	private void findViewsById(){
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		buttonSendRecommendation = (Button) findViewById(R.id.buttonSendRecommendation);
		// showToast reuses this one inflated view for every toast and only changes its text.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup)findViewById(R.id.frameLayoutRoot));
	}

	/**
	 * This method creates the view.
	 * */
	private void createView(){
		buttonSendRecommendation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				matcher = pattern.matcher(editTextEmail.getText().toString());
				if(matcher.matches()){
					sendRecommendationTask = new SendRecommendationTask();
					sendRecommendationTask.execute();
				}else{
					showToast(getResources().getString(R.string.it_invalid_email_address));
				}
			}
		});
	}

	/**
	 * This method shows a toast message to the user.
	 *
	 * @param text
	 * 		This is the text that will be shown to the user.
	 * */
	private void showToast(String text){
		TextView textView = (TextView) layoutToast.findViewById(R.id.textView);
		textView.setText(text);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}

	/**
	 * Runs for any request or result code: the screen is restarted as a new Recommend activity and
	 * this one finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		startActivity(new Intent(getApplicationContext(), Recommend.class));
		finish();
	}

	/**
	 * This class send a recommendation on a separated thread.
	 * */
	private class SendRecommendationTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(Recommend.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The typed address is appended unchanged to the base URL plus the recommend path, so
			// the request only runs after the pattern check in createView has passed.
			String json = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_recommend_app) + editTextEmail.getText().toString(), true);
			int result;
			if(json == null){
				result = 1;
			}else{
				// Result codes: 1 means no response, 2 a reply body of "401", 3 a reply that is
				// not a JSON object, 4 an object with a non-null "error" field whose text is kept
				// in message, and 0 otherwise.
				if(json.compareToIgnoreCase("401") == 0){
					result = 2;
				}else{
					try{
						if((new JSONTokener(json)).nextValue() instanceof JSONObject){
							JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
							if(jsonObject.isNull("error") == false){
								message = jsonObject.getString("error");
								result = 4;
							}else{
								result = 0;
							}
						}else{
							result = 3;
						}
					}catch(JSONException e){
						e.printStackTrace();
						result = 0;
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed first on every path, since it was made non-cancelable and
			// the user cannot close it.
			progressDialogCustom.dismiss();
			if(result == 0){
				showToast(getResources().getString(R.string.it_recommendation_sent));
			}else if(result == 1){
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			}else if(result == 2){
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				// Request code 0 brings control back to onActivityResult once Login finishes.
				startActivityForResult(intent, 0);
			}else if(result == 3){
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			}else{
				showToast(message);
			}
		}
	}
}
