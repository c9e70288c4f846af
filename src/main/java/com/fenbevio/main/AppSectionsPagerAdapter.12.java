package com.fenbevio.main;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.regions.FragmentSimpleISKIFreerideRegionsList;
import com.fenbevio.regions.SimpleISKIFreerideRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListAdapter;
import com.fenbevio.regions.WinterRegionsListItem;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingListAdapter;
import com.fenbevio.snowtrex.snowtrexbookinglist.SnowtrexBookingListItem;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the pager's shared state as statics so the nested fragments can read it; both fragments
 * check the static context first and back out when it is null.
 */
public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    private static List<Tab> listTabs;
    private static int displayWidth; //In pixel.
    private static FragmentSimpleISKIFreerideRegionsList fragmentSimpleISKIFreerideRegionsList; //For favorites freeride regions home.
    private static List<WinterRegionsListItem> listFavoritesDistanceWinter = null; //For Favorites winter home.
    private static Context context;

    //Handles home layout.
    public static class FragmentHome extends Fragment implements FragmentInterfaceHome, DialogResult {
        private View viewHome; //Home view including the background and scroll view.
        private HashMap<Integer, Bitmap> hashMapWidgets; //Widget images.
        private boolean widgetError; //Any widget error.
        private SharedPreferences sharedPreferences;
        private SharedPreferences.Editor editor;
        private long widgetTime = 0; //Last receiving time of widgets.
        private String logoImage = null; //Logo images.
        private LinearLayout linearLayoutWidgets; //Including widgets.
        private int widgetsMarginTop = 0; //Margin top of widgets in pixel.
        private LinearLayout linearLayoutButtons; //Including buttons.
        private LinearLayout.LayoutParams layoutParamsImageViewFirstWidgets; //Layout of first widget.
        private LinearLayout.LayoutParams layoutParamsImageViewWidgets; //Layout of other widgets.
        private LinearLayout.LayoutParams layoutParamsFrameLayoutButtons; //Layout of other buttons.
        private LinearLayout.LayoutParams layoutParamsFrameLayoutFirstButtons; //Layout of first button.
        private LinearLayout.LayoutParams layoutParamsLogo; //Layout of logo.
        private String buttonShape = ""; //Shape of buttons.
        private List<WidgetHome> listWidgets = new ArrayList<WidgetHome>(); //List of widgets.
        private List<ButtonHome> listButtons = new ArrayList<ButtonHome>(); //List of buttons.
        private boolean homeTaskFinished = false; //Indicate whether home task has been finished.
        private int marginDp = 10; //Margin of widgets and buttons scaled to display metrics; in dp.
        private int marginPx; //Margin of widgets and buttons scaled to display metrics; in px.
        private InputStream dataInputStream; //Contains data from web.
        private String priceFrom; //Preis ab or price from.
        private String currency; //Fixed currency for all buttons.
        private int viewHeight = 0; //Height of tab.
        private String buttonStyle; //Style of buttons.
        private String widgetStyle; //Style of widgets.
        private String layout_2;
        private int buttonRadiusDp = 2;
        private int buttonRadiusPx;
        private int widgetRadiusDp = 2;
        private int widgetRadiusPx;
        private int circleRadiusPx;
        private int circleRadiusDp = 25;
        private String urlHome; //Header url of the tab.
        private BroadcastReceiver broadcastReceiver;
        private Tab tab;
        private int position;
        private ProgressBar progressBar;
        private WinterRegionsListAdapter adapterFavoritesDistance = null;
        private SimpleISKIFreerideRegionsListAdapter adapterSimpleISKIFreerideRegionsListFavoritesDistance = null;
        private TextView textView;
        private WinterRegionsListItem item;
        private int buttonsMarginTop;
        private ListView listView;
        private String personalMessageToken;
        private String personalMessageText;
        private PersonalMessageTask personalMessageTask;
        private long personalMessageTime = 0;
        private String listType = null;
        private String listUrl = null;
        private List<SnowtrexBookingListItem> listSnowtrexBookingList = new ArrayList<SnowtrexBookingListItem>();
        private SnowtrexBookingListAdapter adapterSnowtrexBookingList = null;
        private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A null static context means the adapter state is not set, so the fragment asks the
            // activity to remove it and skips all setup. onCreateView and onDestroy test for the
            // same null.
            if (context == null) {
                ((CoverPicture) getActivity()).removeFragment(getTag());
            } else {
                // The "position" argument indexes listTabs, so it must be within the list set up
                // for this adapter.
                position = getArguments().getInt("position");
                tab = listTabs.get(position);
                urlHome = tab.getHeaderUrl();
                broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The order of these contains() tests matters.
                        // "...FAVORITES_LOADED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST" also
                        // contains "FAVORITES_LOADED_ACTION", so the freeride tests must come
                        // before the winter test or freeride broadcasts would be handled as winter
                        // ones.
                        if (intent.getAction().contains("FAVORITES_LOADED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST")) {
                            adapterSimpleISKIFreerideRegionsListFavoritesDistance = new SimpleISKIFreerideRegionsListAdapter(context, fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance());
                            // listView may still be null if the home view has not been built. The
                            // adapter is kept anyway so it can be attached later.
                            if (listView != null) {
                                progressBar.setVisibility(View.GONE);
                                listView.setAdapter(adapterSimpleISKIFreerideRegionsListFavoritesDistance);
                                if (fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 0) {
                                    textView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (intent.getAction().contains("FAVORITES_CHANGED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST")) {
                            // A change can arrive before the load broadcast. The adapter is
                            // created lazily so notifyDataSetChanged always has a target.
                            if (adapterSimpleISKIFreerideRegionsListFavoritesDistance == null) {
                                adapterSimpleISKIFreerideRegionsListFavoritesDistance = new SimpleISKIFreerideRegionsListAdapter(context, fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance());
                            }
                            adapterSimpleISKIFreerideRegionsListFavoritesDistance.notifyDataSetChanged();
                            if (listView != null) {
                                if (fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 0) {
                                    textView.setVisibility(View.VISIBLE);
                                } else if (fragmentSimpleISKIFreerideRegionsList.getListFavoritesDistance().size() == 1 && textView.getVisibility() == View.VISIBLE) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        } else if (intent.getAction().contains("FAVORITES_LOADED_ACTION")) {
                            adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistanceWinter);
                            if (listView != null) {
                                progressBar.setVisibility(View.GONE);
                                listView.setAdapter(adapterFavoritesDistance);
                                if (listFavoritesDistanceWinter.size() == 0) {
                                    textView.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (adapterFavoritesDistance == null) {
                                adapterFavoritesDistance = new WinterRegionsListAdapter(context, listFavoritesDistanceWinter);
                            }
                            adapterFavoritesDistance.notifyDataSetChanged();
                            if (listView != null) {
                                if (listFavoritesDistanceWinter.size() == 0) {
                                    textView.setVisibility(View.VISIBLE);
                                } else if (listFavoritesDistanceWinter.size() == 1 && textView.getVisibility() == View.VISIBLE) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                };
                // The same receiver is registered once per action. Action names are prefixed with
                // the package name, so senders must use that prefix.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(context.getPackageName() + ".FAVORITES_LOADED_ACTION");
                context.registerReceiver(broadcastReceiver, intentFilter);
                IntentFilter intentFilter2 = new IntentFilter();
                intentFilter2.addAction(context.getPackageName() + ".FAVORITES_CHANGED_ACTION");
                context.registerReceiver(broadcastReceiver, intentFilter2);
                IntentFilter intentFilter3 = new IntentFilter();
                intentFilter3.addAction(context.getPackageName() + ".FAVORITES_LOADED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST");
                context.registerReceiver(broadcastReceiver, intentFilter3);
                IntentFilter intentFilter4 = new IntentFilter();
                intentFilter4.addAction(context.getPackageName() + ".FAVORITES_CHANGED_ACTION_SIMPLE_ISKI_FREERIDE_REGIONS_LIST");
                context.registerReceiver(broadcastReceiver, intentFilter4);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (context != null) {
                viewHome = LayoutInflater.from(context).inflate(R.layout.tab_content_home, null);
                // viewHeight stays 0 until it is known, so the home task starts at most once per
                // fragment instance, even when the view is recreated.
                if (viewHeight == 0) {
                    // A header height of -1 means it is not configured. In that case the real
                    // height is only known after layout.
                    if (tab.getHeaderHeight() != -1) {
                        viewHeight = tab.getHeaderHeight();
                        HomeTask homeTask = new HomeTask();
                        homeTask.execute();
                    } else {
                        ViewTreeObserver viewTreeObserver = viewHome.getViewTreeObserver();
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                viewHeight = viewHome.getHeight();
                                // Layout passes can report a height of 0. The listener stays
                                // attached until a positive height arrives, then removes itself so
                                // the task runs only once.
                                if (viewHeight > 0) {
                                    viewHome.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    HomeTask homeTask = new HomeTask();
                                    homeTask.execute();
                                }
                            }
                        });
                    }
                }

                //Sets size of the background image.
                ImageView imageViewBackground = (ImageView) viewHome.findViewById(R.id.imageViewBackground);
                // A configured header height fixes both the background image and the scroll view
                // to that height. Otherwise the layout's own sizes apply.
                if (tab.getHeaderHeight() != -1) {
                    FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tab.getHeaderHeight());
                    imageViewBackground.setLayoutParams(frameLayoutLayoutParams);
                    LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tab.getHeaderHeight());
                    ScrollView scrollView = (ScrollView) viewHome.findViewById(R.id.scrollView);
                    scrollView.setLayoutParams(linearLayoutLayoutParams);
                }
                imageViewBackground.setImageDrawable(tab.getHeaderImage());
                // If the home task finished before this view existed, for example when the view is
                // recreated after paging away, the content is rebuilt right away instead of
                // waiting for the task.
                if (homeTaskFinished) {
                    createViewHome();
                }
                return viewHome;
            } else {
                return null;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // A single unregisterReceiver call removes the receiver for all four filters it was
            // registered with.
            if (context != null && broadcastReceiver != null) {
                try {
                    context.unregisterReceiver(broadcastReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    //Handles overview layout.
    public static class FragmentOverview extends Fragment {
        private Tab tab;
        private int verticalMargin;
        private int logoWidth;
        private int logoHeight;
        private int topMargin;
        private FrameLayout.LayoutParams layoutParams;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (context == null) {
                ((CoverPicture) getActivity()).removeFragment(getTag());
            } else {
                tab = listTabs.get(getArguments().getInt("position"));
                if (tab.getLogoImage() != null) {
                    // Margins and width are percentages of the display width, including the
                    // vertical margin. Example: displayWidth 1080 and a logo width of 30 give 324
                    // px.
                    int horizontalMargin = (int) ((float) displayWidth * tab.getLogoHorizontalMargin() / 100.0F);
                    verticalMargin = (int) ((float) displayWidth * tab.getLogoVerticalMargin() / 100.0F);
                    logoWidth = (int) ((float) displayWidth * tab.getLogoWidth() / 100.0F);
                    layoutParams = new FrameLayout.LayoutParams(logoWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
                    // Alignment is matched ignoring case. Margins are set only on the edges the
                    // logo is pinned to. An unmatched value leaves the default gravity and no
                    // margins.
                    if (tab.getLogoAlignment().compareToIgnoreCase("top|left") == 0) {
                        layoutParams.gravity = Gravity.TOP|Gravity.LEFT;
                        layoutParams.topMargin = verticalMargin;
                        layoutParams.leftMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("top|center") == 0) {
                        layoutParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
                        layoutParams.topMargin = verticalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("top|right") == 0) {
                        layoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
                        layoutParams.topMargin = verticalMargin;
                        layoutParams.rightMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("center|left") == 0) {
                        layoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
                        layoutParams.leftMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("center") == 0) {
                        layoutParams.gravity = Gravity.CENTER;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("center|right") == 0) {
                        layoutParams.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
                        layoutParams.rightMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("bottom|left") == 0) {
                        layoutParams.gravity = Gravity.BOTTOM|Gravity.LEFT;
                        layoutParams.bottomMargin = verticalMargin;
                        layoutParams.leftMargin = horizontalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("bottom|center") == 0) {
                        layoutParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                        layoutParams.bottomMargin = verticalMargin;
                    } else if (tab.getLogoAlignment().compareToIgnoreCase("bottom|right") == 0) {
                        layoutParams.gravity = Gravity.BOTTOM|Gravity.RIGHT;
                        layoutParams.bottomMargin = verticalMargin;
                        layoutParams.rightMargin = horizontalMargin;
                    }
                    // In full-screen header mode the logo height is needed to push the list below
                    // it, so it is computed from the drawable's aspect ratio.
                    if (getResources().getBoolean(R.bool.full_screen_header_images)) {
                        // The logo file name is turned into a drawable resource name by dropping
                        // everything after the first dot, so "logo.png" becomes "logo".
                        Drawable drawable = getResources().getDrawable(getResources().getIdentifier(tab.getLogoImage().split("\\.")[0], "drawable", context.getPackageName()));
                        // Example: a 200x100 intrinsic drawable with logoWidth 324 gives a ratio
                        // of 1.62 and logoHeight 162.
                        float ratio = (float) logoWidth / drawable.getIntrinsicWidth();
                        logoHeight = (int) (drawable.getIntrinsicHeight() * ratio);
                    }
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (context != null) {
                View view = null;
                // The full-screen header flag selects the overview layout; the list top-margin
                // adjustment below applies only to that layout.
                if (getResources().getBoolean(R.bool.full_screen_header_images)) {
                    view = LayoutInflater.from(context).inflate(R.layout.tab_content_overview2, null);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.tab_content_overview, null);
                }
                ListView listView = (ListView) view.findViewById(R.id.listView);
                if (tab.getLogoImage() != null) {
                    ImageView imageViewLogo = (ImageView) view.findViewById(R.id.imageViewLogo);
                    imageViewLogo.setLayoutParams(layoutParams);
                    try {
                        // A failed resource lookup is logged, and the logo view stays without an
                        // image instead of aborting the view.
                        imageViewLogo.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(tab.getLogoImage().split("\\.")[0], "drawable", context.getPackageName())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (getResources().getBoolean(R.bool.full_screen_header_images)) {
                        // The list is moved below the logo by adding the vertical margin and the
                        // scaled logo height to its existing top margin. logoHeight is 0 unless it
                        // was computed in onCreate under the same flag.
                        topMargin = ((FrameLayout.LayoutParams) listView.getLayoutParams()).topMargin + verticalMargin + logoHeight;
                        ((FrameLayout.LayoutParams) listView.getLayoutParams()).topMargin = topMargin;
                    }
                }
                listView.setAdapter(new MainListItemListAdapter(context, tab.getMainListItems()));
                listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //Gets the item of the selected row.
                        MainListItem mainListItem = (MainListItem) (MainListItem) parent.getItemAtPosition(position);

                        // The location flag is set on the shared TypeManager before building the
                        // intent, so the chosen item's setting applies to it.
                        TypeManager.getInstance(context).setUsesLocation(mainListItem.getUsesLocation());

                        //Gets the intent for the selected row.
                        Intent intent = TypeManager.getInstance(context).getIntent(mainListItem.getType(), mainListItem.getUrl(), "", mainListItem.getRadius(), mainListItem.getActiveButton(), null);

                        //Adds the header data of the item to the intent.
                        if (intent != null) {
                            // Header extras are added only when the item has a background image.
                            // Type and URL are passed only as a pair.
                            if (mainListItem.getHeaderBackgroundImage() != null) {
                                intent.putExtra("headerHeight", mainListItem.getHeaderHeight());
                                intent.putExtra("headerBackgroundImage", mainListItem.getHeaderBackgroundImage());
                                if (mainListItem.getHeaderType() != null && mainListItem.getHeaderUrl() != null) {
                                    intent.putExtra("headerType", mainListItem.getHeaderType());
                                    intent.putExtra("headerUrl", mainListItem.getHeaderUrl());
                                }
                            }
                            // An intent flagged "ignoreOnRestartForCount" tells the activity,
                            // before it starts, to skip its count on the next restart.
                            if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                                ((CoverPicture) context).setIgnoreOnRestartForCount();
                                startActivity(intent);
                            } else {
                                startActivity(intent);
                            }
                        }
                    }
                });

                if (tab.getHeaderImage() != null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                    // A -1 header height keeps the layout's own image size.
                    if (tab.getHeaderHeight() != -1) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tab.getHeaderHeight());
                        imageView.setLayoutParams(layoutParams);
                    }
                    imageView.setImageDrawable(tab.getHeaderImage());
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A header without a URL is not clickable in effect. A URL with no
                            // type opens as a plain ACTION_VIEW, and a typed header is routed
                            // through TypeManager.
                            if (tab.getHeaderUrl() != null) {
                                if (tab.getHeaderType() == null) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tab.getHeaderUrl()));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Intent intent = TypeManager.getInstance(context).getIntent(tab.getHeaderType(), tab.getHeaderUrl(), "", -1, -1, null);
                                    if (intent != null) {
                                        if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                                            ((CoverPicture) context).setIgnoreOnRestartForCount();
                                            startActivity(intent);
                                        } else {
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                return view;
            } else {
                return null;
            }
        }
    }

}
