package com.fenbevio.weather;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Regional weather forecast: one list row per day from the XML at the "url" extra, in the form
 * <day><date/><title/><text/><icon/></day> (any root element). date, title and text are shown as
 * given; icon is the file name of a drawable, e.g. "w05.png", and an unknown or missing icon
 * leaves the row without one.
 */
public class Oberland extends ActivityStatistics
{
	private Context context;
	
	private FrameLayout frameLayoutLoading;
	private ListView listView;
	
	private boolean backPressed = false;
	
	private String url;
	/**
	 * Once a save to the cache succeeds, this stream is replaced by the cached copy.
	 * generateContent reads it on the same background thread.
	 */
	private InputStream data;
	private LoadXmlTask loadXmlTask;
	/**
	 * Only ever appended to. It holds the days of the one task run started in onCreate.
	 */
	private List<OberlandItem> listOberland = new ArrayList<OberlandItem>();
	
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        setContentView(R.layout.oberland);
		
        initializeActionBar(true, false);
        
        context = this;
        
        // The task looks up the views itself (findViewsByID in doInBackground), so setContentView
        // must run before execute.
        loadXmlTask = new LoadXmlTask();
        loadXmlTask.execute();
    }
    
    private void findViewsByID()
    {
    	frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);
    	listView = (ListView)findViewById(R.id.listView);
    }
    
    private void createView()
    {
		listView.setAdapter(new OberlandAdapter(context, listOberland));
		
    	frameLayoutLoading.setVisibility(View.GONE);
    }
    
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		
		// The task reads this only once, at the end of doInBackground, to return -1 instead of 0.
		backPressed = true;
	}
	
	/** fills listOberland; false on an XML or IO error or when there is no day */
	private boolean generateContent()
	{
		try
		{
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
			// With namespaces on, getName is the local name, so a prefixed <w:date> still matches
			// "date".
			xmlFactoryObject.setNamespaceAware(true);
			XmlPullParser parser = xmlFactoryObject.newPullParser();
			
			// A null encoding lets the parser take it from the document's XML declaration.
			parser.setInput(data, null);
			
			String date = "";
			String title = "";
			String text = "";
			String icon = "";
			
			int event = parser.getEventType();
			
			while (event != XmlPullParser.END_DOCUMENT)
			{
				if (event == XmlPullParser.START_TAG)
				{
					String name = parser.getName();
					
					if (name.compareToIgnoreCase("date") == 0)
					{
						// nextText leaves the parser on this field's end tag, which the next()
						// below steps over. The END_TAG branch therefore sees day, not these
						// fields. A child element inside a field makes nextText throw, and the
						// whole parse returns false.
						date = parser.nextText();
					}
					else if (name.compareToIgnoreCase("title") == 0)
					{
						title = parser.nextText();
					}
					else if (name.compareToIgnoreCase("text") == 0)
					{
						text = parser.nextText();
					}
					else if (name.compareToIgnoreCase("icon") == 0)
					{
						icon = parser.nextText();
					}
				}
				else if (event == XmlPullParser.END_TAG)
				{
					// A day is added at its closing tag with whatever fields were read since the
					// last one, including fields outside any day element.
					if (parser.getName().compareToIgnoreCase("day") == 0)
					{
						// getIdentifier gives 0 for a name without drawable.
						int iconId = 0;
						
						if (icon.length() != 0)
						{
							// Everything from the first dot on is dropped: "w05.png" gives "w05",
							// a name without a dot stays as it is.
							iconId = getResources().getIdentifier(icon.split("\\.")[0], "drawable", getPackageName());
						}
						
						listOberland.add(new OberlandItem(date, title, text, iconId));
						
						// reset so a missing field does not keep the previous day's value
						date = "";
						title = "";
						text = "";
						icon = "";
					}
				}
				
				event = parser.next();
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
		
		// On a parse error the method returns false even if some days were already added, so the
		// error message is shown instead.
		return listOberland.size() != 0;
	}
	
	/** task to load xml into the parser*/
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// The intent must carry extras with "url"; getExtras() returns null when it carries
			// none.
			url = getIntent().getExtras().getString("url");
			
			// Network first: a downloaded feed is cached and parsed from the cache; without a
			// download the last cached copy is used.
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			
			if (data != null)
			{
				if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
				{
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}
			}
			else
			{
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
			}
			
			if (data == null)
			{
				// 1 covers both no download and no cached copy.
				return 1;
			}
			
			findViewsByID();
			
			if (!generateContent())
			{
				return 1;
			}
			
			// 0 builds the view, 1 shows the error message, -1 (back pressed) does nothing.
			return backPressed ? -1 : 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (result == 0)
			{
				createView();
			}
			else if (result == 1)
			{
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/** one forecast day */
	private static class OberlandItem
	{
		private String date;
		private String title;
		private String text;
		/** drawable id, 0 = none */
		private int icon;
		
		OberlandItem(String date, String title, String text, int icon)
		{
			this.date = date;
			this.title = title;
			this.text = text;
			this.icon = icon;
		}
	}
	
	/** rows from oberland_row */
	private static class OberlandAdapter extends ArrayAdapter<OberlandItem>
	{
		private LayoutInflater layoutInflater;
		
		OberlandAdapter(Context context, List<OberlandItem> objects)
		{
			// Resource 0 is never inflated by the adapter, because getView is overridden.
			super(context, 0, objects);
			
			layoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			
			if (view == null)
			{
				view = layoutInflater.inflate(R.layout.oberland_row, null);
			}
			
			OberlandItem item = getItem(position);
			
			((TextView)view.findViewById(R.id.textViewDate)).setText(item.date);
			((TextView)view.findViewById(R.id.textViewTitle)).setText(item.title);
			((TextView)view.findViewById(R.id.textViewText)).setText(item.text);
			
			// Set on every bind, so a recycled row does not keep an older icon.
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			
			if (item.icon != 0)
			{
				imageView.setImageResource(item.icon);
				imageView.setVisibility(View.VISIBLE);
			}
			else
			{
				imageView.setImageDrawable(null);
				imageView.setVisibility(View.GONE);
			}
			
			return view;
		}
	}
}
