/*
 * Shows a list of events downloaded as XML from the url passed in the intent, and falls back to
 * the cached copy when the download returns nothing. A background task fetches the stream, looks
 * up the views and parses the stream into three lists: today, this week and all. Its onPostExecute
 * then either builds the adapters and bottom-bar buttons or shows the message layout. The tab
 * buttons appear only when the feed sets its sortable tag, and the tab selected first comes from
 * the activeButton extra. Thumbnails arrive later through the items' own loader, which calls
 * notifyDataSetChanged here to redraw rows.
 */
package com.fenbevio.events;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevio.R;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Events list main activity class
 */
public class EventsList extends ActivityStatistics{
	private Resources resources;
	private Intent intent;
	private Context context;
	private LoadXmlTask loadXmlTask;
	private String url;
	/**
	 * Stream that generateList parses. The background task sets it to the network stream or to the
	 * cached copy.
	 */
	private InputStream data;
	/**
	 * Set in onDestroy and read at the end of the background load, so a load that finishes after
	 * destruction returns -1 and onPostExecute leaves the views alone.
	 */
	private boolean onDestroy=false;
	private ListView listView;
	
	/**
	 * An item dated today is added to all three lists and an item dated this week to the week and
	 * all lists, so the same object can sit in up to three lists.
	 */
	private List<EventsListItem> listEventsListToday=new ArrayList<EventsListItem>();
	private List<EventsListItem> listEventsListWeek=new ArrayList<EventsListItem>();
	private List<EventsListItem> listEventsListAll=new ArrayList<EventsListItem>();

	private FrameLayout frameLayoutLoading, frameLayoutToday, frameLayoutWeek, frameLayoutAll, frameLayoutIndicatorToday, frameLayoutIndicatorWeek, frameLayoutIndicatorAll;
	private LinearLayout linearLayoutButtons;
	private LinearLayout.LayoutParams layoutParamsButton;
	private EventsListAdapter adapterToday, adapterWeek, adapterAll;
	
	/**
	 * Parses dateFrom and dateTo values that carry a time part. The short format parses all-day
	 * values and also builds the today and week keys that generateList compares as strings.
	 */
	private SimpleDateFormat simpleDateFormatLong=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private SimpleDateFormat simpleDateFormatShort=new SimpleDateFormat("yyyy-MM-dd");
	private TextView textViewToday, textViewWeek, textViewAll;
	/**
	 * Set only by a sortable tag whose text is 1. Only then are the today and week lists filled
	 * and the tab buttons shown. Nothing here sets it back to false.
	 */
	private boolean sortable=false;
	/**
	 * Sort direction taken from the url. An empty value means the order is forced only when the
	 * feed is sortable.
	 */
	private String forceSorting="";

	/**
	 * Tab selected first, read from the intent: 0 is today, 1 is week, and anything else,
	 * including the default -1, is all.
	 */
	private int activeButton;
	
	@Override
	protected void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		setContentView(R.layout.events_list);
		initializeActionBar(true, true);
		
		resources=getResources();
		context=this;
		
		// Loading starts at once. The layout's loading frame stays visible until createView hides
		// it or the message layout is shown instead.
		loadXmlTask=new LoadXmlTask();
		loadXmlTask.execute();
	}
	
	/**
	 * Returns 0 when the list was built, 1 when no data was available or parsing failed, and -1
	 * when the activity was destroyed during the load.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected Integer doInBackground(Void... unused) {
			url=getIntent().getExtras().getString("url");
			
			if(url.contains("forceSorting")){
				// Everything after the first forceSorting= marker is taken, so the value equals
				// desc only when nothing follows it in the url.
				forceSorting=url.split("forceSorting=")[1];
			}
			
			data=HttpManager.getInstance(context).httpGetInputStream(url);
			 
			if(data!=null){
				// If the download is stored in the cache, the cached copy is read back and parsed.
				// If storing fails, the network stream itself is parsed.
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)){
					data=CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}
				findViewsByID();
				if(!generateList())return 1;
			}else{
			    // With no network data, whatever the cache holds for this url is parsed. With
			    // nothing cached, the message layout is shown.
			    data=CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
			    if(data==null){
			    	return 1;
			    }else{
			    	findViewsByID();
					if(!generateList())return 1;
			    }
			}
			
			return onDestroy?-1:0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A result of -1 matches neither branch, so a destroyed activity's views are left
			// untouched.
			if(result==0){
				createView();
			}else if(result==1){
		   		LinearLayout linearLayoutLoading=(LinearLayout)findViewById(R.id.linearLayoutLoading);
		   		LinearLayout linearLayoutMessage=(LinearLayout)findViewById(R.id.linearLayoutMessage);
		   		linearLayoutLoading.setVisibility(View.GONE);
		   		linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
    }
	
	/**
	 * Generate the list by parsing xml data
	 * 
	 * @return true if everything is OK
	 */
	private boolean generateList(){
		activeButton=getIntent().getExtras().getInt("activeButton", -1);
		Calendar calendar=Calendar.getInstance();
		// Today's date in yyyy-MM-dd form, compared as a plain string with each event's start day.
		String dateToday=simpleDateFormatShort.format(calendar.getTime());
		// Moves the calendar to the coming Sunday (today when today is Sunday). Weeks are taken to
		// start on Monday so that Sunday is the last day of the current week in every locale.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		// Coming Sunday in the same form. For example, on a Wednesday the calendar moves four days
		// forward. Start days on or before this key, past days included, count as this week.
		String dateWeek=simpleDateFormatShort.format(calendar.getTime());
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
	
			xpp.setInput(data ,null);
			int eventType = xpp.getEventType();
			
			// Fields of the current element. Each child tag overwrites one of them, and they are
			// reset after every closing element tag, so a tag missing from the next element leaves
			// an empty string rather than the previous value.
			String imageUrl="";
			String title="";
			String subTitle="";
			String dateFrom="";
			String dateTo="";
			String detailUrl="";
			String keywords="";
			String type="";
			
			// Tags are matched by name ignoring case and at any depth. An item is built only on a
			// closing element tag, from whatever child values were read since the last one.
			while (eventType != XmlPullParser.END_DOCUMENT){ 
				if(eventType==XmlPullParser.START_TAG){
					if(xpp.getName().compareToIgnoreCase("imageUrl")==0){
						imageUrl=xpp.nextText();
					}else if(xpp.getName().compareToIgnoreCase("title")==0){
						title=xpp.nextText();
					}else if(xpp.getName().compareToIgnoreCase("subTitle")==0){
						subTitle=xpp.nextText();
					}else if(xpp.getName().compareToIgnoreCase("dateFrom")==0){
						dateFrom=xpp.nextText();
					}else if(xpp.getName().compareToIgnoreCase("dateTo")==0){
						dateTo=xpp.nextText();
					}else if(xpp.getName().compareToIgnoreCase("detailUrl")==0){
						detailUrl=xpp.nextText();
					}else if(xpp.getName().compareToIgnoreCase("keywords")==0){
						keywords=xpp.nextText();
					}else if(xpp.getName().compareToIgnoreCase("type")==0){
						type=xpp.nextText();
					}else if(xpp.getName().compareToIgnoreCase("sortable")==0){
						
						if(xpp.nextText().compareToIgnoreCase("1")==0){
							sortable=true;
						}
					}
				}else if(eventType==XmlPullParser.END_TAG){
					if(xpp.getName().compareToIgnoreCase("element")==0){
						// When a date is missing or fails to parse, the timestamps stay 0 and the
						// display text stays empty. The default day key compares greater than the
						// week key, so undated items land only in the all list.
						long timestamp=0;
						long timestampTo=0;
						String dateFormatted="";
						String dateCurrent="3000-12-12";
						boolean allDay=false;
						
						if(dateFrom.length()!=0){
							// A T marks a date with a time. The day part before the T becomes the
							// grouping key, and the display text gets the medium date plus the
							// short time.
							if(dateFrom.contains("T")){
								try {
									dateCurrent=dateFrom.split("T")[0];
									Date date=simpleDateFormatLong.parse(dateFrom);
									dateFormatted=DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
									dateFormatted+=" "+DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
									
									timestamp=date.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}else{
								// A bare date is an all-day event, so its display text has no time
								// part and its key is the value itself.
								allDay=true;
								dateCurrent=dateFrom;
								
								try {
									Date date=simpleDateFormatShort.parse(dateFrom);
									dateFormatted=DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
					
									timestamp=date.getTime();
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							
							// The end is appended to the display text as " - " plus its date, and
							// its time when present. It does not affect grouping.
							if(dateTo.length()!=0){
								if(dateTo.contains("T")){
									try {
										Date date=simpleDateFormatLong.parse(dateTo);
										
										dateFormatted+=" - "+DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
										dateFormatted+=" "+DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
						
										timestampTo=date.getTime();
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}else{
									try {
										Date date=simpleDateFormatShort.parse(dateTo);
										
										dateFormatted+=" - "+DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
						
										timestampTo=date.getTime();
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}
							}
						}
						
						EventsListItem eventsListItem=new EventsListItem(imageUrl, title, subTitle, timestamp, timestampTo, detailUrl, keywords, type, dateFormatted, allDay);
						
						// Grouping compares yyyy-MM-dd keys as strings. A key equal to today goes
						// into all three lists, a key at or before Sunday goes into week and all,
						// and a later key goes only into all. Without the sortable flag every item
						// goes only into all.
						if(sortable){
							if(dateCurrent.compareToIgnoreCase(dateToday)==0){
								listEventsListToday.add(eventsListItem);
								listEventsListWeek.add(eventsListItem);
								listEventsListAll.add(eventsListItem);
							}else if(dateCurrent.compareToIgnoreCase(dateWeek)<1){
								listEventsListWeek.add(eventsListItem);
								listEventsListAll.add(eventsListItem);
							}else{
								listEventsListAll.add(eventsListItem);
							}
						}else{
							listEventsListAll.add(eventsListItem);
						}
						
						imageUrl="";
						title="";
						subTitle="";
						dateFrom="";
						dateTo="";
						detailUrl="";
						keywords="";
						type="";
					}
				}
				
		        eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		// ComparatorDateReverse is used only for desc and ComparatorDate for any other value.
		// Unsortable feeds keep their XML order unless forceSorting is present, and then only the
		// all list is sorted.
		if(sortable){
			if(forceSorting.compareToIgnoreCase("desc")==0){
				Collections.sort(listEventsListToday, ComparatorDateReverse.getInstance());
				Collections.sort(listEventsListWeek, ComparatorDateReverse.getInstance());	
				Collections.sort(listEventsListAll, ComparatorDateReverse.getInstance());
			}else{
				Collections.sort(listEventsListToday, ComparatorDate.getInstance());
				Collections.sort(listEventsListWeek, ComparatorDate.getInstance());	
				Collections.sort(listEventsListAll, ComparatorDate.getInstance());
			}
		}else{
			if(forceSorting.length()!=0){
				if(forceSorting.compareToIgnoreCase("desc")==0){
					Collections.sort(listEventsListAll, ComparatorDateReverse.getInstance());
				}else{
					Collections.sort(listEventsListAll, ComparatorDate.getInstance());
				}
			}
		}

		if(listEventsListAll.size()>0){
			// The item loader uses this activity for its HTTP manager and for
			// notifyDataSetChanged. It is set only when there are items whose images could be
			// loaded.
			EventsListItem.setContext(context);
		}
		return true;
	}
	
	/**
	 * Inflates three separate copies of the bottom-bar button layout and finds their text and
	 * indicator views. The buttons are attached to the bar only in createView, and only for
	 * sortable feeds. Runs inside the background task before generateList.
	 */
	private void findViewsByID(){
		LayoutInflater layoutInflater=getLayoutInflater();
		
		layoutParamsButton=new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_text), LinearLayout.LayoutParams.MATCH_PARENT);		
		linearLayoutButtons=(LinearLayout)findViewById(R.id.linearLayoutButtons);
		frameLayoutToday=(FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		frameLayoutWeek=(FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		frameLayoutAll=(FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		textViewToday=(TextView)frameLayoutToday.findViewById(R.id.textViewText);
		textViewWeek=(TextView)frameLayoutWeek.findViewById(R.id.textViewText);
		textViewAll=(TextView)frameLayoutAll.findViewById(R.id.textViewText);
		frameLayoutIndicatorToday=(FrameLayout)frameLayoutToday.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorWeek=(FrameLayout)frameLayoutWeek.findViewById(R.id.frameLayoutIndicator);
		frameLayoutIndicatorAll=(FrameLayout)frameLayoutAll.findViewById(R.id.frameLayoutIndicator);
		
		listView=(ListView)findViewById(R.id.listView);
		frameLayoutLoading=(FrameLayout)findViewById(R.id.frameLayoutLoading);
	}
	
	/**
	 * Runs on the UI thread after a successful load. The all adapter is always created because
	 * performSearch filters it in every case.
	 */
	private void createView(){
		adapterAll=new EventsListAdapter(context, listEventsListAll);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				EventsListItem eventsListItem=(EventsListItem)parent.getItemAtPosition(position);
				
				// The target screen gets the display date, start and end timestamps and all-day
				// flag joined with semicolons. An all-day event without an end gives its date text
				// followed by ;start;0;true.
				intent=TypeManager.getInstance(context).getIntent(eventsListItem.getType(), eventsListItem.getDetailUrl(), eventsListItem.getDateFormatted()+";"+eventsListItem.getTimestamp()+";"+eventsListItem.getTimestampTo()+";"+eventsListItem.getAllDay(), -1, -1, null);
				
				// A null intent leaves the click without effect. When the intent carries
				// ignoreOnRestartForCount, the statistics superclass is told first.
				if(intent!=null){
					if(intent.getExtras()!=null&&intent.getExtras().getBoolean("ignoreOnRestartForCount")){
						setIgnoreOnRestartForCount(); 
						startActivity(intent);
					}else{
						startActivity(intent);
					}
				}
			}
		});

		if(sortable){
			adapterToday=new EventsListAdapter(context, listEventsListToday);
			adapterWeek=new EventsListAdapter(context, listEventsListWeek);
			
			// The first adapter follows activeButton. Values 0 and 1 matter only for sortable
			// feeds; otherwise the all adapter is used.
			if(activeButton==0){
				listView.setAdapter(adapterToday);
			}else if(activeButton==1){
				listView.setAdapter(adapterWeek);
			}else{
				listView.setAdapter(adapterAll);
			}
			
			listView.setTextFilterEnabled(true);

			frameLayoutToday.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutToday);
			textViewToday.setText(resources.getString(R.string.today));
			
			// Each tab click hides the other two indicators, shows its own and swaps the list's
			// adapter.
			frameLayoutToday.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					frameLayoutIndicatorWeek.setVisibility(View.GONE);
					frameLayoutIndicatorAll.setVisibility(View.GONE);
					frameLayoutIndicatorToday.setVisibility(View.VISIBLE);
					listView.setAdapter(adapterToday);
				}
			});
			
			frameLayoutWeek.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutWeek);
			textViewWeek.setText(resources.getString(R.string.week));
			
			frameLayoutWeek.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					frameLayoutIndicatorToday.setVisibility(View.GONE);
					frameLayoutIndicatorAll.setVisibility(View.GONE);
					frameLayoutIndicatorWeek.setVisibility(View.VISIBLE);
					listView.setAdapter(adapterWeek);
				}
			});
			
			frameLayoutAll.setLayoutParams(layoutParamsButton);
			linearLayoutButtons.addView(frameLayoutAll);
			textViewAll.setText(resources.getString(R.string.all));
			
			frameLayoutAll.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					frameLayoutIndicatorToday.setVisibility(View.GONE);
					frameLayoutIndicatorWeek.setVisibility(View.GONE);
					frameLayoutIndicatorAll.setVisibility(View.VISIBLE);
					listView.setAdapter(adapterAll);
				}
			});
			
			// The first indicator shown matches the adapter chosen above.
			if(activeButton==0){
				frameLayoutIndicatorToday.setVisibility(View.VISIBLE);
			}else if(activeButton==1){
				frameLayoutIndicatorWeek.setVisibility(View.VISIBLE);
			}else{
				frameLayoutIndicatorAll.setVisibility(View.VISIBLE);
			}
		}else{
			// Unsortable feeds hide the whole button bar and always show the all list.
			findViewById(R.id.frameLayoutButtons).setVisibility(View.GONE);
			listView.setAdapter(adapterAll);
		}

		frameLayoutLoading.setVisibility(View.GONE);
		showButtons();
	}
	
	@Override
	protected void performSearch(){
		if(sortable){
			// The today and week adapters exist only when sortable, so they are filtered only
			// then. lastSearch comes from the superclass.
			adapterToday.getFilter().filter(lastSearch);
			adapterWeek.getFilter().filter(lastSearch);
		}
		adapterAll.getFilter().filter(lastSearch);
		// Setting the current adapter again makes the list rebuild its rows from the filtered
		// content.
		listView.setAdapter(listView.getAdapter());
	}
	
	/**
	 * Called by the image loader after each download. It redraws the rows and caps the loader
	 * queue at the number of rows now on screen, so requests beyond that are dropped oldest first.
	 */
	public void notifyDataSetChanged(){
		((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		
		EventsListItem.setMaxQueueSize(listView.getChildCount());
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		
		// listView is null until the background load has looked up the views, and it has no
		// adapter when the message layout was shown instead of the list.
		if(listView!=null&&listView.getAdapter()!=null){
			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();

		onDestroy=true;
	}
}
