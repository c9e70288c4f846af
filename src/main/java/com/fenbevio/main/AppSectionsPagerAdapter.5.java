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
import com.fenbevio.regions.SummerRegionsListAdapter;
import com.fenbevio.regions.SummerRegionsListItem;
import java.util.ArrayList;
import java.util.List;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    private static Context context;
    private static ViewPagerCustom viewPager;

    /**
     * One pager page that shows the regions as a sortable, filterable list or as a map, with
     * favorites and search. It reports dialog results through DialogResult.
     */
    public static class FragmentSummerRegionsView extends Fragment implements FragmentInterface, DialogResult
    {
        private DialogCustom dialogCustom;
        private Resources resources;
        private boolean xmlLoadedSuccessful;
        private View regionsView;

        private LayoutInflater layoutInflater;

        //Layout items
        private LinearLayout linearLayoutList;
        private TextView textViewFavorites;
        private ListView listView;
        private EditText editTextSearch;
        private FrameLayout frameLayoutBorderLeft, frameLayoutBorderBottom, frameLayoutBorderRight, frameLayoutDelete;
        private LinearLayout linearLayoutButtons1, linearLayoutButtons2;
        private FrameLayout frameLayoutFilter, frameLayoutLock, frameLayoutLoadingMap, frameLayoutLockOverlay, frameLayoutFilterContainer, frameLayoutFilterBackground;
        private ImageView imageViewFilter1, imageViewFilter2, imageViewLock;
        private LinearLayout.LayoutParams layoutParamsButton;
        private LinearLayout linearLayoutFilter;
        private ListView listViewFilter;

        //Animations
        private Animation filterTranslateIn, filterTranslateOut, filterAlphaIn, filterAlphaOut;
        //Adapters
        private SummerRegionsListAdapter adapterDistance, adapterAz, adapterFavoritesAz, adapterFavoritesDistance;
        private FilterListAdapter adapterFilter;
        //Lists
        private List<SummerRegionsListItem> listFavoritesDistance = new ArrayList<SummerRegionsListItem>();
        private List<FilterListItem> listFilterItems = new ArrayList<FilterListItem>();
        //Edit text search
        private InputMethodManager inputMethodManager;
        private TextWatcher textWatcher;
        private String regionId;
        //0 = az, 1 = distance
        private int activeButton = 1;
        private FilterListItem filterListItemListMapActive, filterListItemFilterFavoritesActive;
        private boolean currentFavorites = false;
        private String currentFilterText = "";
        private boolean cancelDrawPinsTask = false;
        private boolean drawPinsTaskIsRunning = false;
        private DrawPinsTask drawPinsTask;
        private String currentCategoryText = "";
        private boolean keyboardVisible = false;
        private SupportMapFragmentCustom supportMapFragmentCustom;

        //Current search text
        protected String lastSearch = "";

        //Check if an active element is visible
        private boolean activeElementVisible = false;

        private boolean locked = true;

        private boolean filterIn = false;

        /**
         * Builds the regions page once its layout has loaded. On failure only the message view is
         * shown in place of the loading view. listFilterItems and the adapters must already be
         * filled, because default entries are picked from them here.
         */
        private void createView()
        {

            //We know that the view frame has loaded successfully
            if (xmlLoadedSuccessful) {

                frameLayoutLoadingMap = (FrameLayout) regionsView.findViewById(R.id.frameLayoutLoadingMap);
                linearLayoutList = (LinearLayout) regionsView.findViewById(R.id.linearLayoutList);
                textViewFavorites = (TextView) regionsView.findViewById(R.id.textViewFavorites);
                //Set the listview
                listView = (ListView) regionsView.findViewById(R.id.listView);
                //Set the click listener
                listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SummerRegionsListItem summerRegionsListItem = (SummerRegionsListItem) parent.getItemAtPosition(position);
                        //Start the activity
                        Intent intent = TypeManager.getInstance(context).getIntent(summerRegionsListItem.getType(), summerRegionsListItem.getUrl(), "", -1, -1, null);
                        ((CoverPicture)context).setIgnoreOnRestartForCount();
                        startActivity(intent);
                    }
                });

                listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The long-click dialog depends on which adapter is showing. Code 2001
                        // removes the region from favorites, and 2000 adds it. regionId holds the
                        // row until the dialog result comes back.
                        if (listView.getAdapter().equals(adapterFavoritesDistance) || listView.getAdapter().equals(adapterFavoritesAz))
                        {
                            regionId = ((SummerRegionsListItem) parent.getItemAtPosition(position)).getId();
                            dialogCustom = new DialogCustom(context, R.style.dialog, 2001, FragmentSummerRegionsView.this, null, resources.getString(R.string.remove_from_favorites) , null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
                            dialogCustom.show();
                        }
                        else
                        {
                            regionId = ((SummerRegionsListItem) parent.getItemAtPosition(position)).getId();
                            dialogCustom = new DialogCustom(context, R.style.dialog, 2000, FragmentSummerRegionsView.this, null, resources.getString(R.string.add_to_favorites) , null, resources.getString(R.string.ok), resources.getString(R.string.cancel));
                            dialogCustom.show();
                        }
                        // Returning true consumes the long click, so no normal item click follows
                        // it.
                        return true;
                    }
                });

                //Get the editText
                editTextSearch = (EditText) regionsView.findViewById(R.id.editTextSearch);
                //Get the actions bar top borders
                frameLayoutBorderLeft = (FrameLayout) regionsView.findViewById(R.id.frameLayoutBorderLeft);
                frameLayoutBorderBottom = (FrameLayout) regionsView.findViewById(R.id.frameLayoutBorderBottom);
                frameLayoutBorderRight = (FrameLayout) regionsView.findViewById(R.id.frameLayoutBorderRight);
                frameLayoutDelete = (FrameLayout) regionsView.findViewById(R.id.frameLayoutDelete);

                ((EditTextSearchBar) editTextSearch).setFragment(this);

                inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                editTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        if (actionId == EditorInfo.IME_ACTION_SEARCH)
                        {
                            // An empty search consumes the action, so nothing else handles it.
                            if (editTextSearch.length() == 0)
                            {
                                //Nothing to search for
                                return true;
                            }
                            else {
                                //Check if the search has changed
                                if (editTextSearch.getText().toString().compareToIgnoreCase(lastSearch) != 0) {
                                    //Dismiss focus
                                    clearFocus();
                                    //Get the current text
                                    lastSearch = editTextSearch.getText().toString();
                                    //Search
                                    performSearch();
                                }
                            }
                        }

                        // Any other editor action, or a repeat of the same search, is passed on
                        // for default handling.
                        return false;
                    }
                });

                //Bind the click event
                editTextSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click, focus and delete handlers share the keyboardVisible guard, so
                        // the keyboard is shown and registered with CoverPicture only once until
                        // that flag is reset.
                        if (!keyboardVisible) {
                            editTextSearch.setFocusable(true);
                            editTextSearch.setFocusableInTouchMode(true);
                            editTextSearch.requestFocus();

                            setColor(resources.getColor(R.color.active));

                            inputMethodManager.showSoftInput(editTextSearch, 0);
                            keyboardVisible = true;

                            ((CoverPicture)context).addKeyboard(FragmentSummerRegionsView.this);
                        }
                    }
                });

                editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean isFocused) {
                        if (isFocused) {
                            // Focusing the search field closes an open filter panel first.
                            if (activeElementVisible)
                            {
                                hideActiveElement();
                                activeElementVisible = false;
                            }

                            if (!keyboardVisible) {
                                editTextSearch.setFocusable(true);
                                editTextSearch.setFocusableInTouchMode(true);
                                editTextSearch.requestFocus();

                                setColor(resources.getColor(R.color.active));

                                inputMethodManager.showSoftInput(editTextSearch, 0);
                                keyboardVisible = true;

                                ((CoverPicture)context).addKeyboard(FragmentSummerRegionsView.this);
                            }
                        }
                    }
                });

                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        //Check if the delete button should be displayed
                        if (s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE)
                        {
                            frameLayoutDelete.setVisibility(View.VISIBLE);
                            ((CoverPicture)context).addActiveElement(FragmentSummerRegionsView.this);
                        }
                        else if (s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE)
                        {
                            frameLayoutDelete.setVisibility(View.GONE);
                            //Deactivate only when no search is performed at the moment
                            if (lastSearch.length() == 0)
                            {
                                ((CoverPicture)context).removeActiveElement();
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };

                editTextSearch.addTextChangedListener(textWatcher);

                frameLayoutDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Check if an active element is visible
                        if (activeElementVisible)
                        {
                            hideActiveElement();
                            activeElementVisible = false;
                        }

                        editTextSearch.setText("");
                        if (!keyboardVisible) {
                            editTextSearch.setFocusable(true);
                            editTextSearch.setFocusableInTouchMode(true);

                            editTextSearch.requestFocus();

                            setColor(resources.getColor(R.color.active));

                            inputMethodManager.showSoftInput(editTextSearch, 0);
                            keyboardVisible = true;

                            ((CoverPicture)context).addKeyboard(FragmentSummerRegionsView.this);
                        }
                    }
                });

                //Get the layout inflater
                layoutInflater = ((Activity) context).getLayoutInflater();
                //Create the layout parameters
                layoutParamsButton = new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.bottom_bar_button_width_icon), LinearLayout.LayoutParams.MATCH_PARENT);
                //Add layout 1
                linearLayoutButtons1 = (LinearLayout) regionsView.findViewById(R.id.linearLayoutButtons1);
                //Inflate
                frameLayoutFilter = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icons, null);
                //Get layout items
                imageViewFilter1 = (ImageView) frameLayoutFilter.findViewById(R.id.imageViewIcon1);
                imageViewFilter2 = (ImageView) frameLayoutFilter.findViewById(R.id.imageViewIcon2);
                //Apply layout parameters
                frameLayoutFilter.setLayoutParams(layoutParamsButton);
                //Add the layout
                linearLayoutButtons1.addView(frameLayoutFilter);

                //Add layout 2
                linearLayoutButtons2 = (LinearLayout) regionsView.findViewById(R.id.linearLayoutButtons2);
                //Inflate
                frameLayoutLock = (FrameLayout) layoutInflater.inflate(R.layout.frame_layout_bottom_bar_button_icon, null);
                //Get layout items
                imageViewLock = (ImageView) frameLayoutLock.findViewById(R.id.imageViewIcon);
                imageViewLock.setImageResource(R.drawable.icon_lock);
                //Apply layout parameters
                frameLayoutLock.setLayoutParams(layoutParamsButton);
                //Add the layout
                linearLayoutButtons2.addView(frameLayoutLock);
                // The lock button starts hidden because the page opens on the distance list, not
                // the map.
                frameLayoutLock.setVisibility(View.GONE);

                frameLayoutLockOverlay = (FrameLayout) regionsView.findViewById(R.id.frameLayoutLockOverlay);

                //Set filter items
                frameLayoutFilterContainer = (FrameLayout) regionsView.findViewById(R.id.frameLayoutFilterContainer);
                frameLayoutFilterBackground = (FrameLayout) regionsView.findViewById(R.id.frameLayoutFilterBackground);
                linearLayoutFilter = (LinearLayout) regionsView.findViewById(R.id.linearLayoutFilter);
                //Get listview
                listViewFilter = (ListView) regionsView.findViewById(R.id.listViewFilter);
                //Load the animations
                filterTranslateIn = AnimationUtils.loadAnimation(context, R.anim.filter_translate_in);
                filterTranslateOut = AnimationUtils.loadAnimation(context, R.anim.filter_translate_out);
                filterAlphaIn = AnimationUtils.loadAnimation(context, R.anim.filter_alpha_in);
                filterAlphaOut = AnimationUtils.loadAnimation(context, R.anim.filter_alpha_out);
                // fillAfter keeps each animation's final position and alpha after it ends. Without
                // it the panel would snap back to its start state.
                filterTranslateIn.setFillAfter(true);
                filterTranslateOut.setFillAfter(true);
                filterAlphaIn.setFillAfter(true);
                filterAlphaOut.setFillAfter(true);
                filterTranslateOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The filter panel is hidden only after the slide-out ends, so the
                        // animation stays visible until it finishes.
                        linearLayoutFilter.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                //Set filter button clickListener
                frameLayoutFilter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The filter button toggles the panel. activeElementVisible follows
                        // filterIn, so other handlers can close the panel.
                        if (filterIn) {
                            frameLayoutFilterContainer.startAnimation(filterTranslateOut);
                            frameLayoutFilterBackground.startAnimation(filterAlphaOut);
                            filterIn = false;
                            activeElementVisible = filterIn;

                            // The active element is registered or removed with CoverPicture only
                            // while the delete button is hidden. While it is visible, the text
                            // field already holds that registration.
                            if (frameLayoutDelete.getVisibility() == View.GONE)
                            {
                                ((CoverPicture)context).removeActiveElement();
                            }
                        }
                        else
                        {
                            // The adapter is set again each time the panel opens, so changes to
                            // the active markers are drawn.
                            listViewFilter.setAdapter(adapterFilter);
                            linearLayoutFilter.setVisibility(View.VISIBLE);
                            frameLayoutFilterContainer.startAnimation(filterTranslateIn);
                            frameLayoutFilterBackground.startAnimation(filterAlphaIn);
                            filterIn = true;
                            activeElementVisible = filterIn;

                            if (frameLayoutDelete.getVisibility() == View.GONE)
                            {
                                ((CoverPicture)context).addActiveElement(FragmentSummerRegionsView.this);
                            }
                        }
                    }
                });
                //Attach the onItemClickListener
                listViewFilter.setAdapter(adapterFilter);
                listViewFilter.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FilterListItem filterListItem = (FilterListItem) parent.getItemAtPosition(position);

                        if (filterListItem.getType().compareToIgnoreCase("list") == 0)
                        {
                            // The list views always allow page swiping, whatever the lock state
                            // was on the map.
                            if (!viewPager.isSwipeable()) {
                                viewPager.setSwipeable(true);
                            }

                            // Any list entry whose adapter is not adapterDistance is treated as
                            // A–Z (activeButton 0). A third list adapter would fall into that
                            // branch too.
                            if (filterListItem.getAdapter().equals(adapterDistance))
                            {
                                activeButton = 1;
                            }
                            else
                            {
                                activeButton = 0;
                            }
                            //Set the filter item list map to active
                            filterListItemListMapActive.setActive(false);
                            // listFilterItems is indexed the same way as activeButton: index 0 is
                            // the A–Z list entry, 1 is the distance list entry and 2 is the map
                            // entry. Only one of these three is marked active at a time.
                            filterListItemListMapActive = listFilterItems.get(activeButton);
                            filterListItemListMapActive.setActive(true);

                            //Check if we currently wants to see our favorites
                            if (!currentFavorites) {
                                listView.setAdapter(filterListItem.getAdapter());
                            } else {
                                if (activeButton == 1) {
                                    listView.setAdapter(adapterFavoritesDistance);
                                } else {
                                    listView.setAdapter(adapterFavoritesAz);
                                }
                            }

                            // The lock button belongs only to the map view, so it is hidden when a
                            // list is chosen and shown again when the map is chosen.
                            if (frameLayoutLock.getVisibility() == View.VISIBLE)
                            {
                                frameLayoutLock.setVisibility(View.GONE);
                            }

                            //Show the listview
                            linearLayoutList.setVisibility(View.VISIBLE);

                            //Switch the icon
                            imageViewFilter1.setImageResource(filterListItem.getIcon());
                        }
                        else if (filterListItem.getType().compareToIgnoreCase("map") == 0)
                        {
                            // Swiping is turned off for the map only when the lock is open. While
                            // it is locked, the overlay stays up and the pager keeps swiping.
                            if (!locked) {
                                if (viewPager.isSwipeable()) {
                                    viewPager.setSwipeable(false);
                                }
                            }

                            //Set the filter item list map button to active
                            filterListItemListMapActive.setActive(false);
                            // Index 2 is the map entry in listFilterItems. Reordering the filter
                            // list breaks this fixed index.
                            filterListItemListMapActive = listFilterItems.get(2);
                            filterListItemListMapActive.setActive(true);

                            ((CoverPicture)context).addMap(FragmentSummerRegionsView.this);

                            // The map fragment is looked up by tag first so that it is added to
                            // frameLayoutMap only once. Later switches to the map reuse it and
                            // only redraw the pins.
                            supportMapFragmentCustom = (SupportMapFragmentCustom) getChildFragmentManager().findFragmentByTag("mapFragmentTag");
                            if (supportMapFragmentCustom == null)
                            {
                                //Create the map fragment
                                supportMapFragmentCustom = SupportMapFragmentCustom.newInstance();
                                supportMapFragmentCustom.setFragmentInterface(FragmentSummerRegionsView.this);

                                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                                fragmentTransaction.add(R.id.frameLayoutMap, supportMapFragmentCustom, "mapFragmentTag");
                                fragmentTransaction.commit();
                            }
                            else
                            {
                                // Pins are redrawn only when checkIfDataChanged reports a change.
                                // A running DrawPinsTask is flagged to cancel before a new one is
                                // started.
                                if (checkIfDataChanged()) {
                                    if (!drawPinsTaskIsRunning) {
                                        drawPinsTask = new DrawPinsTask();
                                        drawPinsTask.execute();
                                    } else {
                                        cancelDrawPinsTask = true;
                                        while (cancelDrawPinsTask) {
                                            //Wait for successful cancellation
                                        }
                                        drawPinsTask = new DrawPinsTask();
                                        drawPinsTask.execute();
                                    }
                                }
                            }

                            if (frameLayoutLock.getVisibility() == View.GONE)
                            {
                                frameLayoutLock.setVisibility(View.VISIBLE);
                            }

                            //Hide the listview
                            linearLayoutList.setVisibility(View.GONE);

                            //Switch the icon
                            imageViewFilter1.setImageResource(filterListItem.getIcon());
                        }
                        else if (filterListItem.getType().compareToIgnoreCase("filter") == 0)
                        {
                            filterListItemFilterFavoritesActive.setActive(false);
                            // The tapped row's own position is used as its index in
                            // listFilterItems. This relies on listViewFilter showing
                            // adapterFilter, which is built from that same list.
                            filterListItemFilterFavoritesActive = listFilterItems.get(position);
                            filterListItemFilterFavoritesActive.setActive(true);

                            if (textViewFavorites.getVisibility() == View.VISIBLE)
                            {
                                textViewFavorites.setVisibility(View.GONE);
                            }

                            // Leaving favorites restores the full adapter that matches the current
                            // sort (1 = distance, otherwise A–Z).
                            if (currentFavorites) {
                                currentFavorites = false;
                                if (activeButton == 1) {
                                    listView.setAdapter(adapterDistance);
                                } else {
                                    listView.setAdapter(adapterAz);
                                }
                            }

                            // The category gets a "|" separator only when it is non-empty. For
                            // example, category "bike" with search "alp" gives the filter string
                            // "bike|alp", and an empty category gives just "alp".
                            currentCategoryText = filterListItem.getCategory();
                            if (filterListItem.getCategory().length() != 0)
                            {
                                currentCategoryText = currentCategoryText + "|";
                            }
                            // All four adapters get the same filter string, so switching between
                            // distance, A–Z and the favorites variants keeps the same category and
                            // search applied.
                            adapterAz.getFilter().filter(currentCategoryText + currentFilterText);
                            adapterDistance.getFilter().filter(currentCategoryText + currentFilterText);
                            adapterFavoritesDistance.getFilter().filter(currentCategoryText + currentFilterText);
                            adapterFavoritesAz.getFilter().filter(currentCategoryText + currentFilterText);

                            // Pins are only redrawn when the list is hidden, which means the map
                            // is the visible view.
                            if (linearLayoutList.getVisibility() == View.GONE)
                            {
                                if (checkIfDataChanged()) {
                                    if (!drawPinsTaskIsRunning) {
                                        drawPinsTask = new DrawPinsTask();
                                        drawPinsTask.execute();
                                    } else {
                                        cancelDrawPinsTask = true;
                                        while (cancelDrawPinsTask) {
                                            //Wait for successful cancellation
                                        }
                                        drawPinsTask = new DrawPinsTask();
                                        drawPinsTask.execute();
                                    }
                                }
                            }

                            //Switch the icon
                            imageViewFilter2.setImageResource(filterListItem.getIcon());
                        }
                        else if (filterListItem.getType().compareToIgnoreCase("favorites") == 0)
                        {
                            filterListItemFilterFavoritesActive.setActive(false);
                            filterListItemFilterFavoritesActive = listFilterItems.get(position);
                            filterListItemFilterFavoritesActive.setActive(true);

                            if (textViewFavorites.getVisibility() == View.GONE)
                            {
                                // The empty-favorites message is shown only when
                                // listFavoritesDistance has no items. A switch to favorites with
                                // at least one entry leaves it hidden.
                                if (listFavoritesDistance.size() == 0) {
                                    textViewFavorites.setVisibility(View.VISIBLE);
                                }
                            }

                            // The icon and adapter change only on the first switch into favorites.
                            // Choosing favorites again while it is active only updates the active
                            // marker and the message.
                            if (!currentFavorites) {
                                currentFavorites = true;
                                // With the list visible, the favorites adapter for the current
                                // sort is shown. With the map visible, the pins are redrawn
                                // instead.
                                if (linearLayoutList.getVisibility() == View.VISIBLE) {
                                    if (activeButton == 1) {
                                        listView.setAdapter(adapterFavoritesDistance);
                                    } else {
                                        listView.setAdapter(adapterFavoritesAz);
                                    }
                                }
                                else
                                {
                                    if (checkIfDataChanged()) {
                                        if (!drawPinsTaskIsRunning) {
                                            drawPinsTask = new DrawPinsTask();
                                            drawPinsTask.execute();
                                        } else {
                                            cancelDrawPinsTask = true;
                                            while (cancelDrawPinsTask) {
                                                //Wait for successful cancellation
                                            }
                                            drawPinsTask = new DrawPinsTask();
                                            drawPinsTask.execute();
                                        }
                                    }
                                }

                                //Switch the icon
                                imageViewFilter2.setImageResource(filterListItem.getIcon());
                            }
                        }

                        if (filterListItem.getType() != "text") {
                            frameLayoutFilterContainer.startAnimation(filterTranslateOut);
                            frameLayoutFilterBackground.startAnimation(filterAlphaOut);
                            filterIn = false;
                            activeElementVisible = filterIn;
                            if (frameLayoutDelete.getVisibility() == View.GONE)
                            {
                                ((CoverPicture)context).removeActiveElement();
                            }
                        }
                    }
                });

                //Set default values
                imageViewFilter1.setImageResource(R.drawable.icon_crosshair);
                // activeButton starts at 1, so the distance entry at index 1 starts active. This
                // matches the distance adapter set on listView below.
                filterListItemListMapActive = listFilterItems.get(activeButton);
                filterListItemListMapActive.setActive(true);
                // The default filter entry is counted from the end of listFilterItems, six places
                // before the last item. Adding or removing items after it changes which entry
                // starts out active.
                filterListItemFilterFavoritesActive = listFilterItems.get(listFilterItems.size() - 6);
                filterListItemFilterFavoritesActive.setActive(true);
                listView.setAdapter(adapterDistance);
                imageViewFilter2.setImageResource(R.drawable.icon_expand);

                frameLayoutLock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlocking hides the overlay and stops the pager from swiping, so
                        // gestures reach the map. Locking restores both.
                        if (locked)
                        {
                            frameLayoutLockOverlay.setVisibility(View.GONE);
                            viewPager.setSwipeable(false);
                            imageViewLock.setImageResource(R.drawable.icon_unlock);
                            locked = false;
                        }
                        else
                        {
                            frameLayoutLockOverlay.setVisibility(View.VISIBLE);
                            viewPager.setSwipeable(true);
                            imageViewLock.setImageResource(R.drawable.icon_lock);
                            locked = true;
                        }
                    }
                });
                FrameLayout frameLayoutLoading = (FrameLayout) regionsView.findViewById(R.id.frameLayoutLoading);
                frameLayoutLoading.setVisibility(View.GONE);
            }
            else
            {
                LinearLayout linearLayoutLoading = (LinearLayout) regionsView.findViewById(R.id.linearLayoutLoading);
                LinearLayout linearLayoutMessage = (LinearLayout) regionsView.findViewById(R.id.linearLayoutMessage);

                linearLayoutLoading.setVisibility(View.GONE);
                linearLayoutMessage.setVisibility(View.VISIBLE);
            }
        }

    }
}
