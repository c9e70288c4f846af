/*
 * Shows the details of one recorded day and lets the user act on it. The data comes either from
 * the server, when a "trackId" extra is given, or from a local JSON file plus photos on external
 * storage, located by the "fileName" extra. onCreate starts LoadJsonTask. Its onPreExecute looks
 * up the views and builds the map overlays. Its doInBackground loads a units manager by reflection
 * in library builds, then calls generateContent, which fills the shared fields and returns a
 * status code. onPostExecute turns that code into createView or an error message. Each button
 * starts its own AsyncTask; these tasks write "refresh" and "sent" extras into the shared result
 * intent, which finish returns to the caller.
 */
package com.branofen.skidays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.branofen.BaseMapActivity;
import com.branofen.altitudespeedprofile.AltitudeSpeedProfile;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogList;
import com.branofen.dialog.DialogPhotos;
import com.branofen.dialog.DialogPhotosListItem;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;
import com.branofen.overlay.ItemizedOverlayPhoto;
import com.branofen.overlay.TrackOverlay;

import fenbevio.branofen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements DialogResult so the delete, photo-selection and activity-selection dialogs report
 * back through dialogResult, told apart by the request codes below.
 */
public class SkiDaysDetail extends BaseMapActivity implements DialogResult{

	//DIALOG REQUEST CODES
	private static final int DIALOG_DELETE = 0;
	/**
	 * On this request code, position 1 starts the upload and position -1 clears every photo
	 * selection.
	 */
	private static final int DIALOG_SELECT_PHOTOS = 1;
	/**
	 * On this request code, the chosen position indexes availableTrackTypesTypes and is passed to
	 * UpdateTrackTypeTask.
	 */
	private static final int DIALOG_SELECT_ACTIVITY = 2;
	//VARIABLES
	//UI
	private FrameLayout frameLayoutLoading, frameLayoutMap, frameLayoutButtons;
	/**
	 * Each action button sits inside one of these containers, and createView shows or hides the
	 * container rather than the button itself.
	 */
	private LinearLayout linearLayoutDelete, linearLayoutSend, linearLayoutShare, linearLayoutProfile, linearLayoutDeleteLocalDamagedJsonFile, linearLayoutActivity, linearLayoutDistance, linearLayoutDistanceTotal, linearLayoutAltitude;
	private ScrollView scrollView;
	private TextView textViewSpeedMaxAvg, textViewDuration, textViewDistance, textViewHighestPoint, textViewDistanceUpAltitudeUpLifts, textViewDistanceDownAltitudeDown, textViewStartdateResortName, textViewAltitudeUp, textViewAltitudeDown, textViewLifts, textViewSlopes, textViewDistanceTotal, textViewDistanceUp, textViewDistanceDown;
	private TextView textViewMessage, textViewDurationText, textViewInProgress;
	private ImageButton imageButtonDelete, imageButtonExpandCollapse, imageButtonSend, imageButtonDeleteLocalDamagedJsonFile, imageButtonShare, imageButtonActivity, imageButtonProfile;
	private ImageView imageViewDraft, imageViewLifts, imageViewSlopes;
	private MapView mapView;
	private MapController mapController;
	/**
	 * Map size when expanded: fills the frame in both directions; swapped with
	 * layoutParamsCollapsed by the expand/collapse button.
	 */
	private FrameLayout.LayoutParams layoutParamsExpanded;
	/**
	 * Map size when collapsed: full width, with the height taken from the map_view_height
	 * dimension; this is the state the screen starts in.
	 */
	private FrameLayout.LayoutParams layoutParamsCollapsed;
	private ProgressBar progressBar;
	//DIALOGS
	private ProgressDialogCustom progressDialogCustom;
	private DialogCustom dialogCustom;
	private DialogList dialogList;
	private DialogPhotos dialogPhotos;
	//TOAST
	private View layoutToast;
	//OTHER
	private TrackOverlay trackOverlay;
	private ItemizedOverlayPhoto itemizedOverlayPhoto;
	/**
	 * Set only in library builds, by reflection in LoadJsonTask.doInBackground, and null
	 * otherwise. Every invoke on it is guarded by the same used_as_library check.
	 */
	private Object objectUnitsManager;
	/**
	 * Reflected units-manager methods: getDistance(float, int), getAltitude(int) and
	 * getDistance(int); the int version also formats speeds.
	 */
	private Method getDistanceFloat, getAltitude, getDistanceInt;
	/**
	 * Each task field holds the most recent instance. A new AsyncTask is created per click,
	 * because an AsyncTask instance can run only once.
	 */
	private LoadJsonTask loadJsonTask;
	private SendRecordingTask sendRecordingTask;
	private DeleteRecordingTask deleteRecordingTask;
	private DeleteRecordingOnlineTask deleteRecordingOnlineTask;
	private DeleteRecordingTaskOnBackPressed deleteRecordingTaskOnBackPressed;
	private ShareTask shareTask;
	private UpdateTrackTypeTask updateTrackTypeTask;
	/**
	 * Distances are shown with exactly two decimals, e.g. 3.5 becomes "3.50".
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.00");
	/**
	 * Parses the raw "startdate" string: date, literal T, time with milliseconds and no zone. A
	 * mismatch throws ParseException and leaves startdate empty.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	private DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * The restricted prefixes stay empty unless the JSON flags the speed as restricted, in which
	 * case they become "> ". startdateUnformatted and trackUnformatted keep the raw strings so
	 * SendRecordingTask can post them unchanged.
	 */
	private String kilometerMile, meterFoot, kilometersMilesPerHour, message, speedMaxRestricted = "", speedAvgRestricted = "", startdate = "", resortName = "", startdateUnformatted, trackUnformatted, fileName, shareLink;
	// Decoded EXIF coordinates and track bounds
	private double latitudeDecoded, longitudeDecoded, maxLat, minLat, maxLon, minLon;
	/**
	 * Zero defaults remain when the JSON lacks a key, so missing stats display as 0.
	 */
	private double speedMax = 0, speedAvg = 0, distance = 0, distanceUp = 0, distanceDown = 0;
	/**
	 * durationActive, durationPassive and trackTypeIcon use -1 to mean "not supplied", and
	 * createView checks for that value. trackId and friendId also default to -1 when their extras
	 * are missing.
	 */
	private int durationHours = 0, durationMinutes = 0, durationSeconds = 0, durationActiveHours = 0, durationActiveMinutes = 0, durationActiveSeconds = 0, durationPassiveHours = 0, durationPassiveMinutes = 0, durationPassiveSeconds = 0, highestPoint = 0, altitudeUp = 0, lifts = 0, altitudeDown = 0, trackId, friendId, duration, trackTypeIcon = -1, durationActive = -1, durationPassive = -1;
	/**
	 * zoomToSpan is true while the map is collapsed. unsent marks a local recording that has not
	 * been uploaded.
	 */
	private boolean zoomToSpan = true, geometryProcessed = false, unsent = false, useNeutralView = false, hasDimensionM = false;
	/**
	 * Replaced in onPreExecute by the map's own overlay list, so additions to it appear on the
	 * map.
	 */
	private List<Overlay> listOverlay = new ArrayList<Overlay>();
	private List<Double> listLongitude = new ArrayList<Double>(), listLatitude = new ArrayList<Double>();
	/**
	 * Filled only for local recordings: one thumbnail and file path per photo found next to the
	 * JSON file.
	 */
	private List<DialogPhotosListItem> listPhotos = new ArrayList<DialogPhotosListItem>();
	/**
	 * Parallel arrays filled together from "available_track_types": index i of one matches index i
	 * of the other.
	 */
	private String type = "", availableTrackTypesTypes[] = null, availableTrackTypesTitles[] = null;
	//CONTRACT INTENT
	private Intent intent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState){

		//SET LAYOUT
		super.onCreate(savedInstanceState);
		// The layout must be set before LoadJsonTask runs, because its onPreExecute runs
		// immediately on the UI thread and calls findViewById.
		setContentView(R.layout.it_ski_days_detail);

		//LOAD VIEW AND EXECUTE AFTER LOADED
		loadJsonTask = new LoadJsonTask();
		// Starts the load, with all further setup happening in the task's callbacks.
		loadJsonTask.execute();

	}

	//FIND VIEWS BY ID
	private void findViewsById(){

		//LOADING
		frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
		// The message and the progress bar share the loading frame; error paths hide the bar and
		// show the message instead.
		textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		//TEXT VIEWS
		textViewSpeedMaxAvg = (TextView) findViewById(R.id.textViewSpeedMaxAvg);
		textViewDuration = (TextView) findViewById(R.id.textViewDuration);
		textViewDistance = (TextView) findViewById(R.id.textViewDistance);
		textViewHighestPoint = (TextView) findViewById(R.id.textViewHighestPoint);
		textViewDistanceUpAltitudeUpLifts = (TextView) findViewById(R.id.textViewDistanceUpAltitudeUpLifts);
		textViewDistanceDownAltitudeDown = (TextView) findViewById(R.id.textViewDistanceDownAltitudeDown);
		textViewStartdateResortName = (TextView) findViewById(R.id.textViewStartdateResortName);

		//IMAGE VIEWS
		imageButtonExpandCollapse = (ImageButton) findViewById(R.id.imageButtonExpandCollapse);

		//MAP VIEW
		mapView = (MapView) findViewById(R.id.mapView);

		//TOAST LAYOUT (MESSAGES FOR USERS)
		layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));

		//BUTTONS
		imageButtonSend = (ImageButton) findViewById(R.id.imageButtonSend);
		// Send and delete start hidden and are revealed by createView only when allowed for the
		// recording's state.
		linearLayoutSend = (LinearLayout) findViewById(R.id.linearLayoutSend);
		imageButtonDelete = (ImageButton) findViewById(R.id.imageButtonDelete);
		linearLayoutDelete = (LinearLayout) findViewById(R.id.linearLayoutDelete);
		imageButtonShare = (ImageButton) findViewById(R.id.imageButtonShare);
		linearLayoutShare = (LinearLayout) findViewById(R.id.linearLayoutShare);
		imageButtonProfile = (ImageButton) findViewById(R.id.imageButtonProfile);
		linearLayoutProfile = (LinearLayout) findViewById(R.id.linearLayoutProfile);
		imageViewDraft = (ImageView) findViewById(R.id.imageViewDraft);
		imageButtonDeleteLocalDamagedJsonFile = (ImageButton) findViewById(R.id.imageButtonDeleteLocalDamagedJsonFile);
		linearLayoutDeleteLocalDamagedJsonFile = (LinearLayout) findViewById(R.id.linearLayoutDeleteLocalDamagedJsonFile);
		textViewDurationText = (TextView) findViewById(R.id.textViewDurationText);
		textViewInProgress = (TextView) findViewById(R.id.textViewInProgress);
		imageButtonActivity = (ImageButton) findViewById(R.id.imageButtonActivity);
		linearLayoutActivity = (LinearLayout) findViewById(R.id.linearLayoutActivity);

		//CONTENT TO SHOW OR NOT ACCORDING TO LIBRARY OR NOT
		frameLayoutMap = (FrameLayout) findViewById(R.id.frameLayoutMap);
		// These three are made visible only in library builds with show_detail set, at the end of
		// createView.
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		frameLayoutButtons = (FrameLayout) findViewById(R.id.frameLayoutButtons);

		//DISTANCE AND ALTITUDE (HIKING OR NEUTRAL VIEW)
		linearLayoutDistance = (LinearLayout) findViewById(R.id.linearLayoutDistance);
		// The per-direction distance and altitude rows are used only for hiking or the neutral
		// view.
		textViewDistanceTotal = (TextView) findViewById(R.id.textViewDistanceTotal);
		textViewDistanceUp = (TextView) findViewById(R.id.textViewDistanceUp);
		textViewDistanceDown = (TextView) findViewById(R.id.textViewDistanceDown);
		linearLayoutAltitude = (LinearLayout) findViewById(R.id.linearLayoutAltitude);
		textViewAltitudeUp = (TextView) findViewById(R.id.textViewAltitudeUp);
		textViewAltitudeDown = (TextView) findViewById(R.id.textViewAltitudeDown);
		linearLayoutDistanceTotal = (LinearLayout) findViewById(R.id.linearLayoutDistanceTotal);
		textViewSlopes = (TextView) findViewById(R.id.textViewSlopes);
		textViewLifts = (TextView) findViewById(R.id.textViewLifts);
		imageViewSlopes = (ImageView) findViewById(R.id.imageViewSlopes);
		imageViewLifts = (ImageView) findViewById(R.id.imageViewLifts);

	}

	//LISTENER OBJECTS SENDING MESSAGE OR DELETING RECORDING LOCAL FILE
	private void createViewLocalDamagedJsonFile(){

		//DELETE RECORDING OFFLINE (LOCAL) IF DAMAGED JSON FILE
		imageButtonDeleteLocalDamagedJsonFile.setOnClickListener(new View.OnClickListener() {
			// Deletes the whole recording directory, then finishes with "refresh" set.
			public void onClick(View v) {

				// A fresh task per click, since a finished AsyncTask cannot be executed again.
				deleteRecordingTask = new DeleteRecordingTask();
				deleteRecordingTask.execute();

			}
		});

		//SHOW 'WE ARE SORRY THE RECORDING IS CORRUPTED'
		textViewMessage.setText(getResources().getString(R.string.it_we_are_sorry_the_recording_is_corrupted));

		//HIDE PROGRESS BAR SHOW TEXT MESSAGE SHOW DELETE BUTTON
		progressBar.setVisibility(View.GONE);
		// Shown when generateContent returns 5, i.e. the local file exists but its JSON cannot be
		// read.
		textViewMessage.setVisibility(View.VISIBLE);
		linearLayoutDeleteLocalDamagedJsonFile.setVisibility(View.VISIBLE);

	}

	//LISTENER OBJECTS AND OTHER FUNCTIONALITY
	private void createView(){

		//RESIZE MAP LISTENER
		imageButtonExpandCollapse.setOnClickListener(new View.OnClickListener() {
			// Toggles the map between collapsed and full-frame. It is clickable only when
			// expanded, so the page can scroll past the small map.
			public void onClick(View v) {

				if(zoomToSpan){
					mapView.setLayoutParams(layoutParamsExpanded);
					mapView.setClickable(true);
					imageButtonExpandCollapse.setImageResource(R.drawable.icon_collapse);
					zoomToSpan = false;
				} else{
					mapView.setLayoutParams(layoutParamsCollapsed);
					mapView.setClickable(false);
					imageButtonExpandCollapse.setImageResource(R.drawable.icon_expand);
					zoomToSpan = true;
					// Recentres on the midpoint of the track bounds, e.g. lat 47.0..47.2 gives
					// 47.1, passed as 47100000 microdegrees.
					mapController.setCenter(new GeoPoint((int) (((maxLat + minLat) / 2) * 1000000), (int) (((maxLon + minLon) / 2) * 1000000)));
					mapView.invalidate();
				}

			}
		});

		//UNSENT
		if(unsent){

			//SEND LISTENER
			imageButtonSend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// When local photos exist, the user first picks which to upload. The choice
					// returns through dialogResult with DIALOG_SELECT_PHOTOS; with no photos the
					// upload starts directly.
					if(listPhotos.size() != 0){
						dialogPhotos = new DialogPhotos(SkiDaysDetail.this, DIALOG_SELECT_PHOTOS, SkiDaysDetail.this, listPhotos);
						dialogPhotos.show();
					} else{
						sendRecordingTask = new SendRecordingTask();
						sendRecordingTask.execute();
					}

				}
			});

			//SHOW SEND
			linearLayoutSend.setVisibility(View.VISIBLE);

			//DELETE LISTENER
			imageButtonDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					//DELETE
					dialogCustom = new DialogCustom(SkiDaysDetail.this, DIALOG_DELETE, SkiDaysDetail.this, getResources().getString(R.string.it_delete), getResources().getString(R.string.it_cancel), getResources().getString(R.string.it_do_you_really_want_to_delete_the_current_recording), null);
					dialogCustom.setCancelable(false);
					dialogCustom.show();

				}
			});

			//SHOW DELETE
			linearLayoutDelete.setVisibility(View.VISIBLE);

			//SET DRAFT
			imageViewDraft.setVisibility(View.VISIBLE);

		//SENT BUT GEOMETRY NOT PROCESSED
		} else if(!geometryProcessed){

			// Uploaded but not yet processed by the server: only a marker is shown and no actions
			// are offered.
			if(!getResources().getBoolean(R.bool.used_as_library)){

				//SHOW DRAFT
				imageViewDraft.setVisibility(View.VISIBLE);

			} else{

				// Library builds without show_detail show an "in progress" label instead of the
				// draft marker.
				if(!getResources().getBoolean(R.bool.show_detail)){

					//SHOW 'UNPROCESSED RECORDING'
					textViewInProgress.setVisibility(View.VISIBLE);

				} else{

					//SHOW DRAFT
					imageViewDraft.setVisibility(View.VISIBLE);

				}

			}

		//SENT AND GEOMETRY PROCESSED
		} else{

			//OPTION TO SHARE
			if(friendId == -1){

				//SHARE LISTENER
				imageButtonShare.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Sharing is offered only when no "id" extra was passed (friendId -1). The
						// task fetches a share link and then opens a chooser.
						shareTask = new ShareTask();
						shareTask.execute();

					}
				});

				//SHOW SHARE
				linearLayoutShare.setVisibility(View.VISIBLE);

				//DELETE LISTENER FOR LIBRARY (EXCEPT APP ID 2901)
				if(getResources().getBoolean(R.bool.used_as_library) && getResources().getString(R.string.app_id).compareToIgnoreCase("2901") != 0){

					//DELETE
					imageButtonDelete.setOnClickListener(new View.OnClickListener() {
						// Library builds whose app_id is not 2901 get delete and activity
						// selection. The other branch additionally offers the altitude profile.
						public void onClick(View v) {

							//DELETE
							dialogCustom = new DialogCustom(SkiDaysDetail.this, DIALOG_DELETE, SkiDaysDetail.this, getResources().getString(R.string.it_delete), getResources().getString(R.string.it_cancel), getResources().getString(R.string.it_do_you_really_want_to_delete_the_current_recording), null);
							dialogCustom.setCancelable(false);
							dialogCustom.show();

						}
					});

					//SHOW DELETE
					linearLayoutDelete.setVisibility(View.VISIBLE);

					//ONLY IF ICON AND TRACK TYPES ARE AVAILABLE
					if(trackTypeIcon != -1 && availableTrackTypesTypes != null){

						//SHOW ACTIVITY
						imageButtonActivity.setImageResource(trackTypeIcon);
						// Offered only when an icon was resolved and the server listed track types
						// to choose from.
						imageButtonActivity.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								dialogList = new DialogList(SkiDaysDetail.this, DIALOG_SELECT_ACTIVITY, SkiDaysDetail.this, getResources().getString(R.string.it_select_activity), availableTrackTypesTitles);
								dialogList.show();

							}
						});

						//SHOW ACTIVITY
						linearLayoutActivity.setVisibility(View.VISIBLE);

					}

				} else{

					//SHOW VIEW PROFILE ONLY IF HAS DIMENSION M (ALTITUDE)
					if(hasDimensionM){

						//PROFILE LISTENER
						imageButtonProfile.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								// The profile screen receives only the track id, so it does its
								// own loading.
								Intent intent = new Intent(getApplicationContext(), AltitudeSpeedProfile.class);
								intent.putExtra("trackId", trackId);
								startActivity(intent);

							}
						});

						//SHOW PROFILE
						linearLayoutProfile.setVisibility(View.VISIBLE);

					}

					//DELETE LISTENER
					imageButtonDelete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							//DELETE
							dialogCustom = new DialogCustom(SkiDaysDetail.this, DIALOG_DELETE, SkiDaysDetail.this, getResources().getString(R.string.it_delete), getResources().getString(R.string.it_cancel), getResources().getString(R.string.it_do_you_really_want_to_delete_the_current_recording), null);
							dialogCustom.setCancelable(false);
							dialogCustom.show();

						}
					});

					//SHOW DELETE
					linearLayoutDelete.setVisibility(View.VISIBLE);

					// Same activity selection as the library branch above.
					if(trackTypeIcon != -1 && availableTrackTypesTypes != null){

						//SHOW ACTIVITY
						imageButtonActivity.setImageResource(trackTypeIcon);
						imageButtonActivity.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								dialogList = new DialogList(SkiDaysDetail.this, DIALOG_SELECT_ACTIVITY, SkiDaysDetail.this, getResources().getString(R.string.it_select_activity), availableTrackTypesTitles);
								dialogList.show();

							}
						});

						//SHOW ACTIVITY
						linearLayoutActivity.setVisibility(View.VISIBLE);

					}

				}

			//DON'T ALLOW DELETING OR ADDING
			} else{

				//PROFILE LISTENER
				if(hasDimensionM){

					// Another user's track (friendId set): only the altitude profile is offered,
					// and only when altitude data exists.
					imageButtonProfile.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							Intent intent = new Intent(getApplicationContext(), AltitudeSpeedProfile.class);
							intent.putExtra("trackId", trackId);
							startActivity(intent);

						}
					});

					//SHOW PROFILE
					linearLayoutProfile.setVisibility(View.VISIBLE);

				}

			}

		}

		//SPEED MAX AND AVG
		//IF NOT USED AS LIBRARY
		if(!getResources().getBoolean(R.bool.used_as_library)){

			// Speeds are rounded to whole km/h, e.g. 54.6 shows as 55, with "> " prepended when
			// the server marked the value as restricted.
			textViewSpeedMaxAvg.setText(getResources().getString(R.string.it_max) + " " + speedMaxRestricted + Math.round(speedMax) + " km/h, " + getResources().getString(R.string.it_avg) + " " + speedAvgRestricted + Math.round(speedAvg) + " km/h");

		//IF USED AS LIBRARY
		} else{

			try {
				// The rounded speed goes through getDistance(int) with the units manager's speed
				// label. On a reflection failure the trace is printed and the text keeps its
				// layout value.
				textViewSpeedMaxAvg.setText(getResources().getString(R.string.it_max) + " " + speedMaxRestricted + getDistanceInt.invoke(objectUnitsManager, (int) Math.round(speedMax)) + " " + kilometersMilesPerHour + ", " + getResources().getString(R.string.it_avg) + " " + speedAvgRestricted + getDistanceInt.invoke(objectUnitsManager, (int) Math.round(speedAvg)) + " " + kilometersMilesPerHour);
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}

		//DURATION
		if(durationHours == 0 && durationMinutes == 0){
			// Zero parts are left out. For example, 3725 s (1 h, 2 min, 5 s) shows all three
			// parts, 3605 s shows "1 h 5 s", and 45 s shows "45 s".
			textViewDuration.setText(durationSeconds + " s");
		} else if(durationHours == 0){
			if(durationSeconds == 0){
				textViewDuration.setText(durationMinutes + " min");
			} else{
				textViewDuration.setText(durationMinutes + " min " + durationSeconds + " s");
			}
		} else if(durationMinutes == 0 && durationSeconds == 0){
			textViewDuration.setText(durationHours + " h");
		} else if(durationMinutes == 0){
			textViewDuration.setText(durationHours + " h " + durationSeconds + " s");
		} else if(durationSeconds == 0){
			textViewDuration.setText(durationHours + " h " + durationMinutes + " min");
		} else{
			textViewDuration.setText(durationHours + " h " + durationMinutes + " min " + durationSeconds + " s");
		}

		//ACTIVE AND PASSIVE CHANGES
		if(durationActive != -1 && durationPassive != -1){

			// Runs only when the server sent both active and passive durations. It appends them in
			// brackets after the total, formatted with the same rules, e.g. 26400 s active becomes
			// "7 h 20 min".
			String durationTotalText = (String) textViewDuration.getText(); // 10 h 20
			String durationActiveText; // 7 h 20
			String durationPassiveText; // 3 h
			if(durationActiveHours == 0 && durationActiveMinutes == 0){
				durationActiveText = durationActiveSeconds + " s";
			} else if(durationActiveHours == 0){
				if(durationActiveSeconds == 0){
					durationActiveText = durationActiveMinutes + " min";
				} else{
					durationActiveText = durationActiveMinutes + " min " + durationActiveSeconds + " s";
				}
			} else if(durationActiveMinutes == 0 && durationActiveSeconds == 0){
				durationActiveText = durationActiveHours + " h";
			} else if(durationActiveMinutes == 0){
				durationActiveText = durationActiveHours + " h " + durationActiveSeconds + " s";
			} else if(durationActiveSeconds == 0){
				durationActiveText = durationActiveHours + " h " + durationActiveMinutes + " min";
			} else{
				durationActiveText = durationActiveHours + " h " + durationActiveMinutes + " min " + durationActiveSeconds + " s";
			}
			if(durationPassiveHours == 0 && durationPassiveMinutes == 0){
				durationPassiveText = durationPassiveSeconds + " s";
			} else if(durationPassiveHours == 0){
				if(durationPassiveSeconds == 0){
					durationPassiveText = durationPassiveMinutes + " min";
				} else{
					durationPassiveText = durationPassiveMinutes + " min " + durationPassiveSeconds + " s";
				}
			} else if(durationPassiveMinutes == 0 && durationPassiveSeconds == 0){
				durationPassiveText = durationPassiveHours + " h";
			} else if(durationPassiveMinutes == 0){
				durationPassiveText = durationPassiveHours + " h " + durationPassiveSeconds + " s";
			} else if(durationPassiveSeconds == 0){
				durationPassiveText = durationPassiveHours + " h " + durationPassiveMinutes + " min";
			} else{
				durationPassiveText = durationPassiveHours + " h " + durationPassiveMinutes + " min " + durationPassiveSeconds + " s";
			}
			// The label changes too, so the bracketed pair reads as active/passive.
			textViewDuration.setText(durationTotalText + " (" + durationActiveText + "/" + durationPassiveText + ")");
			textViewDurationText.setText(getResources().getString(R.string.it_duration_active_passive));

		}

		//DISTANCE
		if(type.compareToIgnoreCase("hiking") == 0 || useNeutralView){

			// For hiking or the neutral view the total row is hidden, because the total distance
			// moves into linearLayoutDistance further down.
			linearLayoutDistanceTotal.setVisibility(View.GONE);

		} else{

			//IF NOT USED AS LIBRARY
			if(!getResources().getBoolean(R.bool.used_as_library)){

				// Non-library builds always show kilometres with two decimals.
				textViewDistance.setText(decimalFormat.format(distance) + " km");

			//IF USED AS LIBRARY
			} else{

				try {
					// The units manager converts the distance, called with 2 as its second
					// argument, and the result is formatted to two decimals with the manager's
					// unit label.
					textViewDistance.setText(decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) distance, 2)) + " " + kilometerMile);
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}

		}

		//HIGHEST POINT
		//IF NOT USED AS LIBRARY
		if(!getResources().getBoolean(R.bool.used_as_library)){

			// Non-library builds show the highest point in metres.
			textViewHighestPoint.setText(highestPoint + " m");

		//IF USED AS LIBRARY
		} else{

			try {
				textViewHighestPoint.setText(getAltitude.invoke(objectUnitsManager, highestPoint) + " " + meterFoot);
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		}

		//ALTITUDE UP, DISTANCE UP AND DISTANCE DOWN, ALTITUDE DOWN AND LIFTS
		if(!unsent){

			// Lift counts appear only for sent recordings; an unsent one gets no lift text in any
			// branch.
			String liftsText = null;

			//HIKING OR NEUTRAL VIEW
			if(type.compareToIgnoreCase("hiking") == 0 || useNeutralView){

				// For hiking or the neutral view, the lifts slot is relabelled and reused to show
				// altitude gained and lost.
				textViewDistanceUpAltitudeUpLifts.setVisibility(View.GONE);
				textViewLifts.setText(getResources().getString(R.string.it_meters_in_altitude));
				imageViewLifts.setImageResource(R.drawable.icon_profile_inverse);

				try{

					// These altitude lines use the units manager only in library builds.
					if(!getResources().getBoolean(R.bool.used_as_library)){
						// Plain metres here; library builds convert through getAltitude.
						textViewAltitudeUp.setText(altitudeUp + " m");
						textViewAltitudeDown.setText(altitudeDown + " m");
					} else{
						textViewAltitudeUp.setText(getAltitude.invoke(objectUnitsManager, altitudeUp) + " " + meterFoot);
						textViewAltitudeDown.setText(getAltitude.invoke(objectUnitsManager, altitudeDown) + " " + meterFoot);
					}

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

				linearLayoutAltitude.setVisibility(View.VISIBLE);

			//TYPE DIFFERENT THAN HIKING AND NOT NEUTRAL VIEW
			} else{

				//IF NOT USED AS LIBRARY
				if(!getResources().getBoolean(R.bool.used_as_library)){

					//LIFT
					if(lifts != 1){
						// Plural form when the count is not exactly 1, so 0 is plural too. The
						// first character is kept and the rest lowercased, e.g. "LIFTS" becomes
						// "Lifts".
						liftsText = getResources().getString(R.string.it_lifts).substring(0, 1) + getResources().getString(R.string.it_lifts).substring(1).toLowerCase();
					} else{
						liftsText = getResources().getString(R.string.it_lift);
					}

					// The tilde marks the lift count as approximate in the text.
					textViewDistanceUpAltitudeUpLifts.setText(decimalFormat.format(distanceUp) + " km, " + altitudeUp + " m, ~" + lifts + " " + liftsText);

				//IF USED AS LIBRARY
				} else{

					//LIFT
					if(lifts != 1){
						liftsText = getResources().getString(R.string.it_lifts).substring(0, 1) + getResources().getString(R.string.it_lifts).substring(1).toLowerCase();
					} else{
						liftsText = getResources().getString(R.string.it_lift);
					}

					try {
						textViewDistanceUpAltitudeUpLifts.setText(decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) distanceUp, 2)) + " " + kilometerMile + ", " + getAltitude.invoke(objectUnitsManager, altitudeUp) + " " + meterFoot + ", ~" + lifts + " " + liftsText);
					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					catch (InvocationTargetException e) {
						e.printStackTrace();
					}

				}

			}

		} else if(type.compareToIgnoreCase("hiking") == 0 || useNeutralView){

			//HIDE ALTITUDE UP AND DISTANCE UP FOR THESE ACTIVITIES
			textViewDistanceUpAltitudeUpLifts.setVisibility(View.GONE);
			// Unsent hiking or neutral recordings get the same altitude rows as sent ones, without
			// any lift count.
			textViewLifts.setText(getResources().getString(R.string.it_meters_in_altitude));
			imageViewLifts.setImageResource(R.drawable.icon_profile_inverse);

			try{

				if(!getResources().getBoolean(R.bool.used_as_library)){
					textViewAltitudeUp.setText(altitudeUp + " m");
					textViewAltitudeDown.setText(altitudeDown + " m");
				} else{
					textViewAltitudeUp.setText(getAltitude.invoke(objectUnitsManager, altitudeUp) + " " + meterFoot);
					textViewAltitudeDown.setText(getAltitude.invoke(objectUnitsManager, altitudeDown) + " " + meterFoot);
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			linearLayoutAltitude.setVisibility(View.VISIBLE);

		} else{

			//IF NOT USED AS LIBRARY
			if(!getResources().getBoolean(R.bool.used_as_library)){

				// Unsent, not hiking: distance and altitude up only, since the count of lifts is
				// omitted before upload.
				textViewDistanceUpAltitudeUpLifts.setText(decimalFormat.format(distanceUp) + " km, " + altitudeUp + " m");

			//IF USED AS LIBRARY
			} else{

				try {
					textViewDistanceUpAltitudeUpLifts.setText(decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) distanceUp, 2)) + " " + kilometerMile + ", " + getAltitude.invoke(objectUnitsManager, altitudeUp) + " " + meterFoot);
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}

		}

		//ALTITUDE DOWN AND DISTANCE DOWN
		if(type.compareToIgnoreCase("hiking") == 0 || useNeutralView){

			//HIDE ALTITUDE DOWN AND DISTANCE DOWN
			textViewDistanceDownAltitudeDown.setVisibility(View.GONE);
			// The slopes slot is relabelled to show distance, with total, up and down listed
			// separately below.
			textViewSlopes.setText(getResources().getString(R.string.it_distance));
			imageViewSlopes.setImageResource(R.drawable.icon_arrow_diagonal);

			try {
				if(!getResources().getBoolean(R.bool.used_as_library)){
					// Three distances at two decimals. In library builds each one goes through
					// getDistance(float, 2).
					textViewDistanceTotal.setText(decimalFormat.format(distance) + " km");
					textViewDistanceUp.setText(decimalFormat.format(distanceUp) + " km");
					textViewDistanceDown.setText(decimalFormat.format(distanceDown) + " km");
				} else{
					textViewDistanceTotal.setText(decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) distance, 2)) + " " + kilometerMile);
					textViewDistanceUp.setText(decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) distanceUp, 2)) + " " + kilometerMile);
					textViewDistanceDown.setText(decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) distanceDown, 2)) + " " + kilometerMile);
				}
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			linearLayoutDistance.setVisibility(View.VISIBLE);

		} else{

			//IF NOT USED AS LIBRARY
			if(!getResources().getBoolean(R.bool.used_as_library)){

				// Downhill line, sent or unsent: distance down and altitude lost.
				textViewDistanceDownAltitudeDown.setText(decimalFormat.format(distanceDown) + " km, " + altitudeDown + " m");

			//IF USED AS LIBRARY
			} else{

				try {
					textViewDistanceDownAltitudeDown.setText(decimalFormat.format(getDistanceFloat.invoke(objectUnitsManager, (float) distanceDown, 2)) + " " + kilometerMile + ", " + getAltitude.invoke(objectUnitsManager, altitudeDown) + " " + meterFoot);
				}
				catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}

		}

		//RESORT AND DATE
		if(resortName.length() != 0){

			// resortName defaults to empty, so only the date shows when the server sends none.
			// startdate stays empty if parsing failed.
			textViewStartdateResortName.setText(startdate + ", " + resortName);

		} else{

			textViewStartdateResortName.setText(startdate);

		}

		//IF USED AS LIBRARY AND SHOW DETAIL
		if(getResources().getBoolean(R.bool.used_as_library) && getResources().getBoolean(R.bool.show_detail)){

			// Library builds with show_detail reveal the map and statistics, and the buttons frame
			// shrinks to wrap its content.
			frameLayoutMap.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			frameLayoutButtons.setLayoutParams(layoutParams);

		}

		//DELETE PROGRESS BAR
		frameLayoutLoading.setVisibility(View.GONE);

	}

	//GENERATE INFORMATION TO POPULATE EVERYTHING
	//0 SUCCESSFUL
	//1 NO INTERNET AVAILABLE
	//2 UNAUTHORIZED
	//3 AN UNKNOWN ERROR HAS OCCURRED
	//4 UNABLE TO ACCESS STORAGE MEDIA
	//5 LOCAL DAMAGED JSON FILE
	private int generateContent(){

		//BUNDLE
		//TRACK ID
		trackId = getIntent().getExtras().getInt("trackId", -1);
		//ID
		friendId = getIntent().getExtras().getInt("id", -1);
		//NEUTRAL RECORDING SCREENS
		if(getIntent().getExtras().getString("type") != null){
			// type stays "" unless the extra is present, and "" never matches "hiking".
			type = getIntent().getExtras().getString("type");
		}

		//STORE THE URL TO CACHE IN
		String url = null;

		//SERVER JSON STRING
		String json;

		//SENT TRACK
		if(trackId != -1){

			//GENERATE URL
			url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_track_details) + trackId;

			//GET FROM SERVER
			json = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

			// The server is tried first and the cache second, so code 1 means both failed.
			if (json == null) {

				json = CacheManager.getInstance(getApplicationContext()).retrieveData(url);

				if (json == null) {

					// 1 is shown as "no internet connection".
					return 1;

				}

			}

			//IF THE SIGNED USER HAS UNAUTHORIZED CREDENTIALS
			if(json.compareToIgnoreCase("401") == 0){

				// A body equal to "401", ignoring case, is treated as rejected credentials, and
				// LoadJsonTask then opens the login screen.
				return 2;

			}

		//NO TRACK ID
		} else {

			// No track id means a local recording read from storage.
			unsent = true;

			//BUNDLE
			//PASS THE FILENAME OF THE RECORDING
			fileName = getIntent().getExtras().getString("fileName");

			//CHECK THE STORAGE MEDIA
			if(!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()))){

				// Read-only media is accepted here because this path only reads.
				return 4;

			}

			//CREATE THE DIRECTORY
			File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + fileName);
			// mkdirs makes sure the recording directory exists. A newly created, empty directory
			// then fails the existence check below with code 3.
			filePath.mkdirs();
			// The JSON file has the same name as the directory that contains it.
			File file = new File(filePath, fileName);

			//CHECK IF THE FILE EXISTS
			if(!file.exists()){

				return 3;

			}

			//READ FILE
			try {

				// The whole file is read into one string. Lines are joined without separators,
				// which JSON parsing tolerates.
				InputStream fileInputStream = new FileInputStream(file);

				json = inputStreamToString(fileInputStream);

			} catch(FileNotFoundException e){

				e.printStackTrace();

				return 3;

			}

			//GET THE PHOTOS AND FILL THE ITEMIZED OVERLAY FOR PHOTO
			String[] filePathList = filePath.list();
			// Sorting keeps the photos in file-name order. Only names containing an underscore are
			// treated as photos.
			Arrays.sort(filePathList);
			for(int i = 0; i < filePathList.length; i++){

				if(filePathList[i].contains("_")){

					try{

						ExifInterface exifInterface = new ExifInterface(filePath.getAbsolutePath() + "/" + filePathList[i]);

						// getLatLong returns true only when GPS tags exist. The coordinates
						// themselves are decoded from the raw rational strings by decodeExif.
						if(exifInterface.getLatLong(new float[2])){

							decodeExif(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF), exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF), exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));

							// The pin's title is the photo's absolute path, stored in the same
							// microdegree form as the track.
							itemizedOverlayPhoto.addOverlay(new OverlayItem(new GeoPoint((int) (latitudeDecoded * 1000000), (int) (longitudeDecoded * 1000000)), filePath.getAbsolutePath() + "/" + filePathList[i], ""));

						}

						// The first pass reads only the image size, without allocating pixels.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(filePath.getAbsolutePath() + "/" + filePathList[i], options);
						// Shrinks by an integer factor so the larger side ends near 150 px, e.g.
						// 3000x2000 gives max(20, 13) = 20, so about 150x100. Images under 150 px
						// give 0, which the decoder treats as 1, and it may round other factors
						// down to a power of two.
						int scaleFactor = Math.max(options.outWidth / 150, options.outHeight / 150);
						options.inJustDecodeBounds = false;
						options.inSampleSize = scaleFactor;
						// The second pass decodes the subsampled thumbnail for the photo picker.
						options.inPurgeable = true;
						//Middle Thumbnail
						Bitmap bitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath() + "/" + filePathList[i], options);

						// Every photo with an underscore in its name is listed for selection,
						// whether or not it had GPS tags.
						listPhotos.add(new DialogPhotosListItem(bitmap, filePath.getAbsolutePath() + "/" + filePathList[i]));

					} catch(IOException e){

						e.printStackTrace();

					}

				}

			}

		}

		//CHECK PARSER
		try{

			// First pass checks the shape only. Anything that is not an object, e.g. an array,
			// returns 3.
			Object object = new JSONTokener(json).nextValue();

			//JSON NOT CORRECTLY FORMATED
		    if ((object instanceof JSONObject)){

				//CACHE
				if(trackId != -1){
				
					// Only validated server responses are cached, so the cache fallback above
					// never returns a non-object.
					CacheManager.getInstance(getApplicationContext()).saveData(url, json);
				
				}

		    } else{

		    	return 3;

		    }

		} catch (JSONException e) {

		    e.printStackTrace();

			//LOCAL DAMAGED JSON FILE
			if(unsent){

				// An unparseable local file returns 5, which leads to the screen offering
				// deletion.
				return 5;

			}

			// A server response that fails to tokenize returns 0, so createView runs with the
			// default field values.
			return 0;

		}

		//FILL EVERYTHING
		try{

			//GET THE JSON OBJECT
			JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

			//SPEED MAX
			if(!jsonObject.isNull("speed_max")){
				//GET SPEED MAX
				speedMax = jsonObject.getDouble("speed_max");
			}
			// Checking isNull first means a missing or null flag leaves the prefix empty instead
			// of throwing.
			if(!jsonObject.isNull("speed_max_restricted") && jsonObject.getBoolean("speed_max_restricted")){
				speedMaxRestricted = "> ";
			}

			//SPEED_AVG
			if(!jsonObject.isNull("speed_avg")){
				//GET SPEED AVG
				speedAvg = jsonObject.getDouble("speed_avg");
			}
			if(!jsonObject.isNull("speed_avg_restricted") && jsonObject.getBoolean("speed_avg_restricted")){
				speedAvgRestricted = "> ";
			}

			//DURATION
			if(!jsonObject.isNull("duration")){
				//GET DURATION
				duration = jsonObject.getInt("duration");
				// Splits seconds into hours, minutes and seconds: 3725 gives 1 h, remainder 125,
				// then 2 min, 5 s.
				durationHours = duration / 3600;
				int temp = duration - durationHours * 3600;
				durationMinutes = temp / 60;
				temp = temp - durationMinutes * 60;
				durationSeconds = temp;
			}

			//DURATION ACTIVE AND DURATION PASSIVE
			if(!jsonObject.isNull("duration_active")){
				// Replaces the -1 marker only when the key is present; the same split is applied
				// to the passive duration below.
				durationActive = jsonObject.getInt("duration_active");
				durationActiveHours = durationActive / 3600;
				int temp = durationActive - durationActiveHours * 3600;
				durationActiveMinutes = temp / 60;
				temp = temp - durationActiveMinutes * 60;
				durationActiveSeconds = temp;
			}
			if(!jsonObject.isNull("duration_passive")){
				// Same split as above, e.g. 10800 gives 3 h, 0 min, 0 s.
				durationPassive = jsonObject.getInt("duration_passive");
				durationPassiveHours = durationPassive / 3600;
				int temp = durationPassive - durationPassiveHours * 3600;
				durationPassiveMinutes = temp / 60;
				temp = temp - durationPassiveMinutes * 60;
				durationPassiveSeconds = temp;
			}

			//DISTANCE
			if(!jsonObject.isNull("distance")){
				//GET DISTANCE
				distance = jsonObject.getDouble("distance");
			}

			//HIGHEST POINT
			if(!jsonObject.isNull("highest_point")){
				//GET HIGHEST POINT
				highestPoint = jsonObject.getInt("highest_point");
			}

			//DISTANCE UP
			if(!jsonObject.isNull("distance_up")){
				//GET DISTANCE UP
				distanceUp = jsonObject.getDouble("distance_up");
			}

			//ALTITUDE UP
			if(!jsonObject.isNull("altitude_up")){
				//GET ALTITUDE UP
				altitudeUp = jsonObject.getInt("altitude_up");
			}

			//LIFTS
			if(!jsonObject.isNull("lifts")){
				//GET LIFTS
				lifts = jsonObject.getInt("lifts");
			}

			//DISTANCE DOWN
			if(!jsonObject.isNull("distance_down")){
				//GET DISTANCE DOWN
				distanceDown = jsonObject.getDouble("distance_down");
			}

			//ALTITUDE DOWN
			if(!jsonObject.isNull("altitude_down")){
				//GET ALTITUDE DOWN
				altitudeDown = jsonObject.getInt("altitude_down");
			}

			//STARTDATE
			if(!jsonObject.isNull("startdate")){
				try {
					//GET STARTDATE
					startdateUnformatted = jsonObject.getString("startdate");

					//FORMAT STARTDATE
					Date date = simpleDateFormat.parse(startdateUnformatted);
					// Shown as a medium date followed by a short time, both in the device locale.
					startdate = dateFormatDate.format(date) + " " + dateFormatTime.format(date);
				}
				catch (ParseException e) {
					e.printStackTrace();
				}
			}

			//RESORT NAME
			if(!jsonObject.isNull("resort_name")){
				//GET RESORT NAME
				resortName = jsonObject.getString("resort_name");
			}

			//GEOMETRY PROCESSED
			if(!jsonObject.isNull("geometry_processed")){

				//GET GEOMETRY PROCESSED
				geometryProcessed = jsonObject.getBoolean("geometry_processed");

			}

			//HAS DIMENSION M FOR ALTITUDE MEASUREMENTS
			if(!jsonObject.isNull("has_dimension_m")){

				//GET THE METERS DIMENSION
				hasDimensionM = jsonObject.getBoolean("has_dimension_m");

			}

			//IMAGES
			if(!jsonObject.isNull("images")){

					// Server photo entries; local recordings get their pins from EXIF instead.
					JSONArray jsonArray = jsonObject.getJSONArray("images");

					for(int i = 0; i < jsonArray.length(); i++){

						JSONObject jsonObject2 = jsonArray.getJSONObject(i);

						// A pin is added only when URL, latitude and longitude are all present.
						// The relative URL is prefixed with the unversioned base URL.
						if(!jsonObject2.isNull("image_url") && !jsonObject2.isNull("latitude") && !jsonObject2.isNull("longitude")){

							//ADD OVERLAY
							itemizedOverlayPhoto.addOverlay(new OverlayItem(new GeoPoint((int) (jsonObject2.getDouble("latitude") * 1000000), (int) (jsonObject2.getDouble("longitude") * 1000000)), getResources().getString(R.string.url_base_no_versioning) + jsonObject2.getString("image_url"), ""));

						}

					}

			}

			//TRACK
			if(!jsonObject.isNull("track")){

				//GET TRACK
				trackUnformatted = jsonObject.getString("track");

				//SPLIT COORDINATES
				String[] track = trackUnformatted.split(" ");
				// The track is space-separated "lon,lat" pairs, e.g. "11.1,47.2 11.3,47.0". The
				// first pair seeds the bounds, so an empty string fails in parseDouble.
				String[] temp = track[0].split(",");
				double lon = Double.parseDouble(temp[0]);
				double lat = Double.parseDouble(temp[1]);

				//BUILD ARRAY LIST
				listLongitude.add(lon);
				listLatitude.add(lat);

				//INITIALIZE MIN AND MAX
				maxLat = lat;
				minLat = lat;
				maxLon = lon;
				minLon = lon;

				//GET THE JSON COORDINATES
				for(int i = 1; i < track.length; i++){

					temp = track[i].split(",");
					lon = Double.parseDouble(temp[0]);
					lat = Double.parseDouble(temp[1]);

					listLongitude.add(lon);
					listLatitude.add(lat);

					// else-if is enough because both bounds start at the first point, and a value
					// cannot be above the max and below the min at once.
					if(lon > maxLon){
						maxLon = lon;
					} else if(lon < minLon){
						minLon = lon;
					}
					if(lat > maxLat){
						maxLat = lat;
					} else if(lat < minLat){
						minLat = lat;
					}

				}

				//SHOW TRACK
				trackOverlay.setLatitudeLongitude(listLatitude, listLongitude);

				//CENTER AND ZOOM MAP
				mapController.zoomToSpan((int) (Math.abs(maxLat - minLat) * 1000000), (int) (Math.abs(maxLon - minLon) * 1000000));
				// Spans and centre are in microdegrees, e.g. a 0.2 degree latitude span becomes
				// 200000.
				mapController.setCenter(new GeoPoint((int) (((maxLat + minLat) / 2) * 1000000), (int) (((maxLon + minLon) / 2) * 1000000)));

			}

			//NEUTRAL VIEW
			if(!jsonObject.isNull("use_neutral_view")){
				// Read here but applied only later in createView, so its position among the parsed
				// keys does not matter.
				useNeutralView = jsonObject.getBoolean("use_neutral_view");
			}

			//TRACK TYPE ICON
			if(!jsonObject.isNull("track_type_icon")){

				try{
					// Strips the extension from a name like "icon.png" and looks up a drawable of
					// that name. getIdentifier returns 0, not -1, when none matches.
					trackTypeIcon = getResources().getIdentifier(jsonObject.getString("track_type_icon").split("\\.")[0], "drawable", getPackageName());
				} catch(Exception e){
					e.printStackTrace();
				}

			}

			if(!jsonObject.isNull("available_track_types")){

				JSONArray available_track_types = jsonObject.getJSONArray("available_track_types");

				// Both arrays are sized from the same JSON array, keeping their indexes aligned.
				availableTrackTypesTypes = new String[available_track_types.length()];
				availableTrackTypesTitles = new String[available_track_types.length()];

				for(int i = 0; i < available_track_types.length(); i++){

					JSONObject jsonAvailableTrackType = available_track_types.getJSONObject(i);

					// A missing "type" or "title" throws and stops parsing the remaining keys.
					availableTrackTypesTypes[i] = jsonAvailableTrackType.getString("type");
					availableTrackTypesTitles[i] = jsonAvailableTrackType.getString("title");

				}

			}

		} catch (JSONException e) {

			// Fields parsed before the error keep their values. Server data still returns 0, while
			// local data returns 5.
			e.printStackTrace();

			//WHEN COMES FROM LOCAL
			if(unsent){

				return 5;

			}

		} catch (NumberFormatException e) {

			// Raised by malformed track coordinates in parseDouble.
			e.printStackTrace();

			//WHEN COMES FROM LOCAL
			if(unsent){

				return 5;

			}

		}

		//SUCCESSFUL
		return 0;

	}

	//STREAM TO STRING
	private String inputStreamToString(InputStream inputStream){

		//STRING BUILDER
		StringBuilder stringBuilder = new StringBuilder();

		//BUFFERED READER
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

		// readLine drops line terminators, so the result has no newlines.
		String line;
		try{
			while((line = bufferedReader.readLine()) != null){
				stringBuilder.append(line);
			}
		} catch(IOException e){
			e.printStackTrace();
		}

		// On a read error, whatever text was read before it is returned.
		return stringBuilder.toString();

	}

	//SHOW TOAST IN CASE OF BACKGROUND TASK OPERATIONS (SEND, SHARE, ...)
	private void showToast(String text){

		//SET TEXT
		((TextView) layoutToast.findViewById(R.id.textView)).setText(text);

		//CREATE THE TOAST
		Toast toast = new Toast(getApplicationContext());

		//SHOW THE TOAST ON THE SCREEN
		toast.setDuration(Toast.LENGTH_LONG);
		// The one layout inflated in findViewsById is reused for every toast, with only its text
		// changed.
		toast.setView(layoutToast);
		toast.show();

	}

	//DECODE EXIF
	private void decodeExif(String latitudeRef, String longitudeRef, String latitudeExif, String longitudeExif){

		// EXIF stores degrees, minutes and seconds as rationals, e.g. "47/1,30/1,3600/100" gives
		// 47 + 30/60 + 36/3600 = 47.51.
		String[] tempStringArray = latitudeExif.split(",");
		double temp1 = (Double.parseDouble(tempStringArray[0].split("/")[0])) / (Double.parseDouble(tempStringArray[0].split("/")[1]));
		double temp2 = (Double.parseDouble(tempStringArray[1].split("/")[0])) / (Double.parseDouble(tempStringArray[1].split("/")[1])) / 60;
		double temp3 = (Double.parseDouble(tempStringArray[2].split("/")[0])) / (Double.parseDouble(tempStringArray[2].split("/")[1])) / 3600;
		latitudeDecoded = temp1 + temp2 + temp3;

		// Longitude is decoded the same way into longitudeDecoded.
		tempStringArray = longitudeExif.split(",");
		temp1 = (Double.parseDouble(tempStringArray[0].split("/")[0])) / (Double.parseDouble(tempStringArray[0].split("/")[1]));
		temp2 = (Double.parseDouble(tempStringArray[1].split("/")[0])) / (Double.parseDouble(tempStringArray[1].split("/")[1])) / 60;
		temp3 = (Double.parseDouble(tempStringArray[2].split("/")[0])) / (Double.parseDouble(tempStringArray[2].split("/")[1])) / 3600;
		longitudeDecoded = temp1 + temp2 + temp3;

		// Negated only when the reference is S and the value is positive, so an already negative
		// value is not flipped back.
		if(latitudeRef.compareToIgnoreCase("S") == 0 && latitudeDecoded > 0){
			latitudeDecoded = latitudeDecoded * -1;
		}
		// Same rule for W longitudes.
		if(longitudeRef.compareToIgnoreCase("W") == 0 && longitudeDecoded > 0){
			longitudeDecoded = longitudeDecoded * -1;
		}

	}

	//ON ACTIVITY RESULT (LOGIN)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		// Only the login screen is started for a result here, with request code 0. Any result
		// reopens this screen with the same extras and closes the current one.
		super.onActivityResult(requestCode, resultCode, data);

		//LOGIN (OPEN ACTIVITY AGAIN)
		Intent intent = new Intent(getApplicationContext(), com.branofen.skidays.SkiDaysDetail.class);
		intent.putExtra("trackId", trackId);
		intent.putExtra("fileName", fileName);
		startActivity(intent);
		// Goes through the overridden finish, which returns the result intent and may start local
		// deletion.
		finish();

    }

	//DELETE LOCAL RECORDING IF SENT AND RETURN RESULT
	@Override
	public void finish(){

		// After a successful upload, the local copy is deleted in the background as the screen
		// closes.
		if(intent.getExtras() != null && intent.getExtras().getBoolean("sent", false)){

			deleteRecordingTaskOnBackPressed = new DeleteRecordingTaskOnBackPressed();
			deleteRecordingTaskOnBackPressed.execute();

		}

		// Always RESULT_OK; the caller reads the extras to see what changed.
		setResult(RESULT_OK, intent);

		super.finish();

	}

	//DIALOG SUCCESSFUL
	@Override
	public void dialogResult(int requestCode, int position) {

		//DELETE
		if(requestCode == DIALOG_DELETE){

			//YES
			if(position == 1){

				//DELETE
				if(unsent){

					// The choice depends on where the recording lives: local recordings are
					// deleted from storage, sent ones on the server.
					deleteRecordingTask = new DeleteRecordingTask();
					deleteRecordingTask.execute();

				} else{

					deleteRecordingOnlineTask = new DeleteRecordingOnlineTask();
					deleteRecordingOnlineTask.execute();

				}

			}

		//SEND
		} else if(requestCode == DIALOG_SELECT_PHOTOS){

			//NEXT
			if(position == 1){

				// Uploads the recording together with whichever photos are currently marked
				// selected.
				sendRecordingTask = new SendRecordingTask();
				sendRecordingTask.execute();

			} else if(position == -1){

				for(int i = 0; i < listPhotos.size(); i++){

					// Cancel clears every selection, so the next send starts with none chosen.
					listPhotos.get(i).setSelected(false);

				}

			}

		//OPTIONS
		} else if(requestCode == DIALOG_SELECT_ACTIVITY){

			//OTHER THAN CANCEL WAS CLICKED
			if(position != -1){

				// The selected index reaches doInBackground as params[0].
				updateTrackTypeTask = new UpdateTrackTypeTask();
				updateTrackTypeTask.execute(position);

			}

		}

	}

	//INNER CLASS UPDATE TRACK TYPE
	private class UpdateTrackTypeTask extends AsyncTask<Integer, Void, Integer>{

		//ON PRE EXECUTE
		@Override
		protected void onPreExecute(){

			//SHOW PROGRESS BAR
			progressDialogCustom = new ProgressDialogCustom(SkiDaysDetail.this);
			// Not cancelable, so the user waits for the result.
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();

		}

		//DO IN BACKGROUND
		@Override
		protected Integer doInBackground(Integer... params){

			//GENERATE URL
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_update_track_type) + trackId + "&type=" + availableTrackTypesTypes[params[0]];

			//GET FROM SERVER
			String json = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

			//IF THE REQUEST CAME THROUGH
			if(json != null){

				//IF THE SIGNED USER HAS UNAUTHORIZED CREDENTIALS
				if(json.compareToIgnoreCase("401") == 0){

					// Status codes: 0 success, 1 no response, 2 unauthorized, 3 unexpected
					// content, 4 server error text kept in message.
					return 2;

				}

				//CHECK PARSER
				try{

					// A tokenizer error here is only printed, and the parse below runs again.
					Object object = new JSONTokener(json).nextValue();

					//JSON NOT CORRECTLY FORMATED
				    if (!(object instanceof JSONObject)){

				    	return 3;

				    }

				} catch (JSONException e) {

					//IF PROBLEM PARSING
					e.printStackTrace();

				}

				//CHECK PARSER
				try{

					//GET JSONOBJECT
					JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

					//IF RETURNED AN ERROR MESSAGE BUT VALID JSON
					if(!jsonObject.isNull("error")){

						//GET ERROR
						message = jsonObject.getString("error");

						// A valid object with an "error" key carries a readable message, shown by
						// onPostExecute.
						return 4;

					}

					//TRACK TYPE ICON
					if(!jsonObject.isNull("track_type_icon")){

						try{
							trackTypeIcon = getResources().getIdentifier(jsonObject.getString("track_type_icon").split("\\.")[0], "drawable", getPackageName());
						} catch(Exception e){
							e.printStackTrace();
						}

					} else{

						// Success requires the new icon name; without it the result is 3.
						return 3;

					}

				} catch(JSONException e){

					//IF PROBLEM PARSING
					e.printStackTrace();

				}

				// Tells the caller, through the result intent, that its list should reload.
				intent.putExtra("refresh", true);

				return 0;

			}

			// A null response from HttpManager is reported as no connection.
			return 1;

		}

		//ON POST EXECUTE
		@Override
		protected void onPostExecute(Integer result){

			//DISMISS PROGRESS DIALOG
			progressDialogCustom.dismiss();

			if(result == 0){

				// The icon resolved in the background replaces the button image only on success.
				imageButtonActivity.setImageResource(trackTypeIcon);

			} else if(result == 1){

				showToast(getResources().getString(R.string.it_no_internet_connection_available));

			} else if(result == 2){

				//SHOW LOGIN
				Intent intent = new Intent(getApplicationContext(), Login.class);
				// Request code 0 brings the user back through onActivityResult, which restarts
				// this screen.
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);

			} else if(result == 3){

				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));

			} else{

				showToast(message);

			}

		}

	}

	//INNER CLASS GET SHARE LINK AND SHARE TASK
	private class ShareTask extends AsyncTask<Void, Void, Integer> {

		//ON PRE EXECUTE
		@Override
		protected void onPreExecute(){

			//SHOW PROGRESS BAR
			progressDialogCustom = new ProgressDialogCustom(SkiDaysDetail.this);
			// Same blocking progress dialog as the other network tasks.
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();

		}

		//DO IN BACKGROUND
		@Override
		protected Integer doInBackground(Void... params){

			//GENERATE URL
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_share_track) + trackId;

			//GET FROM SERVER
			String json = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

			//IF THE REQUEST COULDN'T COME THROUGH
			if(json == null){

				// Same status codes as UpdateTrackTypeTask, except that 4 is never returned.
				return 1;

			}

			//IF THE SIGNED USER HAS UNAUTHORIZED CREDENTIALS
			if(json.compareToIgnoreCase("401") == 0){

				return 2;

			}

			//CHECK PARSER
			try{

				Object object = new JSONTokener(json).nextValue();

				//JSON NOT CORRECTLY FORMATED
			    if (!(object instanceof JSONObject)){

			    	return 3;

			    }

			} catch (JSONException e) {

			    e.printStackTrace();

			}

			//CHECK PARSER
			try{

				//GET JSONOBJECT
				JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

				//GET SHARE LINK AND EXECUTE CONTENT
				if(!jsonObject.isNull("share_link")){

					// Kept in a field so onPostExecute can place it in the share intent.
					shareLink = jsonObject.getString("share_link");

				} else{

					return 3;

				}

			} catch(JSONException e){

				//IF PROBLEM PARSING
				e.printStackTrace();

			}

			// Also reached after a parse error in the second try.
			return 0;

		}

		//ON POST EXECUTE
		@Override
		protected void onPostExecute(Integer result){

			//DISMISS PROGRESS DIALOG
			progressDialogCustom.dismiss();

			if(result == 0){

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.it_take_a_look_at_my_ski_day));
				intent.putExtra(Intent.EXTRA_TEXT, shareLink);
				// A null title gives the system default chooser heading.
				startActivity(Intent.createChooser(intent, null));

			} else if(result == 1){

				showToast(getResources().getString(R.string.it_no_internet_connection_available));

			} else if(result == 2){

				//SHOW LOGIN
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);

			} else if(result == 3){

				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));

			}

		}

	}

	//INNER CLASS FOR SENDING THIS RECORDING
	private class SendRecordingTask extends AsyncTask<Void, Void, Integer>{

		//ON PRE EXECUTE
		@Override
		protected void onPreExecute(){

			//SHOW PROGRESS BAR
			progressDialogCustom = new ProgressDialogCustom(SkiDaysDetail.this);
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();

		}

		//DO IN BACKGROUND
		@Override
		protected Integer doInBackground(Void... params) {

			//SAVE ATTRIBUTES
			HashMap<String, String> hashMapParameters = new HashMap<String, String>();
			// Posts the locally computed statistics as form fields, with the start date and track
			// as the raw strings read from the file.
			hashMapParameters.put("track[distance]", String.valueOf(distance));
			hashMapParameters.put("track[distance_up]", String.valueOf(distanceUp));
			hashMapParameters.put("track[distance_down]", String.valueOf(distanceDown));
			hashMapParameters.put("track[altitude_up]", String.valueOf(altitudeUp));
			hashMapParameters.put("track[altitude_down]", String.valueOf(altitudeDown));
			hashMapParameters.put("track[speed_avg]", String.valueOf(speedAvg));
			hashMapParameters.put("track[speed_max]", String.valueOf(speedMax));
			hashMapParameters.put("track[duration]", String.valueOf(duration));
			hashMapParameters.put("track[startdate]", startdateUnformatted);
			hashMapParameters.put("track[track]", trackUnformatted);
			hashMapParameters.put("track[highest_point]", String.valueOf(highestPoint));

			//IF PHOTOS WERE SELECTED
			List<String> tempList = null;
			// tempList stays null when no photo is selected.
			for(int i = 0; i < listPhotos.size(); i++){

				if(listPhotos.get(i).isSelected()){

					if(tempList == null){
						tempList = new ArrayList<String>();
					}

					tempList.add(listPhotos.get(i).getPath());

				}

			}

			//POST DATA
			String json = HttpManager.getInstance(getApplicationContext()).httpPost(getResources().getString(R.string.url_base) + getResources().getString(R.string.url_submit_track), hashMapParameters, tempList);

			//IF THE REQUEST COULDN'T COME THROUGH
			if(json == null){

				return 1;

			}

			//IF THE SIGNED USER HAS UNAUTHORIZED CREDENTIALS
			if(json.compareToIgnoreCase("401") == 0){

				return 2;

			}

			//CHECK PARSER
			try{

				Object object = new JSONTokener(json).nextValue();

				//JSON NOT CORRECTLY FORMATED
			    if ((object instanceof JSONObject)){

			    	//GET THE JSONOBJECT
					JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

					//IF RETURNED AN ERROR MESSAGE BUT VALID JSON
					if(!jsonObject.isNull("error")){

						//GET ERROR
						message = jsonObject.getString("error");

						// Server rejection message, later shown in a toast.
						return 4;

					}

			    } else{

			    	return 3;

			    }

			} catch (JSONException e) {

			    e.printStackTrace();

			    // Unlike the other tasks, a parse error here counts as failure, so "sent" is set
			    // only for a valid response.
			    return 3;

			}

			//REFRESH
			intent.putExtra("refresh", true);
			// "sent" makes finish() delete the local copy.
			intent.putExtra("sent", true);

			return 0;

		}

		//ON POST EXECUTE
		@Override
		protected void onPostExecute(Integer result){

			//DISMISS PROGRESS DIALOG
			progressDialogCustom.dismiss();

			//RECORDING SENT COMPLETELY
			if(result == 0){

				showToast(getResources().getString(R.string.it_recording_sent));

				// Non-library builds, and library builds with show_detail, stay on the screen and
				// just hide send and delete.
				if(!getResources().getBoolean(R.bool.used_as_library)){

					//HIDE ACTION BUTTONS SEND AND DELETE
					linearLayoutSend.setVisibility(View.GONE);
					linearLayoutDelete.setVisibility(View.GONE);

				} else if(!getResources().getBoolean(R.bool.show_detail)){

					// Library builds without show_detail delete the local copy and close the
					// screen straight away.
					if(intent.getExtras() != null && intent.getExtras().getBoolean("sent", false)){

						deleteRecordingTaskOnBackPressed = new DeleteRecordingTaskOnBackPressed();
						deleteRecordingTaskOnBackPressed.execute();

					}

					setResult(RESULT_OK, intent);

					finish();

				} else{

					//HIDE ACTION BUTTONS SEND AND DELETE
					linearLayoutSend.setVisibility(View.GONE);
					linearLayoutDelete.setVisibility(View.GONE);

				}

			} else if(result == 1){

				showToast(getResources().getString(R.string.it_no_internet_connection_available));

			} else if(result == 2){

				//SHOW LOGIN
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);

			} else if(result == 3){

				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));

			} else{

				showToast(message);

			}

		}

	}

	//INNER CLASS LOAD JSON TASK
	private class LoadJsonTask extends AsyncTask<Void, Void, Integer>{

		//ON PRE EXECUTE
		@Override
		protected void onPreExecute(){

			//FIND VIEWS BY ID
			findViewsById();

			//SATELLITE
			mapView.setSatellite(true);
			// Satellite imagery without street view, at the configured starting zoom.
			mapView.setStreetView(false);

			//MAP CONTROLLER
			mapController = mapView.getController();
			mapController.setZoom(getResources().getInteger(R.integer.zoom_level));

			//THE LIST OVERLAY IS THE LIST ON THE MAPVIEW CONTAINING THE OVERLAYS
			listOverlay = mapView.getOverlays();

			//CREATE TRACK OVERLAY
			trackOverlay = new TrackOverlay(getApplicationContext());

			//ADD ALL
			listOverlay.add(trackOverlay);

			//LAST ONE IS FOR ITEMIZED OVERLAY
			itemizedOverlayPhoto = new ItemizedOverlayPhoto(getResources().getDrawable(R.drawable.pin_photo), SkiDaysDetail.this);
			// Added after the track overlay, so photo pins are drawn on top of the line.
			listOverlay.add(itemizedOverlayPhoto);

			//RESIZE LAYOUT
			layoutParamsExpanded = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The map starts collapsed to this height, matching zoomToSpan = true.
			layoutParamsCollapsed = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.map_view_height));

		}

		//DO IN BACKGROUND
		@Override
		protected Integer doInBackground(Void... params){

			//ONLY USED FOR LIBRARIES
			if(getResources().getBoolean(R.bool.used_as_library)){

				//LOAD THE UNITS MANAGER BY REFLECTION
				try{

					// The units manager is looked up by name at run time. Any failure is only
					// printed and leaves the reflected fields null.
					Class<?> classUnitsManager = Class.forName("com.fenbevio.manager.UnitsManager");
					Method getInstanceUnitsManager = classUnitsManager.getMethod("getInstance", Context.class);
					objectUnitsManager = getInstanceUnitsManager.invoke(null, getApplicationContext());
					//METHODS
					getDistanceFloat = classUnitsManager.getMethod("getDistance", float.class, int.class);
					Method getKilometerMile = classUnitsManager.getMethod("getKilometerMile");
					getAltitude = classUnitsManager.getMethod("getAltitude", int.class);
					Method getMeterFoot = classUnitsManager.getMethod("getMeterFoot");
					getDistanceInt = classUnitsManager.getMethod("getDistance", int.class);
					Method getKilometersMilesPerHour = classUnitsManager.getMethod("getKilometersMilesPerHour");
					//FIELDS
					kilometerMile = (String) getKilometerMile.invoke(objectUnitsManager);
					meterFoot = (String) getMeterFoot.invoke(objectUnitsManager);
					kilometersMilesPerHour = (String) getKilometersMilesPerHour.invoke(objectUnitsManager);

				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}

			}

			//GENERATE CONTENT
			return generateContent();

		}

		//ON POST EXECUTE
		@Override
		protected void onPostExecute(Integer result) {

			//IN CASE THE BACK BUTTON WAS PRESSED WHILE EXECUTING THIS BACKGROUND TASK DON'T BUILD THIS CONTENT
			if(!backPressed){

				//SUCCESSFUL
				if(result == 0){

					// Skips building when backPressed is set, so views are not touched after the
					// user has left.
					createView();

				//NO INTERNET AVAILABLE
				} else if(result == 1){

					// 1: no server response and nothing cached.
					textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));

					//HIDE PROGRESS BAR SHOW TEXT MESSAGE
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);

				//USER'S CREDENTIALS FAILED
				} else if(result == 2){

					//SHOW LOGIN
					Intent intent = new Intent(getApplicationContext(), Login.class);
					intent.putExtra("cookie", "doesn't work");
					// 2 opens the login screen; its result restarts this screen.
					startActivityForResult(intent, 0);

				//AN UNKNOWN ERROR HAS OCCURRED
				} else if(result == 3){

					//SHOW AN UNKNOWN ERROR HAS OCCURRED
					textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));

					//HIDE PROGRESS BAR SHOW TEXT MESSAGE
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);

				//UNABLE TO ACCESS STORAGE MEDIA
				} else if(result == 4){

					//SHOW UNABLE TO ACCESS STORAGE MEDIA
					textViewMessage.setText(getResources().getString(R.string.it_unable_to_access_storage_media));

					//HIDE PROGRESS BAR SHOW TEXT MESSAGE
					progressBar.setVisibility(View.GONE);
					textViewMessage.setVisibility(View.VISIBLE);

				//LOCAL DAMAGED JSON FILE
				} else{

					// Any other code, in practice 5, shows the damaged-file message with a delete
					// button.
					createViewLocalDamagedJsonFile();

				}

			}

		}

	}

	//INNER CLASS DELETE RECORDING
	private class DeleteRecordingOnlineTask extends AsyncTask<Void, Void, Integer>{

		//ON PRE EXECUTE
		@Override
		protected void onPreExecute(){

			//SHOW PROGRESS BAR
			progressDialogCustom = new ProgressDialogCustom(SkiDaysDetail.this);
			// Same blocking progress dialog as the other tasks.
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();

		}

		//DO IN BACKGROUND
		@Override
		protected Integer doInBackground(Void... params){

			//GENERATE URL
			String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_delete_track) + trackId;

			//GET FROM SERVER
			String json = HttpManager.getInstance(getApplicationContext()).httpGet(url, true);

			//IF THE REQUEST COULDN'T COME THROUGH
			if(json == null){

				// Same status codes as SendRecordingTask.
				return 1;

			}

			//IF THE SIGNED USER HAS UNAUTHORIZED CREDENTIALS
			if(json.compareToIgnoreCase("401") == 0){

				return 2;

			}

			//CHECK PARSER
			try{

				Object object = new JSONTokener(json).nextValue();

				//JSON NOT CORRECTLY FORMATED
			    if ((object instanceof JSONObject)){

			    	//GET THE JSONOBJECT
					JSONObject jsonObject = (JSONObject) new JSONTokener(json).nextValue();

					//IF RETURNED AN ERROR MESSAGE BUT VALID JSON
					if(!jsonObject.isNull("error")){

						//GET ERROR
						message = jsonObject.getString("error");

						return 4;

					}

			    } else{

			    	return 3;

			    }

			} catch (JSONException e) {

			    // A tokenizer error is only printed and falls through to success.
			    e.printStackTrace();

			}

			//REFRESH
			intent.putExtra("refresh", true);
			// "sent" also causes finish() to clear any local directory with this fileName.
			intent.putExtra("sent", true);

			return 0;

		}

		//ON POST EXECUTE
		@Override
		protected void onPostExecute(Integer result){

			//DISMISS PROGRESS DIALOG
			progressDialogCustom.dismiss();

			//DELETING SUCCESSFUL
			if(result == 0){

				showToast(getResources().getString(R.string.it_recording_deleted));

				//FINISHED TO SEND INFORMATION BACK
				setResult(RESULT_OK, intent);
				// Returns to the caller with "refresh" set.
				finish();

			} else if(result == 1){

				showToast(getResources().getString(R.string.it_no_internet_connection_available));

			} else if(result == 2){

				//SHOW LOGIN
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.putExtra("cookie", "doesn't work");
				startActivityForResult(intent, 0);

			} else if(result == 3){

				showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));

			} else{

				showToast(message);

			}

		}

	}

	//INNER CLASS DELETE RECORDING
	private class DeleteRecordingTask extends AsyncTask<Void, Void, Integer>{

		//ON PRE EXECUTE
		@Override
		protected void onPreExecute(){

			//SHOW PROGRESS BAR
			progressDialogCustom = new ProgressDialogCustom(SkiDaysDetail.this);
			// Same blocking dialog during the local delete.
			progressDialogCustom.setCancelable(false);
			progressDialogCustom.show();

		}

		//DO IN BACKGROUND
		@Override
		protected Integer doInBackground(Void... params) {

			//CHECK THE STORAGE MEDIA
			if (!(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))) {

				//RETURN UNABLE TO ACCESS THE STORAGE
				return -1;

			}

			//CREATE THE DIRECTORY
			File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + fileName);
			// mkdir makes sure the path is a directory, so listFiles returns an array rather than
			// null.
			filePath.mkdir();

			//DELETE ALL FILES FROM DIRECTORY
			File[] files = filePath.listFiles();
			// Deletes the JSON file and the photos; the directory itself can be removed only once
			// it is empty.
			for(int i = 0; i < files.length; i++){

				files[i].delete();

			}

			//DELETE DIRECTORY
			filePath.delete();

			//REFRESH
			intent.putExtra("refresh", true);

			// -1, returned above when media is not writable, is the only failure code.
			return 0;

		}

		//ON POST EXECUTE
		@Override
		protected void onPostExecute(Integer result){

			//DISMISS PROGRESS DIALOG
			progressDialogCustom.dismiss();

			//DELETING SUCCESSFUL
			if(result == 0){

				// Closes the screen and returns "refresh" so the caller can drop the entry.
				showToast(getResources().getString(R.string.it_recording_deleted));

				//FINISHED TO SEND INFORMATION BACK
				setResult(RESULT_OK, intent);
				finish();

			//ERROR ACCESSING STORAGE
			} else{

				// Reached when external storage was not mounted writable.
				showToast(getResources().getString(R.string.it_unable_to_access_storage_media));

			}

		}

	}

	//INNER CLASS DELETE RECORDING ON BACK PRESSED
	private class DeleteRecordingTaskOnBackPressed extends AsyncTask<Void, Void, Integer>{

		//DO IN BACKGROUND
		@Override
		protected Integer doInBackground(Void... params) {

			//CHECK THE STORAGE MEDIA
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				//CREATE THE DIRECTORY
				File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/" + fileName);
				// No pre or post steps, because it runs as the activity is finishing. A missing
				// directory is created and then removed again.
				filePath.mkdir();

				//DELETE ALL FILES FROM DIRECTORY
				File[] files = filePath.listFiles();
				for(int i = 0; i < files.length; i++){

					files[i].delete();

				}

				//DELETE DIRECTORY
				filePath.delete();

			}

			// The result is never read, because no onPostExecute is defined.
			return 0;

		}

	}

}
