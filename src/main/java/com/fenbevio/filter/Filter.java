/*
 * Loads a filter definition as JSON and builds a grid of categories that can be switched on and
 * off, plus a search field. Pressing the search button first asks the server whether any results
 * exist, then opens a result screen. LoadJsonTask reads the starting intent's extras and downloads
 * the JSON, falling back to the CacheManager copy when the download returns null; generateContent
 * then fills the FilterItem list and the adapter, and createView wires up the views. Tapping a
 * grid cell flips that item's active flag, and every text change is copied into lastSearch.
 * SearchResultsAvailableTask turns both into a query string with createUrlWithParameters and,
 * depending on the server's count, starts the intent from TypeManager or shows a dialog.
 */
package com.fenbevio.filter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.dialog.ProgressDialogCustom;
import com.fenbevio.main.EditTextSearchBar;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Klasse zur Darstellung des Filter
 */
public class Filter extends ActivityStatistics implements DialogResult {
	private Context context;
	/**
	 * Shared by the header link and the search button; each click overwrites it with a fresh
	 * intent from TypeManager.
	 */
	private Intent intent;
	/**
	 * Assigned and read only inside SearchResultsAvailableTask.doInBackground, on the worker
	 * thread.
	 */
	private InputStream inputStream;
	private DialogCustom dialogCustom;
	/**
	 * Created in onPreExecute of each availability check and dismissed in its onPostExecute.
	 */
	private ProgressDialogCustom progressDialogCustom;
	private LoadJsonTask loadJsonTask;
	private SearchResultsAvailableTask searchResultsAvailableTask;
	/**
	 * If this is set before LoadJsonTask finishes its background work, the task returns -1.
	 * onPostExecute has no branch for -1, so createView is never run.
	 */
	private boolean backPressed = false;
	/**
	 * Bitmap-Objekt zum Speichern der Bilder
	 */
	private Bitmap bitmap;
	
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private ImageView imageViewHeader;
	/**
	 * Titel aus der XML-Datei
	 */
	private TextView textViewTitle;
	private LinearLayout linearLayoutButtons;
	private FrameLayout frameLayoutSearch;
	private FrameLayout frameLayoutDivider;
	private GridView gridView;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutBorderLeft;
	private FrameLayout frameLayoutBorderBottom;
	private FrameLayout frameLayoutBorderRight;
	private FrameLayout frameLayoutDelete;
	private EditText editTextSearch;
	/**
	 * Text für die Suche im Button
	 */
	private TextView textViewSearch;
	/**
	 * Filtercontainer
	 */
	private List<FilterItem> listFilterItems = new ArrayList<FilterItem>();
	/**
	 * Built only when generateContent succeeds; it holds the same listFilterItems instance, so
	 * toggles made in the grid click listener show up after notifyDataSetChanged.
	 */
	private FilterAdapter filterAdapter;
	
	/**
	 * Raw JSON text of the filter definition, taken from the download or from the cache.
	 */
	private String data;
	/**
	 * Inflater für den Button
	 */
	private LayoutInflater layoutInflater;
	/**
	 * Layout-Parameter für den Suchbutton
	 */
	private LayoutParams layoutParamsButton;
	/**
	 * Höhe des Headerbildes
	 */
	private int headerHeight = -1;
	/**
	 * Ort und Datei des Headerbildes
	 */
	private String headerBackgroundImage = null;
	/**
	 * Typ der Headerbild-Verlinkung
	 */
	private String headerType = null;
	/**
	 * Url der Headerbild-Verlinkung
	 */
	private String headerUrl = null;
	/**
	 * Typ der Ergebnisansicht
	 */
	private String type;
	/**
	 * Speicherort der Daten
	 */
	private String url;
	/**
	 * Text des Suchbuttons
	 */
	private String buttonText;
	/**
	 * Titel des Filters
	 */
	private String title;
	/**
	 * Speichert, ob das Keyboard sichtbar ist
	 */
	private boolean keyboardVisible = false;
	/**
	 * Manager zum Ein- und Ausblenden des Keyboards
	 */
	private InputMethodManager inputMethodManager;
	/**
	 * Letzte Suche
	 */
	protected String lastSearch = "";
	/**
	 * Speichert, ob das aktive Element noch sichtbar ist
	 */
	private boolean activeElementVisible = false;
	/**
	 * Wird verwendet, um die Url-Parameter zusammenzubauen
	 */
	private StringBuilder parameters;
	/**
	 * Enthält Speicherort und Parameter
	 */
	private String urlWithParameters;
	/**
	 * Parameter für Availability
	 */
	private String parameterAvailability;
	/**
	 * Parameter für Search
	 */
	private String parameterSearch;
	/**
	 * Nachricht wenn keine Ergebnisse vorhanden sind
	 */
	private String noResultsMessage;
	/**
	 * Speichert, ob Ergebnisse vorhanden sind
	 */
	private boolean searchResultsAvailable;
	/**
	 * Watcher für den Suchstring
	 */
	private TextWatcher textWatcher;
	
	/**
	 * Only the layout and action bar are set here; all views are looked up and built after
	 * LoadJsonTask has the JSON, because their texts come from it.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.filter);
		initializeActionBar(true, false);
		// Objekt des aktuellen Kontextes
		context = this;
		// Laden der JSON-Datei
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}
	
	/**
	 * Suchen von Views über ihre ID
	 */
	private void findViewsByID() {		
		// Must run before createView, which uses every field set here. The search button frame is
		// inflated without a parent and is only attached to linearLayoutButtons in createView.
		layoutInflater = getLayoutInflater();
		layoutParamsButton = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.FILL_PARENT
		);
		
		linearLayoutButtons =
				(LinearLayout)findViewById(R.id.linearLayoutButtons);
		frameLayoutSearch =
				(FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		textViewSearch =
				(TextView)frameLayoutSearch.findViewById(R.id.textViewText);
		gridView = 
				(GridView)findViewById(R.id.gridView);
		frameLayoutLoading = 
				(FrameLayout)findViewById(R.id.frameLayoutLoading);
		
		textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		frameLayoutHeader = (FrameLayout)findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout)findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView)findViewById(R.id.imageViewHeader);
		
		View view = findViewById(R.id.searchBar);
		editTextSearch =
				(EditText)view.findViewById(R.id.editTextSearch);
		frameLayoutBorderLeft =
				(FrameLayout)view.findViewById(R.id.frameLayoutBorderLeft);
		frameLayoutBorderBottom =
				(FrameLayout)view.findViewById(R.id.frameLayoutBorderBottom);
		frameLayoutBorderRight =
				(FrameLayout)view.findViewById(R.id.frameLayoutBorderRight);
		frameLayoutDelete =
				(FrameLayout)view.findViewById(R.id.frameLayoutDelete);
		frameLayoutDivider =
				(FrameLayout)view.findViewById(R.id.frameLayoutDivider);
	}
	
	/**
	 * Generiere Layout
	 */
	private void createView() {		
		// The header frame is sized and shown only when the intent extras named a header image;
		// otherwise it keeps its layout default.
		if (headerBackgroundImage != null) {
			// Breite des Bildschirms auslesen
			Display display = getWindowManager().getDefaultDisplay();
			int headerWidth = display.getWidth();
			// Scales headerHeight by screen width over 640. Example: width 1080 and headerHeight
			// 200 give 1080 / 640f = 1.6875, times 200 = 337.5, rounded to 338 px. The float cast
			// matters, since integer 1080 / 640 would be 1.
			int headerHeightLoading = Math.round(headerWidth / (float)640 * headerHeight);
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(headerWidth, headerHeightLoading);
			frameLayoutHeader.setLayoutParams(layoutParams);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		textViewTitle.setText(title);
		gridView.setAdapter(filterAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid positions match list indexes because the adapter reads the same list in
				// order; notifyDataSetChanged makes getView show or hide the indicator.
				FilterItem filterItem = listFilterItems.get(position);
				filterItem.setActive(!filterItem.isActive());
				filterAdapter.notifyDataSetChanged();
			}
		});
		frameLayoutSearch.setLayoutParams(layoutParamsButton);
		// The button wraps its text but never gets narrower than the dimension resource.
		frameLayoutSearch.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_text));
		linearLayoutButtons.addView(frameLayoutSearch);
		textViewSearch.setText(buttonText);
		frameLayoutSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Erstelle einen Task, der überprüft, ob Ergebnisse vorhanden sind
				searchResultsAvailableTask = new SearchResultsAvailableTask();
				searchResultsAvailableTask.execute();
			}
		});
		frameLayoutDivider.setVisibility(View.GONE);
		
		// The IME action is "done"; any editor action just releases focus and returns false so
		// default handling still runs.
		editTextSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		((EditTextSearchBar)editTextSearch).setActivity(this);
		// Used to show the soft keyboard on focus and to hide it again in clearFocus.
		inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		editTextSearch.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				clearFocus();
				return false;
			}
		});
		editTextSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The flag keeps repeated taps from requesting focus and showing the keyboard
				// again; only clearFocus resets it.
				if (!keyboardVisible) {
					editTextSearch.setFocusable(true);
					editTextSearch.setFocusableInTouchMode(true);
					editTextSearch.requestFocus();
					setColor(getResources().getColor(R.color.active));
					inputMethodManager.showSoftInput(editTextSearch, 0);
					keyboardVisible = true;
				}
			}
		});
		editTextSearch.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// When activeElementVisible is set, hideActiveElement is called once and the
					// flag is cleared.
					if (activeElementVisible) {
						hideActiveElement();
						activeElementVisible = false;
					}
					if (!keyboardVisible) {
						editTextSearch.setFocusable(true);
						editTextSearch.setFocusableInTouchMode(true);
						editTextSearch.requestFocus();
						setColor(getResources().getColor(R.color.active));
						inputMethodManager.showSoftInput(editTextSearch, 0);
						keyboardVisible = true;
					}
				}
			}
		});
		textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable editable) {
			}
			public void beforeTextChanged(CharSequence s, int i, int j, int k) {
			}
			public void onTextChanged(CharSequence s, int i, int j, int k) {
				// The delete button appears when the length reaches 1 while it is hidden, and it
				// disappears at length 0. Checking the current visibility skips calls that would
				// change nothing.
				if (s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE) {
					frameLayoutDelete.setVisibility(View.VISIBLE);
				} else if (s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE) {
					frameLayoutDelete.setVisibility(View.GONE);
				}
				// createUrlWithParameters and onBackPressed both read this copy rather than the
				// EditText.
				lastSearch = String.valueOf(s);
			}
		};
		editTextSearch.addTextChangedListener(textWatcher);
		frameLayoutDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (activeElementVisible) {
					hideActiveElement();
					activeElementVisible = false;
				}
				// Setting the text to empty fires the watcher, which hides the delete button and
				// resets lastSearch to "".
				editTextSearch.setText("");
				if (!keyboardVisible) {
					editTextSearch.setFocusable(true);
					editTextSearch.setFocusableInTouchMode(true);
					editTextSearch.requestFocus();
					setColor(getResources().getColor(R.color.active));
					inputMethodManager.showSoftInput(editTextSearch, 0);
					keyboardVisible = true;
				}
			}
		});
		// The loading overlay is hidden only after all views are wired.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Returns false when the top-level value is not an object, or when any required key is missing
	 * (JSONException); LoadJsonTask then reports failure. Items added before a failing category
	 * entry stay in listFilterItems.
	 */
	private boolean generateContent() {
		try {
			// JSON-String in ein JSON-Objekt umwandeln
			Object object = new JSONTokener(data).nextValue();
		    if (object instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject)new JSONTokener(data).nextValue();
				type = jsonObject.getString("type");
				url = jsonObject.getString("url");
				jsonObject = jsonObject.getJSONObject("filter");
				buttonText = jsonObject.getString("buttonText");
				title = jsonObject.getString("title");
				parameterAvailability = jsonObject.getString("parameterAvailability");
				parameterSearch = jsonObject.getString("parameterSearch");
				noResultsMessage = jsonObject.getString("noResultsMessage");
				
				JSONArray jsonArray = jsonObject.getJSONArray("categories");
				
				for (int i = 0; i < jsonArray.length(); i++) {
					jsonObject = jsonArray.getJSONObject(i);
					int icon = -1;
					try {
						// The icon name up to its first dot is looked up as an R.drawable field by
						// reflection. For example, "star.png" is looked up as the field "star". A
						// missing key or field is only printed, and icon stays -1.
						icon = R.drawable.class.getField(jsonObject.getString("icon").split("\\.")[0]).getInt(null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					listFilterItems.add(new FilterItem(
							icon,
							jsonObject.getString("parameter"),
							jsonObject.getString("text")
						)
					);
				}
		    } else {
		    	return false;
		    }
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		filterAdapter = new FilterAdapter(context, listFilterItems);
		return true;
	}
	
	/**
	 * Erstellt die Url zum Öffnen der Remote-Datei
	 */
	private void createUrlWithParameters() {
		// Trennzeichen, abhängig davon, ob bereits Parameter in der URL sind
		String querySeparator;
		// If url already has a query, the first appended parameter must continue it with "&"
		// instead of starting a new one with "?".
		if (url.contains("?")) {
			querySeparator = "&";
		} else {
			querySeparator = "?";
		}
		parameters = new StringBuilder();
		for (int i = 0; i < listFilterItems.size(); i++) {
			FilterItem filterItem = listFilterItems.get(i);
			if (filterItem.isActive()) {
				// Only the first parameter written uses querySeparator. Example: a url without
				// "?", active items a and b, search "foo bar", parameterSearch q gives
				// "?a=1&b=1&q=foo+bar".
				if (parameters.length() > 0) {
					parameters.append("&" + filterItem.getParameter() + "=1");
				} else {
					parameters.append(querySeparator + filterItem.getParameter() + "=1");
				}
			}
		}
		// An empty search adds nothing. URLEncoder applies form encoding in UTF-8, so spaces
		// become "+"; if encoding throws, the search part is left out.
		if (lastSearch.length() > 0) {
			try {
				if (parameters.length() > 0) {
					parameters.append("&" + parameterSearch + "=" + URLEncoder.encode(lastSearch, "UTF-8"));
				} else {
					parameters.append(querySeparator + parameterSearch + "=" + URLEncoder.encode(lastSearch, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// With no active items and no search, parameters is empty and urlWithParameters equals
		// url.
		urlWithParameters = url + parameters;
	}
	
	/**
	 * Setze die Farbe aller Ränder
	 * @param color	Farbe der Ränder
	 */
	private void setColor(int color) {
		// Called with R.color.active when the field gains focus, and with a fixed color in
		// clearFocus.
		frameLayoutBorderLeft.setBackgroundColor(color);
		frameLayoutBorderBottom.setBackgroundColor(color);
		frameLayoutBorderRight.setBackgroundColor(color);
	}
	
	/**
	 * Task zum Laden des Headerbildes
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer> {		
		/**
		 * Runs the download and decoding off the UI thread and stores the image in the shared
		 * bitmap field; onPostExecute shows it on the UI thread. The result is 0 for a decoded
		 * image and 1 for a failed download or decode.
		 */
		protected Integer doInBackground(Void... params) {
			// Datei im Byte-Array speichern
			byte[] data = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);
			
			// 0 = OK, 1 = Fehler
			int result;
			if (data != null) {
				// Bytearray in Bitmap umwandeln
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Prüfen, ob das Bild korrupt ist
				if (bitmap == null) {
					// JPEG-Endmarker anhängen
					byte[] eofByte = new byte[1];
					eofByte[0] = (byte)0xD9;
					// The array is one byte longer than the data. Example: 5000 bytes are copied
					// to indexes 0 to 4999, and 0xD9 goes at index 4999 + 1 = 5000. The result is
					// decoded again and counts as a failure only if it is still null.
					byte[] unCorruptedData = new byte[data.length + eofByte.length];
				    System.arraycopy(data, 0, unCorruptedData, 0, data.length);
				    System.arraycopy(eofByte, 0, unCorruptedData, unCorruptedData.length - 1, eofByte.length);
					bitmap = BitmapFactory.decodeByteArray(unCorruptedData, 0, unCorruptedData.length);
					if (bitmap == null) {
						result = 1;
					} else {
						result = 0;
					}
				} else {
					result = 0;
				}
			} else {
				result = 1;
			}
			return result;
		}
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				imageViewHeader.setImageBitmap(bitmap);
				// The header becomes clickable only when a headerType was passed in; headerUrl may
				// still be null.
				if (headerType != null) {
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							intent = TypeManager.getInstance(context).getIntent(headerType, headerUrl, "", -1, -1, null);
							if (intent != null) {
								// getBoolean gives false for a missing key, so
								// setIgnoreOnRestartForCount is called only when the extra is
								// explicitly true.
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
									setIgnoreOnRestartForCount();
									startActivity(intent);
								} else {
									startActivity(intent);
								}
							}
						}
					});
					frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
				}
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			} else if (result == 1) {
				// On failure the whole header frame is hidden, so the space reserved in createView
				// collapses.
				frameLayoutHeader.setVisibility(View.GONE);
			}
		}
	}
	private LoadHeaderTask loadHeaderTask;
	
	/**
	 * Shows a progress dialog that cannot be cancelled while the server is asked how many results
	 * the current filters give. Returns 1 for a null stream or an XML read error, otherwise 0.
	 */
	private class SearchResultsAvailableTask extends AsyncTask<Void, Void, Integer> {
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(context);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		}
		protected Integer doInBackground(Void... params) {
			createUrlWithParameters();
			
			// Ergebnisse sind nicht verfügbar
			searchResultsAvailable = false;
			
			// 0 = OK, 1 = Fehler
			int result;
			// The availability parameter is added only to the request, not to urlWithParameters.
			// Example: "list?a=1" with parameterAvailability n becomes "list?a=1&n=1", while
			// "list" becomes "list?n=1".
			if (urlWithParameters.contains("?")) {
				inputStream = HttpManager.getInstance(context).httpGetInputStream(urlWithParameters + "&" + parameterAvailability + "=1");
			} else {
				inputStream = HttpManager.getInstance(context).httpGetInputStream(urlWithParameters + "?" + parameterAvailability + "=1");
			}
			if (inputStream != null) {
				try {  
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					xpp.setInput(inputStream, null);
					
					int eventType = xpp.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if(eventType == XmlPullParser.START_TAG) {
							// Any start tag named count, in any letter case, whose text is a
							// number above 0 sets the flag. With several count tags, one positive
							// value is enough; "0" leaves it false.
							if (xpp.getName().compareToIgnoreCase("count") == 0) {
								if (Integer.parseInt(xpp.nextText()) > 0) {
									searchResultsAvailable = true;
								}
							}
						}
						eventType = xpp.next();
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					result = 1;
					return result;
				} catch (IOException e) {
					e.printStackTrace();
					result = 1;
					return result;
				}
				result = 0;
			} else {
				result = 1;
			}
			return result;
		}
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();
			if (result == 0) {
				if (searchResultsAvailable) {
					// The result screen gets urlWithParameters without the availability parameter.
					// The header extras are forwarded so that screen can show the same header, and
					// type and link are added only as a pair when both are non-null.
					intent = TypeManager.getInstance(context).getIntent(type, urlWithParameters, "", -1, -1, null);
					if (intent != null) {
						if (headerBackgroundImage != null){
							intent.putExtra("headerHeight", headerHeight);
							intent.putExtra("headerBackgroundImage", headerBackgroundImage);
							if (headerType != null && headerUrl != null) {
								intent.putExtra("headerType", headerType);
								intent.putExtra("headerUrl", headerUrl);
							}
						}
						
						if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
							setIgnoreOnRestartForCount();
							startActivity(intent);
						} else {
							startActivity(intent);
						}
					}
				} else {
					// Zero results show the noResultsMessage taken from the JSON. dialogResult
					// does nothing, so the dialog only closes.
					dialogCustom = new DialogCustom(
							context,
							R.style.dialog,
							0,
							Filter.this,
							null,
							noResultsMessage,
							null,
							getResources().getString(R.string.ok),
							null
					);
					dialogCustom.show();
				}
			} else if (result == 1) {
				// Result 1 covers both a failed request and an unreadable response, and both show
				// the same connection message.
				dialogCustom = new DialogCustom(
						context,
						R.style.dialog,
						0,
						Filter.this,
						null,
						getResources().getString(R.string.message_no_internet_connection),
						null,
						getResources().getString(R.string.ok),
						null
				);
				dialogCustom.show();
			}
		}
	}
	
	/**
	 * Task zum Laden der JSON-Datei
	 */
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Reads the header settings and url from the starting intent's extras, then loads the
		 * JSON. Returns 1 when no data is available or it cannot be parsed, -1 when back was
		 * pressed meanwhile, and otherwise 0.
		 */
		protected Integer doInBackground(Void... params) {
			Bundle bundle = getIntent().getExtras();
			headerBackgroundImage = bundle.getString("headerBackgroundImage");
			if (headerBackgroundImage != null) {
				headerHeight = bundle.getInt("headerHeight");
				if (bundle.getString("headerType") != null) {
					headerType = bundle.getString("headerType");
					headerUrl = bundle.getString("headerUrl");
				}
			}
			url = bundle.getString("url");
			
			// Daten herunterladen
			data = HttpManager.getInstance(context).httpGet(url);
			if (data != null) {
				// Speichern des JSON-Strings
				CacheManager.getInstance(context).save(url, data);
				
				findViewsByID();
				if (!generateContent()) {
					return 1;
				}
			} else {
				// Daten aus dem Speicher abrufen, wenn diese vorhanden sind
				data = CacheManager.getInstance(getApplicationContext()).retrieve(url);
				if (data == null) {
					return 1;
				}
				
				findViewsByID();
				if (!generateContent()) {
					return 1;
				}
			}
			return backPressed ? -1 : 0;
		}
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				createView();
			} else if (result == 1) {
				// On failure the loading layout is swapped for the message layout. Result -1
				// changes nothing on screen.
				LinearLayout linearLayoutLoading = 
						(LinearLayout)findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = 
						(LinearLayout)findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	/**
	 * Löse den Focus vom Suchfeld
	 */
	@Override
	public void clearFocus() {
		// Removes focus from the search field and resets the border color. The keyboard is hidden,
		// and the flag cleared, only when it was marked as shown, so the next tap can show it
		// again.
		editTextSearch.clearFocus();
		setColor(Color.parseColor("#505050"));
		if (keyboardVisible) {
			inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
			keyboardVisible = false;
		}
	}
	
	/**
	 * With an empty search, back leaves the screen and marks backPressed for LoadJsonTask. With
	 * text, the first press only clears it (the watcher resets lastSearch), so a second press
	 * leaves.
	 */
	@Override
	public void onBackPressed() {
		if (lastSearch.length() == 0) {
			super.onBackPressed();
			backPressed = true;
		} else {
			editTextSearch.setText("");
		}
	}

	/**
	 * The dialogs shown here need no follow-up, so their result is ignored.
	 */
	@Override
	public void dialogResult(int requestCode, int position) {
	}
}
