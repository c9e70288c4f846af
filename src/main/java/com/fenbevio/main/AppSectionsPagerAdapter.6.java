package com.fenbevio.main;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.infowindow.InfoWindowAdapterCustom;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.regions.SummerRegionsListAdapter;
import com.fenbevio.regions.SummerRegionsListComparatorAz;
import com.fenbevio.regions.SummerRegionsListComparatorDistance;
import com.fenbevio.regions.SummerRegionsListItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {
	private static Context context;
	private static ViewPagerCustom viewPager;
	
	public static class FragmentSummerRegionsView extends Fragment implements FragmentInterface, DialogResult {
		private FrameLayout frameLayoutBorderLeft, frameLayoutBorderBottom, frameLayoutBorderRight;
		private FrameLayout frameLayoutFilterContainer, frameLayoutFilterBackground;
		private FrameLayout frameLayoutZoomIn, frameLayoutZoomOut, frameLayoutUserLocation;
		private ImageView imageViewZoomIn, imageViewZoomOut;
		private HashMap<String, SummerRegionsListItem> hashMapResorts = new HashMap<String, SummerRegionsListItem>();
		private HashMap<String, Integer> hashMapMarkerMapping;
		private List<SummerRegionsListItem> listFavoritesAz = new ArrayList<SummerRegionsListItem>();
		private List<SummerRegionsListItem> listFavoritesDistance = new ArrayList<SummerRegionsListItem>();
		private boolean currentFavorites = false, previousFavorites = false;
		private Resources resources;
		private SupportMapFragmentCustom supportMapFragmentCustom;
		private LinearLayout linearLayoutList;
		private ListView listView;
		private EditText editTextSearch;
		private TextView textViewFavorites;
		private InputMethodManager inputMethodManager;
		private Animation filterTranslateOut;
		private Animation filterAlphaOut;
		private String currentFilterText = "", previousFilterText = "";
		private boolean cancelDrawPinsTask = false, drawPinsTaskIsRunning = false;
		private boolean mapClickedForFirstTime = true;
		private DrawPinsTask drawPinsTask;
		private boolean zoomInActive, zoomOutActive;
		private MarkerOptions markerOptionsUserLocation;
		private SummerRegionsListAdapter adapterAz, adapterDistance;
		private SummerRegionsListAdapter adapterFavoritesAz, adapterFavoritesDistance;
		private View regionsView;
		private GoogleMap googleMap;
		private String regionId;
		private SharedPreferences sharedPreferences;
		private SharedPreferences.Editor editor;
		private Intent broadcastIntent;
		private Handler handler = new Handler();
		private String currentCategoryText = "", previousCategoryText = "";
		private CameraPosition cameraPosition = null;
		private int activeMarker = -1;
    	private boolean keyboardVisible = false;
    	protected String lastSearch = "";
    	private boolean activeElementVisible = false;
    	private boolean locked = true;
    	private boolean filterIn = false;
		
		private void setColor(int color) {
			frameLayoutBorderLeft.setBackgroundColor(color);
			frameLayoutBorderBottom.setBackgroundColor(color);
			frameLayoutBorderRight.setBackgroundColor(color);
		}
		
		@Override
		public void clearFocus() {
			editTextSearch.clearFocus();
			
			setColor(Color.parseColor("#505050"));
			
	        // CoverPicture is told that the keyboard was removed only when it was shown, which
	        // keeps the two in step.
	        if (keyboardVisible == true) {
				inputMethodManager.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
				keyboardVisible = false;
	        	((CoverPicture) context).removeKeyboard();
	        }
			
			// Leaving an emptied search box puts the last applied search back, so the text matches
			// the filter in use.
			if (lastSearch.length() > 0 && editTextSearch.getText().length() == 0) {
				editTextSearch.setText(lastSearch);
			}
		}
		
		private void performSearch() {
			currentFilterText = lastSearch;
			// The A-Z and distance lists filter on category plus search text, while the favorites
			// lists filter on search text alone.
			adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
			adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
			adapterFavoritesDistance.getFilter().filter(currentFilterText);
			adapterFavoritesAz.getFilter().filter(currentFilterText);
			// Setting the same adapter again makes the list rebuild its rows after the filter
			// results change.
			listView.setAdapter(listView.getAdapter());
			
			// Pins are redrawn only while the list is hidden, which means the map is showing.
			if (linearLayoutList.getVisibility() == View.GONE) {
				if (checkIfDataChanged() == true) {
					if (drawPinsTaskIsRunning == false) {
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					} else {
						cancelDrawPinsTask = true;
						// Spins on the calling thread until the running DrawPinsTask clears
						// cancelDrawPinsTask; a new task is started only after the old one has
						// stopped.
						while (cancelDrawPinsTask == true) {}
						drawPinsTask = new DrawPinsTask();
						drawPinsTask.execute();
					}
				}
			}
		}
		
		private void hideActiveElement() {
			frameLayoutFilterContainer.startAnimation(filterTranslateOut);
			frameLayoutFilterBackground.startAnimation(filterAlphaOut);
			
			filterIn = false;
		}
		
		private boolean checkIfDataChanged() {
			boolean dataChanged;
			
			// Data counts as unchanged only if filter text and category match case-insensitively,
			// favorites mode is the same, and this is not the first map display.
			if ((currentFilterText.compareToIgnoreCase(previousFilterText) == 0) && (mapClickedForFirstTime == false) && (currentCategoryText.compareToIgnoreCase(previousCategoryText) == 0) && (currentFavorites == previousFavorites)) {
				dataChanged = false;
			} else {
				dataChanged = true;
			}
			
			// The first call always reports a change so that pins are drawn once, even when
			// nothing has been filtered yet.
			if (mapClickedForFirstTime == true) {
				mapClickedForFirstTime = false;
			}
			
			// Previous values are updated only on a change, so the next call compares against the
			// last state that was actually drawn.
			if (dataChanged == true) {
				previousFilterText = currentFilterText;
				previousCategoryText = currentCategoryText;
				previousFavorites = currentFavorites;
			}
			
			return dataChanged;
		}
		
		private void setUpMap() {
			// googleMap stays null until the map fragment exists; all map listeners are attached
			// only when it is non-null.
			if (supportMapFragmentCustom != null) {
				googleMap = supportMapFragmentCustom.getMap();
			}
			
			markerOptionsUserLocation.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_location));
			
			frameLayoutZoomIn = (FrameLayout) regionsView.findViewById(R.id.frameLayoutZoomIn);
			imageViewZoomIn = (ImageView) regionsView.findViewById(R.id.ImageViewZoomIn);
			frameLayoutZoomOut = (FrameLayout) regionsView.findViewById(R.id.frameLayoutZoomOut);
			imageViewZoomOut = (ImageView) regionsView.findViewById(R.id.imageViewZoomOut);
			frameLayoutUserLocation = (FrameLayout) regionsView.findViewById(R.id.frameLayoutUserLocation);
			
			if (googleMap != null) {
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				googleMap.setInfoWindowAdapter(new InfoWindowAdapterCustom(context, true));
				
	            frameLayoutZoomIn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						googleMap.animateCamera(CameraUpdateFactory.zoomIn());
					}
				});
	            
	            
				frameLayoutZoomOut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						googleMap.animateCamera(CameraUpdateFactory.zoomOut());
					}
				});
				
				frameLayoutUserLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (markerOptionsUserLocation.getPosition() != null) {
							googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerOptionsUserLocation.getPosition()));
						}
					}
				});
				
		        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		            @Override
		            public void onCameraChange(CameraPosition cameraPosition) {
		                // Zoom buttons show as inactive at the map's zoom limits. The active flags
		                // stop the drawables being reset on every camera change.
		                if (googleMap.getCameraPosition().zoom >= googleMap.getMaxZoomLevel()) {
		                	frameLayoutZoomIn.setForeground(null);
		                	imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button_inactive);
		                	zoomInActive = false;
		                } else {
		                	if (zoomInActive == false) {
			                	frameLayoutZoomIn.setForeground(resources.getDrawable(R.drawable.foreground_button_selector));
			                	imageViewZoomIn.setBackgroundResource(R.drawable.background_map_button);
			                	zoomInActive = true;
		                	}
		                }
		                
		                if (googleMap.getCameraPosition().zoom <= googleMap.getMinZoomLevel()) {
		                	frameLayoutZoomOut.setForeground(null);
		                	imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button_inactive);
		                	zoomOutActive = false;
		                } else {
		                	if (zoomOutActive == false) {
			                	frameLayoutZoomOut.setForeground(resources.getDrawable(R.drawable.foreground_button_selector));
			                	imageViewZoomOut.setBackgroundResource(R.drawable.background_map_button);
			                	zoomOutActive = true;
		                	}
		                }
		            }
		        });
				
				googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						SummerRegionsListAdapter adapter;
						SummerRegionsListItem listItem;
						Intent intent;
						
						if (currentFavorites == true) {
							adapter = adapterFavoritesDistance;
						} else {
							adapter = adapterDistance;
						}
						
						// Marker ids map to positions in the distance-sorted adapter, so the
						// favorites or full adapter must be picked to match the pins currently
						// drawn.
						listItem = adapter.getItem(hashMapMarkerMapping.get(marker.getId()));
						
						intent = TypeManager.getInstance(context).getIntent(listItem.getType(), listItem.getUrl(), "", -1, -1, null);
						
						if (intent != null) {
							// Activities flagged with ignoreOnRestartForCount must notify
							// CoverPicture before they start.
							if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
								((CoverPicture) context).setIgnoreOnRestartForCount();
								startActivity(intent);
							} else {
								startActivity(intent);
							}
						}
					}
				});
				
				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Only mapped markers change activeMarker; other markers, such as the user
						// location pin, leave it as it is.
						if (hashMapMarkerMapping.containsKey(marker.getId())) {
							activeMarker = hashMapMarkerMapping.get(marker.getId());
						}
						// Returning false keeps the map's default behaviour of centering and
						// opening the info window.
						return false;
					}
				});
				
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						// Tapping the map itself clears the selection; -1 means no marker is
						// active.
						activeMarker = -1;
					}
				});
			}
		}
		
		@Override
		public void onBackPressed() {
			// The first back press only closes the open filter panel. Once the panel is closed, a
			// back press clears the search and resets the list.
			if (activeElementVisible == true) {
				hideActiveElement();
				activeElementVisible = false;
				// The active element stays registered with CoverPicture while a search is still
				// applied.
				if (lastSearch.length() == 0) {
					((CoverPicture) context).removeActiveElement();
				}
			} else {
				editTextSearch.setText("");
				lastSearch = editTextSearch.getText().toString();
				performSearch();
				((CoverPicture) context).removeActiveElement();
			}
		}

		@Override
		public void dialogResult(int requestCode, int position) {
			int i;
			String temp;
			
			// 2000 and 2001 are the add-favorite and remove-favorite dialogs; position 0 is the
			// confirming choice.
			if (requestCode == 2000) {
				if (position == 0) {
		            temp = sharedPreferences.getString("favoritesSummer", "");

		            // Favorites are kept as one string of ids, each preceded by ";". The contains
		            // check stops an id being added twice.
		            if (temp.contains(regionId) == false) {
		            	editor.putString("favoritesSummer", temp + ";" + regionId);
				    	editor.commit();

				    	// A region that is not in hashMapResorts is still saved to preferences but
				    	// does not appear in the in-memory favorites lists.
				    	if (hashMapResorts.containsKey(regionId)) {
					    	listFavoritesDistance.add(hashMapResorts.get(regionId));
					    	Collections.sort(listFavoritesDistance, SummerRegionsListComparatorDistance.getInstance());
							// Each favorites adapter is rebuilt after sorting and filtered again
							// with the current search text, so the new entry shows under the
							// active search.
							adapterFavoritesDistance = new SummerRegionsListAdapter(context, listFavoritesDistance);
							adapterFavoritesDistance.getFilter().filter(currentFilterText);
					    	listFavoritesAz.add(hashMapResorts.get(regionId));
					    	Collections.sort(listFavoritesAz, SummerRegionsListComparatorAz.getInstance());
							adapterFavoritesAz = new SummerRegionsListAdapter(context, listFavoritesAz);
							adapterFavoritesAz.getFilter().filter(currentFilterText);
				    	}
		            }
				}
			} else if (requestCode == 2001) {
				if (position == 0) {
		            temp = sharedPreferences.getString("favoritesSummer", "");
        			// replaceAll treats its argument as a regular expression, so the removed
        			// pattern is ";" followed by regionId read as a regex.
        			temp = temp.replaceAll(";" + regionId, "");
			    	editor.putString("favoritesSummer", temp);
			    	editor.commit();
			    	
		        	// Only the first matching entry is removed; setting i to the list size ends
		        	// the loop.
		        	for (i = 0; i < listFavoritesDistance.size(); i++) {
		        		if (listFavoritesDistance.get(i).getId().compareToIgnoreCase(regionId) == 0) {
		        			listFavoritesDistance.remove(i);
		        			adapterFavoritesDistance = new SummerRegionsListAdapter(context, listFavoritesDistance);
		        			adapterFavoritesDistance.getFilter().filter(currentFilterText);
		        			i = listFavoritesDistance.size();
		        		}
		        	}
		        	for (i = 0; i < listFavoritesAz.size(); i++) {
		        		if (listFavoritesAz.get(i).getId().compareToIgnoreCase(regionId) == 0) {
		        			listFavoritesAz.remove(i);
		        			adapterFavoritesAz = new SummerRegionsListAdapter(context, listFavoritesAz);
		        			adapterFavoritesAz.getFilter().filter(currentFilterText);
		        			i = listFavoritesAz.size();
		        		}
		        	}
		        	// The empty-favorites text is shown once the last favorite is gone.
		        	if (listFavoritesDistance.size() == 0) {
		        		textViewFavorites.setVisibility(View.VISIBLE);
		        	}
			    	
					Thread thread = new Thread() {
					    @Override
					    public void run() {
					    	// Waits off the UI thread until the A-Z favorites filter has finished,
					    	// then posts setAdapter back to the UI thread through handler.
					    	while(adapterFavoritesAz.isFinished() == false) {}
					    	handler.post(setAdapter);
				      	}
					};
					thread.start();
					
					// Other components are told that the favorites changed.
					context.sendBroadcast(broadcastIntent);
				}
			}
		}

		@Override
		public void mapIsVisible() {
			setUpMap();
			// The result is ignored here; the call runs to record the current filter state and
			// clear the first-display flag, and pins are redrawn unconditionally.
			checkIfDataChanged();
			
			if (drawPinsTaskIsRunning == false) {
				drawPinsTask = new DrawPinsTask();
				drawPinsTask.execute();
			} else {
				cancelDrawPinsTask = true;
				// Same wait as in performSearch: blocks until the running task acknowledges the
				// cancel, then starts a fresh task.
				while (cancelDrawPinsTask == true) {}
				drawPinsTask = new DrawPinsTask();
				drawPinsTask.execute();
			}
		}

		@Override
		public void showMap() {
			// Swiping the pager is turned off while the map is shown so that map drags do not
			// change pages.
			if (locked == false && viewPager.isSwipeable() == true && linearLayoutList.getVisibility() == View.GONE) {
				viewPager.setSwipeable(false);
			}
			// The map fragment is looked up by tag first so that one is never added twice.
			supportMapFragmentCustom = (SupportMapFragmentCustom) getChildFragmentManager().findFragmentByTag("mapFragmentTag");
			if (supportMapFragmentCustom == null) {
				supportMapFragmentCustom = SupportMapFragmentCustom.newInstance();
				supportMapFragmentCustom.setFragmentInterface((FragmentInterface) this);
				FragmentTransaction fragmentTransaction  = getChildFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.frameLayoutMap, supportMapFragmentCustom, "mapFragmentTag");
				fragmentTransaction.commit();
			}
		}

		@Override
		public void hideMap() {
			if (viewPager.isSwipeable() == false) {
				viewPager.setSwipeable(true);
			}
			supportMapFragmentCustom = (SupportMapFragmentCustom) getChildFragmentManager().findFragmentByTag("mapFragmentTag");
			if (supportMapFragmentCustom != null) {
				// The camera position is saved before the map fragment is removed. This assumes
				// googleMap is set whenever the fragment exists.
				cameraPosition = googleMap.getCameraPosition();
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.remove(supportMapFragmentCustom);
				fragmentTransaction.commit();
			}
		}
	}
}
