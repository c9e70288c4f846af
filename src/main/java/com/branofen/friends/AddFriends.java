/*
 * Activity that lists incoming friend requests and nearby users loaded from the server, searches
 * for users by name, and sends friend requests to a user or to an email address. onCreate starts
 * LoadJsonTask, whose background half builds invitationsListItems and the adapter through
 * generateContent and whose UI half wires the list and search button in createView. Dialogs report
 * back through dialogResult, which starts the send, confirm or decline task. Those tasks read the
 * shared selected* fields, the email flag and the text field, and write message and the result
 * intent. The list keeps search results at its front and a trailing block of friendshipInvitations
 * entries behind them. A "401" reply opens Login, and any activity result restarts this screen.
 */
package com.branofen.friends;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branofen.BaseActivity;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so each DialogCustom opened here reports the pressed choice back through
 * dialogResult, keyed by one of the DIALOG_ request codes below.
 */
public class AddFriends extends BaseActivity implements DialogResult {
	
	// ================================================================================
	// Members
    // ================================================================================
	
    private static final int DIALOG_SEND_FRIEND_REQUEST = 0;
	private static final int DIALOG_MANAGE_INCOMING_FRIEND_REQUEST = 1;
	private static final int DIALOG_SEND_FRIEND_REQUEST_EMAIL = 2;
	
	/**
	 * Input that fully matches this expression is treated as an email address and offered an
	 * invitation by email; any other input is sent to the server as a buddy search term.
	 */
	private static final String EMAIL_PATTERN = 
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * Compiled in generateContent, which always runs before createView installs the button
	 * listener that uses it; matcher is replaced on every click.
	 */
	private Pattern pattern;
	private Matcher matcher;
	
	private LoadJsonTask loadJsonTask;
	private LoadJsonTaskSearchForBuddies loadJsonTaskSearchForBuddies;
	private LoadImagesTask loadImagesTask;
	private ConfirmFriendRequestTask confirmFriendRequestTask;
	private DeclineFriendRequestTask declineFriendRequestTask; 
	private SendFriendRequestTask sendFriendRequestTask;
	
	private FrameLayout frameLayoutLoading;
	private ListView listView;
	private InvitationsListAdapter invitationsListAdapter;
	private List<InvitationsListItem> invitationsListItems = new ArrayList<InvitationsListItem>();
	/**
	 * Copy of invitationsListItems that a buddy search works on in the background. It is put on
	 * screen by createViewSearchForBuddies.
	 */
	private List<InvitationsListItem> searchListItems;
	/**
	 * Length of the trailing block of the list: the requests header and requests, an optional
	 * blank divider, and the nearby header and entries. With 2 requests and 3 nearby users it
	 * becomes 1+2+1+1+3 = 8, which equals the whole list right after generateContent.
	 */
	private int friendshipInvitations = 0;
	
	private EditText editTextEmailUsername;
	private Button buttonFindFriends;
	
	private DialogCustom dialogCustom;
	private ProgressDialogCustom progressDialogCustom;
	/**
	 * Set when an incoming request is tapped; the confirm and decline tasks use the token, and
	 * removeAnsweredRequest uses the position.
	 */
	private int selectedPosition;
	private String selectedToken;
	/**
	 * Target of a username request; for a nearby entry this is the first name, because
	 * generateContent stores the nearby username there.
	 */
	private String selectedUsername;
	
	/**
	 * Written by the background halves of the request tasks from the reply's "error" or "status"
	 * field and shown as a toast on the UI thread.
	 */
	private String message;
	/**
	 * Returned by finish; a successful confirm or decline puts "refresh" = true into it.
	 */
	private Intent intent = new Intent();
	
	private View layoutToast;
	
	/**
	 * Set from the search reply; when true and results exist, a hint to refine the search is
	 * appended after them.
	 */
	private boolean moreResultsAvailable;
	/**
	 * Set just before an email request is started and reset by SendFriendRequestTask in its
	 * background half, so the next request goes by username again.
	 */
	private boolean email = false;

	// ================================================================================
    // Life Cycle Methods
    // ================================================================================
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_add_friends);
		
		loadJsonTask = new LoadJsonTask();
		// Everything else in the screen is set up once this load finishes; see
		// LoadJsonTask.onPostExecute.
		loadJsonTask.execute();
	}
    
    // ================================================================================
    // Overriding Methods
    // ================================================================================
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Any returned result, in practice from the Login screen opened on a "401" reply, starts a
    	// fresh instance of this screen so the data is loaded again, and closes this one.
    	startActivity(new Intent(getApplicationContext(), AddFriends.class));
    	finish();
    }
    
    @Override
    public void finish() {
    	// Every close reports RESULT_OK; the caller learns whether anything changed only from the
    	// "refresh" extra.
    	setResult(RESULT_OK, intent);
    	
    	super.finish();
    }
    
    @Override
	public void dialogResult(int requestCode, int resultCode) {
		// A resultCode of 1 starts the request task for the dialog that sent it; for an incoming
		// request 2 starts the decline, and every other code does nothing.
		if (requestCode == DIALOG_SEND_FRIEND_REQUEST) {
			if (resultCode == 1) {
				sendFriendRequestTask = new SendFriendRequestTask();
				sendFriendRequestTask.execute();
			}
		} else if (requestCode == DIALOG_MANAGE_INCOMING_FRIEND_REQUEST) {
			if (resultCode == 1) {
				confirmFriendRequestTask = new ConfirmFriendRequestTask();
				confirmFriendRequestTask.execute();
			} else if (resultCode == 2) {
				declineFriendRequestTask = new DeclineFriendRequestTask();
				declineFriendRequestTask.execute();
			}
		} else if (requestCode == DIALOG_SEND_FRIEND_REQUEST_EMAIL) {
			if (resultCode == 1) {
				// The flag must be set before execute, since the task reads it in doInBackground.
				email = true;
				sendFriendRequestTask = new SendFriendRequestTask();
				sendFriendRequestTask.execute();
			}
		}
	}

	// ================================================================================
    // Private Methods
    // ================================================================================
    
	private void findViewsById() {
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		listView = (ListView) findViewById(R.id.listView);
		
		editTextEmailUsername = (EditText) findViewById(R.id.editTextEmailUsername);
		buttonFindFriends = (Button) findViewById(R.id.buttonFindFriends);
		
		// Inflated once here and reused by each showToast call, which only swaps its text.
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
	}
	
	private void createView() {
		// The adapter stays null when the reflective construction in generateContent fails, so
		// images are loaded only when an adapter exists.
		if(invitationsListAdapter != null) {
			loadImagesTask = new LoadImagesTask();
			loadImagesTask.execute();
		}
		
		buttonFindFriends.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				matcher = pattern.matcher(editTextEmailUsername.getText().toString());
				if(!matcher.matches()) {
					// The search edits a copy in the background; the visible list changes only in
					// createViewSearchForBuddies, after a successful reply.
					searchListItems = new ArrayList<InvitationsListItem>(invitationsListItems);
					loadJsonTaskSearchForBuddies = new LoadJsonTaskSearchForBuddies();
					loadJsonTaskSearchForBuddies.execute();
				} else {
					dialogCustom = new DialogCustom(AddFriends.this, DIALOG_SEND_FRIEND_REQUEST_EMAIL, AddFriends.this, 
							getResources().getString(R.string.it_send_request), getResources().getString(R.string.it_cancel), 
							getResources().getString(R.string.it_do_you_want_to_send_a_friend_request_to_this_email_address), null);
					dialogCustom.setCancelable(false);
					dialogCustom.show();
				}
			}
		});

		listView.setAdapter(invitationsListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InvitationsListItem listItem = (InvitationsListItem) parent.getItemAtPosition(position);
				
				// Divider rows, meaning headers, blanks and notes, ignore taps.
				if(!listItem.isDivider()) {
					// An empty token marks a search result or a nearby user, which can be sent a
					// request; a non-empty token marks an incoming request to answer.
					if(listItem.getToken().length() == 0) {
						selectedUsername = listItem.getUsername();
						
						if(selectedUsername.length() == 0) {
							selectedUsername = listItem.getFirstname();
						}
						
						String editTextHint = null;
						
						// In library mode the dialog gets a hint, and passing null gives no hint.
						if(getResources().getBoolean(R.bool.used_as_library)) {
							editTextHint = getResources().getString(R.string.it_message);
						}
						
						// Display name, for example "Ann" and "Lee" give "Ann Lee"; with an empty
						// last name it is just "Ann".
						String temp = listItem.getFirstname();
						
						if(listItem.getLastname().length() != 0) {
							temp += " " + listItem.getLastname();
						}
						
						dialogCustom = new DialogCustom(AddFriends.this, DIALOG_SEND_FRIEND_REQUEST, AddFriends.this, 
								getResources().getString(R.string.it_send), getResources().getString(R.string.it_cancel), 
								String.format(getResources().getString(R.string.it_do_you_want_to_send_a_friend_request_to_placeholder), temp), editTextHint);
						dialogCustom.setCancelable(false);
						dialogCustom.show();
					} else {
						selectedPosition = position;
						selectedToken = listItem.getToken();
						
						String text;
						
						// A request without a user message uses the one-placeholder text; one with
						// a message uses the two-placeholder text.
						if(listItem.getUserMessage().length() == 0) {
							text = String.format(getResources().getString(R.string.it_friend_request_from_placeholder), listItem.getUsername());
						} else {
							text = String.format(getResources().getString(R.string.it_friend_request_from_placeholder_placeholder), listItem.getUsername(), listItem.getUserMessage());
						}
							
						dialogCustom = new DialogCustom(AddFriends.this, DIALOG_MANAGE_INCOMING_FRIEND_REQUEST, AddFriends.this,	
								getResources().getString(R.string.it_confirm), getResources().getString(R.string.it_decline), 
								text, null);
						
						dialogCustom.show();
					}
				}
			}
		});
		
		// Hides the loading overlay only after the list and listeners are ready.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * Loads the request and nearby lists and builds the list items and adapter. It returns 0 on
	 * success, 1 when no data came back, 2 when the reply is "401", and 3 when the reply is not a
	 * JSON object or fails to parse.
	 */
	private int generateContent() {
		pattern = Pattern.compile(EMAIL_PATTERN);
		
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_friendship_invitations);
		
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
		
		if(data == null) {
			return 1;
		}
		
		if(data.compareToIgnoreCase("401") == 0) {
			return 2;
		}

		try {
			if(!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
				return 3;
			}
			
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();

			JSONArray jsonArray = new JSONArray();
			// A missing or null "invitations" key counts as no requests.
			if(!jsonObject.isNull("invitations")) {
				jsonArray = jsonObject.getJSONArray("invitations");
			}			
			
			friendshipInvitations = jsonArray.length();
			
			// The header counts as part of the trailing block, so 2 requests give
			// friendshipInvitations = 3.
			if(friendshipInvitations > 0) {
				invitationsListItems.add(new InvitationsListItem(getResources().getString(R.string.it_friend_requests), "", "", "", "", true, false));
				friendshipInvitations++;
			}
			
			for(int i = 0; i < jsonArray.length(); i++) {
				String username = "";
				String firstname = "";
				String lastname = "";
				String token = "";
				String imageUrl = "";
				
				JSONObject temp = jsonArray.getJSONObject(i);
				
				if(!temp.isNull("username")) {
					username = temp.getString("username");
				}
				
				if(!temp.isNull("firstname")) {
					firstname = temp.getString("firstname");
				}
				
				if(!temp.isNull("lastname")) {
					lastname = temp.getString("lastname");
				}
				
				if(!temp.isNull("token")) {
					token = temp.getString("token");
				}
				
				if(!temp.isNull("image_url")) {
					imageUrl = temp.getString("image_url");
				}
				
				InvitationsListItem invitationsListItem = new InvitationsListItem(username, firstname, lastname, token, imageUrl, false, false);
				
				// The per-request message is read only when the build is used as a library.
				if(getResources().getBoolean(R.bool.used_as_library) && !temp.isNull("message")) {
					invitationsListItem.setUserMessage(temp.getString("message"));
				}
				
				invitationsListItems.add(invitationsListItem);
			}

			jsonArray = new JSONArray();
			
			if(!jsonObject.isNull("around_me")) {
				jsonArray = jsonObject.getJSONArray("around_me");
			}
			
			// The count gets the nearby entries first, so subtracting them below gives the entries
			// already in the list.
			friendshipInvitations += jsonArray.length();
			
			if(jsonArray.length() > 0) {
				// The blank divider separates the two sections only when a requests section
				// exists. With 0 requests and 3 nearby users, 3 - 3 = 0, so only the nearby header
				// is added, for a block of 4.
				if((friendshipInvitations - jsonArray.length()) > 0) {
					invitationsListItems.add(new InvitationsListItem("", "", "", "", "", true, false));
					friendshipInvitations++;
				}
				
				invitationsListItems.add(new InvitationsListItem(getResources().getString(R.string.it_buddies_around_me), "", "", "", "", true, false));
				friendshipInvitations++;
			}
			
			for(int i = 0; i < jsonArray.length(); i++) {
				String firstname = "";
				String imageUrl = "";
				
				JSONObject temp = jsonArray.getJSONObject(i);
				
				if(!temp.isNull("username")) {
					// Nearby entries carry the username in the first-name slot and an empty token,
					// which the click handler relies on.
					firstname = temp.getString("username");
				}
				
				if(!temp.isNull("image_url")) {
					imageUrl = temp.getString("image_url");
				}
				
				InvitationsListItem invitationsListItem = new InvitationsListItem("", firstname, "", "", imageUrl, false, false);
				invitationsListItems.add(invitationsListItem);
			}
			
			// For this library configuration the adapter class is loaded by name and built through
			// its (Context, List) constructor. If any step throws, the stack trace is printed and
			// invitationsListAdapter stays null.
			if(getResources().getBoolean(R.bool.used_as_library) && getResources().getString(R.string.app_id).compareToIgnoreCase("2901") == 0) {
				try {
					Class<?> classInvitationsListAdapter = Class.forName("com.fenbevio.InvitationsListAdapter");
					Constructor<?> constructorInvitationsListAdapter = classInvitationsListAdapter.getConstructor(new Class[] { Context.class, List.class });
					invitationsListAdapter = (InvitationsListAdapter) constructorInvitationsListAdapter.newInstance(getApplicationContext(), invitationsListItems);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			} else {
				invitationsListAdapter = new InvitationsListAdapter(getApplicationContext(), invitationsListItems);
			}
		} catch(JSONException e) {
			e.printStackTrace();
			return 3;
		}
		
		// Reached also when the reflective construction failed.
		return 0;
	}
	
	/**
	 * Takes the confirmed or declined request off the list shown on screen, on the UI thread, and
	 * notifies the adapter right after the change. When the requests header is left without
	 * entries, it goes as well, along with the empty divider that follows it.
	 */
	private void removeAnsweredRequest() {
		invitationsListItems.remove(selectedPosition);
		friendshipInvitations--;
		
		// The size and count after removal give start, the index of the first entry of the
		// trailing block, which is the requests header. With block 8 and two requests, answering
		// one leaves 7, and start + 1 is still a request, so nothing more is removed.
		final int size = invitationsListItems.size();
		final int start = size - friendshipInvitations;
		// A lone header, so no requests are left and there is no nearby section. When the second
		// request goes, start + 1 is the blank divider, and both it and the header are removed,
		// leaving the block at 4.
		if(start + 1 == size) {
			invitationsListItems.remove(start);
			friendshipInvitations--;
		} else if(invitationsListItems.get(start + 1).isDivider()) {
			invitationsListItems.remove(start + 1);
			invitationsListItems.remove(start);
			friendshipInvitations -= 2;
		}
		invitationsListAdapter.notifyDataSetChanged();
	}
	
	private void createViewSearchForBuddies() {
		invitationsListItems.clear();
		invitationsListItems.addAll(searchListItems);
		invitationsListAdapter.notifyDataSetChanged();
		listView.setAdapter(invitationsListAdapter);
		loadImagesTask = new LoadImagesTask();
		loadImagesTask.execute();
	}
	
	private int generateContentSearchForBuddies() {

		// Works on the copy taken on the UI thread; createViewSearchForBuddies puts it on screen
		List<InvitationsListItem> invitationsListItems = searchListItems;

		// Drop the previous search results; the invitation entries stay at the end of the list
		if(invitationsListItems.size() > friendshipInvitations) {
			// With 14 items and a block of 8, the 6 items in front are removed: the old header,
			// results, note and divider.
			int end = invitationsListItems.size() - friendshipInvitations;
			
			for(int i = 0; i < end; i++) {
				invitationsListItems.remove(0);
			}
		}
		
		// The raw text of the field is URL-encoded and appended to the search URL.
		String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_search_for_buddies) + URLEncoder.encode(editTextEmailUsername.getText().toString());
		
		String data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
		
		if(data == null) {
			return 1;
		}
		
		if(data.compareToIgnoreCase("401") == 0) {
			return 2;
		}
		
		try {
			if(!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
				return 3;
			}

			// The results header goes at index 0; later results are inserted at size minus
			// friendshipInvitations, which is always just before the trailing block.
			invitationsListItems.add(0, new InvitationsListItem(getResources().getString(R.string.it_search_results), "", "", "", "", true, false));
			
			JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
			
			// Reset first, so a reply without the key reads as no more results.
			moreResultsAvailable = false;

			if(!jsonObject.isNull("more_results_available")) {
				moreResultsAvailable = jsonObject.getBoolean("more_results_available");
			}
			
			// A missing "results" key throws JSONException; the catch below prints it and the
			// method still returns 0, so only the entries added so far are shown.
			JSONArray jsonArray = jsonObject.getJSONArray("results");

			for(int i = 0; i < jsonArray.length(); i++) {
				String username = "";
				String firstname = "";
				String lastname = "";
				String imageUrl = "";
				
				JSONObject temp = jsonArray.getJSONObject(i);
				
				if(!temp.isNull("username")) {
					username = temp.getString("username");
				}
				
				if(!temp.isNull("firstname")) {
					firstname = temp.getString("firstname");
				}
				
				if(!temp.isNull("lastname")) {
					lastname = temp.getString("lastname");
				}
				
				if(!temp.isNull("image_url")) {
					imageUrl = temp.getString("image_url");
				}
				
				InvitationsListItem invitationsListItem = new InvitationsListItem(username, firstname, lastname, "", imageUrl, false, false);
				// With the header added and a block of 8, the list holds 9 items: the first result
				// goes to 9 - 8 = 1, and the next to 10 - 8 = 2.
				invitationsListItems.add((invitationsListItems.size() - friendshipInvitations), invitationsListItem);
			}
			
			// An empty result array gets a "no results" note instead; the hint to refine the
			// search is added only when there are results.
			if(jsonArray.length() == 0) {
				invitationsListItems.add((invitationsListItems.size() - friendshipInvitations), new InvitationsListItem(getResources().getString(R.string.it_no_results_found), "", "", "", "", true, true));
			} else if(moreResultsAvailable == true) {
				invitationsListItems.add((invitationsListItems.size() - friendshipInvitations), new InvitationsListItem(getResources().getString(R.string.it_there_are_still_more_results_available_please_refine_your_search), "", "", "", "", true, true));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		// Separates the search section from the trailing block whenever that block is non-empty.
		if(friendshipInvitations > 0) {
			invitationsListItems.add((invitationsListItems.size() - friendshipInvitations), new InvitationsListItem("", "", "", "", "", true, false));
		}
		
		return 0;
	}
	
	private void showToast(String text) {
		((TextView) layoutToast.findViewById(R.id.textView)).setText(text);
		
		// Builds a toast around the shared custom layout and shows it for the long duration.
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layoutToast);
		toast.show();
	}
	
	// ================================================================================
    // Asynchronous Classes
    // ================================================================================

	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			
			// Views are looked up before generateContent, so they are in place for createView.
			findViewsById();
			
			return generateContent();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Nothing is done once backPressed is set.
			if(!backPressed) {
				if(result == 0) {
					// Success builds the screen; codes 1 and 3 show an error and close the screen,
					// and code 2 opens Login.
					createView();
				} else if(result != 2) {
					showToast(getResources().getString(result == 1 ? R.string.it_no_internet_connection_available : R.string.it_an_unknown_error_has_occurred));
					finish();
				} else {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					// Started for a result so that onActivityResult restarts this screen
					// afterwards.
					startActivityForResult(intent, 0);
				}
			}
		}
		
	}
	
	private class LoadJsonTaskSearchForBuddies extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// A non-cancelable progress dialog blocks input until the reply is handled.
			progressDialogCustom = new ProgressDialogCustom(AddFriends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		};
		
		@Override
		protected Integer doInBackground(Void... params) {
			return generateContentSearchForBuddies();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed first, even when backPressed is set.
			progressDialogCustom.dismiss();
			
			if(!backPressed) {
				// On a nonzero code the edited copy is not shown, so the list on screen keeps its
				// previous entries.
				if(result == 0) {
					createViewSearchForBuddies();
				} else if(result == 1) {
					showToast(getResources().getString(R.string.it_no_internet_connection_available));
				} else if(result == 2) {
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					startActivityForResult(intent, 0);
				} else {
					showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
				}
			}
		}
		
	}
	
	private class LoadImagesTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			// Walks every adapter item on the background thread and stops with -1 as soon as
			// backPressed is set.
			for(int i = 0; i < invitationsListAdapter.getCount(); i++) {
				if(backPressed) {
					return -1;
				}
				
				InvitationsListItem listItem = invitationsListAdapter.getItem(i);
				
				// Already-loaded items are skipped, so after a search only new entries fetch
				// images; items are shared between the list and its copy.
				if(!listItem.isImageLoaded()) {
					byte[] imageData = null;
					
					if(listItem.getImageUrl().length() != 0) {
						imageData = HttpManager.getInstance(getApplicationContext()).httpGetImage(getResources().getString(R.string.url_base_no_versioning) + listItem.getImageUrl());
					}
					
					if(imageData != null) {
						listItem.setImageData(imageData);
						listItem.setImageDataLoaded();
					} else {
						// Items with an empty URL or a failed download are marked loaded too, so
						// they are not fetched again.
						listItem.setImageDataLoaded();
					}
				}
				
				// Refreshes the list after indexes 0, 3, 6 and so on, so images appear while
				// loading continues.
				if((i % 3) == 0) {
					publishProgress();
				}
			}
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			invitationsListAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Final refresh covers the items loaded after the last progress update.
			invitationsListAdapter.notifyDataSetChanged();
		}
		
	}

	private class SendFriendRequestTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// Same progress dialog as the search, dismissed in onPostExecute whatever the result.
			progressDialogCustom = new ProgressDialogCustom(AddFriends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		};
		
		@Override
		protected Integer doInBackground(Void... params) {
			String data;
			
			// The username request appends the cached message as "&message=" only when that
			// message is non-empty.
			if(!email) {
				String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_request_friendship) + URLEncoder.encode(selectedUsername);
				
				if(CacheManager.getInstance(getApplicationContext()).getMessage().length() > 0) {
					url += "&message=" + URLEncoder.encode(CacheManager.getInstance(getApplicationContext()).getMessage());
				}
				
				data = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);
			} else {
				// The email request sends the current text of the search field.
				email = false;
				data = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_request_friendship_email) + URLEncoder.encode(editTextEmailUsername.getText().toString()), true);
			}
			
			if(data == null) {
				return 1;
			}
			
			if(data.compareToIgnoreCase("401") == 0) {
				return 2;
			}

			try {
				if(!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
					return 3;
				}
				
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
				
				// Return codes as in generateContent, plus 4 for a server "error" field, whose
				// text goes into message.
				if(!jsonObject.isNull("error")) {
					message = jsonObject.getString("error");
					return 4;
				}
				
				// If neither "error" nor "status" is present, message is left as it was.
				if(!jsonObject.isNull("status")) {
					message = jsonObject.getString("status"); 
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();
			
			// Codes 0 and 4 both show message; codes 1 and 3 show fixed error texts, and code 2
			// opens Login.
			if(result == 0) {
				showToast(message);
			} else if(result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			} else if(result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			} else if(result == 3) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			} else {
				showToast(message);
			}
		}
		
	}
	
	private class ConfirmFriendRequestTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(AddFriends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		};
		
		@Override
		protected Integer doInBackground(Void... params) {
			// The selected token is appended to the confirm URL as it is.
			String data = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_confirm_friendrequest) + selectedToken, true);

			if(data == null) {
				return 1;
			}
			
			if(data.compareToIgnoreCase("401") == 0) {
				return 2;
			}

			try {
				if(!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
					return 3;
				}
				
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
				
				if(!jsonObject.isNull("error")) {
					message = jsonObject.getString("error");
					return 4;
				}
				
				if(!jsonObject.isNull("status")) {
					message = jsonObject.getString("status");
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			// Set only on success, so the screen that opened this one sees "refresh" once at least
			// one request was confirmed or declined.
			intent.putExtra("refresh", true);
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();
			
			if(result == 0) {
				showToast(message);
				// The request is removed from the visible list only after the server accepted the
				// answer.
				removeAnsweredRequest();
			} else if(result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			} else if(result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			} else if(result == 3) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			} else {
				showToast(message);
			}
		}
		
	}
		
	private class DeclineFriendRequestTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			progressDialogCustom = new ProgressDialogCustom(AddFriends.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();
		};
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Same flow as the confirm task, against the decline URL.
			String data = HttpManager.getInstance(getApplicationContext()).httpGet(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_decline_friendrequest) + selectedToken, true);

			if(data == null) {
				return 1;
			}
			
			if(data.compareToIgnoreCase("401") == 0) {
				return 2;
			}

			try {
				if(!(new JSONTokener(data).nextValue() instanceof JSONObject)) {
					return 3;
				}
				
				JSONObject jsonObject = (JSONObject) new JSONTokener(data).nextValue();
				
				if(!jsonObject.isNull("error")) {
					message = jsonObject.getString("error");
					return 4;
				}
				
				if(!jsonObject.isNull("status")) {
					message = jsonObject.getString("status");
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			// A successful decline also marks the result intent for refresh.
			intent.putExtra("refresh", true);
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialogCustom.dismiss();
			
			if(result == 0) {
				showToast(message);
				// A declined request leaves the list the same way as a confirmed one.
				removeAnsweredRequest();
			} else if(result == 1) {
				showToast(getResources().getString(R.string.it_no_internet_connection_available));
			} else if(result == 2) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);
			} else if(result == 3) {
				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
			} else {
				showToast(message);
			}
		}
		
	}

}
