package com.fenbevio.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.filterlist.FilterListAdapter;
import com.fenbevio.filterlist.FilterListItem;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.regions.WinterRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListItem;
import java.util.ArrayList;
import java.util.List;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter{

	/**
	 * Held statically so the nested fragment can reach the hosting activity, which is cast to
	 * CoverPicture and Activity.
	 */
	private static Context context;
	private static ViewPagerCustom viewPager;

	/**
	 * Region list and map page. Per-list adapters exist in pairs, all regions and favorites,
	 * chosen by activeButton and currentFavorites.
	 */
	public static class FragmentWinterRegionsView extends Fragment implements FragmentInterface, DialogResult{
		
		private View regionsView;
		private FrameLayout frameLayoutLoadingMap, frameLayoutDelete, frameLayoutLock, frameLayoutBorderLeft, frameLayoutBorderBottom, frameLayoutBorderRight, frameLayoutLockOverlay, frameLayoutFilterContainer, frameLayoutFilterBackground, frameLayoutFilter;
		private LinearLayout linearLayoutList, linearLayoutFilter, linearLayoutButtons1, linearLayoutButtons2;
		private ListView listView, listViewFilter;
		private TextView textViewFavorites;
		private ImageView imageViewLock, imageViewFilter1, imageViewFilter2;
		private EditText editTextSearch;
		private WinterRegionsListAdapter adapterLifts, adapterSnow, adapterNewSnow, adapterSnowForecast, adapterWeather, adapterDistance, adapterAz, adapterFavoritesLifts, adapterFavoritesSnow, adapterFavoritesNewSnow, adapterFavoritesSnowForecast, adapterFavoritesWeather, adapterFavoritesDistance, adapterFavoritesAz;
		private FilterListAdapter adapterFilter;
		private FilterListItem filterListItemListMapActive, filterListItemFilterFavoritesActive;
		private SupportMapFragmentCustom supportMapFragmentCustom;
		private List<WinterRegionsListItem> listFavoritesDistance = new ArrayList<WinterRegionsListItem>();
		private List<FilterListItem> listFilterItems = new ArrayList<FilterListItem>();
		private int activeButton = 6; //Distance
		private boolean xmlLoadedSuccessful, currentFavorites = false, cancelDrawPinsTask = false, drawPinsTaskIsRunning = false, keyboardVisible = false, activeElementVisible = false, locked = true, filterIn = false;
		private Animation filterTranslateIn, filterTranslateOut, filterAlphaIn, filterAlphaOut;
		private DialogCustom dialogCustom;
		private LayoutInflater layoutInflater;
		private LinearLayout.LayoutParams layoutParamsButton;
		private DrawPinsTask drawPinsTask;
		/**
		 * An empty currentFilterText means no text filter, so only the category part is applied.
		 */
		private String currentFilterText = "", regionId; //default to no filter*
		private String currentCategoryText = "";
		protected String lastSearch = "";
		private Resources resources;
		private InputMethodManager inputMethodManager;
		private TextWatcher textWatcher;

		/**
		 * Wires the list, search bar, bottom-bar buttons and filter drop-down, then selects the
		 * distance list as the default view.
		 */
		private void createView(){
			
			// When the XML data did not load, none of the views or listeners are set up and only
			// the message is shown, so the other handlers must not be reached in that case.
			if (xmlLoadedSuccessful){
				frameLayoutLoadingMap = (FrameLayout)regionsView.findViewById(R.id.frameLayoutLoadingMap);
				linearLayoutList = (LinearLayout)regionsView.findViewById(R.id.linearLayoutList);
				textViewFavorites = (TextView)regionsView.findViewById(R.id.textViewFavorites);
				listView = (ListView)regionsView.findViewById(R.id.listView);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						WinterRegionsListItem winterRegionsListItem = (WinterRegionsListItem)parent.getItemAtPosition(position);
	                    // Only the item's type and URL are passed; the -1 values and null are
	                    // passed as they stand for every item.
	                    Intent intent = TypeManager.getInstance(context).getIntent(winterRegionsListItem.getType(), winterRegionsListItem.getUrl(), "", -1, -1, null);
	                    ((CoverPicture)context).setIgnoreOnRestartForCount();
	                    // The activity is told to ignore its next restart count before the new
	                    // activity is launched, since launching will bring it through onRestart on
	                    // return.
	                    startActivity(intent);
					}
				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
						// A long press on any favorites adapter offers removal (dialog id 2001);
						// on any other list it offers adding (id 2000). regionId is stored first
						// so the dialog result knows which region to act on.
						if (listView.getAdapter().equals(adapterFavoritesDistance) || listView.getAdapter().equals(adapterFavoritesAz) || listView.getAdapter().equals(adapterFavoritesLifts) || listView.getAdapter().equals(adapterFavoritesSnow) || listView.getAdapter().equals(adapterFavoritesNewSnow) || listView.getAdapter().equals(adapterFavoritesSnowForecast) || listView.getAdapter().equals(adapterFavoritesWeather)){
							// regionId is read at press time because the list may be refiltered
							// before the dialog answers.
							regionId = ((WinterRegionsListItem)parent.getItemAtPosition(position)).getId();
							dialogCustom = new DialogCustom(context, R.style.dialog, 2001, FragmentWinterRegionsView.this, null, resources.getString(R.string.remove_from_favorites), null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
							dialogCustom.show();
						}else{
							regionId = ((WinterRegionsListItem)parent.getItemAtPosition(position)).getId();
							dialogCustom = new DialogCustom(context, R.style.dialog, 2000, FragmentWinterRegionsView.this, null, resources.getString(R.string.add_to_favorites), null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
							dialogCustom.show();
						}
						
						return true;
					}
				});
				editTextSearch = (EditText)regionsView.findViewById(R.id.editTextSearch);
				frameLayoutBorderLeft = (FrameLayout)regionsView.findViewById(R.id.frameLayoutBorderLeft);
				frameLayoutBorderBottom = (FrameLayout)regionsView.findViewById(R.id.frameLayoutBorderBottom);
				frameLayoutBorderRight = (FrameLayout)regionsView.findViewById(R.id.frameLayoutBorderRight);
				frameLayoutDelete = (FrameLayout)regionsView.findViewById(R.id.frameLayoutDelete);
				((EditTextSearchBar)editTextSearch).setFragment(this);
				inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				
				editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener(){
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
						if (actionId == EditorInfo.IME_ACTION_SEARCH){
							// An empty search is consumed (returns true) so no search runs and the
							// keyboard action does nothing.
							if (editTextSearch.length() == 0)
								return true;
							// A search runs only when the text differs from the last one, ignoring
							// case, so repeating a search does not reload results.
							if (editTextSearch.getText().toString().compareToIgnoreCase(lastSearch) != 0){
								// Focus is cleared before lastSearch is updated and the search
								// performed.
								clearFocus();
								lastSearch = editTextSearch.getText().toString();
								performSearch();
							}
						}
						return false;
					}
				});
				editTextSearch.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v){
						// keyboardVisible keeps showSoftInput and addKeyboard from being called
						// again while the keyboard is already up; the same block is repeated in
						// the focus and delete handlers.
						if (keyboardVisible == false){
							editTextSearch.setFocusable(true);
							editTextSearch.setFocusableInTouchMode(true);
							editTextSearch.requestFocus();
							setColor(resources.getColor(R.color.active));
							inputMethodManager.showSoftInput(editTextSearch, 0);
							keyboardVisible = true;
							((CoverPicture)context).addKeyboard(FragmentWinterRegionsView.this);
						}
					}
				});
				editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener(){
					
					@Override
					public void onFocusChange(View v, boolean hasFocus){
						if (hasFocus){
							// Gaining focus closes any open active element, such as the filter
							// drop-down, before the keyboard is shown.
							if (activeElementVisible){
								hideActiveElement();
								activeElementVisible = false;
							}
							if (keyboardVisible == false){
								editTextSearch.setFocusable(true);
								editTextSearch.setFocusableInTouchMode(true);
								editTextSearch.requestFocus();
								setColor(resources.getColor(R.color.active));
								inputMethodManager.showSoftInput(editTextSearch, 0);
								keyboardVisible = true;
								((CoverPicture)context).addKeyboard(FragmentWinterRegionsView.this);
							}
						}
					}
				});
				textWatcher = new TextWatcher(){

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after){}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count){
						// The delete button appears only on the change from empty to one character
						// and hides only on the change back to empty, so typing further characters
						// does not re-register the active element.
						if (s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE){
							frameLayoutDelete.setVisibility(View.VISIBLE);
							((CoverPicture)context).addActiveElement(FragmentWinterRegionsView.this);
						}else if(s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE){
							frameLayoutDelete.setVisibility(View.GONE);
							if (lastSearch.length() == 0) //If this is the case, nothing is in the search bar, so no reason to have the active element visible
								((CoverPicture)context).removeActiveElement();	
						}
					}

					@Override
					public void afterTextChanged(Editable s){}
				};
				editTextSearch.addTextChangedListener(textWatcher);
				frameLayoutDelete.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v){
						// Clearing the text first closes any open active element, then reopens the
						// keyboard so the user can type again at once.
						if (activeElementVisible){
							hideActiveElement();
							activeElementVisible = false;
						}
						// setText("") fires the text watcher, which hides the delete button again.
						editTextSearch.setText("");
						if (keyboardVisible == false){
							editTextSearch.setFocusable(true);
							editTextSearch.setFocusableInTouchMode(true);
							editTextSearch.requestFocus();
							setColor(resources.getColor(R.color.active));
							inputMethodManager.showSoftInput(editTextSearch, 0);
							keyboardVisible = true;
							((CoverPicture)context).addKeyboard(FragmentWinterRegionsView.this);
						}
					}
				});
				
				layoutInflater = ((Activity)context).getLayoutInflater();
				// One set of layout params, a fixed icon width by full bar height, is shared by
				// both inflated bottom-bar buttons.
				layoutParamsButton = new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
				linearLayoutButtons1 = (LinearLayout)regionsView.findViewById(R.id.linearLayoutButtons1);
				// The filter button holds two icons: the first shows the list/map choice, the
				// second the filter/favorites choice.
				frameLayoutFilter = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icons, null);
				imageViewFilter1 = (ImageView)frameLayoutFilter.findViewById(R.id.imageViewIcon1);
				imageViewFilter2 = (ImageView)frameLayoutFilter.findViewById(R.id.imageViewIcon2);
				frameLayoutFilter.setLayoutParams(layoutParamsButton);
				linearLayoutButtons1.addView(frameLayoutFilter);
				linearLayoutButtons2 = (LinearLayout)regionsView.findViewById(R.id.linearLayoutButtons2);
				frameLayoutLock = (FrameLayout)layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
				imageViewLock = (ImageView)frameLayoutLock.findViewById(R.id.imageViewIcon);
				imageViewLock.setImageResource(R.drawable.icon_lock);
				frameLayoutLock.setLayoutParams(layoutParamsButton);
				linearLayoutButtons2.addView(frameLayoutLock);
				// The lock button stays hidden until the map is shown, since locking only affects
				// swiping on the map.
				frameLayoutLock.setVisibility(View.GONE);
				frameLayoutLockOverlay = (FrameLayout)regionsView.findViewById(R.id.frameLayoutLockOverlay);
				
				frameLayoutFilterContainer = (FrameLayout)regionsView.findViewById(R.id.frameLayoutFilterContainer);
				frameLayoutFilterBackground = (FrameLayout)regionsView.findViewById(R.id.frameLayoutFilterBackground);
				linearLayoutFilter = (LinearLayout)regionsView.findViewById(R.id.linearLayoutFilter);
				listViewFilter = (ListView)regionsView.findViewById(R.id.listViewFilter);
				filterTranslateIn = AnimationUtils.loadAnimation(context, R.anim.filter_translate_in);
				filterTranslateOut = AnimationUtils.loadAnimation(context, R.anim.filter_translate_out);
				filterAlphaIn = AnimationUtils.loadAnimation(context, R.anim.filter_alpha_in);
				filterAlphaOut = AnimationUtils.loadAnimation(context, R.anim.filter_alpha_out);
				// fillAfter keeps each view at its end state after the animation; without it the
				// drop-down would jump back when the animation ends.
				filterTranslateIn.setFillAfter(true);
				filterTranslateOut.setFillAfter(true);
				filterAlphaIn.setFillAfter(true);
				filterAlphaOut.setFillAfter(true);
				filterTranslateOut.setAnimationListener(new Animation.AnimationListener(){
					
					@Override
					public void onAnimationStart(Animation animation){}
					
					@Override
					public void onAnimationRepeat(Animation animation){}
					
					@Override
					public void onAnimationEnd(Animation animation){
						// The drop-down is removed from layout only after the slide-out finishes,
						// so the animation stays visible.
						linearLayoutFilter.setVisibility(View.GONE);
					}
				});
				frameLayoutFilter.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v){
						// filterIn records whether the drop-down is open, and activeElementVisible
						// mirrors it.
						if (filterIn){
							frameLayoutFilterContainer.startAnimation(filterTranslateOut);
							frameLayoutFilterBackground.startAnimation(filterAlphaOut);
							filterIn = false;
							activeElementVisible = filterIn;
							// The active element is removed only while the delete button is
							// hidden; while search text is present the search bar still counts as
							// active.
							if (frameLayoutDelete.getVisibility() == View.GONE)
								((CoverPicture)context).removeActiveElement();	
						}else{
							// The adapter is set again before opening so the drop-down shows the
							// current active markers.
							listViewFilter.setAdapter(adapterFilter);
							linearLayoutFilter.setVisibility(View.VISIBLE);
							frameLayoutFilterContainer.startAnimation(filterTranslateIn);
							frameLayoutFilterBackground.startAnimation(filterAlphaIn);
							filterIn = true;
							activeElementVisible = filterIn;
							if (frameLayoutDelete.getVisibility() == View.GONE)
								((CoverPicture)context).addActiveElement(FragmentWinterRegionsView.this);	
						}
					}
				});
				listViewFilter.setAdapter(adapterFilter);
				listViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						FilterListItem filterListItem = (FilterListItem)parent.getItemAtPosition(position);
						if (filterListItem.getType().compareToIgnoreCase("list") == 0){
							// Choosing a list always restores pager swiping, which the map may
							// have turned off.
							if (viewPager.isSwipeable() == false)
								viewPager.setSwipeable(true);
							if (filterListItem.getAdapter().equals(adapterLifts))
								activeButton = 1;
							else if (filterListItem.getAdapter().equals(adapterSnow))
								activeButton = 2;
							else if (filterListItem.getAdapter().equals(adapterNewSnow))
								activeButton = 3;
							else if (filterListItem.getAdapter().equals(adapterSnowForecast))
								activeButton = 4;
							else if (filterListItem.getAdapter().equals(adapterWeather))
								activeButton = 5;
							else if (filterListItem.getAdapter().equals(adapterDistance))
								activeButton = 6;
							else
								activeButton = 0;
							filterListItemListMapActive.setActive(false);
							// activeButton doubles as an index into listFilterItems, so entries 0
							// to 6 must be the list entries in the order A–Z, lifts, snow, new
							// snow, snow forecast, weather, distance. Any adapter not matched
							// above falls back to 0.
							filterListItemListMapActive = listFilterItems.get(activeButton);
							filterListItemListMapActive.setActive(true);
							// In favorites mode the favorites adapter matching activeButton is
							// used instead of the chosen list's adapter.
							if (currentFavorites == false)
								listView.setAdapter(filterListItem.getAdapter());
							else{
								if (activeButton == 1)
									listView.setAdapter(adapterFavoritesLifts);
								else if (activeButton == 2)
									listView.setAdapter(adapterFavoritesSnow);
								else if (activeButton == 3)
									listView.setAdapter(adapterFavoritesNewSnow);
								else if (activeButton == 4)
									listView.setAdapter(adapterFavoritesSnowForecast);
								else if (activeButton == 5)
									listView.setAdapter(adapterFavoritesWeather);
								else if (activeButton == 6)
									listView.setAdapter(adapterFavoritesDistance);
								else
									listView.setAdapter(adapterFavoritesAz);
							}
							if (frameLayoutLock.getVisibility() == View.VISIBLE)
								frameLayoutLock.setVisibility(View.GONE);
							linearLayoutList.setVisibility(View.VISIBLE);
							imageViewFilter1.setImageResource(filterListItem.getIcon());
						}else if (filterListItem.getType().compareToIgnoreCase("map") == 0){
							// Swiping is turned off for the map only when the map is unlocked;
							// while locked, swiping stays on.
							if (locked == false && viewPager.isSwipeable())
								viewPager.setSwipeable(false);
							filterListItemListMapActive.setActive(false);
							// Index 7 is taken to be the map entry, directly after the seven list
							// entries; reordering listFilterItems breaks this and the activeButton
							// indexing.
							filterListItemListMapActive = listFilterItems.get(7);
							filterListItemListMapActive.setActive(true);
							((CoverPicture)context).addMap(FragmentWinterRegionsView.this);
							
							// The map fragment is looked up by tag so an existing child fragment
							// is reused instead of added twice. Only a reused map needs its pins
							// redrawn here, and only when checkIfDataChanged reports a change.
							supportMapFragmentCustom = (SupportMapFragmentCustom)getChildFragmentManager().findFragmentByTag("mapFragmentTag");
							if (supportMapFragmentCustom == null){
								supportMapFragmentCustom = SupportMapFragmentCustom.newInstance();
								// The fragment gets this as its FragmentInterface before it is
								// committed, so it can call back once it is attached.
								supportMapFragmentCustom.setFragmentInterface(FragmentWinterRegionsView.this); 
							    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
							    fragmentTransaction.add(R.id.frameLayoutMap, supportMapFragmentCustom, "mapFragmentTag");
							    fragmentTransaction.commit();
							}else{
								if (checkIfDataChanged()){ //filter state has changed since last map state
									//it's possible that the map fragment exists, but there are no pins on it yet, as data check is done before pins are added
									if (drawPinsTaskIsRunning == false){ //check is necessary here otherwise 2x task is triggered
										drawPinsTask = new DrawPinsTask(); //only one copy of task can be running at a time
										drawPinsTask.execute();
									}else{ //there is an instance of the task currently executing
										cancelDrawPinsTask = true;
										while (cancelDrawPinsTask == true){}
											drawPinsTask = new DrawPinsTask();
											drawPinsTask.execute();
									}
								}
							}
							// The lock button is shown with the map and the list is hidden, so map
							// and list are never visible together.
							if (frameLayoutLock.getVisibility() == View.GONE)
								frameLayoutLock.setVisibility(View.VISIBLE);
							linearLayoutList.setVisibility(View.GONE);
							imageViewFilter1.setImageResource(filterListItem.getIcon());
						}else if (filterListItem.getType().compareToIgnoreCase("filter") == 0){//category or distance filter
							filterListItemFilterFavoritesActive.setActive(false);
							// The category/distance filter entry is expected to be second to last
							// in listFilterItems, with favorites last.
							filterListItemFilterFavoritesActive = listFilterItems.get(listFilterItems.size() - 2);
							filterListItemFilterFavoritesActive.setActive(true);
							// Choosing the plain filter leaves favorites mode, hides the favorites
							// label and swaps back to the non-favorites adapter for the same
							// activeButton.
							if (textViewFavorites.getVisibility() == View.VISIBLE)
								textViewFavorites.setVisibility(View.GONE);
							if (currentFavorites){
								currentFavorites = false;
								if (activeButton == 1)
									listView.setAdapter(adapterLifts);
								else if (activeButton == 2)
									listView.setAdapter(adapterSnow);
								else if (activeButton == 3)
									listView.setAdapter(adapterNewSnow);
								else if (activeButton == 4)
									listView.setAdapter(adapterSnowForecast);
								else if (activeButton == 5)
									listView.setAdapter(adapterWeather);
								else if (activeButton == 6)
									listView.setAdapter(adapterDistance);
								else
									listView.setAdapter(adapterAz);
							}

							// The category is joined to the search text with "|". For example,
							// category "A" and search text "x" give "A|x", while an empty category
							// gives just "x". Every adapter gets the same string so switching
							// lists keeps the filter.
							currentCategoryText = filterListItem.getCategory();
							if (filterListItem.getCategory().length() != 0) //category specified
								currentCategoryText += "|"; //add OR character
							adapterAz.getFilter().filter(currentCategoryText+currentFilterText);
							adapterDistance.getFilter().filter(currentCategoryText+currentFilterText);
							adapterLifts.getFilter().filter(currentCategoryText+currentFilterText);
							adapterSnow.getFilter().filter(currentCategoryText+currentFilterText);
							adapterNewSnow.getFilter().filter(currentCategoryText+currentFilterText);
							adapterSnowForecast.getFilter().filter(currentCategoryText+currentFilterText);
							adapterWeather.getFilter().filter(currentCategoryText+currentFilterText);
							
							// Favorites adapters are filtered too, otherwise toggling favorites
							// would show an unfiltered list.
							adapterFavoritesDistance.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesAz.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesLifts.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesSnow.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesNewSnow.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesSnowForecast.getFilter().filter(currentCategoryText+currentFilterText);
							adapterFavoritesWeather.getFilter().filter(currentCategoryText+currentFilterText);
							
							// Pins are redrawn only while the map is showing and the data has
							// changed.
							if (linearLayoutList.getVisibility() == View.GONE && checkIfDataChanged()){ //if not visible, this is from the using the filter and not selecting and item in a list
								if (drawPinsTaskIsRunning == false){ 
									drawPinsTask = new DrawPinsTask(); 
									drawPinsTask.execute();
								}else{
									cancelDrawPinsTask = true;
									while (cancelDrawPinsTask == true){}
										drawPinsTask = new DrawPinsTask();
										drawPinsTask.execute();
								}
							}
							imageViewFilter2.setImageResource(filterListItem.getIcon());
						}else if (filterListItem.getType().compareToIgnoreCase("favorites") == 0){ //favorites
							filterListItemFilterFavoritesActive.setActive(false);
							// Favorites is expected to be the last entry of listFilterItems.
							filterListItemFilterFavoritesActive = listFilterItems.get(listFilterItems.size() - 1);
							filterListItemFilterFavoritesActive.setActive(true);
							// The favorites label is shown only while there are no favorites,
							// checked against the distance favorites list.
							if (textViewFavorites.getVisibility() == View.GONE && listFavoritesDistance.size() == 0)//ok to change favorites label
								textViewFavorites.setVisibility(View.VISIBLE);
							// Pressing favorites again while already in favorites mode changes
							// nothing, not even the icon.
							if (currentFavorites == false){
								currentFavorites = true;
								if (linearLayoutList.getVisibility() == View.VISIBLE){ //If favorites button is pressed from map, do not change the list
									if (activeButton == 1)
										listView.setAdapter(adapterFavoritesLifts);
									else if (activeButton == 2)
										listView.setAdapter(adapterFavoritesSnow);
									else if (activeButton == 3)
										listView.setAdapter(adapterFavoritesNewSnow);
									else if (activeButton == 4)
										listView.setAdapter(adapterFavoritesSnowForecast);
									else if (activeButton == 5)
										listView.setAdapter(adapterFavoritesWeather);
									else if (activeButton == 6)
										listView.setAdapter(adapterFavoritesDistance);
									else
										listView.setAdapter(adapterFavoritesAz);
								}else{ //check if data has changed on map fragment in case user has changed favorites list
									if (checkIfDataChanged()){
										if (drawPinsTaskIsRunning == false){ 
											drawPinsTask = new DrawPinsTask(); 
											drawPinsTask.execute();
										}else{
											cancelDrawPinsTask = true;
											while (cancelDrawPinsTask == true){}
												drawPinsTask = new DrawPinsTask();
												drawPinsTask.execute();
										}
									}		
								}
								imageViewFilter2.setImageResource(filterListItem.getIcon());
							}
						}
						if (filterListItem.getType() != "text"){ //don't collapse drop down if category text was selected
							frameLayoutFilterContainer.startAnimation(filterTranslateOut);
							frameLayoutFilterBackground.startAnimation(filterAlphaOut);
							filterIn = false;
							activeElementVisible = filterIn;
							if (frameLayoutDelete.getVisibility() == View.GONE)
								((CoverPicture)context).removeActiveElement();	
						}
					}
				});
				
				//Set listviews and buttons to default appearance
				imageViewFilter1.setImageResource(R.drawable.icon_crosshair);
				// activeButton starts at 6, so the distance list entry is marked active, matching
				// the distance adapter set on the list just below.
				filterListItemListMapActive = listFilterItems.get(activeButton);
				filterListItemListMapActive.setActive(true);
				// Starts with the same second-to-last entry the "filter" branch uses, so the
				// filter/favorites group begins on the plain filter rather than favorites.
				filterListItemFilterFavoritesActive = listFilterItems.get(listFilterItems.size() - 2);
				filterListItemFilterFavoritesActive.setActive(true);
				listView.setAdapter(adapterDistance);
				imageViewFilter2.setImageResource(R.drawable.icon_expand);
				frameLayoutLock.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v){
						// Unlocking hides the overlay and turns off pager swiping so gestures
						// reach the map; locking restores both.
						if (locked){
							frameLayoutLockOverlay.setVisibility(View.GONE);
							viewPager.setSwipeable(false);
							imageViewLock.setImageResource(R.drawable.icon_unlock);
							locked = false;
						}else{
							frameLayoutLockOverlay.setVisibility(View.VISIBLE);
							viewPager.setSwipeable(true);
							imageViewLock.setImageResource(R.drawable.icon_lock);
							locked = true;
						}
					}
				});
				
				//Remove Loading View
				FrameLayout frameLayoutLoading = (FrameLayout)regionsView.findViewById(R.id.frameLayoutLoading);
				// The loading view is hidden last, after all views and listeners are in place.
				frameLayoutLoading.setVisibility(View.GONE);
			}else{//Show message
				// On failure the loading view is swapped for the message view.
				LinearLayout linearLayoutLoading = (LinearLayout)regionsView.findViewById(R.id.linearLayoutLoading);
				LinearLayout linearLayoutMessage = (LinearLayout)regionsView.findViewById(R.id.linearLayoutMessage);
				linearLayoutLoading.setVisibility(View.GONE);
				linearLayoutMessage.setVisibility(View.VISIBLE);
			}
		}
	}
}
