/*
 * Shows a ski diary list, either the user's own or a friend's, built from JSON fetched over HTTP
 * with a cache fallback, and then uploads recordings still stored on external storage. onCreate
 * starts LoadJsonTask; its background half finds the views and runs generateContent, which fills
 * several pre-sorted item lists and builds one adapter per list. Its UI half calls createView,
 * which wires sort buttons that swap adapters on one ListView and then starts
 * SendOldRecordingsTask. The used_as_library boolean resource chooses between two layouts. The
 * standalone layout has five fixed sort columns. The library layout has up to three server-defined
 * value columns, an optional header image loaded by LoadHeaderTask, and helper classes found by
 * name at run time.
 */
package com.branofen.skidays;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.recording.RecordingService;

import fenbevio.branofen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All state lives in instance fields that the background tasks write and the main thread later
 * reads. The visible list is chosen by replacing the ListView adapter, never by re-sorting a list
 * in place.
 */
public class SkiDays extends BaseActivity
{
	/**
	 * Sort buttons of the standalone layout. Each click handler in createView resets the other
	 * four backgrounds and gives its own button the inverse drawable.
	 */
	private ImageButton imageButtonResortName;
	private ImageButton imageButtonStartdate;
	private ImageButton imageButtonDistanceDown;
	private ImageButton imageButtonAltitudeDown;
	private ImageButton imageButtonSpeedMax;
	/**
	 * Buttons of the library layout, looked up only when used_as_library is true. These fields
	 * stay null in the standalone build.
	 */
	private ImageButton imageButtonResortNameSharedLibrary;
	private ImageButton imageButtonStartdateSharedLibrary;
	private ImageButton imageButtonValue1;
	private ImageButton imageButtonValue2;
	private ImageButton imageButtonValue3;
	private FrameLayout frameLayoutLoading;
	private TextView textViewMessage;
	private ProgressBar progressBar;
	private ListView listView;
	/**
	 * One adapter per sort order, created at the end of generateContent. createView switches
	 * between them with setAdapter.
	 */
	private SkiDaysListAdapter skiDaysListAdapterResortName;
	private SkiDaysListAdapter skiDaysListAdapterStartdate;
	private SkiDaysListAdapter skiDaysListAdapterDistanceDown;
	private SkiDaysListAdapter skiDaysListAdapterAltitudeDown;
	private SkiDaysListAdapter skiDaysListAdapterSpeedMax;
	/**
	 * The five lists hold the same SkiDaysListItem objects, each sorted by a different comparator.
	 * An item added to one is added to all five at the same index when it is a divider or an
	 * unsent row.
	 */
	private List<SkiDaysListItem> skiDaysListItemsResortName = new ArrayList<SkiDaysListItem>();
	private List<SkiDaysListItem> skiDaysListItemsStartdate = new ArrayList<SkiDaysListItem>();
	private List<SkiDaysListItem> skiDaysListItemsDistanceDown = new ArrayList<SkiDaysListItem>();
	private List<SkiDaysListItem> skiDaysListItemsAltitudeDown = new ArrayList<SkiDaysListItem>();
	private List<SkiDaysListItem> skiDaysListItemsSpeedMax = new ArrayList<SkiDaysListItem>();
	/**
	 * The pattern has no zone field, so parsed start dates are read in the device's default time
	 * zone. The shown text is then built from the locale's medium date plus its short time.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * Two decimals for per-record distances (3.5 becomes "3.50"). One decimal for a friend's total
	 * distance (123.456 becomes "123.5").
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");
	private DecimalFormat decimalFormatShort = new DecimalFormat("0.0");
	/**
	 * Opened in LoadJsonTask.doInBackground. createView reads and writes the showAdvertisement
	 * flag through them.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
    /**
     * These tasks run in a fixed order: LoadJsonTask first, then LoadHeaderTask and
     * SendOldRecordingsTask, both started by createView after a successful load.
     */
    private LoadJsonTask loadJsonTask;
	private LoadHeaderTask loadHeaderTask;
    private SendOldRecordingsTask sendOldRecordingsTask;
	/**
	 * onServiceConnected writes this flag on the main thread, and the busy loop in generateContent
	 * reads it on a background thread. volatile makes that write visible to the loop.
	 */
	private volatile boolean bound = false;
	private RecordingService recordingService;
	/**
	 * Directory name of the recording that RecordingService is currently writing, taken from its
	 * timestamp. It is set only when the service runs, and it keeps that directory out of cleanup
	 * and out of the unsent rows.
	 */
	private String fileNameCurrent = "";
	/**
	 * -1 selects the user's own diary. Any other value, read from the id extra, selects a friend's
	 * diary: a different URL, a JSON object instead of an array, and the totals panel.
	 */
	private int friendId = -1;
	private FrameLayout frameLayoutTotal;	
	private TextView textViewSkidays;
	private TextView textViewAltitudeDown;
	private TextView textViewDistanceDown;
	private TextView textViewLifts;
	private TextView textViewResorts;
	private TextView textViewUsername;
    /**
     * Friend totals shown in frameLayoutTotal. They are filled from the summary object in the
     * library branch, then from the total object for every friend view, so the later values win.
     */
    private int skidaysTotal = 0;
    private int altitudeDownTotal = 0;
    private double distanceDownTotal = 0;
    private int liftsTotal = 0;
    private int resortsTotal = 0;
    private String username;
    private LinearLayout linearLayoutAdvertisement;
    private ImageView imageViewArrow;
    private LinearLayout linearLayoutTextButton;
    private Button buttonOpenWebsite;
    private LinearLayout linearLayoutButtons;
    private LinearLayout linearLayoutButtonsSharedLibrary;
    /**
     * Library-layout lists sharing the same item objects. Value1 receives every record, Value2
     * only records with two or three values, and Value3 only records with exactly three.
     */
    private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryResortName = new ArrayList<SkiDaysListItemSharedLibrary>();
    private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryStartdate = new ArrayList<SkiDaysListItemSharedLibrary>();
    private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryValue1 = new ArrayList<SkiDaysListItemSharedLibrary>();
	private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryValue2 = new ArrayList<SkiDaysListItemSharedLibrary>();
	private List<SkiDaysListItemSharedLibrary> skiDaysListItemsSharedLibraryValue3 = new ArrayList<SkiDaysListItemSharedLibrary>();
    private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryResortName;
    private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryStartdate;
    private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryValue1;
    private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryValue2;
    private SkiDaysListAdapterSharedLibrary skiDaysListAdapterSharedLibraryValue3;
    /**
     * Becomes true as soon as any record has a non-empty values array. createView then picks icons
     * from the value lists instead of showing the calendar fallback.
     */
    private boolean valuesAvailable = false;
	/**
	 * Taken from the type extra and passed on to SkiDaysDetail and to the activity relaunched
	 * after login.
	 */
	private String type = "";
	/**
	 * Height of the header, read from the intent only when headerBackgroundImage is present.
	 * createView scales it to the display width.
	 */
	private int headerHeight = -1;
	/**
	 * Optional click target for the header; headerType is passed with headerUrl to the
	 * reflectively loaded type manager when the header is tapped.
	 */
	private String headerUrl;
	private String headerType;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private ImageView imageViewHeader;
	/**
	 * Written by LoadHeaderTask.doInBackground and shown by its onPostExecute.
	 */
	private Bitmap bitmap;
	/**
	 * Image address from the intent extra; null means no header is built and LoadHeaderTask is
	 * never started.
	 */
	private String headerBackgroundImage = null;
	/**
	 * Output of encodeExif: GPS rational strings and N/S/E/W references. They must be read right
	 * after each encodeExif call, because the next call overwrites them.
	 */
	private String exifLatitudeRef;
	private String exifLongitudeRef;
	private String exifLatitude;
	private String exifLongitude;
	
	/**
	 * Used only for the short bind in generateContent, to read the timestamp of the running
	 * recording.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() // connection to recording service
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast assumes the service returns a RecordingService.RecordingBinder;
			// recordingService is set before bound so the waiting loop never sees bound without a
			// service.
			RecordingService.RecordingBinder recordingBinder = (RecordingService.RecordingBinder) service;
			recordingService = recordingBinder.getService();
			bound = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; recordingService keeps its last reference.
			bound = false;
		}
	};
	
	/**
	 * Sets the layout and leaves all other setup to LoadJsonTask, so view lookup and the network
	 * load run off the main thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.it_ski_days);
        
        loadJsonTask = new LoadJsonTask();
        loadJsonTask.execute();
	}
	
	/**
	 * Runs inside LoadJsonTask.doInBackground. It must finish before createView or the
	 * LoadJsonTask error branches use any of these fields.
	 */
	private void findViewsById() // initialize all layout objects
	{
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(R.id.listView);
		imageButtonResortName = (ImageButton) findViewById(R.id.imageButtonResortName);
		imageButtonStartdate = (ImageButton) findViewById(R.id.imageButtonStartdate);
		imageButtonDistanceDown = (ImageButton) findViewById(R.id.imageButtonDistanceDown);
		imageButtonAltitudeDown = (ImageButton) findViewById(R.id.imageButtonAltitudeDown);
		imageButtonSpeedMax = (ImageButton) findViewById(R.id.imageButtonSpeedMax);
		frameLayoutTotal = (FrameLayout) findViewById(R.id.frameLayoutTotal);
		textViewSkidays = (TextView) findViewById(R.id.textViewSkidays);
		textViewAltitudeDown = (TextView) findViewById(R.id.textViewAltitudeDown);
		textViewDistanceDown = (TextView) findViewById(R.id.textViewDistanceDown);
		textViewLifts = (TextView) findViewById(R.id.textViewLifts);
		textViewResorts = (TextView) findViewById(R.id.textViewResorts);
		textViewUsername = (TextView) findViewById(R.id.textViewUsername);
		linearLayoutAdvertisement = (LinearLayout) findViewById(R.id.linearLayoutAdvertisement);
		imageViewArrow = (ImageView) findViewById(R.id.imageViewArrow);
		linearLayoutTextButton = (LinearLayout) findViewById(R.id.linearLayoutTextButton);
		buttonOpenWebsite = (Button) findViewById(R.id.buttonOpenWebsite);
		// The library-only views exist only when this flag is set. In the standalone build these
		// fields stay null and createView never touches them.
		if (getResources().getBoolean(R.bool.used_as_library))
		{
	        linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
	        linearLayoutButtonsSharedLibrary = (LinearLayout) findViewById(R.id.linearLayoutButtonsSharedLibrary);
	        imageButtonResortNameSharedLibrary = (ImageButton) findViewById(R.id.imageButtonResortNameSharedLibrary);
	        imageButtonStartdateSharedLibrary = (ImageButton) findViewById(R.id.imageButtonStartdateSharedLibrary);
	        imageButtonValue1 = (ImageButton) findViewById(R.id.imageButtonValue1);
	        imageButtonValue2 = (ImageButton) findViewById(R.id.imageButtonValue2);
	        imageButtonValue3 = (ImageButton) findViewById(R.id.imageButtonValue3);
	        frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
	        frameLayoutLoadingHeader = (FrameLayout) findViewById(R.id.frameLayoutLoadingHeader);
	        imageViewHeader = (ImageView) findViewById(R.id.imageViewHeader);
		}
	}
	
	/**
	 * Runs on the main thread only when generateContent returned 0. It expects every adapter the
	 * active layout uses to have been built.
	 */
	private void createView()
	{
		if (!getResources().getBoolean(R.bool.used_as_library)) // if iSkiTrack
		{
			// The start-date order is the first list shown.
			listView.setAdapter(skiDaysListAdapterStartdate);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() // show recording detail page if user click on recording
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Rows are SkiDaysListItem objects from whichever adapter is currently set.
					SkiDaysListItem listItem = (SkiDaysListItem) parent.getItemAtPosition(position);
					
					// Divider and header rows are built with both flags set and carry no track.
					if (!listItem.isDivider()) // not show recording detail page if item is divider
					{
						Intent intent = new Intent(getApplicationContext(), SkiDaysDetail.class);
						// Server records open by trackId, with friendId so SkiDaysDetail can load
						// a friend's record. Unsent rows hold their directory name in the
						// resort-name slot, which is passed as fileName.
						if (!listItem.isUnsent()) // if recording was already uploaded before
						{
							intent.putExtra("trackId", listItem.getTrackId()); // pass track id to recording detail page
							intent.putExtra("id", friendId); // pass friend id to recording detail page
						}
						else
						{
							intent.putExtra("fileName", listItem.getResortName()); // pass file name to recording detail page
						}
						// Request code 1 routes the result to the refresh branch of
						// onActivityResult.
						startActivityForResult(intent, 1);
					}
				}
			});
			// Every sort handler follows the same pattern: the left and right edge buttons get
			// their matching edge drawable, middle buttons the centre drawable, and only the
			// clicked button the inverse one.
			imageButtonResortName.setOnClickListener(new View.OnClickListener() // sort by resort name if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
					
					listView.setAdapter(skiDaysListAdapterResortName);
				}
			});
			imageButtonStartdate.setOnClickListener(new View.OnClickListener() // sort by start date if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					
					listView.setAdapter(skiDaysListAdapterStartdate);
				}
			});
			imageButtonDistanceDown.setOnClickListener(new View.OnClickListener() // sort by distance down if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					
					listView.setAdapter(skiDaysListAdapterDistanceDown);
				}
			});
			imageButtonAltitudeDown.setOnClickListener(new View.OnClickListener() // sort by altitude down if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					
					listView.setAdapter(skiDaysListAdapterAltitudeDown);
				}
			});
			imageButtonSpeedMax.setOnClickListener(new View.OnClickListener() // sort by speed max if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonResortName.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdate.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonDistanceDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonAltitudeDown.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonSpeedMax.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
					
					listView.setAdapter(skiDaysListAdapterSpeedMax);
				}
			});
			
			// A friend's diary shows the totals panel in place of the advertisement bar.
			if (friendId != -1)
			{
		        textViewSkidays.setText(String.valueOf(skidaysTotal));
		        textViewAltitudeDown.setText(String.valueOf(altitudeDownTotal) + " m");
		        textViewDistanceDown.setText(decimalFormatShort.format(distanceDownTotal) + " km");
		        textViewLifts.setText(String.valueOf(liftsTotal));
		        textViewResorts.setText(String.valueOf(resortsTotal));
		        textViewUsername.setText(username);
		        frameLayoutTotal.setVisibility(View.VISIBLE);
				linearLayoutAdvertisement.setVisibility(View.GONE);
			}
			else
			{
				// The bar starts expanded; a stored false collapses it and flips the arrow before
				// the listener is set.
				if (!sharedPreferences.getBoolean("showAdvertisement", true)) // show or hide advertisement
				{
					linearLayoutTextButton.setVisibility(View.GONE);
					imageViewArrow.setImageResource(R.drawable.arrow_up);
				}
				// Each tap flips the text area and stores the new state with commit, so the choice
				// survives the next launch.
				linearLayoutAdvertisement.setOnClickListener(new View.OnClickListener() // show or hide advertisement when user clicks the advertisement bar
				{
					@Override
					public void onClick(View arg0)
					{
						if (linearLayoutTextButton.getVisibility() == View.VISIBLE)
						{
							linearLayoutTextButton.setVisibility(View.GONE);
							imageViewArrow.setImageResource(R.drawable.arrow_up);
							editor.putBoolean("showAdvertisement", false);
							editor.commit();
						}
						else
						{
							linearLayoutTextButton.setVisibility(View.VISIBLE);
							imageViewArrow.setImageResource(R.drawable.arrow_down);
							editor.putBoolean("showAdvertisement", true);
							editor.commit();
						}
					}
				});
				buttonOpenWebsite.setOnClickListener(new View.OnClickListener() // open browser if user click button "Open Website"
				{
					@Override
					public void onClick(View arg0)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_web_platform)));
						startActivity(intent);
					}
				});
			}
		}
		else // if used as shared library
		{
			// The header is sized here before the image loads, so its space is held while
			// frameLayoutLoadingHeader is visible.
			if (headerBackgroundImage != null) // if header image defined
			{
	    		Display display = getWindowManager().getDefaultDisplay();
	            int displayWidth = display.getWidth();
	        	// The height is scaled in proportion to the display width: with width 1080 and
	        	// headerHeight 200, 1080 / 640 * 200 = 337.5, rounded to 338.
	        	int displayHeight = Math.round((float) displayWidth / 640.0f * headerHeight);
	            
	            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(displayWidth, displayHeight);
	    		frameLayoutHeader.setLayoutParams(layoutParams);
	    		frameLayoutHeader.setVisibility(View.VISIBLE);
	    		
	        	loadHeaderTask = new LoadHeaderTask();
	        	loadHeaderTask.execute();
			}
			
			// The rightmost visible button always maps to the last value column present. Icons
			// come from the last item of Value1, which is a server record, because unsent rows are
			// only inserted at indexes 0 and 1.
			if (valuesAvailable) // if values available
			{
				if (skiDaysListItemsSharedLibraryValue2.size() == 0) // show only one icon if only one value available
				{
					imageButtonValue1.setVisibility(View.GONE);
					imageButtonValue2.setVisibility(View.GONE);
					// With one value column only imageButtonValue3 stays visible, showing icon1.
					imageButtonValue3.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size() - 1).getIcon1());
				}
				else
				{
					// With two columns, imageButtonValue2 shows icon1 and imageButtonValue3 shows
					// icon2. The click handlers below map those buttons back to the Value1 and
					// Value2 lists.
					if (skiDaysListItemsSharedLibraryValue3.size() == 0) // show only two icons if only two values available
					{
						imageButtonValue1.setVisibility(View.GONE);
						imageButtonValue2.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size() - 1).getIcon1());
						imageButtonValue3.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size() - 1).getIcon2());
					}
					else // show three icons
					{
						imageButtonValue1.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size() - 1).getIcon1());
						imageButtonValue2.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size() - 1).getIcon2());
						imageButtonValue3.setImageResource(skiDaysListItemsSharedLibraryValue1.get(skiDaysListItemsSharedLibraryValue1.size() - 1).getIcon3());
					}
				}
			}
			else // if no values available
			{
				// With no values, imageButtonValue3 becomes a selected calendar button and the
				// start-date button is hidden. The Value3 click then falls through to the Value1
				// list, which in this case holds every record.
				imageButtonValue1.setVisibility(View.GONE);
				imageButtonValue2.setVisibility(View.GONE);
				imageButtonValue3.setImageResource(R.drawable.icon_calendar);
				imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
				imageButtonStartdateSharedLibrary.setVisibility(View.GONE);
			}
			
			// Replaces the standalone button row with the library row.
			linearLayoutButtons.setVisibility(View.GONE);
			linearLayoutButtonsSharedLibrary.setVisibility(View.VISIBLE);
			
			// The start-date order is shown first, as in the standalone layout.
			listView.setAdapter(skiDaysListAdapterSharedLibraryStartdate);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() // show recording detail page if user click on recording
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					SkiDaysListItemSharedLibrary listItem = (SkiDaysListItemSharedLibrary) parent.getItemAtPosition(position);
					
					if (!listItem.isDivider()) // not show recording detail page if item is divider
					{
						Intent intent = new Intent(getApplicationContext(), SkiDaysDetail.class);
						if (!listItem.isUnsent()) // if recording was already uploaded before
						{
							intent.putExtra("trackId", listItem.getTrackId()); // pass track id to recording detail page
							intent.putExtra("id", friendId); // pass friend id to recording detail page
						}
						else
						{
							intent.putExtra("fileName", listItem.getResortName()); // pass file name to recording detail page
						}
						// Only the library layout forwards type to the detail page.
						intent.putExtra("type", type);
						startActivityForResult(intent, 1);
					}
				}
			});
			// Same highlight pattern as the standalone buttons, applied to the library row.
			imageButtonResortNameSharedLibrary.setOnClickListener(new View.OnClickListener() // sort by resort name if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
					
					listView.setAdapter(skiDaysListAdapterSharedLibraryResortName);
				}
			});
			imageButtonStartdateSharedLibrary.setOnClickListener(new View.OnClickListener() // sort by start date if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					
					listView.setAdapter(skiDaysListAdapterSharedLibraryStartdate);
				}
			});
			// This button is visible only when three value columns exist, so it always maps to the
			// Value1 list.
			imageButtonValue1.setOnClickListener(new View.OnClickListener() // sort by first value if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					
					listView.setAdapter(skiDaysListAdapterSharedLibraryValue1);
				}
			});
			// With three columns this button shows icon2 and uses the Value2 list. With two
			// columns it shows icon1, so it uses the Value1 list.
			imageButtonValue2.setOnClickListener(new View.OnClickListener() // sort by second value if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
					
					if (skiDaysListItemsSharedLibraryValue3.size()!= 0)
					{
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue2);
					}
					else
					{
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue1);
					}
				}
			});
			// The rightmost button picks the highest populated list: Value3 with three columns,
			// Value2 with two, and Value1 otherwise, matching the icon set above.
			imageButtonValue3.setOnClickListener(new View.OnClickListener() // sort by third value if user click button
			{
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View arg0)
				{
					imageButtonResortNameSharedLibrary.setBackgroundResource(R.drawable.button_sort_left_selector);
					imageButtonStartdateSharedLibrary.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue1.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue2.setBackgroundResource(R.drawable.button_sort_center_selector);
					imageButtonValue3.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
					
					if (skiDaysListItemsSharedLibraryValue3.size() != 0)
					{
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue3);
					}
					else if (skiDaysListItemsSharedLibraryValue2.size() != 0)
					{
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue2);
					}
					else
					{
						listView.setAdapter(skiDaysListAdapterSharedLibraryValue1);
					}
				}
			});
			
			// Same totals panel as the standalone branch.
			if (friendId != -1)
			{
		        textViewSkidays.setText(String.valueOf(skidaysTotal));
		        textViewAltitudeDown.setText(String.valueOf(altitudeDownTotal) + " m");
		        textViewDistanceDown.setText(decimalFormatShort.format(distanceDownTotal) + " km");
		        textViewLifts.setText(String.valueOf(liftsTotal));
		        textViewResorts.setText(String.valueOf(resortsTotal));
		        textViewUsername.setText(username);
		        frameLayoutTotal.setVisibility(View.VISIBLE);
				linearLayoutAdvertisement.setVisibility(View.GONE);
			}
		}
		
    	// Uploads start only after a successful load, so a failed load never tries to send stored
    	// recordings.
    	sendOldRecordingsTask = new SendOldRecordingsTask();
        sendOldRecordingsTask.execute();
		
    	// Hidden last, after the adapters and listeners are in place.
    	frameLayoutLoading.setVisibility(View.GONE); // hide loading
	}
    
    /**
     * Runs on a background thread and returns a status that LoadJsonTask.onPostExecute maps to UI.
     * 0 means content was built, 1 means no network and no cache, 2 means the server answered 401,
     * and 3 means the top-level JSON had the wrong type. It fills every list and adapter that
     * createView later reads.
     */
    private int generateContent()
    {
		// Without extras friendId stays -1, type stays empty and no header is used.
		if (getIntent().getExtras() != null)
		{
			friendId = getIntent().getExtras().getInt("id", -1);
			
			if (getIntent().getExtras().getString("type") != null)
			{
				type = getIntent().getExtras().getString("type");
			}
			
			// headerHeight and the header click target are read only when an image address is
			// given.
			headerBackgroundImage = getIntent().getExtras().getString("headerBackgroundImage");
			if (headerBackgroundImage != null)
			{
				headerHeight = getIntent().getExtras().getInt("headerHeight");
				
				if (getIntent().getExtras().getString("headerType") != null)
				{
					headerType = getIntent().getExtras().getString("headerType");
					headerUrl = getIntent().getExtras().getString("headerUrl");
				}
			}
		}
		
    	String url;
		// The two diary kinds use different endpoints; a friend's URL ends with the numeric id.
		if (friendId == -1) // if ski diary of current user
		{
			url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_skidiary);
		}
		else // if ski diary of friend
		{
			url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_friend_details) + friendId;
		}
	        
		// The cache is keyed by the full URL, so the own diary and each friend's diary are cached
		// apart.
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true); // get data via http
		if (data == null) // if http get unsuccessful
		{
			// A cached copy stands in for a failed request and goes through the same checks below.
			data = CacheManager.getInstance(getApplicationContext()).retrieveData(url); // retrieve data from cache in local memory
			if (data == null) // if no cache available
			{
				return 1;
			}
		}
		
	    // A body of exactly 401, compared case-insensitively, is read as a logged-out session and
	    // sends the user to the login page.
	    if (data.compareToIgnoreCase("401") == 0) // if user is not logged in
	    {
	    	return 2;
	    }
	    
    	try
		{
			// The own diary must be a JSON array and a friend's must be a JSON object. Anything
			// else returns 3 before the data is cached.
			if (friendId == -1) // if ski diary of current user
			{
				if (!(new JSONTokener(data).nextValue() instanceof JSONArray)) // check if data is in JSON array format
					return 3;
			}
			else // if ski diary of friend
			{
				if (!(new JSONTokener(data).nextValue() instanceof JSONObject)) // check if data is in JSON object format
					return 3;
			}
			
			// Only data that passed the type check is written to the cache, so a bad reply never
			// replaces a good cached copy.
			CacheManager.getInstance(getApplicationContext()).saveData(url, data); // save data in cache to local memory
			
			JSONArray jsonArray; // create JSON array object
			if (friendId == -1) // if ski diary of current user
			{
				// The data is tokenised again because the check above kept no reference to the
				// parsed value.
				jsonArray = (JSONArray) new JSONTokener(data).nextValue(); // get data as JSON array
			}
			else // if ski diary of friend
			{
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue(); // get data as JSON object
				jsonArray = jsonObject.getJSONArray("tracks"); // get tracks from JSON object
			}
			
			int i;
			// The standalone and library branches parse different record shapes into different
			// list types.
			if (!getResources().getBoolean(R.bool.used_as_library)) // if iSkitrack
			{
				// Each record is read with defaults, so a missing or null field leaves its
				// placeholder, such as "0 km".
				for (i = 0; i < jsonArray.length(); i++) // run through all elements
				{
					String resortName = "";
					String startdate = "";
					long startdateUnix = 0;
					String distanceDown = "0 km";
					double distanceDownSort = 0.0;
					String altitudeDown = "0 m";
					int altitudeDownSort = 0;
					String speedMax = "0 km/h";
					double speedMaxSort = 0.0;
					int trackId = 0;
					boolean geometryProcessed = false;
					boolean hasPhotos = false;
					
					JSONObject temp = jsonArray.getJSONObject(i);
					
					// get all data from current element
					if (!temp.isNull("resort_name"))
					{
						resortName = temp.getString("resort_name");
					}
					// A start date that fails to parse leaves startdate empty and startdateUnix at
					// 0, and the record is still added.
					if (!temp.isNull("startdate"))
					{
						Date date;
						try
						{
							date = simpleDateFormat.parse(temp.getString("startdate"));
							startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
							startdateUnix = date.getTime();
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
					}
					if (!temp.isNull("distance_down"))
					{
						distanceDownSort = temp.getDouble("distance_down");
						// The raw double is kept for sorting beside the formatted text.
						distanceDown = decimalFormat.format(distanceDownSort) + " km";
					}
					if (!temp.isNull("altitude_down"))
					{
						altitudeDownSort = temp.getInt("altitude_down");
						altitudeDown = String.valueOf(altitudeDownSort) + " m";
					}
					if (!temp.isNull("speed_max"))
					{
						speedMaxSort = temp.getDouble("speed_max");
						// Displayed speed is rounded to a whole number: 57.6 becomes "58 km/h".
						speedMax = String.valueOf(Math.round(speedMaxSort)) + " km/h";
					}
					if (!temp.isNull("speed_max_restricted"))
					{
						// A restricted record gets a "> " prefix, giving "> 58 km/h".
						if (temp.getBoolean("speed_max_restricted"))
						{
							speedMax = "> " + speedMax;
						}
					}
					if (!temp.isNull("track_id"))
					{
						trackId = temp.getInt("track_id");
					}
					if (!temp.isNull("geometry_processed"))
					{
						geometryProcessed = temp.getBoolean("geometry_processed");
					}
					if (!temp.isNull("has_photos"))
					{
						hasPhotos = temp.getBoolean("has_photos");
					}
					
					// add element to all lists
					SkiDaysListItem skiDaysListItem = new SkiDaysListItem(resortName, startdate, startdateUnix, distanceDown, distanceDownSort, altitudeDown, altitudeDownSort, speedMax, speedMaxSort, trackId, false, false, geometryProcessed, hasPhotos); // create new object and add all information
					// One item object is shared by all five lists; only its position differs
					// between them.
					skiDaysListItemsResortName.add(skiDaysListItem);
					skiDaysListItemsStartdate.add(skiDaysListItem);
					skiDaysListItemsDistanceDown.add(skiDaysListItem);
					skiDaysListItemsAltitudeDown.add(skiDaysListItem);
					skiDaysListItemsSpeedMax.add(skiDaysListItem);
				}
				
				// sort all list
				Collections.sort(skiDaysListItemsResortName, ComparatorResortName.getInstance());
				// Sorting happens before any unsent rows are inserted, so those rows stay at the
				// top of every order.
				Collections.sort(skiDaysListItemsStartdate, ComparatorStartdate.getInstance());
				Collections.sort(skiDaysListItemsDistanceDown, ComparatorDistanceDown.getInstance());
				Collections.sort(skiDaysListItemsAltitudeDown, ComparatorAltitudeDown.getInstance());
				Collections.sort(skiDaysListItemsSpeedMax, ComparatorSpeedMax.getInstance());
			}
			else // if used as shared library
			{
				// variables for unit manager class
				Object objectUnitsManager = null;
				// If any lookup below fails, the exception is printed and the method references
				// and unit labels that were not reached stay null.
				Class<?> classUnitsManager;
				Method methodGetInstance;
				Method methodGetDistanceFloat = null;
				Method methodGetKilometerMile = null;
				Method methodGetAltitude = null;
				Method methodGetMeterFoot = null;
				Method methodGetDistanceInt = null;
				Method methodGetKilometersMilesPerHour = null;
				String kilometerMile = null;
				String meterFoot = null;
				String kilometersMilesPerHour = null;
				
				try // try to get methods of unit manager class
		        {
		        	// UnitsManager is found by name at run time and reached through a
		        	// getInstance(Context) factory.
		        	classUnitsManager = Class.forName("com.fenbevio.manager.UnitsManager");
		        	methodGetInstance = classUnitsManager.getMethod("getInstance", Context.class);
		        	objectUnitsManager = methodGetInstance.invoke(null, getApplicationContext());
		        	methodGetDistanceFloat = classUnitsManager.getMethod("getDistance", float.class, int.class);
		        	methodGetKilometerMile = classUnitsManager.getMethod("getKilometerMile");
		        	methodGetAltitude = classUnitsManager.getMethod("getAltitude", int.class);
		        	methodGetMeterFoot = classUnitsManager.getMethod("getMeterFoot");
		        	methodGetDistanceInt = classUnitsManager.getMethod("getDistance", int.class);
		        	methodGetKilometersMilesPerHour = classUnitsManager.getMethod("getKilometersMilesPerHour");
		        	
		        	// The three unit labels are read once and reused for every value below.
		        	kilometerMile = (String) methodGetKilometerMile.invoke(objectUnitsManager);
		        	meterFoot = (String) methodGetMeterFoot.invoke(objectUnitsManager);
		        	kilometersMilesPerHour = (String) methodGetKilometersMilesPerHour.invoke(objectUnitsManager);
				}
		        catch (SecurityException e)
		        {
					e.printStackTrace();
				}
		        catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				
				// Each record may carry a values array whose entries fill up to three display
				// columns.
				for (i = 0; i < jsonArray.length(); i++) // run through all elements
				{
					int trackTypeIcon = -1;
					String resortName = "";
					String startdate = "";
					long startdateUnix = 0;
					int icon1 = -1;
					double value1 = 0.0;
					String value1String = "";
					int icon2 = -1;
					double value2 = 0.0;
					String value2String = "";
					int icon3 = -1;
					double value3 = 0.0;
					String value3String = "";
					int trackId = 0;
					boolean geometryProcessed = false;
					boolean hasPhotos = false;
					
					JSONObject temp = jsonArray.getJSONObject(i);
					
					// get all data from current element
					if (!temp.isNull("track_type_icon"))
					{
						try
						{
							// The drawable name is the text before the first dot: "icon_ski.png"
							// looks up drawable icon_ski. getIdentifier returns 0 when no such
							// drawable exists.
							trackTypeIcon = getResources().getIdentifier(temp.getString("track_type_icon").split("\\.")[0], "drawable", getPackageName());
						}
				        catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (!temp.isNull("resort_name"))
					{
						resortName = temp.getString("resort_name");
					}
					if (!temp.isNull("startdate"))
					{
						Date date;
						try
						{
							date = simpleDateFormat.parse(temp.getString("startdate"));
							startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
							startdateUnix = date.getTime();
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
					}
					JSONArray values = temp.getJSONArray("values");
					// One non-empty values array anywhere in the data makes valuesAvailable true
					// for the whole page.
					if (values.length() > 0)
					{
						valuesAvailable = true;
					}
					for (int j = 0; j < values.length(); j++)
					{
						JSONObject value = values.getJSONObject(j);
						// Index 0 fills column 1 and index 1 fills column 2. Every later index
						// fills column 3, so a fourth value overwrites the third.
						if (j == 0)
						{
							if (!value.isNull("icon"))
							{
								try
								{
									// Same name-before-dot lookup as the track type icon.
									icon1 = getResources().getIdentifier(value.getString("icon").split("\\.")[0], "drawable", getPackageName());
								}
						        catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (!value.isNull("value"))
							{
								// The raw value is kept for sorting by ComparatorValue1.
								value1 = value.getDouble("value");
							}
							if (!value.isNull("unit"))
							{
								String unit = value.getString("unit");
								
								try
								{
									// Unit codes are matched case-insensitively. Any other unit
									// leaves value1String empty.
									if (unit.compareToIgnoreCase("km") == 0)
									{
										// Kilometres go through getDistance(float, int) with 2 as
										// the second argument and are shown with two decimals plus
										// the distance label.
										value1String = decimalFormat.format(methodGetDistanceFloat.invoke(objectUnitsManager, (float) value1, 2)) + " " + kilometerMile;
									}
									else if (unit.compareToIgnoreCase("m") == 0)
									{
										// Metres are cast to int before conversion, so 1234.9 is
										// passed as 1234.
										value1String = methodGetAltitude.invoke(objectUnitsManager, (int) value1) + " " + meterFoot;
									}
									else if (unit.compareToIgnoreCase("kmh") == 0)
									{
										// Speeds in "kmh" use the integer getDistance overload and
										// the speed label.
										value1String = methodGetDistanceInt.invoke(objectUnitsManager, (int) value1) + " " + kilometersMilesPerHour;
									}
								}
								catch (IllegalArgumentException e)
								{
									e.printStackTrace();
								}
								catch (IllegalAccessException e)
								{
									e.printStackTrace();
								}
								catch (InvocationTargetException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								// Without a unit the value is truncated to an integer: 12.7 is
								// shown as "12".
								value1String = String.valueOf((int) value1);
							}
							if (!value.isNull("restricted_value")) // if value is restricted
							{
								if (value.getBoolean("restricted_value"))
								{
									// The prefix is added after unit formatting, for example ">
									// 58" followed by the speed label.
									value1String = "> " + value1String;
								}
							}
						}
						else if (j == 1)
						{
							// Column 2 follows the same rules as column 1.
							if (!value.isNull("icon"))
							{
								try
								{
									icon2 = getResources().getIdentifier(value.getString("icon").split("\\.")[0], "drawable", getPackageName());
								}
						        catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (!value.isNull("value"))
							{
								value2 = value.getDouble("value");
							}
							if (!value.isNull("unit"))
							{
								String unit = value.getString("unit");
								
								try
								{
									if (unit.compareToIgnoreCase("km") == 0)
									{
										value2String = decimalFormat.format(methodGetDistanceFloat.invoke(objectUnitsManager, (float) value2, 2)) + " " + kilometerMile;
									}
									else if (unit.compareToIgnoreCase("m") == 0)
									{
										value2String = methodGetAltitude.invoke(objectUnitsManager, (int) value2) + " " + meterFoot;
									}
									else if (unit.compareToIgnoreCase("kmh") == 0)
									{
										value2String = methodGetDistanceInt.invoke(objectUnitsManager, (int) value2) + " " + kilometersMilesPerHour;
									}
								}
								catch (IllegalArgumentException e)
								{
									e.printStackTrace();
								}
								catch (IllegalAccessException e)
								{
									e.printStackTrace();
								}
								catch (InvocationTargetException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								value2String = String.valueOf((int) value2);
							}
							if (!value.isNull("restricted_value")) // if value is restricted
							{
								if (value.getBoolean("restricted_value"))
								{
									value2String = "> " + value2String;
								}
							}
						}
						else
						{
							// Column 3 follows the same rules; with more than three values, the
							// last one processed ends up here.
							if (!value.isNull("icon"))
							{
								try
								{
									icon3 = getResources().getIdentifier(value.getString("icon").split("\\.")[0], "drawable", getPackageName());
								}
						        catch (Exception e)
								{
									e.printStackTrace();
								}
							}
							if (!value.isNull("value"))
							{
								value3 = value.getDouble("value");
							}
							if (!value.isNull("unit"))
							{
								String unit = value.getString("unit");
								
								try
								{
									if (unit.compareToIgnoreCase("km") == 0)
									{
										value3String = decimalFormat.format(methodGetDistanceFloat.invoke(objectUnitsManager, (float) value3, 2)) + " " + kilometerMile;
									}
									else if (unit.compareToIgnoreCase("m") == 0)
									{
										value3String = methodGetAltitude.invoke(objectUnitsManager, (int) value3) + " " + meterFoot;
									}
									else if (unit.compareToIgnoreCase("kmh") == 0)
									{
										value3String = methodGetDistanceInt.invoke(objectUnitsManager, (int) value3) + " " + kilometersMilesPerHour;
									}
								}
								catch (IllegalArgumentException e)
								{
									e.printStackTrace();
								}
								catch (IllegalAccessException e)
								{
									e.printStackTrace();
								}
								catch (InvocationTargetException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								value3String = String.valueOf((int) value3);
							}
							if (!value.isNull("restricted_value")) // if value is restricted
							{
								if (value.getBoolean("restricted_value"))
								{
									value3String = "> " + value3String;
								}
							}
						}
					}
					if (!temp.isNull("track_id"))
					{
						trackId = temp.getInt("track_id");
					}
					if (!temp.isNull("geometry_processed"))
					{
						geometryProcessed = temp.getBoolean("geometry_processed");
					}
					if (!temp.isNull("has_photos"))
					{
						hasPhotos = temp.getBoolean("has_photos");
					}
					
					// add element to all lists
					SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary = new SkiDaysListItemSharedLibrary(trackTypeIcon, resortName, startdate, startdateUnix, icon1, value1, value1String, icon2, value2, value2String, icon3, value3, value3String, trackId, false, false, geometryProcessed, hasPhotos); // create new object and add all information
					// Name and start-date lists receive every record.
					skiDaysListItemsSharedLibraryResortName.add(skiDaysListItemSharedLibrary);
					skiDaysListItemsSharedLibraryStartdate.add(skiDaysListItemSharedLibrary);
					// A record with exactly two values goes into Value1 and Value2. With zero, one
					// or more than three values it goes into Value1 only, so Value1 always lists
					// every record.
					if (values.length() == 3)
					{
						skiDaysListItemsSharedLibraryValue1.add(skiDaysListItemSharedLibrary);
						skiDaysListItemsSharedLibraryValue2.add(skiDaysListItemSharedLibrary);
						skiDaysListItemsSharedLibraryValue3.add(skiDaysListItemSharedLibrary);
					}
					else if (values.length() == 2)
					{
						skiDaysListItemsSharedLibraryValue1.add(skiDaysListItemSharedLibrary);
						skiDaysListItemsSharedLibraryValue2.add(skiDaysListItemSharedLibrary);
					}
					else
					{
						skiDaysListItemsSharedLibraryValue1.add(skiDaysListItemSharedLibrary);
					}
				}
				
				// sort all list
				Collections.sort(skiDaysListItemsSharedLibraryResortName, ComparatorResortNameSharedLibrary.getInstance());
				// Comparators are applied only to value lists that received records.
				Collections.sort(skiDaysListItemsSharedLibraryStartdate, ComparatorStartdateSharedLibrary.getInstance());
				// Value3 non-empty implies Value2 non-empty, because both receive the same
				// three-value records.
				if (skiDaysListItemsSharedLibraryValue3.size() != 0)
				{
					Collections.sort(skiDaysListItemsSharedLibraryValue1, ComparatorValue1.getInstance());
					Collections.sort(skiDaysListItemsSharedLibraryValue2, ComparatorValue2.getInstance());
					Collections.sort(skiDaysListItemsSharedLibraryValue3, ComparatorValue3.getInstance());
				}
				else if (skiDaysListItemsSharedLibraryValue2.size() != 0)
				{
					Collections.sort(skiDaysListItemsSharedLibraryValue1, ComparatorValue1.getInstance());
					Collections.sort(skiDaysListItemsSharedLibraryValue2, ComparatorValue2.getInstance());
				}
				else
				{
					Collections.sort(skiDaysListItemsSharedLibraryValue1, ComparatorValue1.getInstance());
				}
				
	            // A friend's data is tokenised again to reach the summary object outside the
	            // tracks array.
	            if (friendId != -1) // if friend's ski diary is shown
	            {
		    		JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue(); // get data as JSON object
		    		
		    		// get other data for friend
		    		if (!jsonObject.isNull("summary"))
		    		{
		    			// These summary values may be replaced further down by the total object
		    			// and the top-level username.
		    			JSONObject temp = jsonObject.getJSONObject("summary");
		    			
		    			if (temp != null)
		    			{
			    	        if (!temp.isNull("skidays"))
			    	        {
			    	        	skidaysTotal = temp.getInt("skidays");
			    	        }
			    	        if (!temp.isNull("altitude_down"))
			    	        {
			    	        	altitudeDownTotal = temp.getInt("altitude_down");
			    	        }
			    	        if (!temp.isNull("distance_down"))
			    	        {
			    	            distanceDownTotal = temp.getDouble("distance_down");
			    	        }
			    	        if (!temp.isNull("lifts"))
			    	        {
			    	            liftsTotal = temp.getInt("lifts");
			    	        }
			    	        if (!temp.isNull("resorts"))
			    	        {
			    	            resortsTotal = temp.getInt("resorts");
			    	        }
			    	        if (!temp.isNull("username"))
			    			{
			    				username = temp.getString("username");
			    			}
		    			}
		    		}
	            }
			}
			
			// Local recordings belong to this device, so they appear only in the user's own diary.
			if (friendId == -1) // if recording diary of current user
    		{
		    	// check if an old recording is currently running and find out path to the currently running recording
				if (isServiceRunning()) // if recording service is running
				{
					// Binding is needed only to ask the running service which directory it is
					// writing.
					Intent intent = new Intent(this, RecordingService.class); // create recording service intent
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE); // bind to recording service
					
					// Spins on this background thread until onServiceConnected, delivered on the
					// main thread, sets bound.
					while (true) // wait until recording service is bound
					{
						if (bound)
						{
							break;
						}
					}
								
					// The service timestamp in decimal text is the directory name of the running
					// recording.
					fileNameCurrent = String.valueOf(recordingService.getTimestampCurrent()); // get timestamp of current recording = path of current recording
				
					// Unbinding right away means the activity does not keep the service bound once
					// the name is known.
					if (bound) // unbind from recording service
					{
						bound = false;
						unbindService(serviceConnection);
					}
				}
		        
		        // Both the writable and the read-only storage states let the directory be listed.
		        if ("mounted".equals(Environment.getExternalStorageState()) || "mounted_ro".equals(Environment.getExternalStorageState())) // delete all unused directories in recording directory
				{
		        	// The recordings directory lies under the external storage root at the
		        	// path_recordings resource; mkdirs creates it when it is missing.
		        	File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings));
		    		filePath.mkdirs();
		    		
					// Each entry is expected to be one recording directory named by its start time
					// in milliseconds.
					String[] fileNames = filePath.list();
					if (fileNames != null && fileNames.length != 0)
					{
						for (i = 0; i < fileNames.length; i++)
						{
							// The running recording is never inspected or deleted.
							if (fileNameCurrent.compareToIgnoreCase(fileNames[i]) != 0) // do not check directory if it is the directory of the currently running recording
							{
								// directory is not part of currently running recording
								File recordingDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + fileNames[i]);
								// list() returns null for an entry that is not a directory, so
								// such an entry takes the delete branch below.
								recordingDirectory.mkdir();
								
								String[] recordingFileNames = recordingDirectory.list();
								if (recordingFileNames != null && recordingFileNames.length != 0)
								{
									// A directory is kept only if it contains a file whose name
									// equals the directory name, ignoring case. For example,
									// directory 123 must hold a file named 123.
									boolean damaged = true;
									for (int j = 0; j < recordingFileNames.length; j++)
									{
										if (recordingFileNames[j].compareToIgnoreCase(fileNames[i]) == 0) // recording is not damaged if the name of the directory matches with a file inside the directory
										{
											damaged = false;
										}
									}
									// Files are deleted first because File.delete removes only
									// empty directories.
									if (damaged) // if damaged is true the recording is damaged and should be deleted
									{
										File[] files = recordingDirectory.listFiles();
										for (int j = 0; j < files.length; j++)
										{
											files[j].delete();
										}
										recordingDirectory.delete();
									}
								}
								else
								{
									// Empty directories and unlistable entries are removed.
									recordingDirectory.delete();
								}
							}
						}
					}
		        	
		        	// Lists again so that directories deleted above are not shown.
		        	fileNames = filePath.list(); // recordings that haven't been uploaded yet
		    		// Nothing is inserted when the directory is empty or holds only the running
		    		// recording.
		    		if (fileNames != null && fileNames.length != 0 && !(fileNames.length == 1 && fileNameCurrent.compareToIgnoreCase(fileNames[0]) == 0))
		    		{
			    		if (!getResources().getBoolean(R.bool.used_as_library)) // if iSkiTrack
			    		{
				    		// A blank divider with both flags set goes in first, then the caption
				    		// row is put in front of it. The final head is the caption, then the
				    		// unsent rows, then the blank divider, then the server records.
				    		SkiDaysListItem skiDaysListItem = new SkiDaysListItem("", "", 0, "", 0.0, "", 0, "", 0.0, 0, true, true, false, false);
				    		skiDaysListItemsResortName.add(0, skiDaysListItem);
				    		skiDaysListItemsStartdate.add(0, skiDaysListItem);
				    		skiDaysListItemsDistanceDown.add(0, skiDaysListItem);
				    		skiDaysListItemsAltitudeDown.add(0, skiDaysListItem);
				    		skiDaysListItemsSpeedMax.add(0, skiDaysListItem);
				    		
				    		// The caption row uses the it_not_yet_sent string in the resort-name
				    		// slot.
				    		skiDaysListItem = new SkiDaysListItem(getResources().getString(R.string.it_not_yet_sent), "", 0, "", 0.0, "", 0, "", 0.0, 0, true, true, false, false);
		
				    		skiDaysListItemsResortName.add(0, skiDaysListItem);
				    		skiDaysListItemsStartdate.add(0, skiDaysListItem);
				    		skiDaysListItemsDistanceDown.add(0, skiDaysListItem);
				    		skiDaysListItemsAltitudeDown.add(0, skiDaysListItem);
				    		skiDaysListItemsSpeedMax.add(0, skiDaysListItem);
				    		
				    		// Each row is inserted at index 1, just after the caption, so the rows
				    		// end up in reverse listing order: names [a, b] give caption, b, a,
				    		// blank.
				    		for (i = 0; i < fileNames.length; i++)
				    		{
				    			if (fileNameCurrent.compareToIgnoreCase(fileNames[i]) != 0) // do not add directory if it is the directory of the currently running recording
				    			{
						    		// The directory name is parsed as milliseconds since the epoch
						    		// to build the shown start date.
						    		Date date = new Date(Long.parseLong(fileNames[i]));
						    		String startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
		
						    		// Only the first flag after the track id is set. The directory
						    		// name sits in the resort-name slot and the click handler
						    		// passes it as fileName.
						    		skiDaysListItem = new SkiDaysListItem(fileNames[i], startdate, 0, "", 0.0, "", 0, "", 0.0, 0, true, false, false, false);
						    		skiDaysListItemsResortName.add(1, skiDaysListItem);
						    		skiDaysListItemsStartdate.add(1, skiDaysListItem);
						    		skiDaysListItemsDistanceDown.add(1, skiDaysListItem);
						    		skiDaysListItemsAltitudeDown.add(1, skiDaysListItem);
						    		skiDaysListItemsSpeedMax.add(1, skiDaysListItem);
				    			}
				    		}
			    		}
			    		else // if used as shared library
			    		{
				    		// Library variant of the same two header rows. They are added only to
				    		// the value lists that hold records, so every list built later gets
				    		// the same head.
				    		SkiDaysListItemSharedLibrary skiDaysListItemSharedLibrary = new SkiDaysListItemSharedLibrary(0, "", "", 0, 0, 0.0, "", 0, 0.0, "", 0, 0.0, "", 0, true, true, false, false);
				    		skiDaysListItemsSharedLibraryResortName.add(0, skiDaysListItemSharedLibrary);
				    		skiDaysListItemsSharedLibraryStartdate.add(0, skiDaysListItemSharedLibrary);
				    		// The same Value3, Value2, Value1 cascade keeps the header rows in
				    		// step with the lists that will get adapters.
				    		if (skiDaysListItemsSharedLibraryValue3.size() != 0)
				    		{
				    			skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItemSharedLibrary);
				    			skiDaysListItemsSharedLibraryValue2.add(0, skiDaysListItemSharedLibrary);
				    			skiDaysListItemsSharedLibraryValue3.add(0, skiDaysListItemSharedLibrary);
				    		}
				    		else if (skiDaysListItemsSharedLibraryValue2.size() != 0)
				    		{
				    			skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItemSharedLibrary);
				    			skiDaysListItemsSharedLibraryValue2.add(0, skiDaysListItemSharedLibrary);
				    		}
				    		else
				    		{
				    			skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItemSharedLibrary);
				    		}
				    		
				    		skiDaysListItemSharedLibrary = new SkiDaysListItemSharedLibrary(0, getResources().getString(R.string.it_not_yet_sent), "", 0, 0, 0.0, "", 0, 0.0, "", 0, 0.0, "", 0, true, true, false, false);
		
				    		skiDaysListItemsSharedLibraryResortName.add(0, skiDaysListItemSharedLibrary);
				    		skiDaysListItemsSharedLibraryStartdate.add(0, skiDaysListItemSharedLibrary);
				    		if (skiDaysListItemsSharedLibraryValue3.size() != 0)
				    		{
				    			skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItemSharedLibrary);
				    			skiDaysListItemsSharedLibraryValue2.add(0, skiDaysListItemSharedLibrary);
				    			skiDaysListItemsSharedLibraryValue3.add(0, skiDaysListItemSharedLibrary);
				    		}
				    		else if (skiDaysListItemsSharedLibraryValue2.size() != 0)
				    		{
				    			skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItemSharedLibrary);
				    			skiDaysListItemsSharedLibraryValue2.add(0, skiDaysListItemSharedLibrary);
				    		}
				    		else
				    		{
				    			skiDaysListItemsSharedLibraryValue1.add(0, skiDaysListItemSharedLibrary);
				    		}
				    		
				    		for (i = 0; i < fileNames.length; i++)
				    		{
				    			if (fileNameCurrent.compareToIgnoreCase(fileNames[i]) != 0) // do not add directory if it is the directory of the currently running recording
				    			{
						    		Date date = new Date(Long.parseLong(fileNames[i]));
						    		String startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
		
						    		// Unsent library rows carry no icons or values, only the
						    		// directory name and start date.
						    		skiDaysListItemSharedLibrary = new SkiDaysListItemSharedLibrary(0, fileNames[i], startdate, 0, 0, 0.0, "", 0, 0.0, "", 0, 0.0, "", 0, true, false, false, false);
						    		skiDaysListItemsSharedLibraryResortName.add(1, skiDaysListItemSharedLibrary);
						    		skiDaysListItemsSharedLibraryStartdate.add(1, skiDaysListItemSharedLibrary);
						    		if (skiDaysListItemsSharedLibraryValue3.size() != 0)
						    		{
						    			skiDaysListItemsSharedLibraryValue1.add(1, skiDaysListItemSharedLibrary);
						    			skiDaysListItemsSharedLibraryValue2.add(1, skiDaysListItemSharedLibrary);
						    			skiDaysListItemsSharedLibraryValue3.add(1, skiDaysListItemSharedLibrary);
						    		}
						    		else if (skiDaysListItemsSharedLibraryValue2.size() != 0)
						    		{
						    			skiDaysListItemsSharedLibraryValue1.add(1, skiDaysListItemSharedLibrary);
						    			skiDaysListItemsSharedLibraryValue2.add(1, skiDaysListItemSharedLibrary);
						    		}
						    		else
						    		{
						    			skiDaysListItemsSharedLibraryValue1.add(1, skiDaysListItemSharedLibrary);
						    		}
				    			}
				    		}
			    		}
		    		}
				}
    		}
			else // if ski diary of friend
			{
	    		// Friend totals come from the total object. This block runs for both layouts,
	    		// after any summary values set above.
	    		JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue(); // get data as JSON object
	    		
	    		// Missing fields keep their earlier values, which start at 0.
	    		if (!jsonObject.isNull("total"))
	    		{
		    		JSONObject temp = jsonObject.getJSONObject("total");
		    		
		    		if (temp != null)
		    		{
			    		if (!temp.isNull("skidays"))
			            {
			            	skidaysTotal = temp.getInt("skidays");
			            }
			            if (!temp.isNull("altitude_down"))
			            {
			            	altitudeDownTotal = temp.getInt("altitude_down");
			            }
			            if (!temp.isNull("distance_down"))
			            {
			            	distanceDownTotal = temp.getDouble("distance_down");
			            }
			            if (!temp.isNull("lifts"))
			            {
			            	liftsTotal = temp.getInt("lifts");
			            }
			            if (!temp.isNull("resorts"))
			            {
			            	resortsTotal = temp.getInt("resorts");
			            }
		    		}
	    		}
	    		// The top-level username overrides one read from summary.
	    		if (!jsonObject.isNull("username"))
	    		{
	    			username = jsonObject.getString("username");
	    		}
			}
			
			if (!getResources().getBoolean(R.bool.used_as_library)) // if iSkiTrack
			{
				// Adapters wrap the lists directly, so rows inserted above are already included.
				skiDaysListAdapterResortName = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsResortName);
	    		skiDaysListAdapterStartdate = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsStartdate);
	    		skiDaysListAdapterDistanceDown = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsDistanceDown);
	    		skiDaysListAdapterAltitudeDown = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsAltitudeDown);
	    		skiDaysListAdapterSpeedMax = new SkiDaysListAdapter(getApplicationContext(), skiDaysListItemsSpeedMax);
			}
			else // if used as shared library
			{
				// When the app_id string resource equals "2901", the adapters come from a subclass
				// found by name at run time; other ids use this package's adapter directly. Both
				// paths create adapters only for populated value lists.
				if (getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0)
				{				
					// variables for custom shared library adapter class
					Class<?> classSkiDaysListAdapterSharedLibrary;
					
					try // try to get adapters of custom shared library adapter class
			        {
						// The class must have a (Context, List) constructor and be assignable to
						// SkiDaysListAdapterSharedLibrary. On any reflective failure the exception
						// is printed and the adapters not yet built stay null.
						classSkiDaysListAdapterSharedLibrary = Class.forName("com.fenbevio.SkiDaysListAdapterSharedLibrary");
						skiDaysListAdapterSharedLibraryResortName = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(new Class[] { Context.class, List.class }).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryResortName);
						skiDaysListAdapterSharedLibraryStartdate = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(new Class[] { Context.class, List.class }).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryStartdate);
						// Value2 and Value3 adapters exist only when their lists do, which matches
						// the click handlers in createView.
						if (skiDaysListItemsSharedLibraryValue3.size() != 0)
						{
							skiDaysListAdapterSharedLibraryValue1 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(new Class[] { Context.class, List.class }).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
							skiDaysListAdapterSharedLibraryValue2 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(new Class[] { Context.class, List.class }).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue2);
							skiDaysListAdapterSharedLibraryValue3 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(new Class[] { Context.class, List.class }).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue3);
						}
						else if (skiDaysListItemsSharedLibraryValue2.size() != 0)
						{
							skiDaysListAdapterSharedLibraryValue1 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(new Class[] { Context.class, List.class }).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
							skiDaysListAdapterSharedLibraryValue2 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(new Class[] { Context.class, List.class }).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue2);
						}
						else
						{
							skiDaysListAdapterSharedLibraryValue1 = (SkiDaysListAdapterSharedLibrary) classSkiDaysListAdapterSharedLibrary.getConstructor(new Class[] { Context.class, List.class }).newInstance(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
						}
					}
			        catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					catch (SecurityException e)
					{
						e.printStackTrace();
					}
					catch (ClassNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (InstantiationException e)
					{
						e.printStackTrace();
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
					catch (InvocationTargetException e)
					{
						e.printStackTrace();
					}
			        catch (NoSuchMethodException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Same cascade with the package's own adapter.
					skiDaysListAdapterSharedLibraryResortName = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryResortName);
					skiDaysListAdapterSharedLibraryStartdate = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryStartdate);
					if (skiDaysListItemsSharedLibraryValue3.size() != 0)
					{
						skiDaysListAdapterSharedLibraryValue1 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
						skiDaysListAdapterSharedLibraryValue2 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue2);
						skiDaysListAdapterSharedLibraryValue3 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue3);
					}
					else if (skiDaysListItemsSharedLibraryValue2.size() != 0)
					{
						skiDaysListAdapterSharedLibraryValue1 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
						skiDaysListAdapterSharedLibraryValue2 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue2);
					}
					else
					{
						skiDaysListAdapterSharedLibraryValue1 = new SkiDaysListAdapterSharedLibrary(getApplicationContext(), skiDaysListItemsSharedLibraryValue1);
					}
				}
			}
		}
		catch (JSONException e)
		{
			// A JSON error is printed and the method still returns 0, so createView runs with
			// whatever lists and adapters were built before the error.
			e.printStackTrace();
		}
		
        return 0;
    }
    
    /**
     * Reads the whole stream as text, joining lines with no separator: "a\nb" becomes "ab". A read
     * error returns what was read so far.
     */
    private String inputStreamToString(InputStream inputStream)
	{
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		
		try
		{
			while ((line = bufferedReader.readLine()) != null) // read the inputStream line by line
			{
				stringBuilder.append(line); // append each line to a StringBuilder object
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return stringBuilder.toString();
	}
    
    /**
     * Returns true only if a running service belongs to this app's package and its class name
     * equals com.breofen... RecordingService as written below, both compared ignoring case.
     */
    private boolean isServiceRunning()
    {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE); // get manager
	    
	    String packageName = "";
	    try
		{
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0); // get package info
			packageName = packageInfo.packageName;
	    }
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	    
	    // Integer.MAX_VALUE asks for every running service with no upper limit.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) // iterate over all running services
	    {
	        if (service.service.getPackageName().compareToIgnoreCase(packageName) == 0) // only check for running services of this app
	        {
	        	if (service.service.getClassName().compareToIgnoreCase("com.branofen.recording.RecordingService") == 0) // only check if recording service is running
	        	{
	        		return true;
	        	}
	        }
	    }
	    
	    return false;
	}
    
    /**
     * Request code 1 comes from SkiDaysDetail. Any other code, including 0 from Login, relaunches
     * this activity with the same friend id.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1)  // if ski day detail page has been started
        {
	        if (data != null)
	        {
		        if (data.getExtras() != null)
		        {
			        if (data.getExtras().getBoolean("refresh"))
			        {
			        	// A sent flag asks another screen to reload by setting mainMenuRefresh in
			        	// the same preferences file that LoadJsonTask opens.
			        	if (data.getExtras().getBoolean("sent", false))
			        	{
			        		SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE); // open shared preferences
				    		SharedPreferences.Editor editor = sharedPreferences.edit();
				    		editor.putBoolean("mainMenuRefresh", true);
				    		editor.commit();
			        	}
			        	
			    		// Restarting the activity reloads the whole list. Only the header extras
			    		// are forwarded, so the new instance reads no id or type.
			    		Intent intent = new Intent(getApplicationContext(), SkiDays.class);
						if (headerBackgroundImage != null)
						{
							intent.putExtra("headerBackgroundImage", headerBackgroundImage);
							intent.putExtra("headerHeight", headerHeight);
							if (headerType != null)
							{
								intent.putExtra("headerType", headerType);
								intent.putExtra("headerUrl", headerUrl);
							}
						}
						startActivity(intent);
						finish();
			        }
		        }
	        }
        }
        else // if login page has been started
        {
        	// After login the diary is reloaded for the same friend id, and in the library layout
        	// with the same type.
        	Intent intent = new Intent(getApplicationContext(), SkiDays.class);
        	intent.putExtra("id", friendId);
        	if (getResources().getBoolean(R.bool.used_as_library))
    		{
        		intent.putExtra("type", type);
    		}
			startActivity(intent);
			finish();
        }
    }
	
	/**
	 * Uploads older recordings, where each subdirectory under path holds a JSON file named day,
	 * then deletes each directory after the server accepts it. Every return path yields 0.
	 * Exceptions not handled here reach SendOldRecordingsTask, which prints them.
	 */
	private int functionTrackerOld(String path) throws Exception
    {
		if ("mounted".equals(Environment.getExternalStorageState()) || "mounted_ro".equals(Environment.getExternalStorageState())) // get all elements from external storage directory
		{
			File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
			filePath.mkdirs();
			
			String[] fileNames = filePath.list();
			// Any failure returns from the method, so directories after the failing one wait for a
			// later run.
			for (int i = 0; i < fileNames.length; i++)
			{
				// read file
				File recordingDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path + "/" + fileNames[i]);
				recordingDirectory.mkdirs();
				
				// A directory without a day file ends the whole pass.
				File file = new File(recordingDirectory, "day");
				if (!file.exists())
					return 0;
				
				String data;
				try
				{
					double speedMax = 0.0;
					double speedAvg = 0.0;
					int duration = 0;
					double distance = 0.0;
					double distanceUp = 0.0;
					int altitudeUp = 0;
					double distanceDown = 0.0;
					int altitudeDown = 0;
					String startdate = "";
					int highestPoint = 0;
					String track = "";
					
					// The whole file is read into one string before parsing.
					InputStream fileInputStream = new FileInputStream(file);
					data = inputStreamToString(fileInputStream);
					
					try
					{
						// format data
						JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
						if (!jsonObject.isNull("speed_max"))
						{
							speedMax = jsonObject.getDouble("speed_max");
						}
						if (!jsonObject.isNull("speed_avg"))
						{
							speedAvg = jsonObject.getDouble("speed_avg");
						}
						if (!jsonObject.isNull("duration"))
						{
							duration = jsonObject.getInt("duration");
						}
						if (!jsonObject.isNull("distance"))
						{
							distance = jsonObject.getDouble("distance");
						}
						if (!jsonObject.isNull("distance_up"))
						{
							distanceUp = jsonObject.getDouble("distance_up");
						}
						if (!jsonObject.isNull("distance_down"))
						{
							distanceDown = jsonObject.getDouble("distance_down");
						}
						if (!jsonObject.isNull("altitude_up"))
						{
							altitudeUp = jsonObject.getInt("altitude_up");
						}
						if (!jsonObject.isNull("altitude_down"))
						{
							altitudeDown = jsonObject.getInt("altitude_down");
						}
						if (!jsonObject.isNull("startdate"))
						{
							// ".000Z" is appended to the stored start date before it is sent.
							startdate = jsonObject.getString("startdate") + ".000Z";
						}
						if (!jsonObject.isNull("track"))
						{
							String[] temp = jsonObject.getString("track").split(" ");
							StringBuilder stringBuilder = new StringBuilder();
							for (int j = 0; j < temp.length; j++)
							{
								String[] tmp = temp[j].split(",");
								// Each space-separated point is shortened to its first two comma
								// fields, with altitude forced to 0. For example, "11.2,47.3,1800"
								// becomes "11.2,47.3,0". A point with fewer than two fields
								// is skipped.
								if (tmp.length < 2)
									continue;
								stringBuilder.append(tmp[0] + "," + tmp[1] + ",0" + " ");
							}
							// Removes the trailing space, if any point was kept.
							if (stringBuilder.length() > 0)
								stringBuilder.deleteCharAt(stringBuilder.length() - 1);
							track = stringBuilder.toString();
						}
						
						// post to server
						HashMap<String, String> hashMapParameters = new HashMap<String, String>();
				        // Numbers are sent as Java decimal text, for example 12.5 as "12.5".
				        hashMapParameters.put("track[distance]", String.valueOf(distance));
				        hashMapParameters.put("track[distance_up]", String.valueOf(distanceUp));
				        hashMapParameters.put("track[distance_down]", String.valueOf(distanceDown));
				        hashMapParameters.put("track[altitude_up]", String.valueOf(altitudeUp));
				        hashMapParameters.put("track[altitude_down]", String.valueOf(altitudeDown));
				        hashMapParameters.put("track[speed_avg]", String.valueOf(speedAvg));
				        hashMapParameters.put("track[speed_max]", String.valueOf(speedMax));
				        hashMapParameters.put("track[duration]", String.valueOf(duration));
				        hashMapParameters.put("track[startdate]", startdate);
				        hashMapParameters.put("track[track]", track);
				        // highestPoint is never read from the file, so 0 is sent.
				        hashMapParameters.put("track[highest_point]", String.valueOf(highestPoint));
				        // The null third argument means no photo files go with the request.
				        data = HttpManager.getInstance(getApplicationContext()).httpPost(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_submit_track), hashMapParameters, null);
				        if (data == null) // if http post unsuccessful
						{
							return 0;
						}
					    
				        // A 401 reply leaves the recording in place for a later attempt.
				        if (data.compareToIgnoreCase("401") == 0)
					    {
					    	return 0;
					    }
					    
				    	try
						{
			    			// Only a JSON object reply counts as success and permits deletion.
			    			if (!(new JSONTokener(data).nextValue() instanceof JSONObject))
			    			{
			    				return 0;
			    			}
			    			
			    			// delete uploaded recording
			    			if ("mounted".equals(Environment.getExternalStorageState()))
			    			{
			    				// Deletion happens only on writable storage; on read-only storage
			    				// the uploaded recording stays.
			    				File uploadedRecordingDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path + "/" + fileNames[i]);
			
			    				uploadedRecordingDirectory.mkdir();
			    				File[] files = uploadedRecordingDirectory.listFiles();
			    				for (int j = 0; j < files.length; j++)
			    				{
			    					files[j].delete();
			    				}
			    				uploadedRecordingDirectory.delete();
			    			}
						}
				    	catch (JSONException e)
						{
							e.printStackTrace();
							return 0;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						return 0;
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return 0;
				}
			}
		}
		
		return 0;
    }
	
	/**
	 * Uploads offline recordings stored as flat files under path. Each name without "_" is a
	 * recording, and names that contain it followed by "_" are its photos. Up to five photos are
	 * geotagged and sent with it, extra photos are deleted, and everything sent is deleted once
	 * the server replies with a JSON object. Every return path yields 0.
	 */
	private int functionTrackerOffline(String path) throws Exception
    {
		if ("mounted".equals(Environment.getExternalStorageState()) || "mounted_ro".equals(Environment.getExternalStorageState())) // get all elements from external storage directory
		{
			File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);
			filePath.mkdirs();
			
			String[] fileNames = filePath.list();
			for (int i = 0; i < fileNames.length; i++)
			{
				// Photo files are reached only through their recording, never on their own.
				if (!fileNames[i].contains("_"))
				{
					// read file
					File file = new File(filePath, fileNames[i]);
					if (!file.exists())
						return 0;
					
					String data;
					try
					{
						double speedMax = 0.0;
						double speedAvg = 0.0;
						int duration = 0;
						double distance = 0.0;
						double distanceUp = 0.0;
						int altitudeUp = 0;
						double distanceDown = 0.0;
						int altitudeDown = 0;
						String startdate = "";
						int highestPoint = 0;
						String track = "";
						
						InputStream fileInputStream = new FileInputStream(file);
						data = inputStreamToString(fileInputStream);
						
						try
						{
							// format data
							JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
							
							// The track is parsed from the top level before jsonObject is replaced
							// by its general child.
							if (!jsonObject.isNull("track"))
							{
								String[] temp = jsonObject.getString("track").split(" ");
								StringBuilder stringBuilder = new StringBuilder();
								for (int j = 0; j < temp.length; j++)
								{
									String[] tmp = temp[j].split(",");
									// A point with fewer than two fields is skipped.
									if (tmp.length < 2)
										continue;
									stringBuilder.append(tmp[0] + "," + tmp[1] + ",0" + " ");
								}
								if (stringBuilder.length() > 0)
									stringBuilder.deleteCharAt(stringBuilder.length() - 1);
								track = stringBuilder.toString();
							}
							
							// All remaining fields come from general; a missing general object
							// throws JSONException and returns 0.
							jsonObject = jsonObject.getJSONObject("general");
							
							if (!jsonObject.isNull("speed_max"))
							{
								speedMax = jsonObject.getDouble("speed_max");
							}
							if (!jsonObject.isNull("speed_avg"))
							{
								speedAvg = jsonObject.getDouble("speed_avg");
							}
							if (!jsonObject.isNull("duration"))
							{
								// The duration is read as "HH:MM:SS" with one leading zero
								// stripped from each part: "01:05:30" gives 1*3600 + 5*60 + 30 =
								// 3930 seconds.
								String[] temp = jsonObject.getString("duration").split(":");
								int hours = 0;
								int minutes = 0;
								int seconds = 0;
								if (temp[0].startsWith("0"))
								{
									hours = Integer.parseInt(temp[0].substring(1)) * 3600;
								}
								else
								{
									hours = Integer.parseInt(temp[0]) * 3600;
								}
								if (temp[1].startsWith("0"))
								{
									minutes = Integer.parseInt(temp[1].substring(1)) * 60;
								}
								else
								{
									minutes = Integer.parseInt(temp[1]) * 60;
								}
								if (temp[2].startsWith("0"))
								{
									seconds = Integer.parseInt(temp[2].substring(1));
								}
								else
								{
									seconds = Integer.parseInt(temp[2]);
								}
								// Exactly three colon-separated parts are expected.
								duration = hours + minutes + seconds;
							}
							if (!jsonObject.isNull("distance"))
							{
								distance = jsonObject.getDouble("distance");
							}
							if (!jsonObject.isNull("distance_up"))
							{
								distanceUp = jsonObject.getDouble("distance_up");
							}
							if (!jsonObject.isNull("distance_down"))
							{
								distanceDown = jsonObject.getDouble("distance_down");
							}
							if (!jsonObject.isNull("altitude_up"))
							{
								altitudeUp = jsonObject.getInt("altitude_up");
							}
							if (!jsonObject.isNull("altitude_down"))
							{
								altitudeDown = jsonObject.getInt("altitude_down");
							}
							if (!jsonObject.isNull("date"))
							{
								// Offline files store the start time under date, not startdate;
								// ".000Z" is appended as in the old format.
								startdate = jsonObject.getString("date") + ".000Z";
							}
							
							// Stays null when the recording has no photos, which is then passed to
							// httpPost as the file list.
							List<String> listFileNames = null;
							for (int j = 0; j < fileNames.length; j++)
							{
								// A photo name embeds its coordinates after the recording name:
								// "123_47_5_11_25" belongs to recording 123.
								if (fileNames[j].contains(fileNames[i] + "_"))
								{
									if (listFileNames == null)
									{
										listFileNames = new ArrayList<String>();
									}
									// Photos are taken in directory listing order; the first five
									// are kept.
									if (listFileNames.size() < 5)
									{
										// Parts 1 and 2 form the latitude and parts 3 and 4 the
										// longitude: "123_47_5_11_25" gives 47.5 and 11.25.
										String[] temp = fileNames[j].split("_");
										
										// encodeExif fills the four exif fields that are written
										// immediately below.
										encodeExif(Double.parseDouble(temp[1] + "." + temp[2]), Double.parseDouble(temp[3] + "." + temp[4]));
										
										ExifInterface exifInterface;
										try
										{
											// A failed EXIF write is printed and the photo is
											// still sent.
											exifInterface = new ExifInterface(filePath.getAbsolutePath() + "/" + fileNames[j]);
											exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifLatitude);
											exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifLongitude);
											exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifLatitudeRef);
											exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifLongitudeRef);
											exifInterface.saveAttributes();
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}
										// Absolute paths are collected for the upload and for
										// deletion after success.
										listFileNames.add(filePath.getAbsolutePath() + "/" + fileNames[j]);
									}
									else
									{
										// Photos beyond the fifth are deleted before the upload,
										// whatever its outcome.
										File fileDelete = new File(filePath.getAbsolutePath() + "/" + fileNames[j]);
										fileDelete.delete();
									}
								}
							}
							
							// post to server
							HashMap<String, String> hashMapParameters = new HashMap<String, String>();
					        hashMapParameters.put("track[distance]", String.valueOf(distance));
					        hashMapParameters.put("track[distance_up]", String.valueOf(distanceUp));
					        hashMapParameters.put("track[distance_down]", String.valueOf(distanceDown));
					        hashMapParameters.put("track[altitude_up]", String.valueOf(altitudeUp));
					        hashMapParameters.put("track[altitude_down]", String.valueOf(altitudeDown));
					        hashMapParameters.put("track[speed_avg]", String.valueOf(speedAvg));
					        hashMapParameters.put("track[speed_max]", String.valueOf(speedMax));
					        hashMapParameters.put("track[duration]", String.valueOf(duration));
					        hashMapParameters.put("track[startdate]", startdate);
					        hashMapParameters.put("track[track]", track);
					        hashMapParameters.put("track[highest_point]", String.valueOf(highestPoint));
					        // Unlike the old format, the photo paths go with the request.
					        data = HttpManager.getInstance(getApplicationContext()).httpPost(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_submit_track), hashMapParameters, listFileNames);
					        if (data == null) // if http post unsuccessful
							{
								return 0;
							}
						    
					        if (data.compareToIgnoreCase("401") == 0)
						    {
						    	return 0;
						    }
						    
					    	try
							{
				    			if (!(new JSONTokener(data).nextValue() instanceof JSONObject))
				    			{
				    				return 0;
				    			}
				    			
				    			// delete uploaded recording and its photos
				    			if ("mounted".equals(Environment.getExternalStorageState()))
				    			{
				    				// The recording file and every sent photo are removed only on
				    				// writable storage.
				    				file.delete();
				    				if (listFileNames != null)
				    				{
					    				for (int j = 0; j < listFileNames.size(); j++)
										{
					    					File fileDelete = new File(listFileNames.get(j));
					    					fileDelete.delete();
										}
				    				}
				    			}
							}
					    	catch (JSONException e)
							{
								e.printStackTrace();
								return 0;
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							return 0;
						}
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						return 0;
					}
				}
			}
		}
		
		return 0;
    }
	
    /**
     * Both halves of the page load: doInBackground does lookup and parsing, onPostExecute shows
     * the result on the main thread.
     */
    private class LoadJsonTask extends AsyncTask<Void, Void, Integer>
    {
		protected Integer doInBackground(Void... params)
		{
			// View lookup runs here, so the view fields are set before generateContent or
			// onPostExecute use them.
			findViewsById();
			
			// Opened before generateContent, because createView reads the preferences and the
			// advertisement listener writes through editor.
			sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE); // open shared preferences
            editor = sharedPreferences.edit();
			
			// The status is returned unchanged so onPostExecute can branch on it.
			return generateContent(); // generate page content
		}
		
		protected void onPostExecute(Integer result)
		{
			// Nothing is shown once the user has left the screen (backPressed set).
			if (!backPressed)
			{
				if (result == 0)
				{
					createView(); // create page with final content
				}
				else if (result == 1)
				{
					// Status 1 replaces the spinner with the no-connection message.
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available)); // show message that no Internet connection is available
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
				else if (result == 2)
				{
					// Request code 0 lands in the relaunch branch of onActivityResult after login.
					Intent intent = new Intent(getApplicationContext(), Login.class); // show login page again if user is not logged in anymore
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				}
				else
				{
					// Any status other than 0, 1 or 2, in practice 3, shows the generic error.
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred)); // show message that an unknown error has occurred
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);
				}
			}
		}
    }
	
	/**
	 * Downloads and decodes the header image on a background thread, then shows it and wires the
	 * header tap on the main thread.
	 */
	@SuppressWarnings("deprecation")
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer>
    {
		protected Integer doInBackground(Void... params)
		{
		    // A null reply hides the header in onPostExecute.
		    byte[] data = HttpManager.getInstance(getApplicationContext()).httpGetImage(headerBackgroundImage);
		    if (data == null)
		    {
		    	return 1;
		    }
		    
		    // The decoded bitmap is stored in a field so onPostExecute can reach it.
		    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		    if (bitmap == null) // if opening of image unsuccessful
			{
		    	// If the first decode fails, the data is copied with the single byte 0xD9 appended
		    	// and decoded once more; a second failure hides the header.
		    	byte[] temp = new byte[data.length + 1];
		    	byte[] eofByte = {(byte)0xD9};
		    	System.arraycopy(data, 0, temp, 0, data.length);
		    	System.arraycopy(eofByte, 0, temp, temp.length - 1, eofByte.length);
		    	
		    	bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
		    	if (bitmap == null)
		    	{
		    		return 1;
		    	}
			}
		    
			return 0;
		}
		
		/**
		 * Status 0 shows the image and removes the header spinner; status 1 hides the whole
		 * header.
		 */
		protected void onPostExecute(Integer result)
		{
			if (result == 0)
			{
				imageViewHeader.setImageBitmap(bitmap);
				
				// The header is clickable only when a headerType was supplied.
				if (headerType != null)
				{
					frameLayoutHeader.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
					        {
					        	// TypeManager is found by name at run time. getIntent receives
					        	// headerType, headerUrl, an empty string, -1, -1 and a null list;
					        	// any reflective failure is printed and nothing starts.
					        	Class<?> classTypeManager = Class.forName("com.fenbevio.manager.TypeManager");
					        	Method methodGetInstance = classTypeManager.getMethod("getInstance", Context.class);
					        	Object objectTypeManager = methodGetInstance.invoke(null, SkiDays.this);
					        	Method methodGetIntent = classTypeManager.getMethod("getIntent", String.class, String.class, String.class, int.class, int.class, List.class);
					        	// A null intent means this type has no target, so the tap does
					        	// nothing.
					        	Intent intent = (Intent) methodGetIntent.invoke(objectTypeManager, headerType, headerUrl, "", -1, -1, null);
					        	if (intent != null)
					        	{
					        		startActivity(intent);
					        	}
					        }
					        catch (SecurityException e)
					        {
								e.printStackTrace();
							}
					        catch (IllegalArgumentException e)
							{
								e.printStackTrace();
							}
							catch (ClassNotFoundException e)
							{
								e.printStackTrace();
							}
							catch (NoSuchMethodException e)
							{
								e.printStackTrace();
							}
							catch (IllegalAccessException e)
							{
								e.printStackTrace();
							}
							catch (InvocationTargetException e)
							{
								e.printStackTrace();
							}
						}
					});
				}
				
				frameLayoutLoadingHeader.setVisibility(View.GONE); // hide loading for header
			}
			else if (result == 1)
			{
				// Without an image the reserved header space is removed.
				frameLayoutHeader.setVisibility(View.GONE); // header disappears if image couldn't be loaded
			}
		}
    }
	
	/**
	 * Uploads recordings left on external storage after the page is built; its result is not used
	 * by any callback.
	 */
	private class SendOldRecordingsTask extends AsyncTask<Void, Void, Integer>
    {
		protected Integer doInBackground(Void... params)
		{
			int temp = 0;
	    	try
			{
				// In the library build only the first non-empty path resource is used, the old
				// format taking priority over the offline one; if both are empty nothing is
				// uploaded.
				if (getResources().getBoolean(R.bool.used_as_library))
				{
					// An empty path resource turns that upload format off.
					if (getResources().getString(R.string.path_recordings_tracker_old).length() != 0)
					{
						temp = functionTrackerOld(getResources().getString(R.string.path_recordings_tracker_old)); // send old recordings to server and delete them if upload was successful
					}
					else if (getResources().getString(R.string.path_recordings_tracker_offline).length() != 0)
					{
						temp = functionTrackerOffline(getResources().getString(R.string.path_recordings_tracker_offline)); // send offline recordings to server and delete them if upload was successful
					}
				}
				else
				{
					// The standalone build always uses the fixed old-format directory.
					temp = functionTrackerOld("/Android/data/fenbevio.branofen/cache/tracking"); // send old recordings to server and delete them if upload was successful
				}
			}
			catch (Exception e)
			{
				// Any exception from either upload routine ends the pass with 0.
				e.printStackTrace();
				temp = 0;
			}
	    	
	    	return temp;
		}
    }
	
	/**
	 * Turns signed decimal degrees into the EXIF form: references N/S and E/W plus
	 * "deg/1,min/1,sec*1000/1000". For example, 47.5 gives "47/1,30/1,0/1000" with ref N, and
	 * -11.25 gives "11/1,15/1,0/1000" with ref W.
	 */
	private void encodeExif(double latitude, double longitude)
	{
		double temp;
		int result;
		String degree;
		String minute;
		String second;
		
		// Zero counts as north and east.
		if (latitude >= 0)
		{
			exifLatitudeRef = "N";
		}
		else
		{
			exifLatitudeRef = "S";
		}
	
		if (longitude >= 0)
		{
			exifLongitudeRef = "E";
		}
		else
		{
			exifLongitudeRef = "W";
		}
		
		// the sign is carried by the reference, the rationals must be positive
		latitude = Math.abs(latitude);
		longitude = Math.abs(longitude);
	
		// The whole part gives the degrees, and the fractional part carries over to minutes.
		temp = latitude % 1;
		result = (int)latitude;
		degree = String.valueOf(result);
	
		// The fraction times 60 gives minutes: 0.5 gives 30.
		latitude = temp * 60;
		temp = latitude % 1;
		result = (int)latitude;
		minute = String.valueOf(result);
	
		// The seconds are kept to thousandths by multiplying by 1000 and truncating, to go with
		// the /1000 denominator.
		latitude = temp * 60 * 1000;
		result = (int)latitude;
		second = String.valueOf(result);
	
		// The latitude fields are assembled before the longitude is processed, because both halves
		// reuse the same temporaries.
		exifLatitude = degree + "/1," + minute + "/1," + second + "/1000";
	
		// The longitude goes through the same steps: 11.25 gives degree 11, minute 15 and second
		// 0.
		temp = longitude % 1;
		result = (int)longitude;
		degree = String.valueOf(result);
	
		longitude = temp * 60;
		temp = longitude % 1;
		result = (int)longitude;
		minute = String.valueOf(result);
	
		longitude = temp * 60* 1000;
		result = (int)longitude;
		second = String.valueOf(result);
	
		exifLongitude = degree + "/1," + minute + "/1," + second + "/1000";
	}
}
