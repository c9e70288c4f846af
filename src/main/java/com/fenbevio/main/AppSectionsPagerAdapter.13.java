package com.fenbevio.main;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.widget.LinearLayout;
import com.fenbevio.dialog.DialogResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {

    private static int displayWidth;

    // instance of the Home fragment
    public static class FragmentHome extends Fragment implements FragmentInterfaceHome, DialogResult {

        private InputStream dataInputStream;

        private String logoImage = null,
        		layout_2,
                logoAlignment;
        private int widgetsMarginTop = 0,
        		buttonsMarginTop,
        		logoMarginTop,
        		logoWidth;

        private String buttonShape = "",
        			   buttonStyle,
                       widgetStyle;

        private List<WidgetHome> listWidgets = new ArrayList<WidgetHome>();
        private List<ButtonHome> listButtons = new ArrayList<ButtonHome>();

        private HashMap<Integer, Bitmap> hashMapWidgets;

        private LinearLayout.LayoutParams layoutParamsImageViewWidgets,
        					 layoutParamsImageViewFirstWidgets,
				             layoutParamsFrameLayoutButtons,
				             layoutParamsFrameLayoutFirstButtons,
				             layoutParamsLogo;

        private SharedPreferences.Editor editor;

        private int marginDp = 10;
        private int marginPx;
        private int viewHeight = 0;
        private int buttonRadiusDp = 2;
        private int buttonRadiusPx;
        private int widgetRadiusDp = 2;
        private int widgetRadiusPx;
        private int circleRadiusDp = 25;
        private int circleRadiusPx;

        private String listType = null;
        private String listUrl = null;

        /**
         * Parses the home layout description from the data stream into widget and button lists,
         * stores the alert flags, and prepares the layout parameters. Returns false on a parse or
         * IO error or when the fragment is no longer added.
         */
        private boolean functionHome() {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                // A null encoding lets the parser detect it from the document.
                xpp.setInput(dataInputStream, null);

                // compile the metadata of widgets and buttons
                int eventType = xpp.getEventType();
                boolean widgets = false,
                        buttons = false,
                        logo = false,
                        help = false,
                        poiAlert = false,
                        freerideAlert = false,
                        live = false,
                        list = false,
                        header = false;
                String widgetSize = "",
                       widgetWidgetUrl = "",
                       widgetUrl = "",
                       widgetType = "";
                int widgetActiveButton = -1;
                String buttonIcon = "",
                       buttonTitle = "",
                       buttonUrl = "",
                       buttonType = "";
                int buttonBackgroundColor = -1,
                	buttonActiveButton = -1;
                boolean buttonUsesLocation = false;
                String buttonItemsTitle = "",
                       helpUrl = "",
                       helpType = "";
                int headerHeight = -1;
                String headerBackgroundImage = null,
                	   headerType = null,
                	   headerUrl = null;
                // Single forward pass over the pull parser. Section flags are raised on a start
                // tag and lowered on its end tag, and per-item values accumulate until the closing
                // widget or button tag.
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if (eventType == XmlPullParser.START_TAG) {

                        // check for dedicated start tag
                        if (xpp.getName().compareToIgnoreCase("widgets") == 0) {
                            widgets = true;
                        } else if (xpp.getName().compareToIgnoreCase("buttons") == 0) {
                            buttons = true;
                        } else if (xpp.getName().compareToIgnoreCase("logo") == 0) {
                            logo = true;
                        } else if (xpp.getName().compareToIgnoreCase("help") == 0) {
                            help = true;
                        } else if (xpp.getName().compareToIgnoreCase("list") == 0) {
                        	list = true;
                        } else if (xpp.getName().compareToIgnoreCase("header") == 0) {
                        	header = true;
                        } else if (widgets) {
                    		/*
                    		 * widgets will be added to the list of widgets
                    		 */
                    		if (xpp.getName().compareToIgnoreCase("size") == 0) {
                                widgetSize = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("widgetUrl") == 0) {
                            	widgetWidgetUrl = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("url") == 0) {
                            	// A url or type tag means a help target while inside a help block
                            	// and the widget's own value otherwise. The help flag is cleared
                            	// only by the closing help tag.
                            	if (!help) {
                            		widgetUrl = xpp.nextText();
                            	} else {
                            		helpUrl = xpp.nextText();
                            	}
                            } else if (xpp.getName().compareToIgnoreCase("type") == 0) {
                            	if (!help) {
                            		widgetType = xpp.nextText();
                            	} else {
                            		helpType = xpp.nextText();
                            	}
                            } else if (xpp.getName().compareToIgnoreCase("activeButton") == 0) {
                                widgetActiveButton = Integer.parseInt(xpp.nextText());
                            }
                    	} else if (buttons) {
                    		/*
                    		 * buttons will be added to the list of buttons
                    		 */
                            if (xpp.getName().compareToIgnoreCase("icon") == 0) {
                                buttonIcon = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("title") == 0) {
                                buttonTitle = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("url") == 0) {
                            	// Inside buttons, url and type have three meanings: help target
                            	// inside a help block, header target inside a header block, and
                            	// the button's own target elsewhere. Help takes precedence over
                            	// header.
                            	if (!help) {
                            		if (!header) {
                            			buttonUrl = xpp.nextText();	
                            		} else {
                            			headerUrl = xpp.nextText();	
                            		}
                            		
                            	} else {
                                	helpUrl = xpp.nextText();
                                }
                            } else if (xpp.getName().compareToIgnoreCase("type") == 0) {
                            	if (!help) {
                            		if (!header) {
                            			buttonType = xpp.nextText();
                            		} else {
                            			headerType = xpp.nextText();
                            		}
                                    
                                } else {
                                	helpType = xpp.nextText();
                                }
                            } else if (xpp.getName().compareToIgnoreCase("backgroundColor") == 0) {
                                String backgroundColor = xpp.nextText();
                                buttonBackgroundColor = Color.parseColor(backgroundColor);
                            } else if (xpp.getName().compareToIgnoreCase("activeButton") == 0) {
                            	buttonActiveButton = Integer.parseInt(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("usesLocation") == 0) {
                            	buttonUsesLocation = Boolean.parseBoolean(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("poiAlert") == 0) {
                            	poiAlert = Boolean.parseBoolean(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("freerideAlert") == 0) {
                            	freerideAlert = Boolean.parseBoolean(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("live") == 0) {
                            	live = Boolean.parseBoolean(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("items") == 0) {
                            	buttonUrl = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("itemsTitle") == 0) {
                            	buttonItemsTitle = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("backgroundImage") == 0) {
                            	headerBackgroundImage = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("height") == 0) {
                            	headerHeight = Integer.parseInt(xpp.nextText());
                            }
                    	} else if (logo) {
                    		/*
                    		 * the actual logo of the app
                    		 */
                            // retrieve the path to the logo image
                            if (xpp.getName().compareToIgnoreCase("image") == 0) {
                                logoImage = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("alignment") == 0) {
                                logoAlignment = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("width") == 0) {
                                logoWidth = Integer.parseInt(xpp.nextText());
                            }
                        } else {
                            if (xpp.getName().compareToIgnoreCase("widgetsMarginTop") == 0) {
                                widgetsMarginTop = Integer.parseInt(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("buttonsMarginTop") == 0) {
                                buttonsMarginTop = Integer.parseInt(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("logoMarginTop") == 0) {
                                logoMarginTop = Integer.parseInt(xpp.nextText());
                            } else if (xpp.getName().compareToIgnoreCase("layout") == 0) {
                            	layout_2 = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("buttonStyle") == 0) {
                            	buttonStyle = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("buttonShape") == 0) {
                            	buttonShape = xpp.nextText();
                            } else if (xpp.getName().compareToIgnoreCase("widgetStyle") == 0) {
                            	widgetStyle = xpp.nextText();
                            } else if (list) {
                            	if (xpp.getName().compareToIgnoreCase("url") == 0) {
                                	listUrl = xpp.nextText();
                            	} else if (xpp.getName().compareToIgnoreCase("type") == 0) {
                        			listType = xpp.nextText();
                            	}
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        if (xpp.getName().compareToIgnoreCase("widgets") == 0) {
                            widgets = false;
                        } else if (xpp.getName().compareToIgnoreCase("buttons") == 0) {
                            buttons = false;
                        } else if (xpp.getName().compareToIgnoreCase("logo") == 0) {
                            logo = false;
                        } else if (xpp.getName().compareToIgnoreCase("header") == 0) {
                        	header = false;
                        } else if (xpp.getName().compareToIgnoreCase("widget") == 0) {
                            // When a help block was seen inside this widget, its type and URL
                            // override the widget URL, packed as "type;url". Both must be
                            // non-empty; one alone leaves the widget URL unchanged.
                            if (helpType.length() != 0 && helpUrl.length() != 0) {
                            	widgetUrl = helpType + ";" + helpUrl;
                            }
                            // Each closing widget tag adds exactly one entry built from the values
                            // gathered since the last reset, so a field missing from one widget
                            // falls back to its default rather than the previous widget's value.
                            listWidgets.add(new WidgetHome(widgetSize, widgetWidgetUrl, widgetUrl, widgetType, widgetActiveButton));
                            // reset
                            widgetSize = "";
                            widgetWidgetUrl = "";
                            widgetUrl = "";
                            widgetType = "";
                            widgetActiveButton = -1;
                            helpUrl = "";
                            helpType = "";
                        } else if (xpp.getName().compareToIgnoreCase("button") == 0) {
                            // Same override as for widgets: a help block inside the button
                            // replaces its URL with "type;url", but only when both parts are
                            // non-empty.
                            if (helpType.length() != 0 && helpUrl.length() != 0) {
                            	buttonUrl = helpType + ";" + helpUrl;
                            }
                            listButtons.add(new ButtonHome(buttonIcon, buttonTitle, buttonUrl, buttonType, buttonBackgroundColor, buttonActiveButton, buttonUsesLocation));
                            // The header is attached only when both a height and a background
                            // image were given; the header type and URL may still be null.
                            if (headerHeight != -1 && headerBackgroundImage != null) {
                            	// The button just added is always the last element, so this and
                            	// the items title below apply to it.
                            	listButtons.get(listButtons.size() - 1).setHeader(headerHeight, headerBackgroundImage, headerType, headerUrl);
                            }
                            // The items title is optional and is set only when non-empty, leaving
                            // the button's own default otherwise.
                            if (buttonItemsTitle.length() != 0) {
                            	listButtons.get(listButtons.size() - 1).setItemsTitle(buttonItemsTitle);
                            }
                            // reset
                            buttonIcon = "";
                            buttonTitle = "";
                            buttonUrl = "";
                            buttonType = "";
                            buttonBackgroundColor = -1;
                        	buttonActiveButton = -1;
                        	buttonUsesLocation = false;
                        	buttonItemsTitle = "";
                            helpUrl = "";
                            helpType = "";
                            headerHeight = -1;
                            headerBackgroundImage = null;
                            headerType = null;
                            headerUrl = null;
                        } else if (xpp.getName().compareToIgnoreCase("help") == 0) {
                        	help = false;
                        }
                    }

                    // next
                    eventType = xpp.next();
                }
                
                // The alert flags are stored only after the whole document parsed; on a parse or
                // IO error the method returns before this and nothing is written.
                editor.putBoolean("poiAlert", poiAlert);
                editor.putBoolean("freerideAlert", freerideAlert);
                editor.putBoolean("live", live);
                // commit writes synchronously, so the values are on disk before layout work
                // starts.
                editor.commit();

            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // check if fragment added to activity
            if (!isAdded()) return false;

            // convert dp to px
            marginPx = (int) (marginDp * this.getResources().getDisplayMetrics().density + 0.5f);

            buttonRadiusPx = (int) (buttonRadiusDp * this.getResources().getDisplayMetrics().density + 0.5f);
            widgetRadiusPx = (int) (widgetRadiusDp * this.getResources().getDisplayMetrics().density + 0.5f);
            circleRadiusPx = (int) (circleRadiusDp * this.getResources().getDisplayMetrics().density + 0.5f);

            // hashmap of widget bitmaps
            hashMapWidgets = new HashMap<Integer, Bitmap>();

            // convert percentual to absolute number
            widgetsMarginTop = (int) ((float) viewHeight * widgetsMarginTop / 100);
            buttonsMarginTop = (int) ((float) viewHeight * buttonsMarginTop / 100);

            // define layout parameters for imageviews
            layoutParamsImageViewWidgets = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamsImageViewWidgets.bottomMargin = marginPx;
            layoutParamsImageViewWidgets.rightMargin = marginPx;
            layoutParamsImageViewWidgets.leftMargin = marginPx;
            // Only the first row gets the configured top margin; later rows rely on the bottom
            // margin of the row above.
            layoutParamsImageViewWidgets.topMargin = 0;
            
            // define layout parameters for imageviews of first row
            layoutParamsImageViewFirstWidgets = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamsImageViewFirstWidgets.bottomMargin = marginPx;
            layoutParamsImageViewFirstWidgets.rightMargin = marginPx;
            layoutParamsImageViewFirstWidgets.leftMargin = marginPx;
            layoutParamsImageViewFirstWidgets.topMargin = widgetsMarginTop;

            // define layout parameters for framelayouts of buttons
            layoutParamsFrameLayoutButtons = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamsFrameLayoutButtons.bottomMargin = marginPx;
            layoutParamsFrameLayoutButtons.topMargin = 0;
            
            // define layout parameters for framelayouts of buttons of first row
            layoutParamsFrameLayoutFirstButtons = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.WRAP_CONTENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParamsFrameLayoutFirstButtons.bottomMargin = marginPx;
            layoutParamsFrameLayoutFirstButtons.topMargin = buttonsMarginTop;
            
            // For the default layout a cornered style drops the right margin, and for any other
            // layout it drops the left one, so cornered buttons sit flush against one side while
            // the other side keeps the normal margin.
            if (layout_2.compareToIgnoreCase("default") == 0) {
            	if (buttonStyle.compareToIgnoreCase("cornered") == 0) {
            		layoutParamsFrameLayoutButtons.rightMargin = 0;
            		layoutParamsFrameLayoutFirstButtons.rightMargin = 0;
            	} else {
            		layoutParamsFrameLayoutButtons.rightMargin = marginPx;
            		layoutParamsFrameLayoutFirstButtons.rightMargin = marginPx;
            	}
            	layoutParamsFrameLayoutButtons.leftMargin = marginPx;
            	layoutParamsFrameLayoutFirstButtons.leftMargin = marginPx;
            } else {
            	layoutParamsFrameLayoutButtons.rightMargin = marginPx;
            	layoutParamsFrameLayoutFirstButtons.rightMargin = marginPx;
            	if (buttonStyle.compareToIgnoreCase("cornered") == 0) {
            		layoutParamsFrameLayoutButtons.leftMargin = 0;
            		layoutParamsFrameLayoutFirstButtons.leftMargin = 0;
            	} else {
            		layoutParamsFrameLayoutButtons.leftMargin = marginPx;
            		layoutParamsFrameLayoutFirstButtons.leftMargin = marginPx;
            	}
            }

            if (logoImage != null) {
                // The logo values are converted only when a logo image was given, so the logo
                // layout parameters stay null otherwise. The margin is a percentage of the view
                // height and the width a percentage of the display width: 40 percent of 1080 px
                // gives 432 px.
                logoMarginTop = (int) ((float) viewHeight * logoMarginTop / 100);
            	int absoluteLogoWidth = (int) ((float) AppSectionsPagerAdapter.displayWidth * logoWidth / 100); 
            	layoutParamsLogo = new LinearLayout.LayoutParams(
            			absoluteLogoWidth,
                		LinearLayout.LayoutParams.WRAP_CONTENT
                );
            	layoutParamsLogo.bottomMargin = marginPx;
            	layoutParamsLogo.rightMargin = marginPx;
            	layoutParamsLogo.leftMargin = marginPx;
                layoutParamsLogo.topMargin = logoMarginTop;
                // Any other alignment value leaves the gravity at its default.
                if (logoAlignment.compareToIgnoreCase("left") == 0) {
                	layoutParamsLogo.gravity = Gravity.LEFT;
                } else if (logoAlignment.compareToIgnoreCase("center") == 0) {
                	layoutParamsLogo.gravity = Gravity.CENTER;
                } else if (logoAlignment.compareToIgnoreCase("right") == 0) {
                	layoutParamsLogo.gravity = Gravity.RIGHT;
                }
            }
            
            // The list task is started only for this one list type; other types, or no list block,
            // start nothing. Its result arrives asynchronously, after this method has returned.
            if (listType != null &&
            		listType.compareToIgnoreCase("snowtrexbookingList") == 0) {
    			SnowtrexBookingListTask snowtrexBookingListTask = new SnowtrexBookingListTask();
    			snowtrexBookingListTask.execute(listUrl);
    		}

            return true;
        }

    }

}
