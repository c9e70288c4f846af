/*
 * Activity that downloads an XML list of offers, parses it into list items and shows them in a
 * ListView, with an optional scaled header image above it. LoadXmlTask does the work off the UI
 * thread: it reads the launch extras, may append the stored offer IDs to the URL, fetches the data
 * with a cache fallback, then calls generateList. Its onPostExecute either calls createView or
 * shows the message layout. When the launch intent has a "type" extra, the stored offer IDs are
 * kept in the "favoritesSnowtrex" preferences, and a long click followed by dialogResult removes
 * an item from both the list and those preferences. createView sizes the header first and then
 * starts LoadHeaderTask to fetch and decode its bitmap.
 */
package com.fenbevio.snowtrex.snowtrexbookinglist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * <b>Implementierung des Angebote-Screens in der Snowtrex App</b>
 */
public class SnowtrexBookingList extends ActivityStatistics implements DialogResult {

	private Context context;
	private ListView listView;
	private SnowtrexBookingListAdapter adapter;	
	/**
	 * Set in onDestroy and checked by LoadXmlTask after parsing, so a destroyed activity never
	 * builds its views.
	 */
	private boolean onDestroy = false;
	private LoadXmlTask loadXmlTask;
	private LoadHeaderTask loadHeaderTask;
	/**
	 * Written by LoadXmlTask from the network or the cache and consumed once by generateList.
	 */
	private InputStream data;
	/**
	 * The adapter is given this same list, so removals in dialogResult show up after
	 * notifyDataSetChanged.
	 */
	private List<SnowtrexBookingListItem> listSnowtrexList = new ArrayList<SnowtrexBookingListItem>();
	private Intent intent;
	private DialogCustom dialogCustom; 	
	/**
	 * The item that was last long-pressed; dialogResult reads it once the dialog is answered.
	 */
	private SnowtrexBookingListItem snowtrexBookingListItem;				
	/**
	 * Parses dateFrom and dateTo as they appear in the XML, for example yyyy-MM-dd, before they
	 * are reformatted for display.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private String currency;
	private String priceFrom;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private ImageView imageViewHeader;
	/**
	 * Header height for a 640-pixel-wide reference; createView scales it to the screen width.
	 */
	private int headerHeight = -1;
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;
	private Bitmap bitmap;		
	private String url;	
	private SharedPreferences sharedPreferencesSnowtrex;
	private SharedPreferences.Editor editorSnowtrex;
	/**
	 * Comma-separated offer IDs as stored in preferences; it is re-read after each commit so it
	 * matches what was saved.
	 */
	private String offerIds;
	/**
	 * Non-null only for a typed list that was fetched fresh from the network; generateList then
	 * gathers the IDs in document order.
	 */
	private StringBuilder stringBuilderOfferIds = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.snowtrex_list);		

		// getExtras() must be non-null, because the absence of "type" is checked without a null
		// guard.
		if(!getIntent().getExtras().containsKey("type")){
			initializeActionBar(true,  true);			
		}else{
			initializeActionBar(true, false);
		}		

		context = this;			

		// Fetching and parsing run in the background; any view work waits for onPostExecute.
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}

	/**
	 * Streams through the XML and keeps each field in a local as its start tag is read; each
	 * </element> end tag turns the locals into one item and resets them. It returns false on a
	 * parser, I/O or IllegalArgumentException error, such as a bad priceColor, and items added
	 * before that error stay in the list.
	 */
	private boolean generateList(){

		XmlPullParser xmlPullParser;
		try {
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			xmlPullParser = xmlPullParserFactory.newPullParser();
			xmlPullParser.setInput(data, null);		

			// "type" tags count only after an <elements> start tag, so a type tag found earlier in
			// the document is ignored.
			boolean elementsTag = false;
			String imageUrl = "";
			String title = "";
			String subTitle = "";
			String detailUrl = "";
			String type = "";
			String price = "";
			int priceColor = -1;	
			String dateFrom = "";	
			String dateTo = "";
			float starsCount = -1;	
			String starsType = "";
			String offerId = "";
			int countryFlag = -1;

			int eventType = xmlPullParser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {

					if(xmlPullParser.getName().compareToIgnoreCase("imageUrl") == 0){

						imageUrl = xmlPullParser.nextText();

					}else if(xmlPullParser.getName().compareToIgnoreCase("title") == 0){

						title = xmlPullParser.nextText();

					}else if(xmlPullParser.getName().compareToIgnoreCase("subTitle") == 0){

						subTitle = xmlPullParser.nextText();

					}else if(xmlPullParser.getName().compareToIgnoreCase("detailUrl") == 0){

						detailUrl = xmlPullParser.nextText();

					}else if(xmlPullParser.getName().compareToIgnoreCase("type") == 0 && elementsTag){

						type = xmlPullParser.nextText();

					}else if(xmlPullParser.getName().compareToIgnoreCase("price") == 0){

						price = xmlPullParser.nextText();

					}else if(xmlPullParser.getName().compareToIgnoreCase("priceColor") == 0){

						// Color.parseColor throws IllegalArgumentException on a bad value.
						priceColor = Color.parseColor(xmlPullParser.nextText());

					}else if(xmlPullParser.getName().compareToIgnoreCase("dateFrom") == 0){

						dateFrom = xmlPullParser.nextText();							

					}else if(xmlPullParser.getName().compareToIgnoreCase("dateTo") == 0){

						dateTo = xmlPullParser.nextText();

					}else if(xmlPullParser.getName().compareToIgnoreCase("starsCount") == 0){

						starsCount = Float.parseFloat(xmlPullParser.nextText());

					}else if(xmlPullParser.getName().compareToIgnoreCase("starsType") == 0){

						starsType = xmlPullParser.nextText();	

						// The star type "sun" is stored as "flake"; every other value is kept as
						// it is.
						if(starsType.compareToIgnoreCase("sun") == 0){
							starsType = "flake";
						}

					}else if(xmlPullParser.getName().compareToIgnoreCase("offerId") == 0){

						offerId = xmlPullParser.nextText();

						// Collects IDs only when LoadXmlTask created the builder; each ID gets a
						// trailing comma, which is cut off after parsing.
						if(stringBuilderOfferIds != null){
							stringBuilderOfferIds.append(offerId);
							stringBuilderOfferIds.append(",");
						}

					}else if(xmlPullParser.getName().compareToIgnoreCase("countryCode") == 0){

						try{
							// Takes the text before the first dot, lowercases it and looks up the
							// drawable field of that name by reflection; "AT" gives flag_at. If
							// there is no such field, the stack trace is printed and countryFlag
							// keeps its earlier value.
							countryFlag = R.drawable.class.getField("flag_" + xmlPullParser.nextText().split("\\.")[0].toLowerCase()).getInt(null);
						}catch(Exception e){
							e.printStackTrace();
						}						

					}else if(xmlPullParser.getName().compareToIgnoreCase("elements") == 0){

						elementsTag = true;

					}else if(xmlPullParser.getName().compareToIgnoreCase("currency") == 0){

						currency = xmlPullParser.nextText();

					}else if(xmlPullParser.getName().compareToIgnoreCase("priceFrom") == 0){

						priceFrom = xmlPullParser.nextText();		

					}					

				}else if (eventType == XmlPullParser.END_TAG && xmlPullParser.getName().compareToIgnoreCase("element") == 0){

					// Appends the dates to the subtitle with no separator: "from - to" in the
					// short locale format when dateTo is set, otherwise only from. If a date does
					// not parse, the stack trace is printed and the subtitle is left as it was.
					if(dateTo.length() > 0){

						try {
							subTitle += DateFormat.getDateInstance(DateFormat.SHORT).format(simpleDateFormat.parse(dateFrom)) + " - " + DateFormat.getDateInstance(DateFormat.SHORT).format(simpleDateFormat.parse(dateTo));
						} catch (ParseException e) {
							e.printStackTrace();
						}		

					}else{

						try {
							subTitle += DateFormat.getDateInstance(DateFormat.SHORT).format(simpleDateFormat.parse(dateFrom));
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}					

					// This local shadows the field of the same name, which is used only for long
					// clicks.
					SnowtrexBookingListItem snowtrexBookingListItem = new SnowtrexBookingListItem(imageUrl, title, subTitle, detailUrl, type, price, priceColor, starsCount, starsType, offerId, countryFlag);

					listSnowtrexList.add(snowtrexBookingListItem);

					//Felder wieder zurück setzen
					imageUrl = "";
					title = "";
					subTitle = "";
					detailUrl = "";
					type = "";
					price = "";
					priceColor = -1;
					dateFrom = "";
					dateTo = "";
					starsCount = -1;
					starsType = "";
					offerId = "";
					countryFlag = -1;										
				}

				eventType = xmlPullParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}

		// The static item context is set only when at least one item was parsed.
		if(listSnowtrexList.size() > 0){
			SnowtrexBookingListItem.setContext(context);		
		}

		if(stringBuilderOfferIds != null){

			if(stringBuilderOfferIds.length() > 0){
				// Drops the trailing comma, so "12,34," is stored as "12,34"; an empty builder
				// removes the key.
				editorSnowtrex.putString("offerIds", stringBuilderOfferIds.substring(0, stringBuilderOfferIds.length() -1));
			}else{
				editorSnowtrex.remove("offerIds");
			}
			editorSnowtrex.commit();
			// Reads back the committed value so that offerIds matches what dialogResult will split
			// later.
			offerIds = sharedPreferencesSnowtrex.getString("offerIds", "");
		}

		return true;
	}

	private void findViewsByID(){

		listView = (ListView) findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout) findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView) findViewById(R.id.imageViewHeader);
	}

	@SuppressWarnings("deprecation")
	private void createView(){			

		// The header is shown only when the extras named an image; its bitmap loads asynchronously
		// after the layout has its size.
		if(headerBackgroundImage != null){

			Display display = getWindowManager().getDefaultDisplay();
			int widthScreen = display.getWidth();			
			// Scales the 640-wide reference height to the screen width: on a 1080-pixel screen
			// with headerHeight 200, 1080/640*200 = 337.5 rounds to 338.
			int heightHeader = Math.round(widthScreen / 640f * headerHeight);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthScreen, heightHeader);

			frameLayoutHeader.setLayoutParams(layoutParams);
			frameLayoutHeader.setVisibility(View.VISIBLE);			

			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}

		adapter = new SnowtrexBookingListAdapter(context, listSnowtrexList, currency, priceFrom);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				SnowtrexBookingListItem snowtrexBookingListItem = (SnowtrexBookingListItem) parent.getItemAtPosition(position);

				// TypeManager turns the item's type and detailUrl into an Intent; a null result
				// means the click does nothing.
				intent = TypeManager.getInstance(context).getIntent(snowtrexBookingListItem.getType(), snowtrexBookingListItem.getDetailUrl(), "", -1, -1, null);

				if(intent != null){

					// Both branches start the activity; when the intent's extras set the flag,
					// setIgnoreOnRestartForCount is called first.
					if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")){
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}else{
						startActivity(intent);
					}
				}
			}
		});

		// Long-press removal is wired only for the typed list that keeps stored offer IDs.
		if(getIntent().getExtras().containsKey("type")){

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					snowtrexBookingListItem = (SnowtrexBookingListItem) parent.getItemAtPosition(position);

					// Dialog id 0 with this activity as the receiver; "Remove" is passed as the
					// first button, which dialogResult reads as buttonNumber 0.
					dialogCustom = new DialogCustom(context, R.style.dialog, 0, SnowtrexBookingList.this, null, getResources().getString(R.string.remove_from_favorites), snowtrexBookingListItem.getTitle(), getResources().getString(R.string.remove), getResources().getString(R.string.cancel));
					dialogCustom.setCancelable(false);
					dialogCustom.show();

					return true;
				}
			});			
		}

		listView.setAdapter(adapter);
		// Hides the loading overlay once the adapter is attached.
		frameLayoutLoading.setVisibility(View.GONE);

		if(!getIntent().getExtras().containsKey("type")){
			showButtons();			
		}	
	}

	@Override
	protected void performSearch() {

		// Filters the adapter with lastSearch, then sets the ListView's current adapter again.
		adapter.getFilter().filter(lastSearch);
		listView.setAdapter(listView.getAdapter());
	}

	public void notifyDataSetChanged() {

		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		// Limits the item queue to the number of rows that are on screen.
		SnowtrexBookingListItem.setMaxQueueSize(listView.getChildCount());
	}

	public void dialogResult(int dialogId, int buttonNumber) {

		// Only button 0 (remove) acts; cancel leaves the list and preferences as they are.
		if(buttonNumber == 0){		

			String[] temp = offerIds.split(",");

			// With several IDs the list is rebuilt without the chosen one, so "12,34,56" becomes
			// "12,56" when 34 is removed, and the matching item is removed from the list by object
			// equality.
			if(temp.length > 1){				

				StringBuilder stringBuilder = new StringBuilder();

				for(int i = 0; i < temp.length; i++){

					if(temp[i].compareToIgnoreCase(snowtrexBookingListItem.getOfferId()) != 0){

						stringBuilder.append(temp[i]).append(",");

					}else{

						listSnowtrexList.remove(snowtrexBookingListItem);
					}
				}				

				// Cuts the trailing comma; this relies on at least one ID remaining after the
				// removal.
				editorSnowtrex.putString("offerIds", stringBuilder.substring(0, stringBuilder.length() - 1));

			}else{

				// With a single stored ID the list is taken to hold only that offer, so index 0 is
				// removed and the key is cleared.
				listSnowtrexList.remove(0);
				editorSnowtrex.remove("offerIds");
			}

			editorSnowtrex.commit();
			offerIds = sharedPreferencesSnowtrex.getString("offerIds", "");

			// Redraws the rows from the list as it now stands.
			adapter.notifyDataSetChanged();				
		}	
	}

	@Override
	protected void onRestart() {
		super.onRestart();	

		// The guard covers a restart before LoadXmlTask has attached an adapter.
		if(listView != null && listView.getAdapter() != null){			
			((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();			

		onDestroy = true;
	}

	/**
	 * Result code 0 means a bitmap was decoded and 1 means the download or the decode failed.
	 */
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {

			byte[] data = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);

			if(data == null){
				return 1;
			}else{				
				// If the first decode returns null, the bytes are decoded once more with one extra
				// byte, 0xD9, appended at the end.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

				if(bitmap == null){					

					//Bild erneut mit angehängtem JPEG-Endbyte dekodieren
					byte[] all = new byte[data.length + 1];
					byte[] eofByte = new byte[]{(byte) 0xd9};		

					System.arraycopy(data, 0, all, 0, data.length);
					System.arraycopy(eofByte, 0, all, all.length -1, eofByte.length);					

					bitmap = BitmapFactory.decodeByteArray(all, 0, all.length);

					if(bitmap == null){
						return 1;	
					}					
				}
			}			

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// On success a header with a headerType also becomes clickable and opens the
			// TypeManager intent for headerType and headerUrl, using the same flag handling as a
			// list click.
			if(result.intValue() == 0){				

				imageViewHeader.setImageBitmap(bitmap);

				if(headerType != null){
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							intent = TypeManager.getInstance(context).getIntent(headerType, headerUrl, "", -1, -1, null);

							if(intent != null){

								if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")){
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}else{
									startActivity(intent);
								}
							}							
						}
					});

					frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));										
				}					

				// Hides only the header's loading overlay and keeps the image visible.
				frameLayoutLoadingHeader.setVisibility(View.GONE);

			}else if(result.intValue() == 1){		

				// On failure the whole header area is hidden again.
				frameLayoutHeader.setVisibility(View.GONE);						
			}		
		}
	} 

	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {

			Bundle bundle = getIntent().getExtras();

			// Header settings are read only when an image URL is present; otherwise headerHeight
			// stays -1 and no header is built.
			headerBackgroundImage = bundle.getString("headerBackgroundImage");

			if(headerBackgroundImage != null){				

				headerHeight = bundle.getInt("headerHeight");

				if(bundle.getString("headerType") != null){

					headerType = bundle.getString("headerType");
					headerUrl = bundle.getString("headerUrl");
				}				
			}

			url = bundle.getString("url");

			//Wenn Favoritenliste: Offer-IDs anhängen
			if(bundle.containsKey("type")){

				sharedPreferencesSnowtrex = getSharedPreferences("favoritesSnowtrex", Context.MODE_PRIVATE);				
				editorSnowtrex = sharedPreferencesSnowtrex.edit();
				offerIds = sharedPreferencesSnowtrex.getString("offerIds", "");				

				// Chooses "?" or "&" by whether the URL already has a query: "list" becomes
				// "list?offer_ids=12,34", and "list?a=1" becomes "list?a=1&offer_ids=12,34".
				if(url.contains("?")){
					url += "&offer_ids=" + offerIds;
				}else{
					url += "?offer_ids=" + offerIds;
				}
			}		

			//holt die Daten zur eingegebenen URL und speichert diese in einem InputStream
			data = HttpManager.getInstance(context).httpGetInputStream(url);

			// When the network fetch fails, the cached copy for the same URL is used.
			// stringBuilderOfferIds stays null on this path, so stored offer IDs are not rewritten
			// from cached data.
			if(data == null){				

				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);

				if(data == null){
					return 1;

				}else{						
					findViewsByID();

					if((generateList() == false)){
						return 1;
					}
				}

			}else{

				//Wenn Favoritenliste: Offer-IDs beim Parsen sammeln
				if(bundle.containsKey("type")){
					stringBuilderOfferIds = new StringBuilder();
				}

				// When saving to the cache succeeds, parsing reads the cached copy; otherwise it
				// reads the network stream directly.
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)){
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}

				findViewsByID();

				if((generateList() == false)){
					return 1;
				}
			}			

			//Wurde die Activity inzwischen zerstört, wird die Oberfläche nicht mehr aufgebaut
			if(onDestroy){
				// -1 matches neither branch in onPostExecute, so nothing is shown.
				return -1;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// 0 builds the list; 1 replaces the loading layout with the message layout.
			if(result.intValue() == 0){
				createView();
			}else if(result.intValue() == 1){									

				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);			
			}
		}
	}
}
