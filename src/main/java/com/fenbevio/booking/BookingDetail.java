/*
 * Shows a booking detail screen built from an XML document fetched from the URL in the launching
 * intent, falling back to a cached copy when the download fails. LoadXmlTask gets the data,
 * findViewsByID binds the views, and generateContent parses the XML into fields and lists and
 * reads offers and the booking request from the intent extras. onPostExecute then calls createView
 * on the main thread to fill the layout. When images exist, createView starts LoadImageTask, which
 * decodes a scaled first image for the header and collects all image URLs for the gallery.
 * Favorite toggles are stored in the "favorites" preferences as three separator-joined strings
 * kept index-aligned, and backPressed makes both tasks drop their results once the user leaves.
 */
package com.fenbevio.booking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.R;
import com.fenbevio.bestof.Image;
import com.fenbevio.bestof.Link;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.map.Map;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.statistics.ActivityStatistics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * initializeActionBar and setIgnoreOnRestartForCount come from ActivityStatistics.
 */
public class BookingDetail extends ActivityStatistics
{
	/**
	 * Set by onBackPressed. Both tasks check it and return -1, which their onPostExecute ignores,
	 * so no view work is done after leaving.
	 */
	private boolean backPressed=false;
    private FrameLayout frameLayoutLoading;
    private FrameLayout frameLayoutHeader;
    private FrameLayout frameLayoutImage;
    private FrameLayout frameLayoutLoadingImage;
	private TextView textViewTitle;
	private TextView textViewSubTitle;
	private TextView textViewAddress;
	private TextView textViewDescription;
    private TextView textViewBookingRequest;
    private HorizontalScrollView horizontalScrollViewLinks;
	private LinearLayout linearLayoutLinks;
	private LinearLayout linearLayoutButtons;
	private ImageView imageView;
    private LinearLayout linearLayoutButtonRow;
    private LinearLayout linearLayoutOffers;
    private LayoutInflater layoutInflater;

    private LoadXmlTask loadXmlTask;
	private LoadImageTask loadImageTask;
	/**
	 * Stream the XML is parsed from. LoadXmlTask replaces it with the cached copy when caching
	 * succeeds.
	 */
	private InputStream data;
	private Bitmap bitmap;

	/**
	 * Shared by all click handlers. Each handler overwrites it just before starting an activity.
	 */
	private Intent intent;
    private String url;
    private String bookingRequest;

    private Context context;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

	/**
	 * Dp margins are converted to pixels in findViewsByID by multiplying by density and rounding.
	 * For example, 10dp at density 2.0 gives (int)(20.5) = 20px, and at density 1.5 it gives 15px.
	 */
	private int marginLinksDp=10;
    private int marginButtonsHorizontalDp=10;
    private int marginLinksPx;
    private int marginButtonsHorizontalPx;
    /**
     * Counters used as view IDs. Each starts at 0 and rises by one per created view in list order,
     * so a view's ID equals its item's index in listLinks, listOffers or listButtons. The click
     * handlers rely on this to find their item.
     */
    private int linkId=0;
    private int buttonId=0;
    private int offerId=0;
    private double lat;
    private double lng;

	/**
	 * imageUrls and imageCaptions are filled in step by LoadImageTask, so index i of each
	 * describes the same image when both are passed to the gallery.
	 */
	private List<String> imageUrls=new ArrayList<String>();
	private List<String> imageCaptions=new ArrayList<String>();
	private List<Image> listImages=new ArrayList<Image>();
	/**
	 * The full name keeps this type apart from android.widget.Button, which createView also uses.
	 */
	private List<com.fenbevio.bestof.Button> listButtons=new ArrayList<com.fenbevio.bestof.Button>();
    /**
     * These stay "" when the XML has no such tag. Parsing "" then throws NumberFormatException in
     * createView, and the map button is skipped.
     */
    private String latitude="";
    private String longitude="";
    private String title="";
	private String subTitle="";
	private String description="";
	private List<Link> listLinks=new ArrayList<Link>();
	private String address="";
    private List<Offer> listOffers=new ArrayList<Offer>();
    private View layoutToast;
    /**
     * Joins the entries of the stored favorites strings. String.split treats it as a regular
     * expression, but none of its characters is special there, so it splits on the literal
     * four-character sequence.
     */
    private String separator=";,:#";

	/**
	 * Sets the layout and action bar, then starts LoadXmlTask; all loading and view filling follow
	 * from that task.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // The layout must be set before the task starts, because findViewsByID, run from the task,
        // looks views up in it.
        setContentView(R.layout.booking_detail);
		initializeActionBar(true,false);

        // Kept so the anonymous listeners and inner tasks can pass the activity as a Context.
        context=this;
		loadXmlTask=new LoadXmlTask();
		loadXmlTask.execute();
	}

	/**
	 * Binds every view, derives the pixel margins and opens the favorites preferences. LoadXmlTask
	 * calls it before generateContent, so createView and the click handlers find everything set.
	 */
	private void findViewsByID()
	{
        frameLayoutLoading=(FrameLayout)findViewById(R.id.frameLayoutLoading);
        textViewTitle=(TextView)findViewById(R.id.textViewTitle);
        textViewSubTitle=(TextView)findViewById(R.id.textViewSubTitle);
		textViewAddress=(TextView)findViewById(R.id.textViewAddress);
        textViewDescription=(TextView)findViewById(R.id.textViewDescription);
        horizontalScrollViewLinks=(HorizontalScrollView)findViewById(R.id.horizontalScrollViewLinks);
        linearLayoutLinks=(LinearLayout)findViewById(R.id.linearLayoutLinks);
        linearLayoutButtons=(LinearLayout)findViewById(R.id.linearLayoutButtons);
        frameLayoutImage=(FrameLayout)findViewById(R.id.frameLayoutImage);
        frameLayoutLoadingImage=(FrameLayout)findViewById(R.id.frameLayoutLoadingImage);
        imageView=(ImageView)findViewById(R.id.imageView);
        linearLayoutButtonRow=(LinearLayout)findViewById(R.id.linearLayoutButtonRow);
        linearLayoutOffers=(LinearLayout)findViewById(R.id.linearLayoutOffers);
        textViewBookingRequest=(TextView)findViewById(R.id.textViewBookingRequest);
        // Inflated once into the root frame and reused by every showToast call.
        layoutToast=getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup)findViewById(R.id.frameLayoutRoot));
        frameLayoutHeader=(FrameLayout)findViewById(R.id.frameLayoutHeader);

        layoutInflater=getLayoutInflater();
        marginLinksPx=(int)(marginLinksDp*getResources().getDisplayMetrics().density+0.5f);
        marginButtonsHorizontalPx=(int)(marginButtonsHorizontalDp*getResources().getDisplayMetrics().density+0.5f);

        // Favorites live under the keys urls, titles and types in this private file. The editor is
        // kept so all three can be written together.
        sharedPreferences=getSharedPreferences("favorites",Context.MODE_PRIVATE);
        editor=sharedPreferences.edit();
	}

	/**
	 * Parses data into the text fields and into listImages, listButtons and listLinks, then loads
	 * offers and the booking request from the intent extras. It returns false on a parse or read
	 * error so LoadXmlTask reports failure. The extras are read only after parsing succeeds, and
	 * are expected to be present.
	 */
	private boolean generateContent()
	{
		try
		{
			// Create pull parser
			XmlPullParserFactory parserFactory=XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XmlPullParser xmlPullParser=parserFactory.newPullParser();
			// A null encoding lets the parser detect the encoding from the document.
			xmlPullParser.setInput(data,null);

			// Parse XML
			boolean imagesFlag=false;
			boolean buttonsFlag=false;
			boolean linksFlag=false;
			String imageUrl="";
			String imageCaption="";
			String buttonIcon="";
			String buttonUrl="";
			String buttonType="";
			String buttonFavoriteTitle="";
			String buttonFavoriteType="";
			String linkUrl="";
			String linkText="";
			String linkType="";
			int eventType=xmlPullParser.getEventType();
			while(eventType!=XmlPullParser.END_DOCUMENT)
			{
				if(eventType==XmlPullParser.START_TAG)
				{
					// Names are compared ignoring case, so Images or IMAGES also open the section.
					if(xmlPullParser.getName().compareToIgnoreCase("images")==0)
					{
						imagesFlag=true;
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("buttons")==0)
					{
						buttonsFlag=true;
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("links")==0)
					{
						linksFlag=true;
					}
					else if(imagesFlag)
					{
						if(xmlPullParser.getName().compareToIgnoreCase("url")==0)
						{
							// nextText returns the element's text and leaves the parser on its end
							// tag, so the following next() moves past that element.
							imageUrl=xmlPullParser.nextText();
						}
						else if(xmlPullParser.getName().compareToIgnoreCase("caption")==0)
						{
							imageCaption=xmlPullParser.nextText();
						}
					}
					else if(buttonsFlag)
					{
						if(xmlPullParser.getName().compareToIgnoreCase("icon")==0)
						{
							buttonIcon=xmlPullParser.nextText();
						}
						else if(xmlPullParser.getName().compareToIgnoreCase("url")==0)
						{
							buttonUrl=xmlPullParser.nextText();
						}
						else if(xmlPullParser.getName().compareToIgnoreCase("type")==0)
						{
							buttonType=xmlPullParser.nextText();
						}
						else if(xmlPullParser.getName().compareToIgnoreCase("favoriteTitle")==0)
						{
							buttonFavoriteTitle=xmlPullParser.nextText();
						}
						else if(xmlPullParser.getName().compareToIgnoreCase("favoriteType")==0)
						{
							buttonFavoriteType=xmlPullParser.nextText();
						}
					}
					else if(linksFlag)
					{
						if(xmlPullParser.getName().compareToIgnoreCase("url")==0)
						{
							linkUrl=xmlPullParser.nextText();
						}
						else if(xmlPullParser.getName().compareToIgnoreCase("text")==0)
						{
							linkText=xmlPullParser.nextText();
						}
						else if(xmlPullParser.getName().compareToIgnoreCase("type")==0)
						{
							linkType=xmlPullParser.nextText();
						}
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("latitude")==0)
					{
						latitude=xmlPullParser.nextText();
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("longitude")==0)
					{
						longitude=xmlPullParser.nextText();
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("title")==0)
					{
						title=xmlPullParser.nextText();
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("subTitle")==0)
					{
						subTitle=xmlPullParser.nextText();
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("description")==0)
					{
						description=xmlPullParser.nextText();
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("address")==0)
					{
						address=xmlPullParser.nextText();
					}
				}
				else if(eventType==XmlPullParser.END_TAG)
				{
					// Items are committed on the closing image, button or link tag from whatever
					// child values were seen. The pending values are then reset, so a child
					// missing from the next item becomes "" rather than the previous item's value.
					if(xmlPullParser.getName().compareToIgnoreCase("images")==0)
					{
						imagesFlag=false;
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("buttons")==0)
					{
						buttonsFlag=false;
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("links")==0)
					{
						linksFlag=false;
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("image")==0)
					{
						listImages.add(new Image(imageUrl,imageCaption));
						imageUrl="";
						imageCaption="";
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("button")==0)
					{
						listButtons.add(new com.fenbevio.bestof.Button(buttonIcon,buttonUrl,buttonType,buttonFavoriteTitle,buttonFavoriteType));
						buttonIcon="";
						buttonUrl="";
						buttonType="";
                        buttonFavoriteTitle="";
                        buttonFavoriteType="";
					}
					else if(xmlPullParser.getName().compareToIgnoreCase("link")==0)
					{
						listLinks.add(new Link(linkUrl,linkText,linkType));
						linkUrl="";
						linkText="";
						linkType="";
					}
				}
				eventType=xmlPullParser.next();
			}
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}

        // Offers do not come from the XML. They are parcelables named "offer0", "offer1" and so
        // on, up to offerCount, which defaults to 0, so no offers are added when it is absent.
        int offerCount=getIntent().getExtras().getInt("offerCount",0);
        for(int i=0;i<offerCount;i++)
        {
            listOffers.add((Offer)getIntent().getExtras().getParcelable("offer"+i));
        }
        // This text is shown only when at least one offer exists.
        bookingRequest=getIntent().getExtras().getString("bookingRequest");

		return true;
	}

    /**
     * Fills the layout from the parsed data on the main thread, showing each part only when it has
     * content. It runs through the text fields, links, offers, the map button, the XML buttons and
     * the images, and hides the loading overlay last.
     */
    @SuppressWarnings("deprecation")
	private void createView()
	{
		// Title
		if(title.length()!=0)
        {
			textViewTitle.setText(title);
			textViewTitle.setVisibility(View.VISIBLE);
		}

		// Subtitle
		if(subTitle.length()!=0)
		{
			textViewSubTitle.setText(subTitle);
			textViewSubTitle.setVisibility(View.VISIBLE);
		}

		// Address
		if(address.length()!=0)
		{
			textViewAddress.setText(address);
			textViewAddress.setVisibility(View.VISIBLE);
		}

		// Description
		if(description.length()!=0)
		{
			textViewDescription.setText(description);
			textViewDescription.setVisibility(View.VISIBLE);
		}

		// Links
		if(listLinks.size()!=0)
		{
			// The margin is applied from the second link on, so the first link sits flush and
			// later ones are spaced by marginLinksPx. All links share one params object.
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(marginLinksPx,0,0,0);
			for(int i=0;i<listLinks.size();i++)
			{
				FrameLayout frameLayout=(FrameLayout)layoutInflater.inflate(R.layout.frame_layout_secondary_button,null);
				TextView textView=(TextView)frameLayout.getChildAt(0);
				if(i>0)
				{
					frameLayout.setLayoutParams(params);
				}
				Link link=listLinks.get(i);
				// An empty text or a lone "-" makes the URL itself the label.
				if(link.getText().length()==0||link.getText().compareToIgnoreCase("-")==0)
				{
					textView.setText(link.getUrl());
				}
				else
				{
					textView.setText(link.getText());
				}
				frameLayout.setId(linkId++);
				linearLayoutLinks.addView(frameLayout);
				frameLayout.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						// view.getId() is the link's index, set from linkId above. TypeManager
						// builds the target from the type and URL, and a null intent means nothing
						// starts.
						intent=TypeManager.getInstance(context).getIntent(listLinks.get(view.getId()).getType(),listLinks.get(view.getId()).getUrl(),title,-1,-1,null);
						if(intent!=null)
						{
							// Both branches start the activity. setIgnoreOnRestartForCount is
							// called first only when the intent carries the
							// ignoreOnRestartForCount extra set true.
							if(intent.getExtras()!=null&&intent.getExtras().getBoolean("ignoreOnRestartForCount"))
							{
								setIgnoreOnRestartForCount();
								startActivity(intent);
							}
							else
							{
								startActivity(intent);
							}
						}
					}
				});
			}
			horizontalScrollViewLinks.setVisibility(View.VISIBLE);
		}

        // Offers
        if(listOffers.size()!=0)
        {
            for(int i=0;i<listOffers.size();i++)
            {
                FrameLayout frameLayout=(FrameLayout)layoutInflater.inflate(R.layout.frame_layout_offer,null);
                Offer offer=listOffers.get(i);
                TextView textView=(TextView)frameLayout.findViewById(R.id.textViewTitle);
                textView.setText(offer.getTitle());
                TextView textViewOfferSubTitle=(TextView)frameLayout.findViewById(R.id.textViewSubTitle);
                // An empty offer subtitle hides its line instead of leaving a blank row.
                if(offer.getSubTitle().length()!=0)
                {
                    textViewOfferSubTitle.setText(offer.getSubTitle());
                }
                else
                {
                    textViewOfferSubTitle.setVisibility(View.GONE);
                }
                ImageView imageView=(ImageView)frameLayout.findViewById(R.id.imageViewPicto);
                try
                {
                    // The part of the icon file name before the first dot is looked up by
                    // reflection as a field of R.drawable, so "icon_map.png" maps to
                    // R.drawable.icon_map. A missing field throws, and the layout's default image
                    // stays.
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(offer.getIcon().split("\\.")[0]).getInt(null)));
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                frameLayout.setId(offerId++);
                linearLayoutOffers.addView(frameLayout);
                frameLayout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View view)
                    {
                        intent=TypeManager.getInstance(context).getIntent(listOffers.get(view.getId()).getType(),listOffers.get(view.getId()).getUrl(),title,-1,-1,null);
                        if(intent!=null)
                        {
                            if(intent.getExtras()!=null&&intent.getExtras().getBoolean("ignoreOnRestartForCount"))
                            {
                                setIgnoreOnRestartForCount();
                                startActivity(intent);
                            }
                            else
                            {
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
            linearLayoutOffers.setVisibility(View.VISIBLE);
            // The booking request appears only together with the offers.
            textViewBookingRequest.setText(bookingRequest);
            textViewBookingRequest.setVisibility(View.VISIBLE);
        }

		// Map
		try
		{
			// Both coordinates must parse. If either is missing or not a number, the catch skips
			// the whole map button.
			lat=Double.parseDouble(latitude);
			lng=Double.parseDouble(longitude);

            // The map button is added before the XML buttons and gets no ID, so its clicks never
            // go through listButtons. Its presence also gives the first XML button a left margin
            // below.
            FrameLayout frameLayout=(FrameLayout)layoutInflater.inflate(R.layout.frame_layout_button,null);
            ImageView imageViewIcon=(ImageView)frameLayout.getChildAt(0);
            android.widget.Button buttonForeground=(android.widget.Button)frameLayout.getChildAt(1);
			try
			{
				imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.class.getField("icon_map.png".split("\\.")[0]).getInt(null)));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
            linearLayoutButtons.addView(frameLayout);
            buttonForeground.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Map receives the parsed lat and lng, plus the title and subtitle, as extras.
					intent=new Intent().setClass(context,Map.class);
					intent.putExtra("latitude",lat);
					intent.putExtra("longitude",lng);
					intent.putExtra("title",title);
					intent.putExtra("subTitle",subTitle);
					setIgnoreOnRestartForCount();
					startActivity(intent);
				}
			});
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
		}

		// Buttons
		if(listButtons.size()!=0)
		{
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(marginButtonsHorizontalPx,0,0,0);
			for(int i=0;i<listButtons.size();i++)
			{
				FrameLayout frameLayout=(FrameLayout)layoutInflater.inflate(R.layout.frame_layout_button,null);
				ImageView imageView=(ImageView)frameLayout.getChildAt(0);
                android.widget.Button buttonForeground=(android.widget.Button)frameLayout.getChildAt(1);

				// The margin depends on the row's child count rather than on i, so the first XML
				// button is spaced when the map button comes before it.
				if(linearLayoutButtons.getChildCount()!=0)
				{
					frameLayout.setLayoutParams(params);
				}
				com.fenbevio.bestof.Button button=listButtons.get(i);
				try
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.class.getField(button.getIcon().split("\\.")[0]).getInt(null)));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// The button keeps its icon view so the click handler can swap the background when
				// the favorite state changes.
				button.setImageView(imageView);
                // The ID goes on the foreground button, which is the view that receives clicks, so
                // view.getId() in the handler indexes listButtons.
                buttonForeground.setId(buttonId++);
                // The favorite state comes from the stored urls, matched whole.
                if(button.getType().compareToIgnoreCase("toggleDetailFavorite")==0)
                {
                    String urls=sharedPreferences.getString("urls",null);
                    // When the stored urls contain this button's URL, the favorites background is
                    // shown. Otherwise the layout's default stays.
                    if(urls!=null&&Arrays.asList(urls.split(separator)).contains(button.getUrl()))
                    {
                        button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
                    }
                }
				linearLayoutButtons.addView(frameLayout);
                buttonForeground.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
                        // Buttons of any other type go through TypeManager like links. A
                        // toggleDetailFavorite button adds or removes its URL in the stored
                        // favorites.
                        com.fenbevio.bestof.Button button=listButtons.get(view.getId());
						if(button.getType().compareToIgnoreCase("toggleDetailFavorite")!=0)
						{
							intent=TypeManager.getInstance(context).getIntent(button.getType(),button.getUrl(),title,-1,-1,null);
							if(intent!=null)
							{
								if(intent.getExtras()!=null&&intent.getExtras().getBoolean("ignoreOnRestartForCount"))
								{
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}
								else
								{
									startActivity(intent);
								}
							}
						}
						else
						{
							// urls, titles and types hold the same number of entries, and entry i
							// of each belongs to one favorite. Every branch below writes all three
							// together to keep them aligned.
							String urls=sharedPreferences.getString("urls",null);
							if(urls!=null)
							{
								String titles=sharedPreferences.getString("titles",null);
								String types=sharedPreferences.getString("types",null);
								if(Arrays.asList(urls.split(separator)).contains(button.getUrl()))
								{
									String temp[]=urls.split(separator);
									// With a single stored entry, removing it empties the
									// favorites, so the keys are deleted rather than written as
									// empty strings. The next add then finds urls null and takes
									// the first-entry branch.
									if(temp.length==1)
									{
										editor.remove("titles");
										editor.remove("types");
										editor.remove("urls");
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										button.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
									else
									{
										// Entries equal to the URL ignoring case are dropped, and
										// index keeps the position of the last one. For example,
										// urls "a;,:#b;,:#c" without b gives index 1 and builder
										// "a;,:#c;,:#", and the substring strips the trailing
										// separator to leave "a;,:#c".
										int index=0;
										StringBuilder stringBuilderUrls=new StringBuilder();
										for(int i=0;i<temp.length;i++)
										{
											if(temp[i].compareToIgnoreCase(button.getUrl())!=0)
											{
												stringBuilderUrls.append(temp[i]+separator);
											}
											else
											{
												index=i;
											}
										}
										urls=stringBuilderUrls.substring(0,stringBuilderUrls.length()-separator.length());
										temp=titles.split(separator);
										String temp2[]=types.split(separator);
										StringBuilder stringBuilderTitles=new StringBuilder();
										StringBuilder stringBuilderTypes=new StringBuilder();
										// Loops over the number of titles and reads types at the
										// same i, so the two strings must hold equally many
										// entries.
										for(int i=0;i<temp.length;i++)
										{
											if(i!=index)
											{
												stringBuilderTitles.append(temp[i]+separator);
												stringBuilderTypes.append(temp2[i]+separator);
											}
										}
										// Titles and types lose the same position as the removed
										// URL, so the three strings stay aligned.
										titles=stringBuilderTitles.substring(0,stringBuilderTitles.length()-separator.length());
										types=stringBuilderTypes.substring(0,stringBuilderTypes.length()-separator.length());
										editor.putString("titles",titles);
										editor.putString("types",types);
										editor.putString("urls",urls);
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
                                        button.getImageView().setBackgroundResource(R.drawable.primary_button_background);
									}
								}
								else
								{
									// The new favorite is appended at the end of each string, so
									// its three entries share the last index.
									titles=titles+separator+button.getFavoriteTitle();
									types=types+separator+button.getFavoriteType();
									urls=urls+separator+button.getUrl();
									editor.putString("titles",titles);
									editor.putString("types",types);
									editor.putString("urls",urls);
									editor.commit();
									showToast(getResources().getString(R.string.added_to_favorites));
                                    button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
								}
							}
							else
							{
								// No stored urls means this is the first favorite, so each key
								// gets a single entry with no separator.
								editor.putString("titles",button.getFavoriteTitle());
								editor.putString("types",button.getFavoriteType());
								editor.putString("urls",button.getUrl());
								editor.commit();
								showToast(getResources().getString(R.string.added_to_favorites));
                                button.getImageView().setBackgroundResource(R.drawable.best_of_picto_favorites);
							}
						}
					}
				});
			}
		}
        // The button row appears when the map button or any XML button was added.
        if(linearLayoutButtons.getChildCount()!=0)
        {
            linearLayoutButtonRow.setVisibility(View.VISIBLE);
        }

		// Images
		if(listImages.size()!=0)
		{
			// The header keeps a 640:260 ratio to the display width; a 1080px wide display gives
			// (int)(1080/640f*260) = 438px. The loading frame gets the same size so both fill the
			// same area.
			FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(getWindowManager().getDefaultDisplay().getWidth()/640f*260));
			imageView.setLayoutParams(layoutParams);
			frameLayoutLoadingImage.setLayoutParams(layoutParams);
			loadImageTask=new LoadImageTask();
			loadImageTask.execute();
		}
		else
		{
			// With no images, the whole image frame is hidden and no image task starts.
			frameLayoutImage.setVisibility(View.GONE);
		}

        // The loading overlay is hidden only after all content views are set.
        frameLayoutLoading.setVisibility(View.GONE);
	}

    /**
     * Each message reuses the single layoutToast view; only its text changes.
     */
    private void showToast(String text)
    {
        TextView textView=(TextView)layoutToast.findViewById(R.id.textView);
        textView.setText(text);
        Toast toast=new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layoutToast);
        toast.show();
    }

	// Async task to load XML
	private class LoadXmlTask extends AsyncTask<Void,Void,Integer>
	{
		/**
		 * Returns 0 when content is parsed, 1 when neither the download nor the cache gives
		 * parsable data, and -1 when back was pressed during the work.
		 */
		@Override
		protected Integer doInBackground(Void... params)
		{
            url=getIntent().getExtras().getString("url");
            // The URL comes from the launching intent's "url" extra. A null stream means the
            // download failed.
            data=HttpManager.getInstance(context).httpGetInputStream(url);

			if(data!=null)
			{
				// Create cache file and retrieve data
				if(CacheManager.getInstance(getApplicationContext()).saveInputStream(url,data))
				{
					// When caching succeeds, the data is reread from the cache. Otherwise the
					// downloaded stream is parsed directly.
					data=CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				}
				// Views are bound before parsing, whichever source supplied the data.
				findViewsByID();
				if(!generateContent())
				{
					return 1;
				}
			}
			else // Download failed, fall back to the cache
			{
				data=CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
				if(data==null)
				{
					return 1;
				}
				findViewsByID();
				if(!generateContent())
				{
					return 1;
				}
			}

			// Checked only after parsing, so a back press during the download still lets parsing
			// finish before the task reports -1.
			if(backPressed)
			{
				return -1;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer exists)
		{
			// Only 0 builds the view, and 1 swaps the loading layout for the message layout. -1
			// does nothing.
			if(exists==0)
			{
				createView();
			}
			else if(exists==1)
			{
				LinearLayout linearLayoutLoading=(LinearLayout)findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage=(LinearLayout)findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	// Async task to load image
	private class LoadImageTask extends AsyncTask<Void,Void,Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Only the first image is downloaded and decoded here. Spaces in its URL become %20
			// before the request.
			imageUrls.add(listImages.get(0).getUrl().replaceAll(" ","%20"));
			imageCaptions.add(listImages.get(0).getCaption());
			byte[] data=HttpManager.getInstance(context).httpGetByteArray(imageUrls.get(0));
			if(data!=null)
			{
				// Create scaled down version of the image
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inJustDecodeBounds=true;
				BitmapFactory.decodeByteArray(data,0,data.length,options);
				int scale=1;
				// The image is decoded twice: first for its bounds only, then with a power-of-two
				// inSampleSize chosen from the view width. With width 320, a 1280px image gives
				// log(320/1280)/log(0.5) = 2, so scale = 2^2 = 4. A 1000px image gives 1.64, which
				// rounds to 2 and also gives scale 4.
				if(options.outHeight>imageView.getWidth()||options.outWidth>imageView.getWidth())
				{
					scale=(int)Math.pow(2,(int)Math.round(Math.log(imageView.getWidth()/(double)Math.max(options.outHeight,options.outWidth))/Math.log(0.5)));
				}
				BitmapFactory.Options scaledOptions=new BitmapFactory.Options();
				scaledOptions.inSampleSize=scale;
				bitmap=BitmapFactory.decodeByteArray(data,0,data.length,scaledOptions);
				if(bitmap==null)
				{
					// Retry with a trailing 0xD9 byte appended to the data
					byte[] all={(byte)0xd9};
					// Copies the data into an array one byte longer with the extra byte last, then
					// repeats the bounds and scale steps on it. If the bitmap is still null, the
					// task returns 1.
					byte[] allData=new byte[data.length+all.length];
					System.arraycopy(data,0,allData,0,data.length);
					System.arraycopy(all,0,allData,allData.length-all.length,all.length);
					options=new BitmapFactory.Options();
					options.inJustDecodeBounds=true;
					BitmapFactory.decodeByteArray(allData,0,allData.length,options);
					scale=1;
					if(options.outHeight>imageView.getWidth()||options.outWidth>imageView.getWidth())
					{
						scale=(int)Math.pow(2,(int)Math.round(Math.log(imageView.getWidth()/(double)Math.max(options.outHeight,options.outWidth))/Math.log(0.5)));
					}
					scaledOptions=new BitmapFactory.Options();
					scaledOptions.inSampleSize=scale;
					bitmap=BitmapFactory.decodeByteArray(allData,0,allData.length,scaledOptions);
					if(bitmap==null)
					{
						return 1;
					}
				}
				// The other images are only recorded for the gallery, not downloaded. A back press
				// here returns -1.
				for(int i=1;i<listImages.size();i++)
				{
					if(backPressed)
					{
						return -1;
					}
					imageUrls.add(listImages.get(i).getUrl().replaceAll(" ","%20"));
					imageCaptions.add(listImages.get(i).getCaption());
				}
				return 0;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer exists)
		{
			if(exists==0)
			{
				// The header opens PictureGallery with all collected URLs and captions as parallel
				// arrays.
				imageView.setImageBitmap(bitmap);
                frameLayoutHeader.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						intent=new Intent().setClass(context,PictureGallery.class);
						intent.putExtra("urls",imageUrls.toArray(new String[imageUrls.size()]));
						intent.putExtra("captions",imageCaptions.toArray(new String[imageCaptions.size()]));
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}
				});
				// The uncropped_images resource switches the image to fit-center scaling with a
				// background.
				if(getResources().getBoolean(R.bool.uncropped_images))
				{
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setBackgroundResource(R.drawable.image_background);
				}
				frameLayoutLoadingImage.setVisibility(View.GONE);
			}
			else if(exists==1)
			{
				// A failed image hides the whole image frame.
				frameLayoutImage.setVisibility(View.GONE);
			}
		}
	}

    @Override
    public void onBackPressed()
    {
        // The flag is set after super returns, and running tasks see it at their next check.
        super.onBackPressed();
        backPressed=true;
    }
}
