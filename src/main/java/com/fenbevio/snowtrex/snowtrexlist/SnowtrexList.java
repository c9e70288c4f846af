/*
 * Shows a list of entries read from an XML feed, with an optional header image above it that can
 * be tapped. On create, LoadXmlTask reads the feed URL and header settings from the intent extras
 * and downloads the feed through HttpManager. The feed is stored with CacheManager and read back,
 * and the cached copy is used when the download returns nothing. generateList parses the stream
 * into listSnowtrexList plus the currency and priceFrom fields. createView then builds the adapter
 * and click handling, and starts LoadHeaderTask to fetch the header image when one is given.
 * SnowtrexListItem loads the row thumbnails and calls back into notifyDataSetChanged.
 */
package com.fenbevio.snowtrex.snowtrexlist;

import android.content.Context;
import android.content.Intent;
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
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SnowtrexList extends ActivityStatistics
{
	private Context context;
	private String url;
	private Intent intent;
	private InputStream data;
	private LoadXmlTask loadXmlTask;
	private LoadHeaderTask loadHeaderTask;
	/**
	 * Set in onDestroy so that LoadXmlTask returns -1 when the activity was destroyed during
	 * loading; onPostExecute ignores that result.
	 */
	private boolean onDestroy = false;
	private List <SnowtrexListItem> listSnowtrexList = new ArrayList<SnowtrexListItem>();
	private SnowtrexListAdapter adapter;
	private String currency;
	private String priceFrom;
	
	private ListView listView;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private ImageView imageViewHeader;
	private Bitmap bitmap;
	/**
	 * Read from the extras only when headerBackgroundImage is present; createView scales it to the
	 * screen width.
	 */
	private int headerHeight = -1;
	/**
	 * Non-null only when the extras name a header image, and this alone decides whether createView
	 * shows the header.
	 */
	private String headerBackgroundImage = null;
	/**
	 * headerType and headerUrl are set together, and only when the extras include a header type; a
	 * non-null headerType makes the header clickable.
	 */
	private String headerType = null;
	private String headerUrl = null;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.snowtrex_list);

		initializeActionBar(true, true);
		
		context = this;
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}
	
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Returns 0 on success, 1 when no feed could be read or parsed, and -1 when the
			// activity was destroyed meanwhile; onPostExecute acts only on 0 and 1.
			Bundle extras = getIntent().getExtras();
			
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			if (headerBackgroundImage != null)
			{
				headerHeight = extras.getInt("headerHeight");
				if (extras.getString("headerType") != null)
				{
					headerType = extras.getString("headerType");
					headerUrl = extras.getString("headerUrl");
				}
			}
			
			// The feed URL is also the cache key, so a copy stored by an earlier run is used when
			// a later download fails.
			url = extras.getString("url");
			
			// Connect with server
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			// If there is information from the server.
			if (data != null)
			{
				// Backup the information locally.
				if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				
				// Find views by ID.
				findViewsByID();
				
				// Generate the view using the information from the server.
				if (!generateList())
					return 1;
			}
			// If there is no information from the server.
			else
			{
				// Retrieve information from local backup.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				
				// If there is no information from the local backup.
				if (data == null)
					return 1;
				
				// Find views by ID.
				findViewsByID();
				
				// Generate the view using the information from the local backup.
				if (!generateList())
					return 1;
			}
						
			if (onDestroy)
				return -1;
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			if (result == 0)
			{
				// Create the view.
				createView();
			}
			// If something goes wrong.
			else if (result == 1)
			{
				// On the failure path the list is never built, so createView is not called and
				// only the message layout replaces the spinner.
				LinearLayout linearLayoutLoading = (LinearLayout)findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)findViewById(R.id.linearLayoutMessage);
				
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}		
		}
	}
	
	/**
	 * Returns false on parse, read or colour errors. Child tags fill local slots that become one
	 * item at each element end tag, and the slots then reset to empty strings and white. Tag names
	 * match regardless of case.
	 */
	private boolean generateList()
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// A null encoding lets the parser determine it from the stream.
			xpp.setInput(data, null);
			// type is only taken after an elements start tag has been seen, so a type tag before
			// the item list is ignored.
			boolean elements = false;
			String imageUrl = "";
			String title = "";
			String subTitle = "";
			String detailUrl = "";
			String type = "";
			String price = "";
			int priceColor = Color.WHITE;
			// nextText leaves the parser on the matching end tag, and the next() at the bottom
			// steps past it, so those end tags never reach the END_TAG branch.
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if(xpp.getEventType() == XmlPullParser.START_TAG)
				{
					// An unrecognised priceColor value makes Color.parseColor throw
					// IllegalArgumentException; the catch below turns that into false and the
					// error message.
					if (xpp.getName().compareToIgnoreCase("imageUrl") == 0)
						imageUrl = xpp.nextText();
					else if (xpp.getName().compareToIgnoreCase("title") == 0)
						title = xpp.nextText();
					else if (xpp.getName().compareToIgnoreCase("subTitle") == 0)
						subTitle = xpp.nextText();
					else if (xpp.getName().compareToIgnoreCase("detailUrl") == 0)
						detailUrl = xpp.nextText();
					else if (xpp.getName().compareToIgnoreCase("type") == 0 && elements)
						type = xpp.nextText();
					else if (xpp.getName().compareToIgnoreCase("price") == 0)
						price = xpp.nextText();
					else if (xpp.getName().compareToIgnoreCase("priceColor") == 0)
						priceColor =  Color.parseColor(xpp.nextText());
					else if (xpp.getName().compareToIgnoreCase("elements") == 0)
						elements = true;
					else if (xpp.getName().compareToIgnoreCase("currency") == 0)
						currency = xpp.nextText();
					else if (xpp.getName().compareToIgnoreCase("priceFrom") == 0)
						priceFrom = xpp.nextText();
				}
				else if (xpp.getEventType() == XmlPullParser.END_TAG)
				{
					// Only the singular element end tag completes an item. For example, a block
					// with a title and price but no imageUrl yields an item with an empty
					// imageUrl.
					if (xpp.getName().compareToIgnoreCase("element") == 0)
					{
						SnowtrexListItem item = new SnowtrexListItem(imageUrl, title, subTitle, detailUrl, type, price, priceColor);
						listSnowtrexList.add(item);
						imageUrl = "";
						title = "";
						subTitle = "";
						detailUrl = "";
						type = "";
						price = "";
						priceColor = Color.WHITE;
					}
				}
				xpp.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			return false;
		}
		
		// The static context is what the items' image loader uses, so it is set only when there
		// are items to load images for.
		if (listSnowtrexList.size() > 0)
			SnowtrexListItem.setContext(context);
		
		return true;
	}
	
	private void findViewsByID()
	{
		listView = (ListView)findViewById(R.id.listView);
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
		frameLayoutHeader = (FrameLayout)findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout)findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView)findViewById(R.id.imageViewHeader);
	}
	
	/**
	 * Runs on the UI thread after a successful parse. It builds the adapter from the parsed list
	 * and the feed's currency and priceFrom, wires row taps, and then hides the loading layout.
	 */
	private void createView()
	{
		if (headerBackgroundImage != null)
		{
			Display display = getWindowManager().getDefaultDisplay();
		    int width = display.getWidth();
		    // Scales headerHeight by the screen width over 640. For example, a 1080-pixel-wide
		    // screen with headerHeight 200 gives 1080/640*200 = 337.5, which rounds to 338.
		    int height = Math.round(((float)width/640)*headerHeight);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
			frameLayoutHeader.setLayoutParams(layoutParams);
			frameLayoutHeader.setVisibility(View.VISIBLE);
			
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		adapter = new SnowtrexListAdapter(context, listSnowtrexList, currency, priceFrom);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SnowtrexListItem item = (SnowtrexListItem)parent.getItemAtPosition(position);
				// TypeManager maps the item's type and detail URL to an Intent; a null result
				// means the tap does nothing.
				intent = TypeManager.getInstance(context).getIntent(item.getType(), item.getDetailUrl(), "", -1, -1, null);
				if (intent != null)
				{
					// If ignoreOnRestartForCount is true.
					if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
					{
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}
					else
						startActivity(intent);
				}
			}
		});
		
		listView.setAdapter(adapter);
		
		// Hide loading layout.
		frameLayoutLoading.setVisibility(View.GONE);
		
		// Show buttons.
		showButtons();
	}
	
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Returns 0 with bitmap set when the header image downloads and decodes; otherwise
			// returns 1, which hides the header.
			byte[] data = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);

			if (data == null)
				return 1;
			else
			{
				// decodeByteArray returns null for bytes it cannot decode, which leads to the
				// single retry below.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap == null)
				{
					// Retry with a JPEG end-of-image byte appended.
					byte[] all = new byte[data.length+1];
					byte[] eofByte = {(byte) 0xD9};
					System.arraycopy(data, 0, all, 0, data.length);
					// Places the extra byte in the last slot of the array, which is one byte
					// longer than the download.
					System.arraycopy(eofByte, 0, all, all.length-1, eofByte.length);
					bitmap = BitmapFactory.decodeByteArray(all, 0, all.length);
					
					if (bitmap == null)
						return 1;
				}
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			if (result == 0)
			{
				imageViewHeader.setImageBitmap(bitmap);
				
				// The header opens the same kind of target a row tap does, using headerType and
				// headerUrl, and gets a pressed-state foreground.
				if (headerType != null)
				{
					frameLayoutHeader.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							intent = TypeManager.getInstance(context).getIntent(headerType, headerUrl, "", -1, -1, null);
							if (intent != null)
							{
								// If ignoreOnRestartForCount is true.
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								{
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}
								else
									startActivity(intent);
							}
						}
					});
					frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
				}
				frameLayoutLoadingHeader.setVisibility(View.GONE);
			}
			else if (result == 1)
			{
				frameLayoutHeader.setVisibility(View.GONE);
			}		
		}
	}
	
	@Override
	protected void performSearch()
	{
		// Filters the adapter by lastSearch, then sets the current adapter on the list again.
		adapter.getFilter().filter(lastSearch);
		listView.setAdapter(listView.getAdapter());
	}
	
	public void notifyDataSetChanged()
	{
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		// Called from SnowtrexListItem after each thumbnail download. It caps the pending image
		// queue at the number of row views the list currently holds.
		SnowtrexListItem.setMaxQueueSize(listView.getChildCount());
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Both checks are needed because the list gets its adapter only after loading succeeded;
		// the refresh redraws the rows on return.
		if (listView != null && listView.getAdapter() != null)
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();	
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		onDestroy = true;
	}
}
