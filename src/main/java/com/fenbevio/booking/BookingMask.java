/*
 * Builds a booking search form from an XML document fetched from the intent's URL, falling back to
 * a cached copy when the download fails, and turns the choices into a query URL for BookingList.
 * onCreate starts LoadXmlTask, whose background step finds views and runs generateContent to parse
 * the XML and restore the last selection and recent searches from the "booking" preferences.
 * onPostExecute then calls createView to fill the widgets and attach listeners. All selection
 * state lives in fields that the listeners change, and generateBookingUrl reads it on save, stores
 * it back and records the search in a history of at most five entries.
 */
package com.fenbevio.booking;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Activity holding the whole form; it is its own seek bar listener for the two-way type switch and
 * its own DialogResult receiver for the region list dialog.
 */
public class BookingMask extends ActivityStatistics implements SeekBar.OnSeekBarChangeListener, DialogResult
{
	/**
	 * Set once back is pressed, so a LoadXmlTask still running returns -1 and the form is not
	 * built.
	 */
	private boolean backPressed;
	/**
	 * Read from the intent extras with -1 as default and passed on unchanged to BookingList.
	 */
	private int activeButton;
	private Calendar calendar;
	private Context context;
	private DialogCustom dialogCustom;
	private FrameLayout frameLayoutSave;
	private ImageButton imageButtonRegions;
	private ImageButton imageButtonArrival;
	private ImageButton imageButtonNightsMinus;
	private ImageButton imageButtonNightsPlus;
	private ImageButton imageButtonRoomsMinus;
	private ImageButton imageButtonRoomsPlus;
	private ImageButton imageButtonAdultsMinus;
	private ImageButton imageButtonAdultsPlus;
	private ImageButton imageButtonChildrenMinus;
	private ImageButton imageButtonChildrenPlus;
	/**
	 * Arrival date; month is Calendar's zero-based month. It starts as tomorrow, may be replaced
	 * by saved or history values, and is the date the picker opens on.
	 */
	private int year, month, day;
	/**
	 * childrenAge holds the ages split from a comma list such as 5,7; showNumberPickers draws one
	 * age row per entry.
	 */
	private String[] regionNamesArray, childrenAge;
	private LinearLayout linearLayoutAge, linearLayoutButtons, linearLayoutChildren, linearLayoutHistory;
	/**
	 * Keys become query parameter names and titles become labels; button is the Save text, and
	 * bookingUrl starts as the base URL read from the XML and gains the query on save.
	 */
	private String button, url, bookingUrl, regionKey, typeKey, typeValue, regionValue, arrivalKey, arrivalValue, regionIcon, arrivalIcon, arrivalTitle, nightsTitle, nightsKey,
					roomsTitle, roomsKey, adultsTitle, adultsKey, childrenTitle, childrenKey, ageTitle;
	/**
	 * Stream the XML is parsed from: the download's cached copy, the download itself, or the cache
	 * alone.
	 */
	private InputStream data;
	private FrameLayout frameLayoutArrival, frameLayoutNightsMinus, frameLayoutNightsPlus, frameLayoutRoomsMinus, frameLayoutRoomsPlus,
						frameLayoutAdultsMinus, frameLayoutAdultsPlus, frameLayoutRegions, frameLayoutChildrenMinus, frameLayoutChildrenPlus, frameLayoutLoading;
	private LinearLayout.LayoutParams layoutParams, layoutParamsButton, layoutParamsHistory;
	private SeekBar seekBarType;
	/**
	 * Filled in document order, so a name and a value at the same index belong together;
	 * regionIndex and typeIndex point into these pairs, and the type switch uses only indices 0
	 * and 1.
	 */
	private List<String> regionNames = new ArrayList<String>(), regionValues = new ArrayList<String>(), typeNames = new ArrayList<String>(), typeValues = new ArrayList<String>();
	private LoadXmlTask loadXmlTask;
	private TextView textViewSave, textViewRegion, textViewType1, textViewType2, textViewDateFrom, textViewDateTo, textViewArrivalTitle, textViewNightsValue,
					 textViewNightsTitle, textViewRoomsValue, textViewRoomsTitle, textViewAdultsValue, textViewAdultsTitle, textViewChildrenTitle, textViewChildrenValue,
					 textViewAgeTitle;
	/**
	 * Each counter is kept between its from and to bounds read from the XML. progress mirrors the
	 * type seek bar and is 0 or 100 once a drag ends. dialogId rises after each date picker so
	 * every opening uses a new id.
	 */
	private int regionIndex, typeIndex, nightsFrom, nightsTo, nightsValue, roomsFrom, roomsTo, roomsValue, adultsFrom, adultsTo, adultsValue,
				childrenFrom, childrenTo, childrenValue, ageFrom, ageTo, progress, dialogId;
	private LayoutInflater layoutInflater;
	private Resources resources;
	private SharedPreferences sharedPreferences;
	/**
	 * True only when the XML contains an age element; otherwise the children row is hidden and no
	 * children listeners are attached.
	 */
	private boolean childrenAvailable;
	private SimpleDateFormat simpleDateFormatDate;
	/**
	 * Recent searches rebuilt from preferences; a history row's view id is its index in this list.
	 */
	private List<BookingHistoryItem> bookingHistoryItems;
	private OnDateSetListener onDateSetListener;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.booking_mask);
		backPressed = false;
		progress = 0;
		dialogId = 0;
		childrenAvailable = false;
		simpleDateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
		bookingHistoryItems = new ArrayList<BookingHistoryItem>();

		initializeActionBar(true, false);
		context = this;
		resources = getResources();
		sharedPreferences = getSharedPreferences("booking", MODE_PRIVATE);
		// The starting intent must carry extras; activeButton falls back to -1 when the key is
		// absent.
		activeButton = getIntent().getExtras().getInt("activeButton", -1);

		// The task runs findViewsByID and generateContent in the background, then createView on
		// the main thread, which finally hides the loading frame.
		loadXmlTask = new LoadXmlTask();
		loadXmlTask.execute();
	}


	/**
	 * Caches every view the form touches and prepares shared layout params; it has to run before
	 * generateContent and createView, which use these fields. The Save button is inflated detached
	 * and only added to the bottom bar in createView.
	 */
	private void findViewsByID()
	{
		layoutInflater = getLayoutInflater();
		layoutParamsButton = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		linearLayoutButtons = (LinearLayout)findViewById(R.id.linearLayoutButtons);
		frameLayoutSave = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_text, null);
		textViewSave = (TextView)frameLayoutSave.findViewById(R.id.textViewText);
		frameLayoutLoading = (FrameLayout)findViewById(R.id.frameLayoutLoading);

		textViewRoomsTitle = (TextView)findViewById(R.id.textViewRoomsTitle);
		textViewRoomsValue = (TextView)findViewById(R.id.textViewRoomsValue);
		textViewAdultsTitle = (TextView)findViewById(R.id.textViewAdultsTitle);
		textViewAdultsValue = (TextView)findViewById(R.id.textViewAdultsValue);
		textViewNightsTitle = (TextView)findViewById(R.id.textViewNightsTitle);
		textViewNightsValue = (TextView)findViewById(R.id.textViewNightsValue);

		textViewArrivalTitle = (TextView)findViewById(R.id.textViewArrivalTitle);
		textViewDateFrom = (TextView)findViewById(R.id.textViewDateFrom);
		textViewDateTo = (TextView)findViewById(R.id.textViewDateTo);

		textViewRegion = (TextView)findViewById(R.id.textViewRegion);

		textViewChildrenTitle = (TextView)findViewById(R.id.textViewChildrenTitle);
		textViewChildrenValue = (TextView)findViewById(R.id.textViewChildrenValue);

		seekBarType = (SeekBar)findViewById(R.id.seekBarType);
		textViewType1 = (TextView)findViewById(R.id.textViewType1);
		textViewType2 = (TextView)findViewById(R.id.textViewType2);

		imageButtonArrival = (ImageButton)findViewById(R.id.imageButtonArrival);
		frameLayoutArrival = (FrameLayout)findViewById(R.id.frameLayoutArrival);
		imageButtonNightsMinus = (ImageButton)findViewById(R.id.imageButtonNightsMinus);
		imageButtonNightsPlus = (ImageButton)findViewById(R.id.imageButtonNightsPlus);
		frameLayoutNightsMinus = (FrameLayout)findViewById(R.id.frameLayoutNightsMinus);
		frameLayoutNightsPlus = (FrameLayout)findViewById(R.id.frameLayoutNightsPlus);
		imageButtonRoomsMinus = (ImageButton)findViewById(R.id.imageButtonRoomsMinus);
		imageButtonRoomsPlus = (ImageButton)findViewById(R.id.imageButtonRoomsPlus);
		frameLayoutRoomsMinus = (FrameLayout)findViewById(R.id.frameLayoutRoomsMinus);
		frameLayoutRoomsPlus = (FrameLayout)findViewById(R.id.frameLayoutRoomsPlus);
		imageButtonAdultsMinus = (ImageButton)findViewById(R.id.imageButtonAdultsMinus);
		imageButtonAdultsPlus = (ImageButton)findViewById(R.id.imageButtonAdultsPlus);
		frameLayoutAdultsMinus = (FrameLayout)findViewById(R.id.frameLayoutAdultsMinus);
		frameLayoutAdultsPlus = (FrameLayout)findViewById(R.id.frameLayoutAdultsPlus);
		imageButtonRegions = (ImageButton)findViewById(R.id.imageButtonRegions);
		frameLayoutRegions = (FrameLayout)findViewById(R.id.frameLayoutRegions);

		imageButtonChildrenMinus = (ImageButton)findViewById(R.id.imageButtonChildrenMinus);
		imageButtonChildrenPlus = (ImageButton)findViewById(R.id.imageButtonChildrenPlus);
		frameLayoutChildrenMinus = (FrameLayout)findViewById(R.id.frameLayoutChildrenMinus);
		frameLayoutChildrenPlus = (FrameLayout)findViewById(R.id.frameLayoutChildrenPlus);
		linearLayoutAge = (LinearLayout)findViewById(R.id.linearLayoutAge);
		textViewAgeTitle = (TextView)findViewById(R.id.textViewAgeTitle);
		linearLayoutChildren = (LinearLayout)findViewById(R.id.linearLayoutChildren);

		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Top margin of 5dp in pixels, rounded: density 2.0 gives 10.5 and so 10, density 1.5
		// gives 8. Used for every age row except the first.
		layoutParams.setMargins(0, (int)(resources.getDisplayMetrics().density * 5 + 0.5f), 0, 0);

		linearLayoutHistory = (LinearLayout)findViewById(R.id.linearLayoutHistory);
		layoutParamsHistory = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Same 5dp gap, applied to every history row except the first.
		layoutParamsHistory.setMargins(0, (int)(resources.getDisplayMetrics().density * 5 + 0.5f), 0, 0);
	}


	/**
	 * Parses the XML into labels, bounds, keys and list entries, then chooses the starting
	 * selection and loads recent searches. Returns false when parsing or reading the stream fails,
	 * true otherwise.
	 */
	private boolean generateContent()
	{
		// Default arrival is tomorrow; adding one day on a month's last day rolls into the next
		// month.
		calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 1);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		try
		{
			XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
			xmlPullParserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
			xmlPullParser.setInput(data, null);

			boolean regionsFound = false;
			boolean typesFound = false;
			boolean arrivalFound = false;
			boolean nightsFound = false;
			boolean roomsFound = false;
			boolean adultsFound = false;
			boolean childrenFound = false;
			boolean countFound = false;
			boolean ageFound = false;
			int eventType = xmlPullParser.getEventType();

			// Each section start tag raises its flag and the matching end tag lowers it. Leaf tags
			// go to the first raised flag in a fixed order, so a section's key, name, value, icon,
			// title, from and to land in that section's fields. Inside children, the count and age
			// subsections take title, from and to, while the key belongs to children itself.
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				if (eventType == XmlPullParser.START_TAG)
				{
					if (xmlPullParser.getName().compareToIgnoreCase("regions") == 0)
					{
						regionsFound = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("types") == 0)
					{
						typesFound = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("arrival") == 0)
					{
						arrivalFound = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("nights") == 0)
					{
						nightsFound = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("rooms") == 0)
					{
						roomsFound = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("adults") == 0)
					{
						adultsFound = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("children") == 0)
					{
						childrenFound = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("count") == 0)
					{
						countFound = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("age") == 0)
					{
						// An age section is what enables the children row and its per-child age
						// rows.
						ageFound = true;
						childrenAvailable = true;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("key") == 0)
					{
						if (regionsFound)
						{
							regionKey = xmlPullParser.nextText();
						}

						else if (typesFound)
						{
							typeKey = xmlPullParser.nextText();
						}

						else if (arrivalFound)
						{
							arrivalKey = xmlPullParser.nextText();
						}

						else if (nightsFound)
						{
							nightsKey = xmlPullParser.nextText();
						}

						else if (roomsFound)
						{
							roomsKey = xmlPullParser.nextText();
						}

						else if (adultsFound)
						{
							adultsKey = xmlPullParser.nextText();
						}

						else if (childrenFound)
						{
							childrenKey = xmlPullParser.nextText();
						}
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("name") == 0)
					{
						// Each name or value adds one list entry, so a region or type needs both
						// to keep the two lists paired by index.
						if (regionsFound)
						{
							regionNames.add(xmlPullParser.nextText());
						}

						else if (typesFound)
						{
							typeNames.add(xmlPullParser.nextText());
						}
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("value") == 0)
					{
						if (regionsFound)
						{
							regionValues.add(xmlPullParser.nextText());
						}

						else if (typesFound)
						{
							typeValues.add(xmlPullParser.nextText());
						}
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("icon") == 0)
					{
						if (regionsFound)
						{
							regionIcon = xmlPullParser.nextText();
						}

						else if (arrivalFound)
						{
							arrivalIcon = xmlPullParser.nextText();
						}
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("title") == 0)
					{
						if (arrivalFound)
						{
							arrivalTitle = xmlPullParser.nextText();
						}

						else if (nightsFound)
						{
							nightsTitle = xmlPullParser.nextText();
						}

						else if (roomsFound)
						{
							roomsTitle = xmlPullParser.nextText();
						}

						else if (adultsFound)
						{
							adultsTitle = xmlPullParser.nextText();
						}

						else if (countFound)
						{
							childrenTitle = xmlPullParser.nextText();
						}

						else if (ageFound)
						{
							ageTitle = xmlPullParser.nextText();
						}
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("from") == 0)
					{
						if (nightsFound)
						{
							nightsFrom = Integer.parseInt(xmlPullParser.nextText());
						}

						else if (roomsFound)
						{
							roomsFrom = Integer.parseInt(xmlPullParser.nextText());
						}

						else if (adultsFound)
						{
							adultsFrom = Integer.parseInt(xmlPullParser.nextText());
						}

						else if (countFound)
						{
							childrenFrom = Integer.parseInt(xmlPullParser.nextText());
						}

						else if (ageFound)
						{
							ageFrom = Integer.parseInt(xmlPullParser.nextText());
						}
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("to") == 0)
					{
						if (nightsFound)
						{
							nightsTo = Integer.parseInt(xmlPullParser.nextText());
						}

						else if (roomsFound)
						{
							roomsTo = Integer.parseInt(xmlPullParser.nextText());
						}

						else if (adultsFound)
						{
							adultsTo = Integer.parseInt(xmlPullParser.nextText());
						}

						else if (countFound)
						{
							childrenTo = Integer.parseInt(xmlPullParser.nextText());
						}

						else if (ageFound)
						{
							ageTo = Integer.parseInt(xmlPullParser.nextText());
						}
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("button") == 0)
					{
						// button and url are read wherever they appear, without any section check.
						button = xmlPullParser.nextText();
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0)
					{
						bookingUrl = xmlPullParser.nextText();
					}
				}

				else if (eventType == XmlPullParser.END_TAG)
				{
					if (xmlPullParser.getName().compareToIgnoreCase("regions") == 0)
					{
						regionsFound = false;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("types") == 0)
					{
						typesFound = false;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("arrival") == 0)
					{
						arrivalFound = false;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("nights") == 0)
					{
						nightsFound = false;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("rooms") == 0)
					{
						roomsFound = false;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("adults") == 0)
					{
						adultsFound = false;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("children") == 0)
					{
						childrenFound = false;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("count") == 0)
					{
						countFound = false;
					}

					else if (xmlPullParser.getName().compareToIgnoreCase("age") == 0)
					{
						ageFound = false;
					}
				}

				eventType = xmlPullParser.next();
			}

			// Array form is what the region dialog takes.
			regionNamesArray = regionNames.toArray(new String[regionNames.size()]);

			// A saved region of -1 means nothing has been stored yet, so every control starts at
			// the first entry or at its lower bound.
			if (sharedPreferences.getInt("region", -1) == -1)
			{
				regionValue = regionValues.get(0);
				regionIndex = 0;
				typeValue = typeValues.get(0);
				typeIndex = 0;
				nightsValue = nightsFrom;
				roomsValue = roomsFrom;
				adultsValue = adultsFrom;
				childrenValue = childrenFrom;
			}

			else
			{
				try
				{
					// regionValues.get and typeValues.get run before any date or counter is read,
					// so if either stored index does not fit the current lists, including a stored
					// -1, the catch resets lists and counters while the date stays tomorrow.
					regionIndex = sharedPreferences.getInt("region", -1);
					regionValue = regionValues.get(regionIndex);
					typeIndex = sharedPreferences.getInt("type", -1);
					typeValue = typeValues.get(typeIndex);

					// Type 1 puts the seek bar at its right end.
					if (typeIndex == 1)
					{
						progress = 100;
					}

					year = sharedPreferences.getInt("year", -1);
					month = sharedPreferences.getInt("month", -1);
					day = sharedPreferences.getInt("day", -1);
					nightsValue = sharedPreferences.getInt("nights", -1);
					roomsValue = sharedPreferences.getInt("rooms", -1);
					adultsValue = sharedPreferences.getInt("adults", -1);
					// Saved children are a comma list of ages: 5,7 means two children, empty means
					// none.
					String temp = sharedPreferences.getString("children", "");

					if (temp.length() == 0)
					{
						childrenValue = 0;
					}

					else
					{
						childrenAge = temp.split(",");
						childrenValue = childrenAge.length;
					}
				}

				catch (IndexOutOfBoundsException e)
				{
					regionValue = regionValues.get(0);
					regionIndex = 0;
					typeValue = typeValues.get(0);
					typeIndex = 0;
					nightsValue = nightsFrom;
					roomsValue = roomsFrom;
					adultsValue = adultsFrom;
					childrenValue = childrenFrom;
				}
			}

			// Stored searches have the form type;year;month;day;nights;rooms;adults;children. The
			// first pass keeps only those whose arrival is not yet past.
			try
			{
				int bookingHistoryCount = sharedPreferences.getInt("bookingHistoryCount", 0);
				List<String> bookingHistoryList = new ArrayList<String>();

				for (int i = 0; i < bookingHistoryCount; i++)
				{
					String bookingHistory = sharedPreferences.getString("bookingHistory" + i, "");
					String temp[] = bookingHistory.split(";");
					Calendar currentDate = Calendar.getInstance();
					Calendar checkDate = Calendar.getInstance();
					// A lenient Calendar rolls hour 24 into 00:59:59 of the next day, so an entry
					// is kept while now is before that moment, i.e. its arrival is today or later.
					checkDate.set(Integer.parseInt(temp[1]), Integer.parseInt(temp[2]), Integer.parseInt(temp[3]), 24, 59, 59);

					if (checkDate.after(currentDate))
					{
						bookingHistoryList.add(bookingHistory);
					}
				}

				// Only when something was dropped are the kept entries rewritten from index 0 and
				// the count lowered; keys past the new count are no longer read.
				if (bookingHistoryList.size() < bookingHistoryCount)
				{
					SharedPreferences.Editor editor = sharedPreferences.edit();

					for (int i = 0; i < bookingHistoryList.size(); i++)
					{
						editor.putString("bookingHistory" + i, bookingHistoryList.get(i));
					}

					editor.putInt("bookingHistoryCount", bookingHistoryList.size());
					editor.commit();
				}

				// Read again so the second pass sees the trimmed count.
				bookingHistoryCount = sharedPreferences.getInt("bookingHistoryCount", 0);

				for (int i = 0; i < bookingHistoryCount; i++)
				{
					String bookingHistory = sharedPreferences.getString("bookingHistory" + i, "");
					String temp[] = bookingHistory.split(";");
					Calendar arrivalDate = Calendar.getInstance();
					// Only the date is set; the time of day stays at now, which the short date
					// format does not show.
					arrivalDate.set(Integer.parseInt(temp[1]), Integer.parseInt(temp[2]), Integer.parseInt(temp[3]));

					// Row label: arrival title and short date, nights title and count, then on a
					// new line rooms and adults with their titles.
					StringBuilder text = new StringBuilder();
					text.append(arrivalTitle);
					text.append(" ");
					text.append(DateFormat.getDateInstance(DateFormat.SHORT).format(arrivalDate.getTime()));
					text.append(", ");
					text.append(nightsTitle);
					text.append(" ");
					text.append(temp[4]);
					text.append("\n");
					text.append(roomsTitle);
					text.append(" ");
					text.append(temp[5]);
					text.append(", ");
					text.append(adultsTitle);
					text.append(" ");
					text.append(temp[6]);
					String children = "";

					// split drops trailing empty strings, so an entry without children has 7 parts
					// and this part exists only when ages were stored; ages 5,7 are shown as 5/7
					// with a count of 2.
					if (temp.length > 7)
					{
						children = temp[7];
						text.append("\n");
						text.append(childrenTitle);
						text.append(" ");
						text.append(temp[7].split(",").length);
						text.append(", ");
						text.append(ageTitle);
						text.append(" ");
						text.append(temp[7].replaceAll(",", "/"));
					}

					// Only type 1 is labelled, with its name in brackets; type 0 adds nothing.
					if (temp[0].compareToIgnoreCase("1") == 0)
					{
						text.append(" (");
						text.append(typeNames.get(Integer.parseInt(temp[0])));
						text.append(")");
					}

					bookingHistoryItems.add(new BookingHistoryItem(Integer.parseInt(temp[0]), Integer.parseInt(temp[1]), Integer.parseInt(temp[2]), Integer.parseInt(temp[3]),
									Integer.parseInt(temp[4]), Integer.parseInt(temp[5]), Integer.parseInt(temp[6]), children, text.toString()));
				}
			}

			catch (IndexOutOfBoundsException e)
			{
				// An entry with too few parts stops the loading of further rows; rows already
				// added stay.
				e.printStackTrace();
			}

			// True even when the history could not be read in full.
			return true;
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
	}


	/**
	 * Copies the current field state into the widgets and attaches every listener. It runs after
	 * loading and again whenever a history row is picked, so it reapplies texts, colors and button
	 * states and guards against adding the Save button or history rows twice.
	 */
	@SuppressWarnings("deprecation")
	private void createView()
	{
		seekBarType.setThumbOffset(0);

		// The picked day is accepted only if it is today or later, using the same hour-24 check as
		// the history; an earlier day is ignored and the previous date kept.
		onDateSetListener = new OnDateSetListener()
		{
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				final Calendar currentDate = Calendar.getInstance();
				final Calendar checkDate = Calendar.getInstance();
				checkDate.set(year, monthOfYear, dayOfMonth, 24, 59, 59);

				if (checkDate.after(currentDate))
				{
					BookingMask.this.year = year;
					BookingMask.this.month = monthOfYear;
					BookingMask.this.day = dayOfMonth;

					setDateFrom();
				}
			}
		};

		textViewRegion.setText(regionNames.get(regionIndex));

		try
		{
			// Finds the icon by name through R.drawable reflection after cutting everything from
			// the first dot, so x.png resolves to R.drawable.x; any failure is printed and the
			// layout's image stays.
			imageButtonRegions.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(regionIcon.split("\\.")[0]).getInt(null)));
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		textViewType1.setText(typeNames.get(0));
		textViewType2.setText(typeNames.get(1));

		// The inactive color marks the type not chosen; progress is 0 or 100 to match.
		if (typeIndex == 1)
		{
			seekBarType.setProgress(progress);
			textViewType1.setTextColor(resources.getColor(R.color.booking_mask_text_inactive));
			textViewType2.setTextColor(resources.getColor(R.color.booking_mask_text));
		}

		else
		{
			seekBarType.setProgress(progress);
			textViewType2.setTextColor(resources.getColor(R.color.booking_mask_text_inactive));
			textViewType1.setTextColor(resources.getColor(R.color.booking_mask_text));
		}

		textViewArrivalTitle.setText(arrivalTitle);

		// Shows arrival and departure from year, month, day and nightsValue.
		setDateFrom();

		try
		{
			imageButtonArrival.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(arrivalIcon.split("\\.")[0]).getInt(null)));
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		textViewNightsTitle.setText(nightsTitle);
		textViewNightsValue.setText(String.valueOf(nightsValue));

		// A counter above its lower bound needs an active minus button, and one at its upper bound
		// an inactive plus; other button looks come from the layout. Rooms, adults and children
		// follow the same rule.
		if (nightsValue != nightsFrom)
		{
			imageButtonNightsMinus.setBackgroundResource(R.drawable.button_left_normal);
			frameLayoutNightsMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));

			if (nightsValue == nightsTo)
			{
				imageButtonNightsPlus.setBackgroundResource(R.drawable.button_right_inactive);
				frameLayoutNightsPlus.setForeground(null);
			}
		}

		textViewRoomsTitle.setText(roomsTitle);
		textViewRoomsValue.setText(String.valueOf(roomsValue));

		if (roomsValue != roomsFrom)
		{
			imageButtonRoomsMinus.setBackgroundResource(R.drawable.button_left_normal);
			frameLayoutRoomsMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));

			if (roomsValue == roomsTo)
			{
				imageButtonRoomsPlus.setBackgroundResource(R.drawable.button_right_inactive);
				frameLayoutRoomsPlus.setForeground(null);
			}
		}

		textViewAdultsTitle.setText(adultsTitle);
		textViewAdultsValue.setText(String.valueOf(adultsValue));

		if (adultsValue != adultsFrom)
		{
			imageButtonAdultsMinus.setBackgroundResource(R.drawable.button_left_normal);
			frameLayoutAdultsMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));

			if (adultsValue == adultsTo)
			{
				imageButtonAdultsPlus.setBackgroundResource(R.drawable.button_right_inactive);
				frameLayoutAdultsPlus.setForeground(null);
			}
		}

		textViewChildrenTitle.setText(childrenTitle);
		textViewChildrenValue.setText(String.valueOf(childrenValue));

		// With saved children, their age rows are rebuilt from childrenAge after clearing rows
		// left from an earlier pass.
		if (childrenValue != childrenFrom)
		{
			imageButtonChildrenMinus.setBackgroundResource(R.drawable.button_left_normal);
			frameLayoutChildrenMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));

			if (childrenValue == childrenTo)
			{
				imageButtonChildrenPlus.setBackgroundResource(R.drawable.button_right_inactive);
				frameLayoutChildrenPlus.setForeground(null);
			}

			linearLayoutAge.removeAllViews();
			showNumberPickers();
		}

		else
		{
			// No children: hide the age title and clear rows; generateBookingUrl decides on this
			// title's visibility whether to send ages.
			textViewAgeTitle.setVisibility(View.GONE);
			linearLayoutAge.removeAllViews();
		}

		textViewAgeTitle.setText(ageTitle);

		frameLayoutRegions.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// Region list dialog; the choice comes back through dialogResult.
				dialogCustom = new DialogCustom(context, R.style.dialog, 0, BookingMask.this, regionNamesArray, null, null, null, null);
				dialogCustom.show();
			}
		});

		seekBarType.setOnSeekBarChangeListener(this);

		frameLayoutArrival.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// Activity keeps a managed dialog per id and calls onCreateDialog only the first
				// time, so a new id each time builds a picker on the current arrival date.
				showDialog(dialogId);
				dialogId++;
			}
		});

		frameLayoutNightsMinus.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// Each minus and plus pair steps by one within from and to. Reaching a bound greys
				// that button; leaving a bound re-enables the opposite one. With nights 1 to 14,
				// going from 14 to 13 re-enables plus, and going down to 1 greys minus.
				if ((nightsValue - 1) >= nightsFrom)
				{
					nightsValue--;
					textViewNightsValue.setText(String.valueOf(nightsValue));

					if (nightsValue == nightsFrom)
					{
						imageButtonNightsMinus.setBackgroundResource(R.drawable.button_left_inactive);
						frameLayoutNightsMinus.setForeground(null);
					}

					else if (nightsValue == (nightsTo - 1))
					{
						imageButtonNightsPlus.setBackgroundResource(R.drawable.button_right_normal);
						frameLayoutNightsPlus.setForeground(resources.getDrawable(R.drawable.foreground_button_right_selector));
					}

					// Departure date follows the nights count.
					setDateTo();
				}
			}
		});

		frameLayoutNightsPlus.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if ((nightsValue + 1) <= nightsTo)
				{
					nightsValue++;
					textViewNightsValue.setText(String.valueOf(nightsValue));

					if (nightsValue == nightsTo)
					{
						imageButtonNightsPlus.setBackgroundResource(R.drawable.button_right_inactive);
						frameLayoutNightsPlus.setForeground(null);
					}

					else if (nightsValue == (nightsFrom + 1))
					{
						imageButtonNightsMinus.setBackgroundResource(R.drawable.button_left_normal);
						frameLayoutNightsMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));
					}

					setDateTo();
				}
			}
		});

		frameLayoutRoomsMinus.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if ((roomsValue - 1) >= roomsFrom)
				{
					roomsValue--;
					textViewRoomsValue.setText(String.valueOf(roomsValue));

					if (roomsValue == roomsFrom)
					{
						imageButtonRoomsMinus.setBackgroundResource(R.drawable.button_left_inactive);
						frameLayoutRoomsMinus.setForeground(null);
					}

					else if (roomsValue == (roomsTo - 1))
					{
						imageButtonRoomsPlus.setBackgroundResource(R.drawable.button_right_normal);
						frameLayoutRoomsPlus.setForeground(resources.getDrawable(R.drawable.foreground_button_right_selector));
					}
				}
			}
		});

		frameLayoutRoomsPlus.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if ((roomsValue + 1) <= roomsTo)
				{
					roomsValue++;
					textViewRoomsValue.setText(String.valueOf(roomsValue));

					if (roomsValue == roomsTo)
					{
						imageButtonRoomsPlus.setBackgroundResource(R.drawable.button_right_inactive);
						frameLayoutRoomsPlus.setForeground(null);
					}

					else if (roomsValue == (roomsFrom + 1))
					{
						imageButtonRoomsMinus.setBackgroundResource(R.drawable.button_left_normal);
						frameLayoutRoomsMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));
					}
				}
			}
		});

		frameLayoutAdultsMinus.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if ((adultsValue - 1) >= adultsFrom)
				{
					adultsValue--;
					textViewAdultsValue.setText(String.valueOf(adultsValue));

					if (adultsValue == adultsFrom)
					{
						imageButtonAdultsMinus.setBackgroundResource(R.drawable.button_left_inactive);
						frameLayoutAdultsMinus.setForeground(null);
					}

					else if (adultsValue == (adultsTo - 1))
					{
						imageButtonAdultsPlus.setBackgroundResource(R.drawable.button_right_normal);
						frameLayoutAdultsPlus.setForeground(resources.getDrawable(R.drawable.foreground_button_right_selector));
					}
				}
			}
		});

		frameLayoutAdultsPlus.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				if ((adultsValue + 1) <= adultsTo)
				{
					adultsValue++;
					textViewAdultsValue.setText(String.valueOf(adultsValue));

					if (adultsValue == adultsTo)
					{
						imageButtonAdultsPlus.setBackgroundResource(R.drawable.button_right_inactive);
						frameLayoutAdultsPlus.setForeground(null);
					}

					else if (adultsValue == (adultsFrom + 1))
					{
						imageButtonAdultsMinus.setBackgroundResource(R.drawable.button_left_normal);
						frameLayoutAdultsMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));
					}
				}
			}
		});

		// Children controls work only if the XML had an age section.
		if (childrenAvailable)
		{
			frameLayoutChildrenMinus.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					if ((childrenValue - 1) >= childrenFrom)
					{
						childrenValue--;
						textViewChildrenValue.setText(String.valueOf(childrenValue));

						// At zero no age row is left, so the title is hidden.
						if (childrenValue == 0)
						{
							textViewAgeTitle.setVisibility(View.GONE);
						}

						// Removes the last age row, the one for the newest child.
						linearLayoutAge.removeViewAt(linearLayoutAge.getChildCount() - 1);

						if (childrenValue == childrenFrom)
						{
							imageButtonChildrenMinus.setBackgroundResource(R.drawable.button_left_inactive);
							frameLayoutChildrenMinus.setForeground(null);
						}

						else if (childrenValue == (childrenTo - 1))
						{
							imageButtonChildrenPlus.setBackgroundResource(R.drawable.button_right_normal);
							frameLayoutChildrenPlus.setForeground(resources.getDrawable(R.drawable.foreground_button_right_selector));
						}
					}
				}
			});

			frameLayoutChildrenPlus.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					if ((childrenValue + 1) <= childrenTo)
					{
						childrenValue++;
						textViewChildrenValue.setText(String.valueOf(childrenValue));

						// Each new child gets an age row starting at ageFrom, with its own minus
						// and plus.
						LinearLayout linearLayout = (LinearLayout)layoutInflater.inflate(R.layout.linear_layout_number_picker, null);
						final TextView textView = (TextView)linearLayout.findViewById(R.id.textViewAgeValue);
						textView.setText(String.valueOf(ageFrom));
						final ImageButton imageButtonAgeMinus = (ImageButton)linearLayout.findViewById(R.id.imageButtonAgeMinus);
						final ImageButton imageButtonAgePlus = (ImageButton)linearLayout.findViewById(R.id.imageButtonAgePlus);
						final FrameLayout frameLayoutAgeMinus = (FrameLayout)linearLayout.findViewById(R.id.frameLayoutAgeMinus);
						final FrameLayout frameLayoutAgePlus = (FrameLayout)linearLayout.findViewById(R.id.frameLayoutAgePlus);

						frameLayoutAgeMinus.setOnClickListener(new OnClickListener()
						{
							public void onClick(View view)
							{
								// The row's text is its only state and is parsed back on each
								// click. With ageFrom 0 and ageTo 17, minus at 1 gives 0 and greys
								// minus; minus at 17 gives 16 and re-enables plus.
								int value = Integer.parseInt((String)textView.getText());

								if ((value - 1) >= ageFrom)
								{
									textView.setText(String.valueOf(value - 1));

									if ((value - 1) == ageFrom)
									{
										imageButtonAgeMinus.setBackgroundResource(R.drawable.button_left_inactive);
										frameLayoutAgeMinus.setForeground(null);
									}

									else if ((value - 1) == (ageTo - 1))
									{
										imageButtonAgePlus.setBackgroundResource(R.drawable.button_right_normal);
										frameLayoutAgePlus.setForeground(resources.getDrawable(R.drawable.foreground_button_right_selector));
									}
								}
							}
						});

						frameLayoutAgePlus.setOnClickListener(new OnClickListener()
						{
							public void onClick(View view)
							{
								int value = Integer.parseInt((String)textView.getText());

								if ((value + 1) <= ageTo)
								{
									textView.setText(String.valueOf(value + 1));

									if ((value + 1) == ageTo)
									{
										imageButtonAgePlus.setBackgroundResource(R.drawable.button_right_inactive);
										frameLayoutAgePlus.setForeground(null);
									}

									else if ((value + 1) == (ageFrom + 1))
									{
										imageButtonAgeMinus.setBackgroundResource(R.drawable.button_left_normal);
										frameLayoutAgeMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));
									}
								}
							}
						});

						// The first row shows the title and has no margin; later rows get the 5dp
						// gap.
						if (childrenValue == 1)
						{
							textViewAgeTitle.setVisibility(View.VISIBLE);
						}

						else
						{
							linearLayout.setLayoutParams(layoutParams);
						}

						linearLayoutAge.addView(linearLayout);

						if (childrenValue == childrenTo)
						{
							imageButtonChildrenPlus.setBackgroundResource(R.drawable.button_right_inactive);
							frameLayoutChildrenPlus.setForeground(null);
						}

						else if (childrenValue == (childrenFrom + 1))
						{
							imageButtonChildrenMinus.setBackgroundResource(R.drawable.button_left_normal);
							frameLayoutChildrenMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));
						}
					}
				}
			});
		}

		else
		{
			linearLayoutChildren.setVisibility(View.GONE);
		}

		frameLayoutSave.setLayoutParams(layoutParamsButton);
		frameLayoutSave.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.bottom_bar_button_width_text));

		// Save is added only to an empty bar, so a second createView does not add it again.
		if (linearLayoutButtons.getChildCount() == 0)
		{
			linearLayoutButtons.addView(frameLayoutSave);
		}

		textViewSave.setText(button);

		frameLayoutSave.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent();
				// Broadcasts the package-prefixed finish action before the result list starts.
				intent.setAction(getPackageName() + "." + resources.getString(R.string.finish_action));
				sendBroadcast(intent);

				Intent intent2 = new Intent(context, BookingList.class);
				// Must run before the extra is read, since it extends bookingUrl with the query;
				// the activity then finishes, so this runs once per instance.
				generateBookingUrl();
				intent2.putExtra("url", bookingUrl);
				intent2.putExtra("activeButton", activeButton);
				setIgnoreOnRestartForCount();
				startActivity(intent2);
				finish();
			}
		});

		// Rows are added only while the container holds exactly one child, so a redraw after a
		// history pick does not add them again.
		if ((linearLayoutHistory.getChildCount() == 1) && (bookingHistoryItems.size() > 0))
		{
			for (int i = 0; i < bookingHistoryItems.size(); i++)
			{
				FrameLayout frameLayout = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_history_item, null);

				BookingHistoryItem bookingHistoryItem = bookingHistoryItems.get(i);

				TextView textViewText = (TextView)frameLayout.findViewById(R.id.textViewText);
				textViewText.setText(bookingHistoryItem.getText());

				// The index doubles as view id so the click handler can find its item.
				frameLayout.setId(i);

				frameLayout.setOnClickListener(new OnClickListener()
				{
					public void onClick(View view)
					{
						// Loads the stored search into the fields; the region is not stored in
						// history and stays as it is.
						BookingHistoryItem item = bookingHistoryItems.get(view.getId());
						typeIndex = item.getType();
						typeValue = typeValues.get(typeIndex);
						if (typeIndex == 1)
						{
							progress = 100;
						}

						else
						{
							progress = 0;
						}

						year = item.getYear();
						month = item.getMonth();
						day = item.getDay();
						nightsValue = item.getNights();
						roomsValue = item.getRooms();
						adultsValue = item.getAdults();
						String temp = item.getChildren();

						if (temp.length() == 0)
						{
							childrenValue = 0;
						}

						else
						{
							childrenAge = temp.split(",");
							childrenValue = childrenAge.length;
						}

						// Redraws the form so the views and button states show the loaded values.
						createView();
					}
				});

				if (i > 0)
				{
					frameLayout.setLayoutParams(layoutParamsHistory);
				}

				linearLayoutHistory.addView(frameLayout);
			}

			linearLayoutHistory.setVisibility(View.VISIBLE);
		}

		frameLayoutLoading.setVisibility(View.GONE);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Checked by LoadXmlTask after loading so the form is not built for an activity that is
		// closing.
		backPressed = true;
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Tracks the live position only; the type is chosen when the drag ends.
		this.progress = progress;
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Snaps to one end and picks the type: 50 or less means type 0, so 50 gives 0 and 51 gives
		// 100.
		if (progress <= 50)
		{
			progress = 0;
			typeValue = typeValues.get(0);
			typeIndex = 0;
			textViewType2.setTextColor(resources.getColor(R.color.booking_mask_text_inactive));
			textViewType1.setTextColor(resources.getColor(R.color.booking_mask_text));
		}

		else
		{
			progress = 100;
			typeValue = typeValues.get(1);
			typeIndex = 1;
			textViewType1.setTextColor(resources.getColor(R.color.booking_mask_text_inactive));
			textViewType2.setTextColor(resources.getColor(R.color.booking_mask_text));
		}

		seekBar.setProgress(progress);
	}


	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		// Opens on the current arrival date and reports through onDateSetListener, which
		// createView sets before the arrival row can be clicked.
		return new DatePickerDialog(context, onDateSetListener, year, month, day);
	}


	/**
	 * Moves the shared calendar to the arrival date, stores it as the query value, shows it and
	 * refreshes departure; needed after any change to year, month or day.
	 */
	private void setDateFrom()
	{
		calendar.set(year, month, day);
		arrivalValue = simpleDateFormatDate.format(calendar.getTime());
		textViewDateFrom.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime()));

		setDateTo();
	}


	private void setDateTo()
	{
		// Works on a copy so calendar stays at arrival; adding nightsValue days crosses month and
		// year ends, so 3 nights after the 30th of a 31-day month gives the 2nd.
		Calendar temp = Calendar.getInstance();
		temp.setTime(calendar.getTime());
		temp.add(Calendar.DATE, nightsValue);
		textViewDateTo.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(temp.getTime()));
	}


	/**
	 * Appends the search query to bookingUrl, saves the selection for the next visit and records
	 * the search at the front of the history.
	 */
	private void generateBookingUrl()
	{
		// Joins with & if the base URL already has a query, otherwise starts one with ?.
		if (bookingUrl.contains("?"))
		{
			bookingUrl += "&";
		}

		else
		{
			bookingUrl += "?";
		}

		String childrenContent = "";

		// Ages are read from the rows in order; the title is visible only while at least one row
		// exists. Rows 5 and 7 give &K=5,7, where K is childrenKey.
		if (textViewAgeTitle.getVisibility() == View.VISIBLE)
		{
			childrenContent = "&" + childrenKey + "=" + ((TextView)linearLayoutAge.getChildAt(0).findViewById(R.id.textViewAgeValue)).getText();

			for (int i = 1; i < linearLayoutAge.getChildCount(); i++)
			{
				childrenContent += "," + ((TextView)linearLayoutAge.getChildAt(i).findViewById(R.id.textViewAgeValue)).getText();
			}
		}

		// A region value of geo sends coordinates in place of the region key.
		if (regionValue.compareToIgnoreCase("geo") != 0)
		{
			bookingUrl += regionKey + "=" + regionValue + "&" + typeKey + "=" + typeValue + "&" + arrivalKey + "=" + arrivalValue + "&" + nightsKey + "=" + nightsValue +
							"&" + roomsKey + "=" + roomsValue + "&" + adultsKey + "=" + adultsValue + childrenContent;
		}

		else
		{
			String latitude = "0.0";
			String longitude = "0.0";
			Location location = null;

			// Uses the newer of the last GPS and network fixes by getTime; with neither, both
			// coordinates stay 0.0.
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (locationGPS != null)
			{
				if (locationNetwork != null)
				{
					if (locationGPS.getTime() > locationNetwork.getTime())
					{
						location = locationGPS;
					}

					else
					{
						location = locationNetwork;
					}
				}

				else
				{
					location = locationGPS;
				}
			}

			else if (locationNetwork != null)
			{
				location = locationNetwork;
			}

			if (location != null)
			{
				latitude = String.valueOf(location.getLatitude());
				longitude = String.valueOf(location.getLongitude());
			}

			bookingUrl += "latitude=" + latitude + "&longitude=" + longitude + "&" + typeKey + "=" + typeValue +
							"&" + arrivalKey + "=" + arrivalValue + "&" + nightsKey + "=" + nightsValue +
							"&" + roomsKey + "=" + roomsValue + "&" + adultsKey + "=" + adultsValue + childrenContent;
		}

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("region", regionIndex);
		editor.putInt("type", typeIndex);
		editor.putInt("year", year);
		editor.putInt("month", month);
		editor.putInt("day", day);
		editor.putInt("nights", nightsValue);
		editor.putInt("rooms", roomsValue);
		editor.putInt("adults", adultsValue);

		// Stores only the ages: &K=5,7 split on = gives 5,7.
		if (childrenContent.length() == 0)
		{
			editor.putString("children", childrenContent);
		}

		else
		{
			editor.putString("children", childrenContent.split("=")[1]);
		}

		editor.putString("url", url);
		editor.putString("bookingUrl", bookingUrl);

		// History entry in the format generateContent parses back, with the ages as last part or
		// empty.
		StringBuilder bookingHistory = new StringBuilder();
		bookingHistory.append(typeIndex);
		bookingHistory.append(";");
		bookingHistory.append(year);
		bookingHistory.append(";");
		bookingHistory.append(month);
		bookingHistory.append(";");
		bookingHistory.append(day);
		bookingHistory.append(";");
		bookingHistory.append(nightsValue);
		bookingHistory.append(";");
		bookingHistory.append(roomsValue);
		bookingHistory.append(";");
		bookingHistory.append(adultsValue);
		bookingHistory.append(";");
		bookingHistory.append(childrenContent.length() > 0 ? childrenContent.split("=")[1] : "");
		boolean bookingHistoryAlreadyAvailable = false;
		int bookingHistoryCount = sharedPreferences.getInt("bookingHistoryCount", 0);

		// Case-insensitive match against stored entries; setting i to the count ends the loop at
		// the first match, and a match means nothing is added.
		for (int i = 0; i < bookingHistoryCount; i++)
		{
			if (bookingHistory.toString().compareToIgnoreCase(sharedPreferences.getString("bookingHistory" + i, "")) == 0)
			{
				bookingHistoryAlreadyAvailable = true;
				i = bookingHistoryCount;
			}
		}

		if (!bookingHistoryAlreadyAvailable)
		{
			// Shifts up to four entries down one slot and writes the new search at 0. With 5
			// stored, 0 to 3 move to 1 to 4 and the fifth is overwritten; with 2 stored, they move
			// to 1 and 2 and the count becomes 3. The count stops at 5.
			String bookingHistoryArray[] = new String[Math.min(bookingHistoryCount, 4)];

			for (int i = 0; i < bookingHistoryArray.length; i++)
			{
				bookingHistoryArray[i] = sharedPreferences.getString("bookingHistory" + i, "");
			}

			for (int i = 0; i < bookingHistoryArray.length; i++)
			{
				editor.putString("bookingHistory" + (i + 1), bookingHistoryArray[i]);
			}

			editor.putString("bookingHistory0", bookingHistory.toString());

			if (bookingHistoryCount < 5)
			{
				bookingHistoryCount++;
				editor.putInt("bookingHistoryCount", bookingHistoryCount);
			}
		}

		// All preference changes are written together in one commit.
		editor.commit();
	}


	/**
	 * Builds one age row per entry in childrenAge, with the same button rules as rows added by the
	 * children plus button; callers clear linearLayoutAge first.
	 */
	private void showNumberPickers()
	{
		for (int i = 0; i < childrenAge.length; i++)
		{
			LinearLayout linearLayout = (LinearLayout)layoutInflater.inflate(R.layout.linear_layout_number_picker, null);
			final TextView textView = (TextView)linearLayout.findViewById(R.id.textViewAgeValue);
			textView.setText(String.valueOf(childrenAge[i]));
			final ImageButton imageButtonAgeMinus = (ImageButton)linearLayout.findViewById(R.id.imageButtonAgeMinus);
			final ImageButton imageButtonAgePlus = (ImageButton)linearLayout.findViewById(R.id.imageButtonAgePlus);
			final FrameLayout frameLayoutAgeMinus = (FrameLayout)linearLayout.findViewById(R.id.frameLayoutAgeMinus);
			final FrameLayout frameLayoutAgePlus = (FrameLayout)linearLayout.findViewById(R.id.frameLayoutAgePlus);

			// A row at ageFrom keeps the layout's button look; above it minus is enabled, and at
			// ageTo plus is greyed.
			if (Integer.parseInt(childrenAge[i]) != ageFrom)
			{
				imageButtonAgeMinus.setBackgroundResource(R.drawable.button_left_normal);
				frameLayoutAgeMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));

				if (Integer.parseInt(childrenAge[i]) == ageTo)
				{
					imageButtonAgePlus.setBackgroundResource(R.drawable.button_right_inactive);
					frameLayoutAgePlus.setForeground(null);
				}
			}

			frameLayoutAgeMinus.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					int value = Integer.parseInt((String)textView.getText());

					if ((value - 1) >= ageFrom)
					{
						textView.setText(String.valueOf(value - 1));

						if ((value - 1) == ageFrom)
						{
							imageButtonAgeMinus.setBackgroundResource(R.drawable.button_left_inactive);
							frameLayoutAgeMinus.setForeground(null);
						}

						else if ((value - 1) == (ageTo - 1))
						{
							imageButtonAgePlus.setBackgroundResource(R.drawable.button_right_normal);
							frameLayoutAgePlus.setForeground(resources.getDrawable(R.drawable.foreground_button_right_selector));
						}
					}
				}
			});

			frameLayoutAgePlus.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					int value = Integer.parseInt((String)textView.getText());

					if ((value + 1) <= ageTo)
					{
						textView.setText(String.valueOf(value + 1));

						if ((value + 1) == ageTo)
						{
							imageButtonAgePlus.setBackgroundResource(R.drawable.button_right_inactive);
							frameLayoutAgePlus.setForeground(null);
						}

						else if ((value + 1) == (ageFrom + 1))
						{
							imageButtonAgeMinus.setBackgroundResource(R.drawable.button_left_normal);
							frameLayoutAgeMinus.setForeground(resources.getDrawable(R.drawable.foreground_button_left_selector));
						}
					}
				}
			});

			if (i == 0)
			{
				textViewAgeTitle.setVisibility(View.VISIBLE);
			}

			else
			{
				linearLayout.setLayoutParams(layoutParams);
			}

			linearLayoutAge.addView(linearLayout);
		}
	}


	public void dialogResult(int type, int position)
	{
		// -1 means no choice and leaves the region unchanged; otherwise position indexes both
		// regionNames and regionValues.
		if (position != -1)
		{
			regionValue = regionValues.get(position);
			regionIndex = position;
			textViewRegion.setText(regionNames.get(position));
		}
	}


	/**
	 * Fetches and parses the form in the background and returns 0 for success, 1 for failure and
	 * -1 when back was pressed; onPostExecute acts on the code on the main thread.
	 */
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			url = getIntent().getExtras().getString("url");

			data = HttpManager.getInstance(context).httpGetInputStream(url);

			if (data != null)
			{
				// After a download the stream is saved to the cache and, if saving worked, the
				// parser reads the cached copy.
				if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data))
				{
					data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}

				findViewsByID();
	
				if (!generateContent())
				{
					return 1;
				}
			}

			else
			{
				// Without a download the cached copy is the only source; with none the error
				// message is shown.
				data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);

				if (data == null)
				{
					return 1;
				}
	
				findViewsByID();
	
				if (!generateContent())
				{
					return 1;
				}
			}

			if (backPressed)
			{
				return -1;
			}

			return 0;
		}


		@Override
		protected void onPostExecute(Integer returnCode)
		{
			// -1 does nothing, as the activity is already leaving.
			if (returnCode == 0)
			{
				createView();
			}

			else if (returnCode == 1)
			{
				// On failure the loading layout is replaced by the message layout.
				LinearLayout linearLayoutLoading = (LinearLayout)findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
