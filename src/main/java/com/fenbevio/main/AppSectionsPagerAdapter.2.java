package com.fenbevio.main;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.fenbevio.R;
import com.fenbevio.dialog.DialogCustom;
import com.fenbevio.dialog.DialogResult;
import com.fenbevio.manager.TypeManager;
import com.fenbevio.snowtrex.snowtrexsearch.SnowtrexAutocompleteItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppSectionsPagerAdapter extends FragmentPagerAdapter {
	
	private static Context context;
	
	/*FragmentSnowtrexSearch*/
	public static class FragmentSnowtrexSearch extends Fragment implements FragmentInterface, DialogResult {
		protected String lastSearch = "";
		private InputMethodManager inputMethodManager;
		private boolean keyboardVisible = false;
		private boolean activeElementVisible = false;
		private boolean keepListViewVisible = false;
		private EditText editTextDestination;
		private FrameLayout frameLayoutDelete;
		private FrameLayout frameLayoutLoading;
		private FrameLayout frameLayoutAutocomplete;
		private TextWatcher textWatcher;
		private ListView listViewAutocomplete;
		private boolean xmlLoadedSuccessful;
		private DialogCustom dialogCustom;
		private FrameLayout frameLayoutLoadingSearch;
		private LinearLayout linearLayoutLoading;
		private LinearLayout linearLayoutMessage;
		private FrameLayout frameLayoutDuration;
		private FrameLayout frameLayoutArrival;
		private FrameLayout frameLayoutSearch;
		private String durationTitle;
		private String arrivalTitle;
		private String searchTitle;
		private String durationCurrentTitle;
		private String arrivalCurrentTitle;
		private String destinationCurrentTitle;
		private String durationCurrentParameter;
		private String arrivalCurrentParameter;
		private String destinationCurrentParameter;
		private List<String> durationItemsTitle;
		private List<String> durationItemsParameter;
		private List<String> durationItemsValue;
		private List<String> arrivalItemsTitle;
		private List<String> arrivalItemsParameter;
		private List<String> arrivalItemsValue;
		private List<AutocompleteTask> autocompleteTaskQueue = new ArrayList<>();
		private int runningAutocompleteTaskCount = 0;
		private long queryTimestamp;
		private String destinationTitle;
		private String destinationPlaceholder;
		private String destinationAutocompleteUrl;
		private String searchUrl;
		private String searchType;
		private String durationCurrentValue;
		private String arrivalCurrentValue;
		private String destinationCurrentValue;
		private TextView textViewDurationButton;
		private TextView textViewDuration;
		private TextView textViewArrivalButton;
		private TextView textViewArrival;
		private InputStream data;
		private TextView textViewDestination;
		private TextView textViewSearchButton;
		private int position;
		
		/**
		 * Wires the views once parsing has finished. On failure it either shows a no-connection
		 * dialog, when a reload after a destination pick was running, or replaces the first-load
		 * spinner with the message layout.
		 */
		private void createView() {
			if (xmlLoadedSuccessful) {
				frameLayoutDuration.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request codes 0, 1, 2 and 3 tell this fragment's DialogResult
						// callback which dialog answered: 0 duration, 1 arrival, 2 no connection,
						// 3 missing parameter.
						dialogCustom = new DialogCustom(context, R.style.dialog, 0, FragmentSnowtrexSearch.this, durationItemsTitle.toArray(new String[durationItemsTitle.size()]), null, durationTitle, null, null);
						dialogCustom.show();
					}
				});
				textViewDurationButton.setText(durationCurrentTitle);
				textViewDuration.setText(durationTitle);
				frameLayoutArrival.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogCustom = new DialogCustom(context, R.style.dialog, 1, FragmentSnowtrexSearch.this, arrivalItemsTitle.toArray(new String[arrivalItemsTitle.size()]), null, arrivalTitle, null, null);
						dialogCustom.show();
					}
				});
				textViewArrivalButton.setText(arrivalCurrentTitle);
				textViewArrival.setText(arrivalTitle);
				frameLayoutSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A search URL with no "?" carries no query parameters, so the user is
						// asked to choose at least one before the search starts.
						if (searchUrl.contains("?")) {
							Intent intent = TypeManager.getInstance(context).getIntent(searchType, searchUrl, "", -1, -1, null);
							if (intent != null) {
								if (intent.getExtras() != null) {
									// This extra tells CoverPicture not to count the next restart,
									// which the started activity will cause.
									if (intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
										((CoverPicture) context).setIgnoreOnRestartForCount();
									}
								}
								startActivity(intent);
							}
						}
						else {
							String message = getResources().getString(R.string.choose_at_least_one_parameter_to_narrow_down_your_search);
							String positiveButtonText = getResources().getString(R.string.ok);
							dialogCustom = new DialogCustom(context, R.style.dialog, 3, FragmentSnowtrexSearch.this, null, message, null, positiveButtonText, null);
							dialogCustom.show();
						}
					}
				});
				textViewSearchButton.setText(searchTitle);
				textViewDestination.setText(destinationTitle);
				editTextDestination.setHint(destinationPlaceholder);
				editTextDestination.setText(destinationCurrentTitle);
				((EditTextSearchBar) editTextDestination).setFragment(this);
				inputMethodManager = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
				editTextDestination.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							keepListViewVisible = true;
							clearFocus();
							lastSearch = editTextDestination.getText().toString();
							performSearch();
						}
						// Returning false lets the default IME action handling run as well.
						return false;
					}
				});
				editTextDestination.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// keyboardVisible stops showSoftInput and addKeyboard from running again
						// while the keyboard is already up. The same block is repeated in the
						// focus and delete handlers.
						if (!keyboardVisible) {
							editTextDestination.setFocusable(true);
							editTextDestination.setFocusableInTouchMode(true);
							editTextDestination.requestFocus();
							setColor(getResources().getColor(R.color.active));
							inputMethodManager.showSoftInput(editTextDestination, 0);
							keyboardVisible = true;
							((CoverPicture) context).addKeyboard(FragmentSnowtrexSearch.this);
						}
						frameLayoutAutocomplete.setVisibility(View.VISIBLE);
					}
				});
				editTextDestination.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							if (activeElementVisible) {
								hideActiveElement();
								activeElementVisible = false;
							}
							if (!keyboardVisible) {
								editTextDestination.setFocusable(true);
								editTextDestination.setFocusableInTouchMode(true);
								editTextDestination.requestFocus();
								setColor(getResources().getColor(R.color.active));
								inputMethodManager.showSoftInput(editTextDestination, 0);
								keyboardVisible = true;
								((CoverPicture) context).addKeyboard(FragmentSnowtrexSearch.this);
							}
							frameLayoutAutocomplete.setVisibility(View.VISIBLE);
						}
					}
				});
				textWatcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Each keystroke starts a request tagged with its own timestamp, so a
						// reply can be matched to the text it was asked for.
						queryTimestamp = System.currentTimeMillis();
						// The text is URL-encoded because it is sent as part of a request URL.
						AutocompleteTask autocompleteTask = new AutocompleteTask(URLEncoder.encode(s.toString()), queryTimestamp);
						// At most five autocomplete tasks run at once. Later ones wait in
						// autocompleteTaskQueue, so the running count must be decremented wherever
						// a task finishes.
						if (runningAutocompleteTaskCount < 5) {
							runningAutocompleteTaskCount++;
							autocompleteTask.execute(new Void[0]);
						}
						else {
							autocompleteTaskQueue.add(autocompleteTask);
						}
						// The delete button and active element are toggled only on the change
						// between empty text and one character, so they are registered once, not
						// on every keystroke.
						if (s.length() == 1 && frameLayoutDelete.getVisibility() == View.GONE) {
							frameLayoutDelete.setVisibility(View.VISIBLE);
							((CoverPicture) context).addActiveElement(FragmentSnowtrexSearch.this);
						}
						else if (s.length() == 0 && frameLayoutDelete.getVisibility() == View.VISIBLE) {
							frameLayoutDelete.setVisibility(View.GONE);
							// The active element stays registered while a previous search is still
							// shown.
							if (lastSearch.length() == 0) {
								((CoverPicture) context).removeActiveElement();
							}
						}
					}

					@Override
					public void afterTextChanged(Editable s) {}
				};
				editTextDestination.addTextChangedListener(textWatcher);
				frameLayoutDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (activeElementVisible) {
							hideActiveElement();
							activeElementVisible = false;
						}
						editTextDestination.setText("");
						if (!keyboardVisible) {
							editTextDestination.setFocusable(true);
							editTextDestination.setFocusableInTouchMode(true);
							editTextDestination.requestFocus();
							setColor(getResources().getColor(R.color.active));
							inputMethodManager.showSoftInput(editTextDestination, 0);
							keyboardVisible = true;
							((CoverPicture) context).addKeyboard(FragmentSnowtrexSearch.this);
						}
					}
				});
				listViewAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						SnowtrexAutocompleteItem item = (SnowtrexAutocompleteItem) parent.getItemAtPosition(position);
						// Rows whose title starts with "#" are group headings and do nothing when
						// clicked.
						if (!item.getTitle().startsWith("#")) { // No Header
							clearFocus();
							destinationCurrentParameter = item.getParameter();
							destinationCurrentValue = item.getValue();
							// Choosing a destination rebuilds the URL and reloads the XML. The
							// visible frameLayoutLoadingSearch marks the next createView run as a
							// reload rather than a first load.
							generateUrl();
							frameLayoutLoadingSearch.setVisibility(View.VISIBLE);
							LoadXmlTask loadXmlTask = new LoadXmlTask();
							loadXmlTask.execute();
						}
					}
				});
				// The spinner that was shown tells which load just finished: the search overlay
				// after a destination pick, or the full-screen loader on the first load.
				if (frameLayoutLoadingSearch.getVisibility() == View.VISIBLE) {
					frameLayoutLoadingSearch.setVisibility(View.GONE);
				}
				else {
					frameLayoutLoading.setVisibility(View.GONE);
				}
			}
			else {
				if (frameLayoutLoadingSearch.getVisibility() == View.VISIBLE) {
					frameLayoutLoadingSearch.setVisibility(View.GONE);
					dialogCustom = new DialogCustom(context, R.style.dialog, 2, FragmentSnowtrexSearch.this, null, getResources().getString(R.string.message_no_internet_connection), null, getResources().getString(R.string.ok), null);
					dialogCustom.show();
				}
				else {
					linearLayoutLoading.setVisibility(View.GONE);
					linearLayoutMessage.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * Reads the XML in data into the fields used by createView and returns true only when the
		 * parser reaches END_DOCUMENT. A parse or read error returns false and leaves any fields
		 * set so far in place. The item lists are always replaced by fresh empty lists, even when
		 * parsing fails.
		 */
		private boolean generateContent() {
			boolean result = false;
			XmlPullParserFactory xmlPullParserFactory;
			XmlPullParser xmlPullParser;
			try {
				xmlPullParserFactory = XmlPullParserFactory.newInstance();
				xmlPullParserFactory.setNamespaceAware(true);
				xmlPullParser = xmlPullParserFactory.newPullParser();
				xmlPullParser.setInput(data, null);
				int event = xmlPullParser.getEventType();
				// These flags track which sections the parser is currently inside. A start tag
				// sets a flag and the matching end tag clears it, so a title, parameter or value
				// is routed by its enclosing sections rather than by its own name.
				boolean destination = false;
				boolean duration = false;
				boolean arrival = false;
				boolean search = false;
				boolean current = false;
				boolean group = false;
				boolean groups = false;
				durationItemsTitle = new ArrayList<>();
				durationItemsParameter = new ArrayList<>();
				durationItemsValue = new ArrayList<>();
				// These hold the pieces of the item being read. They are not reset between items,
				// so an item that omits a tag reuses the previous item's text for that tag, or ""
				// for the first item.
				String durationItemTitle = "";
				String durationItemParameter = "";
				String durationItemValue = "";
				arrivalItemsTitle = new ArrayList<>();
				arrivalItemsParameter = new ArrayList<>();
				arrivalItemsValue = new ArrayList<>();
				String arrivalItemTitle = "";
				String arrivalItemParameter = "";
				String arrivalItemValue = "";
				// The title, duration, arrival and search lists stay parallel: every add to one
				// list has a matching add to the other two, so one index picks a title, parameter
				// and value together.
				while (event != XmlPullParser.END_DOCUMENT)  {
					if (event == XmlPullParser.START_TAG) {
						if (xmlPullParser.getName().compareToIgnoreCase("destination") == 0) {
							destination = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("duration") == 0) {
							duration = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("arrival") == 0) {
							arrival = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("search") == 0) {
							search = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("current") == 0) {
							current = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("group") == 0) {
							group = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("groups") == 0) {
							groups = true;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("title") == 0) {
							// The order of these checks matters: a title inside search wins over
							// arrival, arrival over duration, and duration over destination.
							if (search) {
								searchTitle = xmlPullParser.nextText();
							}
							else if (arrival) {
								if (groups) {
									// Only the first title after a group start tag is taken as the
									// group heading; clearing group sends later titles in the same
									// group to items.
									if (group) {
										String temp = xmlPullParser.nextText();
										// An empty heading adds no row. A non-empty heading is
										// stored with a "#" prefix and empty parameter and value.
										// The list click handler skips titles starting with "#",
										// so headings cannot be selected.
										if (temp.length() > 0) {
											arrivalItemsTitle.add("#" + temp);
											arrivalItemsParameter.add("");
											arrivalItemsValue.add("");
										}
										group = false;
									}
									else {
										arrivalItemTitle = xmlPullParser.nextText();
									}
								}
								else if (current) {
									arrivalCurrentTitle = xmlPullParser.nextText();
								}
								else {
									arrivalTitle = xmlPullParser.nextText();
								}
							}
							else if (duration) {
								if (groups) {
									durationItemTitle = xmlPullParser.nextText();
								}
								else if (current) {
									durationCurrentTitle = xmlPullParser.nextText();
								}
								else {
									durationTitle = xmlPullParser.nextText();
								}
							}
							else if (destination) {
								if (current) {
									destinationCurrentTitle = xmlPullParser.nextText();
								}
								else {
									destinationTitle = xmlPullParser.nextText();
								}
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("parameter") == 0) {
							if (arrival) {
								if (groups) {
									arrivalItemParameter = xmlPullParser.nextText();
								}
								else if (current) {
									arrivalCurrentParameter = xmlPullParser.nextText();
								}
							}
							else if (duration) {
								if (groups) {
									durationItemParameter = xmlPullParser.nextText();
								}
								else if (current) {
									durationCurrentParameter = xmlPullParser.nextText();
								}
							}
							else if (destination) {
								destinationCurrentParameter = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("value") == 0) {
							if (arrival) {
								if (groups) {
									arrivalItemValue = xmlPullParser.nextText();
								}
								else if (current) {
									arrivalCurrentValue = xmlPullParser.nextText();
								}
							}
							else if (duration) {
								if (groups) {
									durationItemValue = xmlPullParser.nextText();
								}
								else if (current) {
									durationCurrentValue = xmlPullParser.nextText();
								}
							}
							else if (destination) {
								destinationCurrentValue = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("type") == 0) {
							if (search) {
								searchType = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("url") == 0) {
							if (search) {
								searchUrl = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("placeholder") == 0) {
							if (destination) {
								destinationPlaceholder = xmlPullParser.nextText();
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("autocompleteUrl") == 0) {
							if (destination) {
								destinationAutocompleteUrl = xmlPullParser.nextText();
							}
						}
					}
					else if (event == XmlPullParser.END_TAG) {
						// An item is committed when its end tag is seen, so its title, parameter
						// and value may appear in any order inside it.
						if (xmlPullParser.getName().compareToIgnoreCase("item") == 0) {
							if (duration) {
								if (groups) {
									durationItemsTitle.add(durationItemTitle);
									durationItemsParameter.add(durationItemParameter);
									durationItemsValue.add(durationItemValue);
								}
							}
							else if (arrival) {
								if (groups) {
									arrivalItemsTitle.add(arrivalItemTitle);
									arrivalItemsParameter.add(arrivalItemParameter);
									arrivalItemsValue.add(arrivalItemValue);
								}
							}
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("destination") == 0) {
							destination = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("duration") == 0) {
							duration = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("arrival") == 0) {
							arrival = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("search") == 0) {
							search = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("current") == 0) {
							current = false;
						}
						else if (xmlPullParser.getName().compareToIgnoreCase("groups") == 0) {
							groups = false;
						}
					}
					// nextText() has already moved to the element's end tag, so next() continues
					// after it.
					event = xmlPullParser.next();
				}
				result = true;
			} catch (XmlPullParserException e) {
				result = false;
				e.printStackTrace();
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}
			return result;
		}
	}
	/*************************************************************************************************/
}
