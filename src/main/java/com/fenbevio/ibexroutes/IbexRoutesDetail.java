/*
 * Shows one route's detail screen: a background task downloads a JSON description from the URL
 * passed in the starting intent, falling back to a cached copy, and parses it into fields, after
 * which the UI thread fills in the header image, statistics, map track and a list of action
 * buttons. generateContent turns the JSON into formatted strings, a button list and an optional
 * polyline with bounds, and createView only reads those fields, so it must run after parsing has
 * succeeded. A second background task downloads and downsamples the header image. One button type
 * toggles the route in a favorites store kept in shared preferences as three parallel
 * separator-joined strings, while the other buttons open screens through TypeManager.
 */
package com.fenbevio.ibexroutes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;
import com.fenbevio.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.manager.UnitsManager;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.statistics.ActivityStatistics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Most fields are filled once by generateContent in the background and read afterwards on the UI
 * thread by createView and the click listeners.
 */
public class IbexRoutesDetail extends ActivityStatistics {
	private FrameLayout frameLayoutLoading, frameLayoutHeader, frameLayoutImage, frameLayoutLoadingImage, frameLayoutMap;
	private TextView textViewTitle, textViewSubtitle, textViewLength, textViewDuration, textViewAltitudeUp, textViewAltitudeDown, textViewDifficulty, textViewAltitudeMin, textViewAltitudeMax, textViewTeaser;
	private ImageView imageViewExpand, imageView;
	private LinearLayout linearLayoutElements, linearLayoutLength, linearLayoutDuration, linearLayoutAltitudeUp, linearLayoutAltitudeDown, linearLayoutDifficulty, linearLayoutAltitudeMinMax;
	private View layoutToast;
	private LayoutInflater layoutInflater;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private Intent intent;
	private LoadJsonTask loadJsonTask;
	private LoadImageTask loadImageTask;
	private GoogleMap googleMap;
	private Bitmap bitmap;
	private UnitsManager unitsManager;

	private Context context;

	private String url;
	private String data;
	/**
	 * Set by onBackPressed; LoadJsonTask checks it after parsing and returns -1 so that
	 * onPostExecute skips building the view.
	 */
	private boolean backPressed = false;
	/**
	 * Next view id for a button; ids start at 0 and rise by one per button in list order, so a
	 * clicked view's id is also its index in listElements.
	 */
	private int elementId = 0;
	private String title = "", subtitle = "";
	/**
	 * Buttons parsed from "buttonElements" in JSON order; createView builds one view per entry.
	 */
	private List<Element> listElements = new ArrayList<Element>();
	private String headerImage = "";
	/**
	 * Gallery URLs from "photos"; stays null when the key is absent, which hides the expand icon
	 * and disables the header click.
	 */
	private String[] photos = null;
	/**
	 * Each stays empty when its key is missing, and createView only shows a row whose string is
	 * non-empty.
	 */
	private String length = "", duration = "", altitudeUp = "", altitudeDown = "", difficulty = "", altitudeMin = "", altitudeMax = "", teaser = "";
	/**
	 * -1 means no color was given, so the difficulty text keeps its layout color.
	 */
	private int difficultyColor = -1;
	/**
	 * Joins the parallel favorites strings. String.split treats it as a regex, but it holds no
	 * metacharacters, so it splits on the literal four-character sequence.
	 */
	private String separator = ";,:#";
	/**
	 * One decimal place, e.g. 12.345 becomes "12.3", with DecimalFormat's default half-even
	 * rounding.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/**
	 * Bounds and track of the last LineString parsed; polylineOptions stays null when no
	 * LineString exists, and createView uses that to skip the map work.
	 */
	private LatLngBounds latLngBounds;
	private PolylineOptions polylineOptions = null;

	//==============================================================================================
    // LIFECYCLE METHODS
    //==============================================================================================

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ibex_routes_detail);
		initializeActionBar(true, false);

		context = this;

		// Download, view lookup and parsing all happen in LoadJsonTask; createView runs only when
		// it reports success.
		loadJsonTask = new LoadJsonTask();
		loadJsonTask.execute();
	}

    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================

	private void findViewsByID() {
		// Called from LoadJsonTask before generateContent, so these references are set by the time
		// createView and the click listeners use them.
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewSubtitle = (TextView) findViewById(R.id.textViewSubtitle);
		frameLayoutImage = (FrameLayout) findViewById(R.id.frameLayoutImage);
		frameLayoutLoadingImage = (FrameLayout) findViewById(R.id.frameLayoutLoadingImage);
		imageView = (ImageView) findViewById(R.id.imageView);
		linearLayoutElements = (LinearLayout) findViewById(R.id.linearLayoutElements);
		// The custom toast layout is inflated once; showToast reuses this same view for every
		// toast and changes only its text.
		layoutToast = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
		frameLayoutHeader = (FrameLayout) findViewById(R.id.frameLayoutHeader);
		imageViewExpand = (ImageView) findViewById(R.id.imageViewExpand);
		linearLayoutLength = (LinearLayout) findViewById(R.id.linearLayoutLength);
		textViewLength = (TextView) findViewById(R.id.textViewLength);
		linearLayoutDuration = (LinearLayout) findViewById(R.id.linearLayoutDuration);
		textViewDuration = (TextView) findViewById(R.id.textViewDuration);
		linearLayoutAltitudeUp = (LinearLayout) findViewById(R.id.linearLayoutAltitudeUp);
		textViewAltitudeUp = (TextView) findViewById(R.id.textViewAltitudeUp);
		linearLayoutAltitudeDown = (LinearLayout) findViewById(R.id.linearLayoutAltitudeDown);
		textViewAltitudeDown = (TextView) findViewById(R.id.textViewAltitudeDown);
		linearLayoutDifficulty = (LinearLayout) findViewById(R.id.linearLayoutDifficulty);
		textViewDifficulty = (TextView) findViewById(R.id.textViewDifficulty);
		frameLayoutMap = (FrameLayout) findViewById(R.id.frameLayoutMap);
		textViewAltitudeMin = (TextView) findViewById(R.id.textViewAltitudeMin);
		textViewAltitudeMax = (TextView) findViewById(R.id.textViewAltitudeMax);
		linearLayoutAltitudeMinMax = (LinearLayout) findViewById(R.id.linearLayoutAltitudeMinMax);
		textViewTeaser = (TextView) findViewById(R.id.textViewTeaser);

		layoutInflater = getLayoutInflater();
		// Favorites store: keys "urls", "titles" and "types" hold parallel lists joined by
		// separator, and index i in each belongs to the same favorite.
		sharedPreferences = getSharedPreferences("favorites", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	/**
	 * Returns true on success and false when the top-level value is not a JSON object, when a
	 * required JSON value is missing or of the wrong type, or when Color.parseColor rejects the
	 * color string; fields set before a failure keep their values.
	 */
	private boolean generateContent() {
		try {
			// The first tokenizer only checks the type; the second one below reads the same text
			// again for the cast.
			if (new JSONTokener(data).nextValue() instanceof JSONObject) {
				unitsManager = UnitsManager.getInstance(getApplicationContext());

				JSONObject temp = (JSONObject) new JSONTokener(data).nextValue();
				if (temp.has("headerImage")) {
					headerImage = temp.getString("headerImage");
				}
				if (temp.has("photos")) {
					JSONArray tempArray = temp.getJSONArray("photos");
					photos = new String[tempArray.length()];
					for (int i = 0; i < tempArray.length(); i++) {
						photos[i] = tempArray.getJSONObject(i).getString("url");
					}
				}
				if (temp.has("title")) {
					title = temp.getString("title");
				}
				if (temp.has("subtitle")) {
					subtitle = temp.getString("subtitle");
				}
				if (temp.has("length")) {
					// The integer is divided by 1000 before UnitsManager converts it, then
					// formatted with one decimal and a unit label; e.g. 12345 gives 12.345 before
					// conversion.
					length = decimalFormat.format(unitsManager.getDistance((float) temp.getInt("length") / 1000)) + " " + unitsManager.getKilometerMile();
				}
				if (temp.has("duration")) {
					// Splits the value by 60 and pads the remainder to two digits: 125 gives 2 and
					// 5, so "2:05 h"; 130 gives 2 and 10, so "2:10 h".
					if (temp.getInt("duration") % 60 > 9) {
						duration = temp.getInt("duration") / 60 + ":" + temp.getInt("duration") % 60 + " h";
					}else {
						duration = temp.getInt("duration") / 60 + ":0" + temp.getInt("duration") % 60 + " h";
					}
				}
				if (temp.has("altitudeUp")) {
					altitudeUp = unitsManager.getAltitude(temp.getInt("altitudeUp")) + " " + unitsManager.getMeterFoot();
				}
				if (temp.has("altitudeDown")) {
					altitudeDown = unitsManager.getAltitude(temp.getInt("altitudeDown")) + " " + unitsManager.getMeterFoot();
				}
				if (temp.has("difficulty")) {
					difficulty = temp.getString("difficulty");
				}
				if (temp.has("altitudeMin")) {
					altitudeMin = unitsManager.getAltitude(temp.getInt("altitudeMin")) + " " + unitsManager.getMeterFoot();
				}
				if (temp.has("altitudeMax")) {
					altitudeMax = unitsManager.getAltitude(temp.getInt("altitudeMax")) + " " + unitsManager.getMeterFoot();
				}
				if (temp.has("teaser")) {
					teaser = temp.getString("teaser");
				}
				if (temp.has("difficultyColor")) {
					// Color.parseColor throws IllegalArgumentException for an unparsable string,
					// which is caught below so the whole parse returns false.
					difficultyColor = Color.parseColor(temp.getString("difficultyColor"));
				}
				if (temp.has("buttonElements")) {
					JSONArray tempArray = temp.getJSONArray("buttonElements");
					for (int i = 0; i < tempArray.length(); i++) {
						String elementTitle = "", type = "", elementUrl = "", favoriteType = "", favoriteTitle = "";
						// -1 marks a missing icon; an icon name with no matching drawable gives 0
						// from getIdentifier.
						int icon = -1;
						JSONObject tempElement = tempArray.getJSONObject(i);
						if (tempElement.has("title")) {
							elementTitle = tempElement.getString("title");
						}
						if (tempElement.has("icon")) {
							// Only the part before the first dot is used as the drawable name, so
							// "hiking.png" looks up "hiking".
							icon = getResources().getIdentifier(tempElement.getString("icon").split("\\.")[0], "drawable", getPackageName());
						}
						if (tempElement.has("type")) {
							type = tempElement.getString("type");
						}
						// The link falls back to "content" when "url" is absent; the result is the
						// Element's URL, used both for navigation and as the favorites key.
						if (tempElement.has("url")) {
							elementUrl = tempElement.getString("url");
						}else if (tempElement.has("content")) {
							elementUrl = tempElement.getString("content");
						}
						if (tempElement.has("favoriteType")) {
							favoriteType = tempElement.getString("favoriteType");
						}
						if (tempElement.has("favoriteTitle")) {
							favoriteTitle = tempElement.getString("favoriteTitle");
						}

						listElements.add(new Element(elementTitle, icon, type, elementUrl, favoriteType, favoriteTitle));
					}
				}
				if (temp.has("geoJson")) {
					// Each feature's geometry is checked; only LineString geometries are drawn,
					// and a later LineString replaces the polyline and bounds of an earlier one.
					JSONArray jsonArray = temp.getJSONObject("geoJson").getJSONArray("features");
					for (int i = 0; i < jsonArray.length(); i++) {
						// temp is reused for the geometry because the root object is no longer
						// read after this point.
						temp = jsonArray.getJSONObject(i).getJSONObject("geometry");
						if (temp.getString("type").compareToIgnoreCase("LineString") == 0) {
							polylineOptions = new PolylineOptions();
							// 3 dp converted to pixels; at density 2 the width is 6.5 px.
							polylineOptions.width(3 * context.getResources().getDisplayMetrics().density + 0.5f);
							polylineOptions.color(getResources().getColor(R.color.kml_overlay));
							polylineOptions.geodesic(true);
							JSONArray coordinates = temp.getJSONArray("coordinates");
							// GeoJSON positions are [longitude, latitude], hence index 1 for
							// latitude and 0 for longitude. The first point seeds both the minimum
							// and maximum values.
							JSONArray point = coordinates.getJSONArray(0);
							double maxLat = point.getDouble(1), minLat = point.getDouble(1), maxLong = point.getDouble(0), minLong = point.getDouble(0);
							polylineOptions.add(new LatLng(maxLat, maxLong));
							for (int j = 1; j < coordinates.length(); j++) {
								point = coordinates.getJSONArray(j);
								polylineOptions.add(new LatLng(point.getDouble(1), point.getDouble(0)));
								// else-if is enough because min never exceeds max; e.g. latitudes
								// 46.1, 46.4, 45.9 end with min 45.9 and max 46.4.
								if (point.getDouble(1) > maxLat) {
									maxLat = point.getDouble(1);
								}else if (point.getDouble(1) < minLat) {
									minLat = point.getDouble(1);
								}
								if (point.getDouble(0) > maxLong) {
									maxLong = point.getDouble(0);
								}else if (point.getDouble(0) < minLong) {
									minLong = point.getDouble(0);
								}
							}
							// Southwest corner from the minimums and northeast from the maximums,
							// the order LatLngBounds expects.
							latLngBounds = new LatLngBounds(new LatLng(minLat, minLong), new LatLng(maxLat, maxLong));
						}
					}
				}
			}else {
				// A top-level value that is not an object, such as an array, counts as failure.
				return false;
			}
		}catch (JSONException e) {
			e.printStackTrace();
			return false;
		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private void createView() {
		// When the fragment or its map is missing, all map setup below is skipped.
		if (getSupportFragmentManager().findFragmentById(R.id.map) != null) {
			googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		}
		if (googleMap != null) {
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			if (polylineOptions != null) {
				googleMap.addPolyline(polylineOptions);
				// The camera fits the track bounds with 24 dp padding, e.g. (int)(24 * 2 + 0.5) =
				// 48 px at density 2.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) ((24 * context.getResources().getDisplayMetrics().density + 0.5f))));
			}
		}
		if (headerImage.length() != 0) {
			// Header height keeps a 640:260 ratio to screen width; a 1080 px wide screen gives
			// (1080 / 640) * 260 = 438.75, truncated to 438 px. The loading overlay gets the same
			// params so both fill the same box.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) ((getWindowManager().getDefaultDisplay().getWidth() / 640f) * 260));
			imageView.setLayoutParams(params);
			frameLayoutLoadingImage.setLayoutParams(params);
			loadImageTask = new LoadImageTask();
			// On failure LoadImageTask hides frameLayoutImage, the same result as the empty-URL
			// branch.
			loadImageTask.execute();
		}else {
			frameLayoutImage.setVisibility(View.GONE);
		}
		if (title.length() != 0) {
			textViewTitle.setText(title);
			textViewTitle.setVisibility(View.VISIBLE);
		}
		if (subtitle.length() != 0) {
			textViewSubtitle.setText(subtitle);
			textViewSubtitle.setVisibility(View.VISIBLE);
		}
		if (length.length() != 0) {
			textViewLength.setText(length);
			linearLayoutLength.setVisibility(View.VISIBLE);
		}
		if (duration.length() != 0) {
			textViewDuration.setText(duration);
			linearLayoutDuration.setVisibility(View.VISIBLE);
		}
		if (altitudeUp.length() != 0) {
			textViewAltitudeUp.setText(altitudeUp);
			linearLayoutAltitudeUp.setVisibility(View.VISIBLE);
		}
		if (altitudeDown.length() != 0) {
			textViewAltitudeDown.setText(altitudeDown);
			linearLayoutAltitudeDown.setVisibility(View.VISIBLE);
		}
		if (difficulty.length() != 0) {
			textViewDifficulty.setText(difficulty);
			if (difficultyColor != -1) {
				textViewDifficulty.setTextColor(difficultyColor);
			}
			linearLayoutDifficulty.setVisibility(View.VISIBLE);
		}
		// The min/max row is shown only when both values are present.
		if (altitudeMin.length() != 0 && altitudeMax.length() != 0) {
			textViewAltitudeMin.setText(altitudeMin);
			textViewAltitudeMax.setText(altitudeMax);
			linearLayoutAltitudeMinMax.setVisibility(View.VISIBLE);
		}
		if (teaser.length() != 0) {
			textViewTeaser.setText(teaser);
			textViewTeaser.setVisibility(View.VISIBLE);
		}
		if (listElements.size() != 0) {
			for (int i = 0; i < listElements.size(); i++) {
				// Each button is inflated separately; the id set below ties it back to
				// listElements.
				FrameLayout frameLayoutElement = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_element, null);
				final Element element = listElements.get(i);
				TextView textView = (TextView) frameLayoutElement.findViewById(R.id.textViewTitle);
				// For the favorite toggle, label and background reflect whether this element's URL
				// is already stored.
				if (element.getType().compareToIgnoreCase("toggleDetailFavorite") != 0) {
					textView.setText(element.getTitle());
				}else {
					String urls = sharedPreferences.getString("urls", null);
					if (urls != null) {
						// Entries are matched whole, ignoring case, as in the removal loop below.
						if (hasFavoriteUrl(urls, element.getUrl())) {
							textView.setText(getResources().getString(R.string.remove_from_favorites_));
							frameLayoutElement.findViewById(R.id.linearLayoutPictoMain).setBackgroundResource(R.drawable.pictos_regions_detail_background_favorites);
						}else {
							textView.setText(getResources().getString(R.string.add_to_favorites_));
						}
					}else {
						textView.setText(getResources().getString(R.string.add_to_favorites_));
					}
				}
				ImageView imageView = (ImageView) frameLayoutElement.findViewById(R.id.imageViewPicto);
				imageView.setImageResource(element.getIcon());
				// Because elementId starts at 0 and rises once per button, the view id equals i,
				// which the click handler uses as an index into listElements.
				frameLayoutElement.setId(elementId);
				elementId++;
				linearLayoutElements.addView(frameLayoutElement);
				frameLayoutElement.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (element.getType().compareToIgnoreCase("toggleDetailFavorite") != 0) {
							// The entry looked up through the view id is the same one captured as
							// element, because of the id scheme above.
							intent = TypeManager.getInstance(context).getIntent(listElements.get(view.getId()).getType(), listElements.get(view.getId()).getUrl(), title, -1, -1, null);
							if (intent != null) {
								// When the built intent carries the "ignoreOnRestartForCount"
								// extra set to true, setIgnoreOnRestartForCount from
								// ActivityStatistics is called before starting it.
								if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
									setIgnoreOnRestartForCount();
									startActivity(intent);
								}else {
									startActivity(intent);
								}
							}
						}else {
							String urls = sharedPreferences.getString("urls", null);
							if (urls != null) {
								String titles = sharedPreferences.getString("titles", null);
								String types = sharedPreferences.getString("types", null);
								// Removal rebuilds all three lists without the matched index so
								// they stay aligned. Example: urls "a;,:#b" with "b" removed gives
								// deleteId 1 and urls "a", and the second title and type are
								// dropped too.
								if (hasFavoriteUrl(urls, element.getUrl())) {
									String[] array = urls.split(separator);
									// A single stored favorite that matches is the one being
									// removed, so the other branch deletes all three keys instead
									// of rebuilding empty strings.
									if (array.length != 1) {
										int deleteId = 0;
										StringBuilder stringBuilderUrls = new StringBuilder();
										for (int i = 0; i < array.length; i++) {
											if (array[i].compareToIgnoreCase(element.getUrl()) != 0) {
												stringBuilderUrls.append(array[i] + separator);
											}else {
												// If several entries match, the last matching index
												// is the one whose title and type are dropped.
												deleteId = i;
											}
										}
										// Every kept entry was appended with a trailing separator,
										// so the last separator.length() characters are cut off.
										urls = stringBuilderUrls.substring(0, stringBuilderUrls.length() - separator.length());
										array = titles.split(separator);
										String[] arrayTypes = types.split(separator);
										StringBuilder stringBuilderTitles = new StringBuilder();
										StringBuilder stringBuilderTypes = new StringBuilder();
										for (int i = 0; i < array.length; i++) {
											if (i != deleteId) {
												stringBuilderTitles.append(array[i] + separator);
												stringBuilderTypes.append(arrayTypes[i] + separator);
											}
										}
										titles = stringBuilderTitles.substring(0, stringBuilderTitles.length() - separator.length());
										types = stringBuilderTypes.substring(0, stringBuilderTypes.length() - separator.length());
										editor.putString("titles", titles);
										editor.putString("types", types);
										editor.putString("urls", urls);
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										((TextView) view.findViewById(R.id.textViewTitle)).setText(getResources().getString(R.string.add_to_favorites_));
										view.findViewById(R.id.linearLayoutPictoMain).setBackgroundResource(R.drawable.pictos_regions_detail_background);
									}else {
										editor.remove("titles");
										editor.remove("types");
										editor.remove("urls");
										editor.commit();
										showToast(getResources().getString(R.string.removed_from_favorites));
										((TextView) view.findViewById(R.id.textViewTitle)).setText(getResources().getString(R.string.add_to_favorites_));
										view.findViewById(R.id.linearLayoutPictoMain).setBackgroundResource(R.drawable.pictos_regions_detail_background);
									}
								}else {
									// Adding appends to the end of each list, keeping the three
									// indexes aligned.
									titles += separator + element.getFavoriteTitle();
									types += separator + element.getFavoriteType();
									urls += separator + element.getUrl();
									editor.putString("titles", titles);
									editor.putString("types", types);
									editor.putString("urls", urls);
									editor.commit();
									showToast(getResources().getString(R.string.added_to_favorites));
									((TextView) view.findViewById(R.id.textViewTitle)).setText(getResources().getString(R.string.remove_from_favorites_));
									view.findViewById(R.id.linearLayoutPictoMain).setBackgroundResource(R.drawable.pictos_regions_detail_background_favorites);
								}
							}else {
								// No stored URLs yet, so each key is written with just this
								// element's value and no separator.
								editor.putString("titles", element.getFavoriteTitle());
								editor.putString("types", element.getFavoriteType());
								editor.putString("urls", element.getUrl());
								editor.commit();
								showToast(getResources().getString(R.string.added_to_favorites));
								((TextView) view.findViewById(R.id.textViewTitle)).setText(getResources().getString(R.string.remove_from_favorites_));
								view.findViewById(R.id.linearLayoutPictoMain).setBackgroundResource(R.drawable.pictos_regions_detail_background_favorites);
							}
						}
					}
				});
			}
			// Tapping the map opens the full map screen with the same JSON URL; the listener is
			// set only when a track was parsed.
			if (polylineOptions != null) {
				frameLayoutMap.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						intent = new Intent().setClass(context, IbexMapKml.class);
						intent.putExtra("url", url);
						setIgnoreOnRestartForCount();
						startActivity(intent);
					}
				});
			}
			linearLayoutElements.setVisibility(View.VISIBLE);
		}
		// Hides the loading overlay once all sections are filled in.
		frameLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * Whole entries are compared ignoring case, so a URL that is only part of a stored one does
	 * not match.
	 */
	private boolean hasFavoriteUrl(String urls, String url) {
		for (String entry : urls.split(separator)) {
			if (entry.compareToIgnoreCase(url) == 0) {
				return true;
			}
		}
		return false;
	}

	private void showToast(String text) {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(text);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layoutToast);
		toast.show();
	}

	public void onBackPressed() {
		// LoadJsonTask reads this flag after parsing; if it is set before that check, the view is
		// not built.
		super.onBackPressed();
		backPressed = true;
	}

    //==============================================================================================
    // CLASSES
    //==============================================================================================

	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Returns 0 with bitmap set when the header image decodes, or 1 when the download or both
		 * decode attempts fail.
		 */
		protected Integer doInBackground(Void... params) {
			byte[] byteArray = HttpManager.getInstance(context).httpGetByteArray(headerImage);
			if (byteArray == null) {
				return 1;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the image dimensions, so no pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
			int inSampleSize = 1;
			// Sample size is a power of two from the ratio of view width to the larger image side:
			// a 2880 px image into a 720 px view gives log(0.25) / log(0.5) = 2, so 4. Images that
			// fit keep 1.
			if (options.outHeight > imageView.getWidth() || options.outWidth > imageView.getWidth()) {
				inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(imageView.getWidth() / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5d)));
			}
			// Fresh options so inJustDecodeBounds is off for the real decode.
			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
			if (bitmap == null) {
				// retry with an extra trailing 0xD9 byte appended to the data
				byte[] temp = new byte[byteArray.length + 1];
				byte[] eof = new byte[] { (byte) 0xD9 };
				System.arraycopy(byteArray, 0, temp, 0, byteArray.length);
				System.arraycopy(eof, 0, temp, temp.length - 1, eof.length);
				// The same two-pass sizing as above, applied to the extended array.
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
				inSampleSize = 1;
				if (options.outHeight > imageView.getWidth() || options.outWidth > imageView.getWidth()) {
					inSampleSize = (int) Math.pow(2, (int) Math.round(Math.log(imageView.getWidth() / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5d)));
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
				if (bitmap == null) {
					return 1;
				}
			}
			return 0;
		}

		/**
		 * On the UI thread; result 1 hides the whole image area.
		 */
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				imageView.setImageBitmap(bitmap);
				if (photos != null) {
					frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							intent = new Intent().setClass(context, PictureGallery.class);
							intent.putExtra("urls", photos);
							// An array of nulls, one caption slot per photo URL.
							intent.putExtra("captions", new String[photos.length]);
							setIgnoreOnRestartForCount();
							startActivity(intent);
						}
					});
				}else {
					frameLayoutHeader.setClickable(false);
					imageViewExpand.setVisibility(View.GONE);
				}
				// When the uncropped_images resource is true, the image is scaled to fit inside
				// the view over a background drawable.
				if (getResources().getBoolean(R.bool.uncropped_images)) {
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageView.setBackgroundResource(R.drawable.image_background);
				}
				frameLayoutLoadingImage.setVisibility(View.GONE);
			}else if (result == 1) {
				frameLayoutImage.setVisibility(View.GONE);
			}
		}
	}

	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
		protected Integer doInBackground(Void... params) {
			// The route's JSON URL comes from the "url" extra of the starting intent.
			url = getIntent().getExtras().getString("url");
			// A successful download is cached under the URL; when it returns null the cached copy
			// is used instead, and the task fails only if both are missing.
			data = HttpManager.getInstance(context).httpGet(url);
			if (data != null) {
				CacheManager.getInstance(context).save(url, data);
				findViewsByID();
				if (generateContent() == false) {
					return 1;
				}
			}else {
				data = CacheManager.getInstance(getApplicationContext()).retrieve(url);
				if (data == null) {
					return 1;
				}
				findViewsByID();
				if (generateContent() == false) {
					return 1;
				}
			}
			// -1 tells onPostExecute to do nothing, since neither the view nor the error message
			// is wanted after back was pressed.
			if (backPressed) {
				return -1;
			}
			return 0;
		}

		/**
		 * 0 builds the screen and 1 swaps the loading indicator for the message layout; -1 matches
		 * neither branch.
		 */
		protected void onPostExecute(Integer result) {
			if (result == 0) {
				createView();
			}else if (result == 1) {
				LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
