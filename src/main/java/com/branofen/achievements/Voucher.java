/*
 * Shows one voucher in an Android screen. On start, a background task reads the voucher id and
 * validity from the launching intent. It fetches the voucher JSON and its background image from
 * the network, falling back to the cache, and parses up to four optional text blocks into fields.
 * It also computes layout sizes scaled to the screen width. Back on the UI thread, the task's
 * result code selects one of four outcomes: build the view, show a message, or open the login
 * screen. Tapping a valid voucher asks for confirmation, then records its id as invalid in shared
 * preferences.
 */
package com.branofen.achievements;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branofen.BaseActivity;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so the confirmation dialog can report the chosen button back through
 * dialogResult.
 */
public class Voucher extends BaseActivity implements DialogResult {
	private LoadJsonTask loadJsonTask;
	private FrameLayout frameLayoutLoading;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private WebView webViewBackground;
	private TextView textViewHeader;
	private TextView textViewDescription;
	private TextView textViewBuddyInfo;
	private TextView textViewNotice;
	private ImageView imageViewInvalid;
	private DialogCustom dialogCustom;
	/**
	 * Dialog number passed to DialogCustom and checked in dialogResult to recognise the invalidate
	 * confirmation.
	 */
	private final static int DIALOG_INVALIDATE = 0;
	/**
	 * Both preferences fields are assigned only at the end of a successful generateContent, which
	 * is also the only path to the touch listener that leads to dialogResult.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private String html;
	/**
	 * Starts from the intent extra, becomes false once the user confirms, and is passed on when
	 * the screen restarts itself.
	 */
	private boolean valid;
	private int voucherId;
	private String headerText = null;
	private String headerTextAlignment = null;
	/**
	 * Zero means no colour was given, and adaptTextView then keeps the view's own colour; a parsed
	 * "#00000000" also equals 0 and is treated the same way.
	 */
	private int headerTextColor = 0;
	/**
	 * Raw size from the JSON, scaled by scaleFactor and doubled in adaptTextView.
	 */
	private int headerFontSize;
	private String headerFontWeight = null;
	private String descriptionText = null;
	private String descriptionTextAlignment = null;
	private int descriptionTextColor = 0;
	private int descriptionFontSize;
	private String descriptionFontWeight = null;
	private String buddyInfoText = null;
	private String buddyInfoTextAlignment = null;
	private int buddyInfoTextColor = 0;
	private int buddyInfoFontSize;
	private String buddyInfoFontWeight = null;
	private String noticeText = null;
	private String noticeTextAlignment = null;
	private int noticeTextColor = 0;
	private int noticeFontSize;
	private String noticeFontWeight = null;
	
	/**
	 * Screen width divided by 640, so every size below is given for a 640 px wide design.
	 */
	private float scaleFactor;
	private LinearLayout.LayoutParams layoutParamsHeader;
	private LinearLayout.LayoutParams layoutParamsDescription;
	private LinearLayout.LayoutParams layoutParamsBuddyInfo;
	private LinearLayout.LayoutParams layoutParamsNotice;
	private FrameLayout.LayoutParams layoutParamsImageViewInvalid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_voucher);

		// Load json
		loadJsonTask = new LoadJsonTask();
		// Runs generateContent off the UI thread; createView or an error message follows in
		// onPostExecute.
		loadJsonTask.execute();
		
	}
	
	/**
	 * Result codes: 0 success, 1 neither network nor cache had the data, 2 the server answered
	 * "401", 3 any other failure (non-object JSON, missing key, bad colour).
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			findViewsById();
			return generateContent();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// When backPressed is set, the result is dropped and nothing is shown.
			if (!backPressed) {
				if (result == 0)
					createView();
				else if (result == 1) {
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
				else if (result == 2) {
					// After login finishes, onActivityResult restarts this screen so the fetch is
					// retried.
					Intent intent = new Intent(getApplicationContext(), Login.class);
				    intent.putExtra("cookie", "doesn't work");
				    startActivityForResult(intent, 0);
				}
				else {			
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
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
		webViewBackground = (WebView) findViewById(R.id.webViewBackground);
		textViewHeader = (TextView) findViewById(R.id.textViewHeader);
		textViewDescription = (TextView) findViewById(R.id.textViewDescription);
		textViewBuddyInfo = (TextView) findViewById(R.id.textViewBuddyInfo);
		textViewNotice = (TextView) findViewById(R.id.textViewNotice);
		imageViewInvalid = (ImageView) findViewById(R.id.imageViewInvalid);
	}

	/**
	 * Reads the fields and layout params filled by generateContent, so it may only run after that
	 * returned 0.
	 */
	private void createView() {
			// create header
			textViewHeader.setLayoutParams(layoutParamsHeader);
			if (headerText != null) {
				textViewHeader.setText(headerText);
				adaptTextView(textViewHeader, headerTextAlignment, headerTextColor, headerFontSize, headerFontWeight);
			}			
			// create description
			textViewDescription.setLayoutParams(layoutParamsDescription);
			if (descriptionText != null) {
				textViewDescription.setText(descriptionText);
				adaptTextView(textViewDescription, descriptionTextAlignment, descriptionTextColor, descriptionFontSize, descriptionFontWeight);
			}
			// create buddyInfo
			textViewBuddyInfo.setLayoutParams(layoutParamsBuddyInfo);
			if (buddyInfoText != null) {
				textViewBuddyInfo.setText(buddyInfoText);
				adaptTextView(textViewBuddyInfo, buddyInfoTextAlignment, buddyInfoTextColor, buddyInfoFontSize, buddyInfoFontWeight);
			}
			// create notice
			textViewNotice.setLayoutParams(layoutParamsNotice);
			if (noticeText != null) {
				textViewNotice.setText(noticeText);
				adaptTextView(textViewNotice, noticeTextAlignment, noticeTextColor, noticeFontSize, noticeFontWeight);
			}			
			// show the invalid overlay for invalidated vouchers
			imageViewInvalid.setLayoutParams(layoutParamsImageViewInvalid);
			// Covers vouchers that were already invalid when the screen was opened.
			if (valid == false)
				imageViewInvalid.setVisibility(View.VISIBLE);
			
			webViewBackground.setOnTouchListener(new View.OnTouchListener() {
				@Override
			    public boolean onTouch(View v, MotionEvent event) {
					// Reacting only to ACTION_UP gives one dialog per tap; returning true consumes
					// every touch, so the WebView itself never scrolls or follows clicks.
					if (valid == true && event.getAction() == MotionEvent.ACTION_UP) {
						dialogCustom = new DialogCustom(Voucher.this, DIALOG_INVALIDATE, Voucher.this, getResources().getString(R.string.it_invalidate), getResources().getString(R.string.it_cancel), getResources().getString(R.string.it_do_you_really_want_to_invalidate_this_voucher), null);
						dialogCustom.show();
					}
			        return true;
			    }
			});
			// The page loads the cached image from its local file path, so an empty base URL is
			// enough.
			webViewBackground.loadDataWithBaseURL("", html, "text/html", null, null);
			webViewBackground.setVerticalScrollBarEnabled(false);
			// hide the loading overlay once the background has been drawn
			webViewBackground.setPictureListener(new WebView.PictureListener() {
				@Override
			    public void onNewPicture(WebView view, Picture picture) {
			       // The first drawn picture removes the loading overlay; later pictures find it
			       // already gone.
			       if (frameLayoutLoading.getVisibility() == View.VISIBLE)
			    	   frameLayoutLoading.setVisibility(View.GONE);
			    }
			});	
	}
	
	/**
	 * Returns one of the codes listed on LoadJsonTask. It fills the text fields, html and layout
	 * params only on the way to code 0.
	 */
	private int generateContent() {
		// receive id
		voucherId = getIntent().getExtras().getInt("id");
		valid = getIntent().getExtras().getBoolean("valid");
		
		// get json
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_voucher) + voucherId;

		
        // Network first; the cache is consulted only when the request gives null.
        String json = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
        if (json == null) {
        	json = CacheManager.getInstance(getApplicationContext()).retrieveData(url);
        	if (json == null)
        		return 1;
        }
        // The string "401" in place of JSON means the session needs a login (code 2).
        if (json.compareToIgnoreCase("401") == 0)
        	return 2;
        
        try {
			// The JSON is tokenised once to check that it is an object and again to use it. Only
			// object JSON is written to the cache; anything else returns 3 uncached.
			if (new JSONTokener(json).nextValue() instanceof JSONObject) {
				CacheManager.getInstance(getApplicationContext()).saveData(url, json);
				JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();
				
				// A missing "background_image" key throws JSONException and leads to code 3.
				String urlBackground = getResources().getString(R.string.url_base_no_versioning) + jsonObject.getString("background_image");
				byte[] byteArray = HttpManager.getInstance(getApplicationContext()).httpGetImage(urlBackground);
				if (byteArray == null) {
					byteArray = CacheManager.getInstance(getApplicationContext()).retrieveDataImage(urlBackground);
					if (byteArray == null)
						return 1;
				}
				// The image is saved even when it just came from the cache, so retrieveImagePath
				// below has a file to point to.
				CacheManager.getInstance(getApplicationContext()).saveDataImage(urlBackground, byteArray);
				// header
				if (jsonObject.has("header")) {
					JSONObject jsonObjectHeader = jsonObject.getJSONObject("header");
					headerText = jsonObjectHeader.getString("text");
					if (jsonObjectHeader.has("text_alignment"))
						headerTextAlignment = jsonObjectHeader.getString("text_alignment");
					if (jsonObjectHeader.has("text_color"))
						headerTextColor = Color.parseColor(jsonObjectHeader.getString("text_color"));
					headerFontSize = jsonObjectHeader.getInt("font_size");
					if (jsonObjectHeader.has("font_weight"))
						headerFontWeight = jsonObjectHeader.getString("font_weight");
				}
				// description
				if (jsonObject.has("description")) {
					JSONObject jsonObjectDescription = jsonObject.getJSONObject("description");
					descriptionText = jsonObjectDescription.getString("text");			
					if (jsonObjectDescription.has("text_alignment"))
						descriptionTextAlignment = jsonObjectDescription.getString("text_alignment");
					if (jsonObjectDescription.has("text_color"))
						descriptionTextColor = Color.parseColor(jsonObjectDescription.getString("text_color"));
					descriptionFontSize = jsonObjectDescription.getInt("font_size");
					if (jsonObjectDescription.has("font_weight"))
						descriptionFontWeight = jsonObjectDescription.getString("font_weight");
				}
				// buddy
				if (jsonObject.has("buddy_info")) {
					JSONObject jsonObjectBuddyInfo = jsonObject.getJSONObject("buddy_info");
					buddyInfoText = jsonObjectBuddyInfo.getString("text");
					if (jsonObjectBuddyInfo.has("text_alignment"))
						buddyInfoTextAlignment = jsonObjectBuddyInfo.getString("text_alignment");
					if (jsonObjectBuddyInfo.has("text_color"))
						buddyInfoTextColor = Color.parseColor(jsonObjectBuddyInfo.getString("text_color"));
					buddyInfoFontSize = jsonObjectBuddyInfo.getInt("font_size");
					if (jsonObjectBuddyInfo.has("font_weight"))
						buddyInfoFontWeight = jsonObjectBuddyInfo.getString("font_weight");
				}
				// notice
				if (jsonObject.has("notice")) {
					JSONObject jsonObjectNotice = jsonObject.getJSONObject("notice");
					noticeText = jsonObjectNotice.getString("text");
					if (jsonObjectNotice.has("text_alignment"))
						noticeTextAlignment = jsonObjectNotice.getString("text_alignment");
					if (jsonObjectNotice.has("text_color"))
						noticeTextColor = Color.parseColor(jsonObjectNotice.getString("text_color"));
					noticeFontSize = jsonObjectNotice.getInt("font_size");
					if (jsonObjectNotice.has("font_weight"))
						noticeFontWeight = jsonObjectNotice.getString("font_weight");
				}				
				// html code
				html = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><style>html,body{width:100%;height:100%;margin:0;padding:0;}img{width:100%;margin:0;padding:0;}</style></head><body><img src=\"file://" + CacheManager.getInstance(getApplicationContext()).retrieveImagePath(urlBackground) + "\"/></body></html>";
						 
				// create layoutParams
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				
				// Example: a 1080 px wide screen gives 1080 / 640 = 1.6875.
				scaleFactor = (float) screenWidth / 640;
				// With scale 1.6875 the header is (int) 354.375 = 354 px tall. It gets 303 px top
				// margin and 33 px side margins.
				layoutParamsHeader = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (210 * scaleFactor));
				layoutParamsHeader.setMargins((int) (20 * scaleFactor), (int) (180 * scaleFactor), (int) (20 * scaleFactor), 0);
				layoutParamsDescription = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (220 * scaleFactor));
				layoutParamsDescription.setMargins((int) (20 * scaleFactor), 0, (int) (20 * scaleFactor), 0);
				layoutParamsBuddyInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (190 * scaleFactor));
				layoutParamsBuddyInfo.setMargins((int) (20 * scaleFactor), 0, (int) (20 * scaleFactor), 0);
				layoutParamsNotice = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (110 * scaleFactor));
				layoutParamsNotice.setMargins((int) (20 * scaleFactor), 0, (int) (20 * scaleFactor), 0);
				// Square overlay as wide as the screen, centred in its frame.
				layoutParamsImageViewInvalid = new FrameLayout.LayoutParams(screenWidth, screenWidth, Gravity.CENTER);
				
				sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
				editor = sharedPreferences.edit();
				
				return 0;
			} else
				return 3;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
        
		// Reached only after a caught exception, which is reported as code 3.
		return 3;
	}

	/**
	 * Any non-null alignment other than "right" (in any case) centres the text; null keeps the
	 * layout's gravity.
	 */
	private void adaptTextView(TextView textView, String textAlignment, int textColor, int textSize, String fontWeight) {
        if (textAlignment != null) {
	        if (textAlignment.compareToIgnoreCase("right") == 0)
	        	textView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
	        else
	        	textView.setGravity(Gravity.CENTER);
        }
        
        if (textColor != 0)
        	textView.setTextColor(textColor);
        
        // Size in pixels is font_size × scaleFactor × 2, e.g. 20 × 1.6875 × 2 = 67.5 px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scaleFactor * 2);
        if (fontWeight != null) {
	        // Only "bold" changes the typeface; any other weight is ignored.
	        if (fontWeight.compareToIgnoreCase("bold") == 0)
	        	textView.setTypeface(null, Typeface.BOLD);
        }
	}

	@Override
	public void dialogResult(int dialogNumber, int which) {
		// A which value of 1 counts as confirmation; any other button leaves the voucher
		// unchanged.
		if (dialogNumber == DIALOG_INVALIDATE)
			if (which == 1) {
				valid = false;
				// The preference holds a comma-separated id list: "" becomes "7", then "7" becomes
				// "7,12".
				String invalidvoucherIds = sharedPreferences.getString("invalidVoucherIds", "");
				if (invalidvoucherIds.length() > 0)
					editor.putString("invalidVoucherIds", invalidvoucherIds + "," + voucherId);
				else
					editor.putString("invalidVoucherIds", String.valueOf(voucherId));
				// commit writes synchronously, so the list is stored before RESULT_OK reaches the
				// caller.
				editor.commit();
				// Tells the launching screen that a voucher was invalidated.
				setResult(RESULT_OK);
				imageViewInvalid.setVisibility(View.VISIBLE);
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request and result code: it starts a fresh copy with the current id and
		// validity and finishes this one.
		super.onActivityResult(requestCode, resultCode, data);
		// recreate current page
		Intent intent = new Intent(getApplicationContext(), Voucher.class);
		intent.putExtra("id", voucherId);
		intent.putExtra("valid", valid);
		startActivity(intent);
		finish();
	}
}
