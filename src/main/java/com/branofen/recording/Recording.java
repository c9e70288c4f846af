/*
 * Shows a GPS recording that RecordingService keeps running, and lets the user take geotagged
 * photos along it. On stop, the track is either saved as JSON to external storage, with an
 * optional upload, or deleted. onCreate runs LoadTask, whose onPostExecute looks up the views,
 * adds the map overlays, sets loadTaskFinished and then calls createView, which wires the buttons
 * and starts the service. onResume binds the service, and each connection starts an UpdateUiTask
 * that waits for loadTaskFinished, reloads photo markers once, and then polls the service for new
 * fixes. The stop dialog's answer reaches dialogResult, which copies the service's track lists,
 * stops the service and starts the save or delete task.
 */
package com.branofen.recording;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.branofen.BaseMapActivity;
import com.branofen.dialog.DialogCustom;
import com.branofen.dialog.DialogPhotos;
import com.branofen.dialog.DialogPhotosListItem;
import com.branofen.dialog.DialogResult;
import com.branofen.dialog.ProgressDialogCustom;
import com.branofen.manager.HttpManager;
import com.branofen.overlay.ItemizedOverlayPhoto;
import com.branofen.overlay.LineStringOverlay;
import com.branofen.overlay.MultiPointOverlay;
import com.branofen.overlay.TrackOverlay;
import com.branofen.overlay.UserLocationOverlay;

import fenbevio.branofen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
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
 * Receives button answers of its DialogCustom and DialogPhotos instances through dialogResult,
 * with the dialog identifier passed at construction.
 */
public class Recording extends BaseMapActivity implements DialogResult {

    /**
     * Dialog identifiers handed to the dialogs and given back to dialogResult, which branches on
     * them, so they only need to be distinct.
     */
    private final static int DIALOG_SAVE_TRACK = 0;
    private final static int DIALOG_ERROR_WHEN_SAVING = 1;
    private final static int DIALOG_DELETE = 2;
    private final static int DIALOG_TEST_MODE_INFO = 3;
    private final static int DIALOG_SELECT_PHOTOS = 4;

    /**
     * Request code for the camera intent; onActivityResult treats only this code as a photo
     * result.
     */
    private final static int REQUEST_CODE_PHOTO = 160387;

    /**
     * Volatile, like loadTaskFinished, so the UpdateUiTask loop sees what the main thread sets.
     */
    private volatile boolean bound = false;
    /**
     * Number of service fixes already shown on screen, 0 until UpdateUiTask handles the first one.
     * dialogResult saves only when it is at least 2, and collapsing the map recenters only when it
     * is above zero.
     */
    private int locationCount = 0;

    /**
     * Handles to the most recently started task of each kind; starting a new task of that kind
     * overwrites the field.
     */
    private LoadTask loadTask;
    private UpdateUiTask updateUiTask;
    private DeleteRecordingTask deleteRecordingTask;
    private SaveRecordingTask saveRecordingTask;
    private ProcessPhotoTask processPhotoTask;
    private CreateListPhotosTask createListPhotosTask;

    /**
     * Locale formats used only to build the "start" label in UpdateUiTask.
     */
    private DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Set in onServiceConnected and kept after unbinding. The click listeners and tasks call it
     * directly, so they need a connection to have happened at least once.
     */
    private RecordingService recordingService;
    /**
     * Assigned only in createView when the service is started; stopService in dialogResult uses
     * it.
     */
    private Intent intentService;
    /**
     * Two-decimal format for distances; the decimal separator follows the device locale.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");

    private MapView mapView;
    private MapController mapController;
    /**
     * Replaced in load by the map's own overlay list, so adding to it afterwards adds to the map.
     */
    private List<Overlay> listOverlay = new ArrayList<Overlay>();
    private TrackOverlay trackOverlay;
    private ItemizedOverlayPhoto itemizedOverlayPhoto;
    private UserLocationOverlay userLocationOverlay;
    /**
     * Expanded fills the frame; collapsed uses the map_view_height dimension as a fixed height.
     */
    private FrameLayout.LayoutParams layoutParamsExpanded;
    private FrameLayout.LayoutParams layoutParamsCollapsed;
    /**
     * True while the map is collapsed and follows the user; false while it is expanded and may be
     * panned freely.
     */
    private boolean centerUserLocation = true;

    private FrameLayout frameLayoutLoading;
    private Button buttonStop;
    private TextView textViewDuration;
    private TextView textViewStart;
    private TextView textViewDistance;
    private TextView textViewDistanceUp;
    private TextView textViewDistanceDown;
    private TextView textViewAltitude;
    private TextView textViewAltitudeUp;
    private TextView textViewAltitudeDown;
    private TextView textViewSpeed;
    private TextView textViewSpeedMaxAvg;
    private ImageButton imageButtonExpandCollapse;
    private ImageButton imageButtonPhoto;
    private ImageButton imageButtonLiveTracking;
    private Button buttonCheckList;
    private LinearLayout linearLayoutLiveTracking;

    /**
     * Set on the UI thread once load has created the views and overlays that UpdateUiTask uses.
     */
    private volatile boolean loadTaskFinished = false;
    /**
     * Start time of the recording in milliseconds, read from the service. It drives the duration
     * clock, and it names the recording folder, the track file and the photo files.
     */
    private long timestampCurrent;

    /**
     * Raw values copied from the service on each new fix. SaveRecordingTask writes them as the
     * saved totals, so they hold the values of the last fix that was shown.
     */
    private int speedValue;
    private float distanceValue;
    private float distanceUpValue;
    private float distanceDownValue;
    private int altitudeValue;
    private int altitudeUpValue;
    private int altitudeDownValue;
    private int speedMaxValue;
    private int speedAvgValue;
    private int altitudeMaxValue;

    /**
     * Texts formatted on the UpdateUiTask thread and applied by updateUi on the UI thread.
     */
    private String start;
    private String speed;
    private String speedMaxAvg;
    private String distance;
    private String distanceUp;
    private String distanceDown;
    private String altitude;
    private String altitudeUp;
    private String altitudeDown;

    private View layoutToast;

    private ProgressDialogCustom progressDialogCustom;
    private DialogCustom dialogCustom;
    private DialogPhotos dialogPhotos;

    /**
     * True from onCreate until the first UpdateUiTask has loaded the photo markers, so a later
     * rebind (after onPause/onResume) does not add them again.
     */
    private boolean onCreate;
    /**
     * Base name timestamp_millis chosen in createImageFile; the processed copy of the photo is
     * stored under this exact name.
     */
    private String currentPhotoName;
    /**
     * EXIF GPS strings and hemisphere letters written by encodeExif and then copied into the saved
     * photo.
     */
    private String exifLatitude;
    private String exifLatitudeRef;
    private String exifLongitude;
    private String exifLongitudeRef;
    /**
     * Results of decodeExif in signed decimal degrees, read by the caller right after the call.
     */
    private double latitudeDecoded;
    private double longitudeDecoded;
    /**
     * Keyed by the orientation constant's string form, because ExifInterface.getAttribute returns
     * strings; it is built lazily in ProcessPhotoTask.
     */
    private HashMap<String, Float> hashMapExifOrientation = null;
    /**
     * Last segment of the package name, or "photos" if the package lookup fails; computed once in
     * createImageFile.
     */
    private String photoDirectoryName = null;
    /**
     * Absolute path of the file the camera app writes into; ProcessPhotoTask reads it.
     */
    private String currentPhotoPath;
    /**
     * Thumbnails with paths for DialogPhotos; SaveRecordingTask uploads the ones whose isSelected
     * is true.
     */
    private List<DialogPhotosListItem> listPhotos = new ArrayList<DialogPhotosListItem>();
    /**
     * Paths of processed photos, filled only when send_recording_immediately is set; a non-empty
     * list routes saving through the photo dialog.
     */
    private List<String> listPhotoFilePaths = new ArrayList<String>();
    /**
     * Only ever set to true, in dialogResult, when an active network is connected at save time.
     */
    private boolean connected = false;

    // variables to save recording
    private List<Double> listLatitude;
    /**
     * Copies taken in dialogResult before stopService, so SaveRecordingTask can build the track
     * after the service is stopped. It reads index i of all four lists together, so they must be
     * at least as long as listLongitude.
     */
    private List<Double> listLongitude;
    private List<Double> listTime;
    private List<Boolean> listAdjustTime;
    private boolean testMode;
    /**
     * Added to each time whose listAdjustTime entry is true.
     */
    private double timeOffset;
    /**
     * Seconds from timestampCurrent to the moment Save was pressed.
     */
    private long duration;
    /**
     * Check-list data passed on unchanged to the check-list activity; when it is non-null the
     * check-list button is shown.
     */
    private String items = null;
    private String itemsTitle = null;
    /**
     * Built in SaveRecordingTask for the JSON file and reused as upload parameters.
     */
    private String startdate;
    private StringBuilder track;

    /**
     * Created with the activity on the UI thread, so runnables posted from UpdateUiTask's worker
     * thread run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Posted by UpdateUiTask, since the worker thread cannot set view text itself.
     */
    private Runnable setStart = new Runnable() {

        @Override
        public void run() {
           textViewStart.setText(start);
        }
    };

    /**
     * Shows the time elapsed since timestampCurrent as HH:MM:SS and reposts itself every second
     * until UpdateUiTask removes it.
     */
    private Runnable updateClock = new Runnable() {

        @Override
        public void run() {
            long start = timestampCurrent;
            long millis = System.currentTimeMillis() - start;
            // Example: 3725000 ms gives 3725 s, which is 62 min and 5 s, which is 1 h and 2 min,
            // so the label reads "01:02:05".
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            int hours = minutes / 60;
            minutes = minutes % 60;

            // Each part gets a leading zero below 10; hours above 99 simply print with more
            // digits.
            String duration = "0" + hours;
            if (hours > 9) duration = String.valueOf(hours);
            String durationMinutes = duration + ":" + minutes;
            if (minutes < 10) durationMinutes = duration + ":0" + minutes;
            String durationSeconds = durationMinutes + ":" + seconds;
            if (seconds < 10) durationSeconds = durationMinutes + ":0" + seconds;

            textViewDuration.setText(durationSeconds);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The exception flag is set before super.onCreate; createView and onResume then accept it
        // in place of a stored emailUsername when deciding whether to start and bind the service.
        if (getResources().getBoolean(R.bool.used_as_library)) {
            exception = true;
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.it_recording);

        // LoadTask's background step does nothing, so its onPostExecute runs view setup after
        // onCreate has returned. onCreate = true lets the first UpdateUiTask reload the photo
        // markers.
        loadTask = new LoadTask();
        loadTask.execute();

        onCreate = true;
    }

    /**
     * Looks up every view that createView, updateUi and the tasks use; it must run before any of
     * them.
     */
    private void findViewsById() {
        frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
        buttonStop = (Button) findViewById(R.id.buttonStop);
        textViewDuration = (TextView) findViewById(R.id.textViewDuration);
        textViewStart = (TextView) findViewById(R.id.textViewStart);
        textViewDistance = (TextView) findViewById(R.id.textViewDistance);
        textViewDistanceUp = (TextView) findViewById(R.id.textViewDistanceUp);
        textViewDistanceDown = (TextView) findViewById(R.id.textViewDistanceDown);
        textViewAltitude = (TextView) findViewById(R.id.textViewAltitude);
        textViewAltitudeUp = (TextView) findViewById(R.id.textViewAltitudeUp);
        textViewAltitudeDown = (TextView) findViewById(R.id.textViewAltitudeDown);
        textViewSpeed = (TextView) findViewById(R.id.textViewSpeed);
        textViewSpeedMaxAvg = (TextView) findViewById(R.id.textViewSpeedMaxAvg);
        mapView = (MapView) findViewById(R.id.mapView);
        imageButtonExpandCollapse = (ImageButton) findViewById(R.id.imageButtonExpandCollapse);
        imageButtonPhoto = (ImageButton) findViewById(R.id.imageButtonPhoto);
        buttonCheckList = (Button) findViewById(R.id.buttonCheckList);
        linearLayoutLiveTracking = (LinearLayout) findViewById(R.id.linearLayoutLiveTracking);
        imageButtonLiveTracking = (ImageButton) findViewById(R.id.imageButtonLiveTracking);


        layoutToast = getLayoutInflater().inflate(R.layout.it_layout_toast,
                (ViewGroup) findViewById(R.id.frameLayoutRoot));
    }

    /**
     * Requires load to have run, because it uses mapController and the views looked up there. It
     * wires the buttons, sets the initial texts, starts the service where allowed, and finally
     * hides the loading layer.
     */
    private void createView() {

        mapController.setZoom(getResources().getInteger(R.integer.zoom_level));

        // Opens the Save/Delete dialog; button 1 (Save) and button 2 (Delete) come back to
        // dialogResult under DIALOG_SAVE_TRACK.
        buttonStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialogCustom = new DialogCustom(Recording.this, DIALOG_SAVE_TRACK,
                        Recording.this, getResources().getString(R.string.it_save),
                        getResources().getString(R.string.it_delete), null, null);
                dialogCustom.show();
            }
        });

        // Simple mode comes from the intent extra "type" or from the stored preference. It hides
        // the map and its toggle, and it is stored so that a restart without extras keeps the
        // mode; dialogResult removes it after a save or delete.
        if ((getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null
                && getIntent().getExtras().getString("type").compareToIgnoreCase("simple") == 0)
                || getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                .getString("type", "").compareToIgnoreCase("simple") == 0) {
            mapView.setVisibility(View.GONE);
            imageButtonExpandCollapse.setVisibility(View.GONE);

            SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
            editor.putString("type", "simple");
            editor.commit();
        } else {
            imageButtonExpandCollapse.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Expanding makes the map full size and pannable. Collapsing restores the
                    // fixed height and recenters on the service's position, but only once a fix
                    // has been shown.
                    if (centerUserLocation) {
                        mapView.setLayoutParams(layoutParamsExpanded);
                        mapView.setClickable(true);
                        imageButtonExpandCollapse.setImageResource(R.drawable.icon_collapse);
                        centerUserLocation = false;
                    } else {
                        mapView.setLayoutParams(layoutParamsCollapsed);
                        mapView.setClickable(false);
                        imageButtonExpandCollapse.setImageResource(R.drawable.icon_expand);
                        centerUserLocation = true;

                        if (locationCount > 0) {
                            // GeoPoint takes microdegrees, so 47.5 degrees becomes (int) 47500000.
                            mapController.animateTo(new GeoPoint(
                                    (int) (recordingService.getLatitude() * 1000000),
                                    (int) (recordingService.getLongitude() * 1000000)));
                        }
                    }
                }
            });
        }

        imageButtonPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A nonzero latitude from the service is used as the sign that a fix exists. The
                // camera app writes into the file from createImageFile through EXTRA_OUTPUT, and
                // the result returns to onActivityResult with REQUEST_CODE_PHOTO.
                if (recordingService.getLatitude() != 0) {
                    if (isIntentAvailable(getApplicationContext(),
                            MediaStore.ACTION_IMAGE_CAPTURE)) {

                        // createImageFile also sets currentPhotoName and currentPhotoPath, which
                        // ProcessPhotoTask reads later; null means it already showed a toast.
                        File photoFile = createImageFile();
                        if (photoFile != null) {
                            Intent intent = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                            startActivityForResult(intent, REQUEST_CODE_PHOTO);
                        }
                    } else {
                        showToast(getResources().getString(R.string.it_no_camera_app_installed));
                    }
                } else {
                    showToast(getResources().getString(
                            R.string.it_at_least_1_gps_position_must_be_received));
                }
            }
        });

        // Before the first fix both values are still 0, so this reads "max 0 km/h, avg 0 km/h"
        // with the localized words.
        textViewSpeedMaxAvg.setText(getResources().getString(R.string.it_max) + " "
                + speedMaxValue + " km/h, "
                + getResources().getString(R.string.it_avg) + " " + speedAvgValue + " km/h");

        // text for library
        if (getResources().getBoolean(R.bool.used_as_library)) {
            // In a library build the unit labels come from the UnitsManager strings resolved in
            // load, so the zero texts use the selected units.
            textViewDistance.setText("0" + " " + kilometerMile);
            textViewDistanceUp.setText("0" + " " + kilometerMile);
            textViewDistanceDown.setText("0" + " " + kilometerMile);
            textViewAltitude.setText("0" + " " + meterFoot);
            textViewAltitudeUp.setText("0" + " " + meterFoot);
            textViewAltitudeDown.setText("0" + " " + meterFoot);
            textViewSpeed.setText("0" + " " + kilometersMilesPerHour);
            textViewSpeedMaxAvg.setText(getResources().getString(R.string.it_max) + " 0"
                    + " " + kilometersMilesPerHour + ", "
                    + getResources().getString(R.string.it_avg) + " 0" + " "
                    + kilometersMilesPerHour);
        }

        // A library build starts the service only when an emailUsername is stored or exception is
        // set; onResume applies the same rule before binding. Otherwise intentService stays null.
        if (getResources().getBoolean(R.bool.used_as_library)) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "sharedPreferences", Context.MODE_PRIVATE);
            if (sharedPreferences.getString("emailUsername", null) != null
                    || exception) {
                intentService = new Intent(this, RecordingService.class);
                startService(intentService);
            }
        } else {
            intentService = new Intent(this, RecordingService.class);
            startService(intentService);
        }

        // The check-list activity is started by class name inside this package and receives the
        // items string unchanged.
        if (items != null) {
            if (itemsTitle != null) {
                buttonCheckList.setText(itemsTitle);
            }
            buttonCheckList.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(getPackageName(),
                            "com.fenbevio.checklist.CheckList"));
                    intent.putExtra("items", items);
                    startActivity(intent);
                }
            });
            buttonCheckList.setVisibility(View.VISIBLE);
        }

        // The live-tracking toggle appears only when the "live" preference is true, and it flips
        // the service's state and the check icon together.
        if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("live", false)) {
            imageButtonLiveTracking.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (recordingService.isLiveTrackingEnabled()) {
                        recordingService.disableLiveTracking();
                        imageButtonLiveTracking.setImageDrawable(null);
                    } else {
                        recordingService.enableLiveTracking();
                        imageButtonLiveTracking.setImageResource(R.drawable.icon_ok);
                    }
                }
            });
            // The service may not be bound yet at this point, hence the null check;
            // onServiceConnected sets the icon in that case.
            if (recordingService != null && recordingService.isLiveTrackingEnabled()) {
                imageButtonLiveTracking.setImageResource(R.drawable.icon_ok);
            }
            linearLayoutLiveTracking.setVisibility(View.VISIBLE);
        }

        frameLayoutLoading.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread through onProgressUpdate and applies the texts that UpdateUiTask
     * formatted. The map follows the user only while it is collapsed.
     */
    private void updateUi() {

        if (centerUserLocation) {
            mapController.animateTo(new GeoPoint((int) (recordingService.getLatitude() * 1000000),
                    (int) (recordingService.getLongitude() * 1000000)));
        }

        textViewDistance.setText(distance);
        textViewDistanceUp.setText(distanceUp);
        textViewDistanceDown.setText(distanceDown);
        textViewAltitude.setText(altitude);
        textViewAltitudeUp.setText(altitudeUp);
        textViewAltitudeDown.setText(altitudeDown);
        textViewSpeed.setText(speed);
        textViewSpeedMaxAvg.setText(speedMaxAvg);
    }

    /**
     * Every toast reuses the same layoutToast view and only swaps its text.
     */
    private void showToast(String toastText) {
        ((TextView) layoutToast.findViewById(R.id.textView)).setText(toastText);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layoutToast);
        toast.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing bound ends UpdateUiTask's loop, whose onPostExecute then stops the clock. The
        // service was started with startService, so unbinding alone does not stop it.
        if (bound) {
            bound = false;
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onResume() {
        // Binds on every resume; each successful connection starts a fresh UpdateUiTask.
        super.onResume();

        if (getResources().getBoolean(R.bool.used_as_library)) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "sharedPreferences", Context.MODE_PRIVATE);
            if (sharedPreferences.getString("emailUsername", null) != null
                    || exception) {
                Intent intent = new Intent(this, RecordingService.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            Intent intent = new Intent(this, RecordingService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for the binder that RecordingService hands out.
            RecordingService.RecordingBinder binder = (RecordingService.RecordingBinder) service;
            recordingService = binder.getService();
            bound = true;

            // The view may not be looked up yet if LoadTask has not finished, in which case
            // createView sets the icon.
            if (imageButtonLiveTracking != null && recordingService.isLiveTrackingEnabled()) {
                imageButtonLiveTracking.setImageResource(R.drawable.icon_ok);
            }

            updateUiTask = new UpdateUiTask();
            // Its loop runs as long as the screen is bound, so it gets a pool thread: on the
            // serial executor it would hold back every other task of the app, the autosave too.
            updateUiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing bound lets a running UpdateUiTask loop end.
            bound = false;
        }
    };

    /**
     * Worker loop that mirrors the bound service onto the screen. Views are changed only through
     * handler posts and publishProgress, which run on the UI thread.
     */
    private class UpdateUiTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            // Spins until LoadTask.onPostExecute sets loadTaskFinished, because the overlays and
            // views used below are created by LoadTask. The flag is volatile, so the loop sees
            // the write.
            while (!loadTaskFinished) {}

            // Removing pending ticks first keeps a second task from running two clocks; the first
            // tick comes after 100 ms.
            handler.removeCallbacks(updateClock);
            handler.postDelayed(updateClock, 100);

            // Read from the service for each task; the clock, the start label, the photo folder
            // and the saved files all derive from it.
            timestampCurrent = recordingService
                    .getTimestampCurrent();

            Date currentDate = new Date(timestampCurrent);
            start = getResources().getString(R.string.it_start)
                    + " "
                    + dateFormatDate.format(currentDate) + " "
                    + dateFormatTime.format(currentDate);
            handler.post(setStart);

            // Hands the service's coordinate lists to the track overlay; trackOverlay.update is
            // called for each new fix below.
            trackOverlay.setLatitudeLongitude(
                    recordingService.getListLatitude(),
                    recordingService.getListLongitude());

            if (onCreate) {
                onCreate = false;

                // Recording folder on external storage: path_recordings + "/" + timestampCurrent.
                // mkdirs makes sure it exists before it is listed.
                File photoDirectory = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath()
                        + getResources().getString(R.string.path_recordings)
                        + "/"
                        + timestampCurrent);
                photoDirectory.mkdirs();
                String photoFileNames[] = photoDirectory.list();
                if (photoFileNames != null) {
                    // Photo names start with timestampCurrent + "_" + millis, so sorting by name
                    // follows the order they were taken. The "_" test skips the track file, which
                    // is named only by the timestamp.
                    Arrays.sort(photoFileNames);

                    for (int i = 0; i < photoFileNames.length; i++) {
                        if (photoFileNames[i].contains("_")) {
                            ExifInterface exif = null;
                            try {
                                exif = new ExifInterface(photoDirectory.getAbsolutePath() + "/"
                                        + photoFileNames[i]);
                                // Photos without GPS tags are skipped, since the parse needs all
                                // four of them.
                                if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) == null
                                        || exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) == null
                                        || exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) == null
                                        || exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) == null) {
                                    continue;
                                }
                                // decodeExif writes latitudeDecoded and longitudeDecoded, which
                                // are read right after.
                                decodeExif(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF),
                                        exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF),
                                        exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                                        exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));

                                // Marker title is the photo's full path, with an empty snippet.
                                itemizedOverlayPhoto.addOverlay(new OverlayItem(new GeoPoint(
                                        (int) (latitudeDecoded * 1000000),
                                        (int) (longitudeDecoded * 1000000)), photoDirectory.getAbsolutePath() + "/"
                                        + photoFileNames[i], ""));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Runs until onPause, a save or delete, or a disconnect clears bound. It sleeps two
            // seconds only after handling a new fix.
            while (bound) {
                int serviceLocationCount = recordingService.getLocationCount();
                // Values are copied only when the service's fix count has changed since the last
                // round.
                if (locationCount != serviceLocationCount) {

                    distanceValue = recordingService
                            .getDistance();
                    distanceUpValue = recordingService
                            .getDistanceUp();
                    distanceDownValue = recordingService
                            .getDistanceDown();
                    altitudeValue = recordingService
                            .getAltitude();
                    altitudeUpValue = recordingService
                            .getAltitudeUp();
                    altitudeDownValue = recordingService
                            .getAltitudeDown();
                    altitudeMaxValue = recordingService
                            .getAltitudeMax();
                    speedValue = recordingService
                            .getSpeed();
                    speedMaxValue = recordingService
                            .getSpeedMax();
                    speedAvgValue = recordingService
                            .getSpeedAvg();

                    // A library build converts units through the reflected UnitsManager methods.
                    // Any failure, including the NullPointerException from a Method that load
                    // could not resolve, is printed and leaves the previous texts in place.
                    if (getResources().getBoolean(R.bool.used_as_library)) {
                        try {
                            distance = decimalFormat.format(
                                    getDistanceFloat.invoke(objectUnitsManager, distanceValue, 2))
                                    + " " + kilometerMile;
                            distanceUp = decimalFormat.format(
                                    getDistanceFloat.invoke(objectUnitsManager, distanceUpValue, 2))
                                    + " " + kilometerMile;
                            distanceDown = decimalFormat.format(
                                    getDistanceFloat.invoke(objectUnitsManager, distanceDownValue,
                                            2))
                                    + " " + kilometerMile;

                            altitude = getAltitude.invoke(objectUnitsManager, altitudeValue)
                                    + " " + meterFoot;
                            altitudeUp = getAltitude.invoke(objectUnitsManager, altitudeUpValue)
                                    + " " + meterFoot;
                            altitudeDown = getAltitude.invoke(objectUnitsManager, altitudeDownValue)
                                    + " " + meterFoot;

                            speed = getDistanceInt.invoke(objectUnitsManager, speedValue)
                                    + " " + kilometersMilesPerHour;

                            speedMaxAvg = getResources().getString(R.string.it_max) + " "
                                    + getDistanceInt.invoke(objectUnitsManager, speedMaxValue) + " "
                                    + kilometersMilesPerHour + ", "
                                    + getResources().getString(R.string.it_avg) + " "
                                    + getDistanceInt.invoke(objectUnitsManager, speedAvgValue)
                                    + " " + kilometersMilesPerHour;

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A plain build always shows metric units; for example a distance of
                        // 12.3456 shows as "12.35 km", with the locale's decimal separator.
                        distance = decimalFormat
                                .format(distanceValue) + " km";
                        distanceUp = decimalFormat
                                .format(distanceUpValue) + " km";
                        distanceDown = decimalFormat.format(
                                distanceDownValue) + " km";
                        altitude = altitudeValue + " m";
                        altitudeUp = altitudeUpValue + " m";
                        altitudeDown = altitudeDownValue + " m";
                        speed = speedValue + " km/h";

                        speedMaxAvg = getResources().getString(R.string.it_max) + " "
                                + speedMaxValue + " km/h" + ", "
                                + getResources().getString(R.string.it_avg) + " "
                                + speedAvgValue + " km/h";

                    }

                    // Redraws the track from the service lists given to the overlay above.
                    trackOverlay.update();

                    userLocationOverlay.setLatitudeLongitude(
                            recordingService.getLatitude(),
                            recordingService.getLongitude());
                    userLocationOverlay
                            .setAccuracy(recordingService.getAccuracy());
                    // Storing the count last marks this fix as shown; the photo button and the
                    // collapse button depend on it being above zero. It is the count read before
                    // the values, so a fix that came in meanwhile is shown on the next round.
                    locationCount = serviceLocationCount;

                    // Leads to onProgressUpdate on the UI thread, which calls updateUi with the
                    // texts just built.
                    publishProgress();

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return 0;
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            updateUi();
        }

        @Override
        protected void onPostExecute(Integer result) {
           // The loop ended because bound was cleared, so the duration clock stops.
           handler.removeCallbacks(updateClock);
        }
    }

    /**
     * Deletes the recording folder and everything in it, then closes the screen whatever the
     * outcome.
     */
    private class DeleteRecordingTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            progressDialogCustom = new ProgressDialogCustom(Recording.this);
            progressDialogCustom.setCancelable(false);
            progressDialogCustom.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Returns -1 when external storage is not mounted; onPostExecute shows the storage
            // toast for that.
            if (!Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                return -1;
            }

            File file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + getResources().getString(R.string.path_recordings)
                    + "/"
                    + timestampCurrent);
            // mkdir makes the folder exist, so listFiles returns an array rather than null. The
            // files are deleted first because File.delete removes only empty folders.
            file.mkdir();
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
            file.delete();
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialogCustom.dismiss();
            if (result == 0) {
                showToast(getResources().getString(R.string.it_recording_deleted));
            } else {
                showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
            }
            // The screen closes after both success and failure.
            finish();
        }
    }

    /**
     * Its background step is empty, so its only effect is to run load and createView from
     * onPostExecute on the UI thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            return 0;
        }

        // Runs on the UI thread from onPostExecute; views are only looked up and configured here,
        // and views are attached to the screen later in createView.
        private Integer load() {
            findViewsById();

            mapView.setSatellite(true);
            mapView.setStreetView(false);
            mapController = mapView.getController();
            // From here on, listOverlay is the map's own overlay list.
            listOverlay = mapView.getOverlays();

            // checkpoints
            if ((getIntent().getExtras() != null && getIntent().getExtras().getString("type") != null
                    && getIntent().getExtras().getString("type").compareToIgnoreCase(
                    "checkpoints") == 0)
                    || getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                    .getString("type", "").compareToIgnoreCase("checkpoints") == 0) {

                SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
                editor.putString("type", "checkpoints");
                editor.commit();

                addCheckpoints();
            }

            // checkList
            if (getIntent().getExtras() != null
                    && getIntent().getExtras().containsKey("items")) {

                SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
                items = getIntent().getExtras().getString("items");
                editor.putString("items", items);
                if (getIntent().getExtras().containsKey("itemsTitle")) {
                    itemsTitle = getIntent().getExtras().getString("itemsTitle");
                    editor.putString("itemsTitle", itemsTitle);
                }
                editor.commit();
            } else if (getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("items", null) != null) {
                items = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).getString("items", null);
                itemsTitle = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE)
                        .getString("itemsTitle", null);
            }

            // Overlays are drawn in list order: checkpoints, then track, then photo pins, with the
            // user location on top.
            trackOverlay = new TrackOverlay(getApplicationContext());
            listOverlay.add(trackOverlay);
            itemizedOverlayPhoto = new ItemizedOverlayPhoto(getResources().getDrawable(
                    R.drawable.pin_photo), Recording.this);
            listOverlay.add(itemizedOverlayPhoto);
            userLocationOverlay = new UserLocationOverlay(getApplicationContext());
            listOverlay.add(userLocationOverlay);

            layoutParamsExpanded = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParamsCollapsed = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.map_view_height));

            // Resolves UnitsManager by name at runtime. Each failure is only printed, which leaves
            // the Method fields or unit labels null.
            if (getResources().getBoolean(R.bool.used_as_library)) {
                try {
                    Class<?> classUnitsManager = Class.forName("com.fenbevio.manager.UnitsManager");

                    Method getInstance = classUnitsManager.getMethod("getInstance", Context.class);
                    objectUnitsManager = getInstance.invoke(null, getApplicationContext());

                    getDistanceFloat = classUnitsManager.getMethod("getDistance", float.class,
                            int.class);
                    Method getKilometerMile = classUnitsManager.getMethod("getKilometerMile");
                    getAltitude = classUnitsManager.getMethod("getAltitude", int.class);
                    Method getMeterFoot = classUnitsManager.getMethod("getMeterFoot");
                    getDistanceInt = classUnitsManager.getMethod("getDistance", int.class);
                    Method getKilometersMilesPerHour = classUnitsManager
                            .getMethod("getKilometersMilesPerHour");

                    kilometerMile = (String) getKilometerMile.invoke(objectUnitsManager);
                    meterFoot = (String) getMeterFoot.invoke(objectUnitsManager);
                    kilometersMilesPerHour = (String) getKilometersMilesPerHour
                            .invoke(objectUnitsManager);

                } catch (SecurityException e1) {
                    e1.printStackTrace();
                } catch (IllegalArgumentException e1) {
                    e1.printStackTrace();
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // load runs first. loadTaskFinished is set before createView, since UpdateUiTask needs
            // only the views and overlays that load created.
            if (result == 0 && load() == 0) {
                loadTaskFinished = true;
                createView();
            }

        }
    }

    @Override
    public void dialogResult(int dialogIdentifier, int buttonPressed) {

        // button 1 is the first (positive) button, button 2 the second one
        if (dialogIdentifier == DIALOG_SAVE_TRACK) {

            // Save requires at least two shown fixes. The service's lists and settings are copied
            // before unbinding and stopService, because SaveRecordingTask reads them after the
            // service is gone.
            if (buttonPressed == 1) {
                if (locationCount >= 2) {
                    listLatitude = recordingService.getListLatitude();
                    listLongitude = recordingService.getListLongitude();
                    listTime = recordingService.getListTime();
                    listAdjustTime = recordingService.getListAdjustTime();
                    testMode = recordingService.isTestMode();
                    timeOffset = recordingService.getTimeOffset();

                    // Clearing bound ends UpdateUiTask's loop, so the service values stop
                    // changing.
                    if (bound) {
                        bound = false;
                        unbindService(serviceConnection);
                    }
                    stopService(intentService);

                    // Whole seconds, truncated; for example 5400500 ms gives 5400.
                    duration = (System.currentTimeMillis() - timestampCurrent) / 1000;

                    // Clears the mode and check-list preferences, so the next recording starts
                    // without them.
                    SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
                    editor.remove("type");
                    editor.remove("items");
                    editor.remove("itemsTitle");
                    editor.commit();

                    // The connection is checked once here; SaveRecordingTask uploads only when it
                    // was connected at this moment.
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                            Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager.getActiveNetworkInfo() != null
                            && connectivityManager.getActiveNetworkInfo().isConnected()) {
                        connected = true;
                    }

                    // With photos to upload, the path is CreateListPhotosTask, then DialogPhotos,
                    // then DIALOG_SELECT_PHOTOS, then SaveRecordingTask. Otherwise saving starts
                    // at once.
                    if (!testMode && getResources().getBoolean(R.bool.send_recording_immediately)
                            && listPhotoFilePaths.size() > 0 && connected) {

                        createListPhotosTask = new CreateListPhotosTask();
                        createListPhotosTask.execute();
                    } else {

                        saveRecordingTask = new SaveRecordingTask();
                        saveRecordingTask.execute();
                    }
                } else {

                    showToast(getResources().getString(
                            R.string.it_at_least_2_gps_positions_must_be_received));
                }
            } else if (buttonPressed == 2) {

                // Delete asks again with its own dialog; only its first button deletes.
                dialogCustom = new DialogCustom(this, DIALOG_DELETE, this,
                        getResources().getString(R.string.it_delete),
                        getResources().getString(R.string.it_cancel),
                        getResources().getString(
                                R.string.it_do_you_really_want_to_delete_the_current_recording),
                        null);
                dialogCustom.setCancelable(false);
                dialogCustom.show();
            }
        } else if (dialogIdentifier == DIALOG_ERROR_WHEN_SAVING) {

            // Retry runs the save again with the same copied data; Cancel closes the screen and
            // keeps the files.
            if (buttonPressed == 1) {
                saveRecordingTask = new SaveRecordingTask();
                saveRecordingTask.execute();
            } else if (buttonPressed == 2) {
                finish();
            }
        } else if (dialogIdentifier == DIALOG_DELETE) {

            // Stops the service and clears the mode preferences before deleting the folder, as the
            // save path does.
            if (buttonPressed == 1) {
                if (bound) {
                    bound = false;
                    unbindService(serviceConnection);
                }
                stopService(intentService);

                SharedPreferences.Editor editor = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit();
                editor.remove("type");
                editor.remove("items");
                editor.remove("itemsTitle");
                editor.commit();

                deleteRecordingTask = new DeleteRecordingTask();
                deleteRecordingTask.execute();
            }
        } else if (dialogIdentifier == DIALOG_TEST_MODE_INFO) {

            // Any answer to the test-mode notice closes the screen.
            finish();
        } else if (dialogIdentifier == DIALOG_SELECT_PHOTOS) {

            // Any answer to the photo dialog saves; which photos to upload is read from each
            // item's isSelected.
            saveRecordingTask = new SaveRecordingTask();
            saveRecordingTask.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A camera result other than RESULT_OK starts no processing. Any other request code closes
        // this screen and starts a fresh Recording.
        if (requestCode == REQUEST_CODE_PHOTO) {
            if (resultCode == RESULT_OK) {
                processPhotoTask = new ProcessPhotoTask();
                processPhotoTask.execute();
            }
        } else {
            finish();
            startActivity(new Intent(getApplicationContext(), Recording.class));
        }
    }

    /**
     * Makes a downscaled, upright copy of the camera photo in the recording folder, tagged with
     * the service's current position. It also adds a map pin and asks the media scanner to index
     * the original.
     */
    private class ProcessPhotoTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            progressDialogCustom = new ProgressDialogCustom(Recording.this);
            progressDialogCustom.setCancelable(false);
            progressDialogCustom.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Returns -1 when external storage is not mounted; onPostExecute shows the storage
            // toast.
            if (!Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                return -1;
            }

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(currentPhotoPath, bitmapOptions);

            // Example: a 3264x2448 photo gives max(4, 3) = 4, which decodes to about 816x612.
            // Photos under 720 pixels give 0, which the decoder treats as 1.
            int scaleFactor = Math.max(
                    bitmapOptions.outWidth / 720, bitmapOptions.outHeight / 720);

            bitmapOptions.inJustDecodeBounds = false;
            bitmapOptions.inSampleSize = scaleFactor;
            bitmapOptions.inPurgeable = true;

            Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bitmapOptions);

            // Maps EXIF orientation to a rotation in degrees: ROTATE_90 gives 90, ROTATE_180 gives
            // -180, and ROTATE_270 gives -90 (the same as 270).
            if (hashMapExifOrientation == null) {
                hashMapExifOrientation = new HashMap<String, Float>();
                hashMapExifOrientation.put(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180),
                        -180f);
                hashMapExifOrientation.put(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90),
                        90f);
                hashMapExifOrientation.put(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270),
                        -90f);
            }

            ExifInterface oldExif = null;
            try {
                oldExif = new ExifInterface(currentPhotoPath);
                // No tag, or a value outside the map, leaves the bitmap as decoded.
                if (hashMapExifOrientation.containsKey(oldExif
                        .getAttribute(ExifInterface.TAG_ORIENTATION))) {
                    float rotationAngle = hashMapExifOrientation.get(oldExif
                            .getAttribute(ExifInterface.TAG_ORIENTATION));

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotationAngle);
                    // Creates a rotated copy, so the orientation is stored in the pixels and the
                    // new file needs no orientation tag.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            File photoDirectory = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + getResources().getString(R.string.path_recordings) + "/"
                    + timestampCurrent);
            photoDirectory.mkdirs();

            // The position is read when processing runs, after the camera has returned.
            double currentLatitude = recordingService.getLatitude();
            double currentLongitude = recordingService.getLongitude();

            try {
                FileOutputStream out = new FileOutputStream(photoDirectory.getAbsolutePath() + "/"
                        + currentPhotoName);
                // Writes the copy as JPEG at quality 100 under currentPhotoName, which has no
                // extension, inside the recording folder.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                // Fills exifLatitude, exifLongitude and their reference letters for the current
                // position.
                encodeExif(currentLatitude, currentLongitude);
                ExifInterface newExif = new ExifInterface(photoDirectory.getAbsolutePath() + "/"
                        + currentPhotoName);
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifLatitude);
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifLongitude);
                newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifLatitudeRef);
                newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifLongitudeRef);
                // Writes the four GPS tags into the copy; UpdateUiTask reads them back to place
                // pins after a restart.
                newExif.saveAttributes();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            // The pin's title is the copy's full path; onPostExecute invalidates the map so it is
            // redrawn.
            itemizedOverlayPhoto.addOverlay(new OverlayItem(
                    new GeoPoint(
                            (int) (currentLatitude * 1000000),
                            (int) (currentLongitude * 1000000)), photoDirectory.getAbsolutePath() + "/"
                            + currentPhotoName, ""));

            // Scans the camera's original file, not the copy, so it appears in the gallery.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(currentPhotoPath));
            intent.setData(contentUri);
            sendBroadcast(intent);

            // Only collected when recordings are sent right away; dialogResult uses this list to
            // decide whether to show the photo dialog.
            if (getResources().getBoolean(R.bool.send_recording_immediately)) {
                listPhotoFilePaths.add(photoDirectory.getAbsolutePath() + "/" + currentPhotoName);
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialogCustom.dismiss();

            if (result == 0) {
                mapView.invalidate();
            } else {
                showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
            }
        }
    }

    /**
     * Decodes a small thumbnail of each collected photo for DialogPhotos, then shows the dialog,
     * whose answer returns as DIALOG_SELECT_PHOTOS.
     */
    private class CreateListPhotosTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            progressDialogCustom = new ProgressDialogCustom(Recording.this);
            progressDialogCustom.setCancelable(false);
            progressDialogCustom.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            BitmapFactory.Options bitmapOptions;
            for (int i = 0; i < listPhotoFilePaths.size(); i++) {
                String path = listPhotoFilePaths.get(i);

                bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(path, bitmapOptions);

                // Example: an 816x612 copy gives max(5, 4) = 5; the decoder rounds this down to a
                // power of two, 4, giving a thumbnail of about 204x153.
                int scaleFactor = Math.max(
                        bitmapOptions.outWidth / 150, bitmapOptions.outHeight / 150);

                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inSampleSize = scaleFactor;
                bitmapOptions.inPurgeable = true;

                // Each thumbnail keeps its path, which SaveRecordingTask sends when the item is
                // selected.
                listPhotos.add(new DialogPhotosListItem(BitmapFactory.decodeFile(path, bitmapOptions), path));
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialogCustom.dismiss();
            // Not cancelable, so the only way on is a button, and every answer leads to saving.
            dialogPhotos = new DialogPhotos(Recording.this, DIALOG_SELECT_PHOTOS, Recording.this,
                    listPhotos);
            dialogPhotos.setCancelable(false);
            dialogPhotos.show();
        }
    }

    /**
     * Writes the recording as indented JSON into the recording folder. When uploading is on and
     * the device was connected, it also posts the data with the selected photos and deletes the
     * folder once the server accepts it.
     */
    private class SaveRecordingTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            progressDialogCustom = new ProgressDialogCustom(Recording.this);
            progressDialogCustom.setCancelable(false);
            progressDialogCustom.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            StringBuilder stringBuilder = new StringBuilder();
            JSONObject object = new JSONObject();
            try {
                object.put("distance", distanceValue);
                object.put("distance_up", distanceUpValue);
                object.put("distance_down", distanceDownValue);
                object.put("altitude_up", altitudeUpValue);
                object.put("altitude_down", altitudeDownValue);
                object.put("speed_avg", speedAvgValue);
                object.put("speed_max", speedMaxValue);
                object.put("highest_point", altitudeMaxValue);
                object.put("duration", duration);

                // Pattern yyyy-MM-dd'T'HH:mm:ss.SSS applied to timestampCurrent, followed by a
                // literal "Z".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ss.SSS");
                startdate = simpleDateFormat.format(new Date(
                        timestampCurrent))
                        + "Z";
                object.put("startdate", startdate);

                // Forcing '.' as decimal separator keeps the numbers locale-independent. Positions
                // get five decimals and times three.
                DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                symbols.setDecimalSeparator('.');
                DecimalFormat decimalFormatPosition = new DecimalFormat(
                        "0.00000", symbols);
                DecimalFormat decimalFormatTime = new DecimalFormat("0.000", symbols);

                // Each fix becomes "longitude,latitude,0,time", and fixes are joined by single
                // spaces. For example, a time of 12.5 with its adjust flag set and timeOffset 100
                // becomes 112.500.
                track = new StringBuilder();

                double time = listTime.get(0);
                if (listAdjustTime.get(0)) {
                    time += timeOffset;
                }

                track.append(decimalFormatPosition
                        .format(listLongitude.get(0)) + ","
                        + decimalFormatPosition
                        .format(listLatitude.get(0)) + ","
                        + "0" + "," + decimalFormatTime.format(time));
                // Iterates over listLongitude's size and reads the other lists at the same index.
                for (int i = 1; i < listLongitude.size(); i++) {
                    time = listTime.get(i);
                    if (listAdjustTime.get(i)) {
                        time += timeOffset;
                    }

                    track.append(" "
                            + decimalFormatPosition
                            .format(listLongitude.get(i))
                            + ","
                            + decimalFormatPosition
                            .format(listLatitude.get(i)) + ","
                            + "0" + "," + decimalFormatTime.format(time));
                }
                object.put("track", track.toString());
                // Indents with five spaces. A JSONException is only printed, so the file then
                // holds whatever was appended before it, possibly nothing.
                stringBuilder.append(object.toString(5));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Returns -1 when external storage is not mounted, which leads to the retry dialog.
            if (!Environment.MEDIA_MOUNTED.equals(Environment
                    .getExternalStorageState())) {
                return -1;
            }
            File file = new File(Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + getResources().getString(R.string.path_recordings)
                    + "/" + timestampCurrent);
            file.mkdirs();
            // The track file has the same name as its folder and no "_", so UpdateUiTask's photo
            // reload skips it.
            File trackFile = new File(file, String.valueOf(timestampCurrent));

            try {
                trackFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(trackFile);
                // Writes the JSON text in the platform's default charset.
                outputStream.write(stringBuilder.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }

            if (!testMode && getResources().getBoolean(R.bool.send_recording_immediately)
                    && connected) {

                boolean successfullySent = true;

                // Upload fields repeat the JSON values under track[...] names.
                HashMap<String, String> hashMapParameters = new HashMap<String, String>();
                hashMapParameters.put("track[distance]", String.valueOf(distanceValue));
                hashMapParameters.put("track[distance_up]", String.valueOf(distanceUpValue));
                hashMapParameters.put("track[distance_down]", String.valueOf(distanceDownValue));
                hashMapParameters.put("track[altitude_up]", String.valueOf(altitudeUpValue));
                hashMapParameters.put("track[altitude_down]", String.valueOf(altitudeDownValue));
                hashMapParameters.put("track[speed_avg]", String.valueOf(speedAvgValue));
                hashMapParameters.put("track[speed_max]", String.valueOf(speedMaxValue));
                hashMapParameters.put("track[duration]", String.valueOf(duration));
                hashMapParameters.put("track[startdate]", startdate);
                hashMapParameters.put("track[track]", track.toString());
                hashMapParameters.put("track[highest_point]", String.valueOf(altitudeMaxValue));

                // Stays null when no photo is selected or no photo dialog was shown.
                List<String> listFileNames = null;
                for (int i = 0; i < listPhotos.size(); i++) {
                    if (listPhotos.get(i).isSelected()) {
                        if (listFileNames == null) {
                            listFileNames = new ArrayList<String>();
                        }
                        listFileNames.add(listPhotos.get(i).getPath());
                    }
                }

                String response = HttpManager.getInstance(getApplicationContext())
                        .httpPost(
                                getResources().getString(R.string.url_base)
                                        + getResources().getString(
                                        R.string.url_submit_track),
                                hashMapParameters, listFileNames);
                // Counts as failed when there is no response, the response is "401", the response
                // is not a JSON object, or its "error" field is not null. A response that fails to
                // parse leaves the flag as it was.
                if (response != null) {
                    if (response.compareToIgnoreCase("401") == 0) {
                        successfullySent = false;
                    }

                    try {
                        Object jsonResponse = new JSONTokener(response).nextValue();
                        if (!(jsonResponse instanceof JSONObject)) {
                            successfullySent = false;
                        } else if (!((JSONObject) jsonResponse).isNull("error")) {
                            successfullySent = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    successfullySent = false;
                }

                // After a successful upload the local track file and photo copies are deleted,
                // folder included; after a failed one they stay on disk.
                if (successfullySent) {
                    File[] files = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        files[i].delete();
                    }
                    file.delete();
                }
            }

            // Returns 0 whether or not the upload worked, because the local save already
            // succeeded.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            progressDialogCustom.dismiss();

            // Outside test mode the screen closes with a toast. In test mode a notice is shown,
            // and its answer closes the screen through DIALOG_TEST_MODE_INFO.
            if (result == 0) {
                if (!testMode) {
                    showToast(getResources().getString(R.string.it_recording_saved));
                    finish();
                } else {
                    dialogCustom = new DialogCustom(
                            Recording.this,
                            DIALOG_TEST_MODE_INFO,
                            Recording.this,
                            getResources().getString(R.string.it_ok),
                            null,
                            getResources()
                                    .getString(
                                            R.string.it_your_recording_has_been_saved_to_take_a_look_at_the_recording_and_to_use_all_featers_you_need_to_sign_up),
                            null);
                    dialogCustom.setCancelable(false);
                    dialogCustom.show();
                }
            } else {
                dialogCustom = new DialogCustom(Recording.this,
                        DIALOG_ERROR_WHEN_SAVING, Recording.this,
                        getResources().getString(R.string.it_retry),
                        getResources().getString(R.string.it_cancel),
                        getResources().getString(R.string.it_unable_to_access_storage_media),
                        null);
                dialogCustom.setCancelable(false);
                dialogCustom.show();
            }
        }
    }

    /**
     * Reads the bundled checkpoints.geojson, whose "geometries" array holds objects with "type"
     * and "coordinates". Each LineString or MultiPoint becomes an overlay, and other types are
     * skipped. A read or parse error is printed and stops adding the rest.
     */
    private void addCheckpoints() {
        // add checkpoints to map
        try {
            InputStream inputStream = getAssets().open("checkpoints.geojson");
            JSONObject checkpoints = (JSONObject) new JSONTokener(
                    inputStreamToString(inputStream)).nextValue();

            JSONArray geometries = checkpoints.getJSONArray("geometries");
            for (int i = 0; i < geometries.length(); i++) {
                List<Double> listLatitude = new ArrayList<Double>();
                List<Double> listLongitude = new ArrayList<Double>();

                JSONObject geometry = geometries.getJSONObject(i);

                JSONArray coordinatesArray = geometry.getJSONArray("coordinates");

                for (int j = 0; j < coordinatesArray.length(); j++) {
                    JSONArray coordinate = coordinatesArray.getJSONArray(j);
                    // GeoJSON stores positions as [longitude, latitude], hence index 1 for
                    // latitude.
                    listLatitude.add(coordinate.getDouble(1));
                    listLongitude.add(coordinate.getDouble(0));
                }

                if (geometry.getString("type").compareToIgnoreCase("LineString") == 0) {
                    LineStringOverlay lineStringOverlay = new LineStringOverlay(getApplicationContext(), listLatitude,
                            listLongitude);
                    listOverlay.add(lineStringOverlay);
                } else if (geometry.getString("type").compareToIgnoreCase("MultiPoint") == 0) {
                    MultiPointOverlay multiPointOverlay = new MultiPointOverlay(getApplicationContext(), listLatitude,
                            listLongitude);
                    listOverlay.add(multiPointOverlay);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins all lines without separators, which is enough for JSON; a read error returns the text
     * read so far.
     */
    private String inputStreamToString(InputStream is) {

        String line;
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        // Read response until the end
        try {
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Return full string
        return total.toString();
    }

    /**
     * Indicates whether the specified action can be used as an intent. This
     * method returns true if the action has a target activity that will get
     * invoked.
     */

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();

        final Intent intent = new Intent(action);

        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which an implicit
        // startActivityForResult needs.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Create the file to save the photo. This method needs the storage access
     * right.
     */

    private File createImageFile() {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            if (photoDirectoryName == null) {
                try {
                    // Takes the part of the package name after the last dot, so "com.example.app"
                    // gives "app".
                    String[] temp = getPackageManager().getPackageInfo(getPackageName(), 0).packageName
                            .split("\\.");
                    photoDirectoryName = temp[temp.length - 1];
                } catch (PackageManager.NameNotFoundException e) {
                    photoDirectoryName = "photos";
                    e.printStackTrace();
                }
            }

            File storageDirectory = new File(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    photoDirectoryName);

            // save photo to SD card
            if (storageDirectory != null) {
                // mkdirs returns false when the folder already exists, so only a folder that is
                // still missing counts as an error.
                if (!storageDirectory.mkdirs()) {
                    if (!storageDirectory.exists()) {
                        showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
                        return null;
                    }
                }
            }

            // createTempFile adds random digits and ".jpg" to this prefix for the camera's file,
            // while the processed copy later uses currentPhotoName unchanged.
            currentPhotoName = timestampCurrent + "_" + System.currentTimeMillis();
            File currentPhotoFile;
            try {
                currentPhotoFile = File.createTempFile(currentPhotoName, ".jpg",
                        storageDirectory);
                currentPhotoPath = currentPhotoFile.getAbsolutePath();

                return currentPhotoFile;
            } catch (IOException e) {
                e.printStackTrace();
                showToast(getResources().getString(R.string.it_an_unknown_error_has_occurred));
                return null;
            }
        } else {
            showToast(getResources().getString(R.string.it_unable_to_access_storage_media));
            return null;
        }
    }

    /**
     * Converts signed decimal degrees to EXIF degree/minute/second rationals and N/S, E/W letters,
     * truncating at each step. Example: longitude -8.75 gives "W", degrees 8, remainder 0.75 times
     * 60 is 45 minutes, seconds 0, so the result is "8/1,45/1,0/1000".
     */
    private void encodeExif(double latitude, double longitude) {

        if (latitude >= 0) {
            exifLatitudeRef = "N";
        } else {
            exifLatitudeRef = "S";
            latitude *= -1;
        }

        if (longitude >= 0) {
            exifLongitudeRef = "E";
        } else {
            exifLongitudeRef = "W";
            longitude *= -1;
        }

        String degress = String.valueOf((int) latitude);
        latitude %= 1;
        latitude *= 60;
        String minutes = String.valueOf((int) latitude);
        latitude %= 1;
        latitude *= 60;
        // Seconds are kept in thousandths, as n/1000, so any smaller part is truncated away.
        String seconds = String.valueOf((int) (latitude * 1000));
        exifLatitude = degress + "/1," + minutes + "/1," + seconds + "/1000";

        degress = String.valueOf((int) longitude);
        longitude %= 1;
        longitude *= 60;
        minutes = String.valueOf((int) longitude);
        longitude %= 1;
        longitude *= 60;
        seconds = String.valueOf((int) (longitude * 1000));
        exifLongitude = degress + "/1," + minutes + "/1," + seconds + "/1000";
    }

    /**
     * Inverse of encodeExif; it expects three comma-separated "n/d" parts. Example:
     * "47/1,15/1,0/1000" gives 47 + 15/60 + 0/3600 = 47.25, and with reference "S" the result is
     * -47.25.
     */
    private void decodeExif(String latitudeRef, String longitudeRef, String latitude,
            String longitude) {

        String[] s = latitude.split(",");
        double value1 = Double.parseDouble(s[0].split("/")[0])
                / Double.parseDouble(s[0].split("/")[1]);
        double value2 = Double.parseDouble(s[1].split("/")[0])
                / Double.parseDouble(s[1].split("/")[1])
                / 60;
        double value3 = Double.parseDouble(s[2].split("/")[0])
                / Double.parseDouble(s[2].split("/")[1])
                / 3600;
        latitudeDecoded = value1 + value2 + value3;

        s = longitude.split(",");
        value1 = Double.parseDouble(s[0].split("/")[0]) / Double.parseDouble(s[0].split("/")[1]);
        value2 = Double.parseDouble(s[1].split("/")[0])
                / Double.parseDouble(s[1].split("/")[1])
                / 60;
        value3 = Double.parseDouble(s[2].split("/")[0])
                / Double.parseDouble(s[2].split("/")[1])
                / 3600;
        longitudeDecoded = value1 + value2 + value3;

        // invert double values depending on exifref
        if (latitudeRef.compareToIgnoreCase("S") == 0) {
            // Only positive values are negated, so a value that is already negative keeps its
            // sign.
            if (latitudeDecoded > 0) {
                latitudeDecoded *= -1;
            }
        }
        if (longitudeRef.compareToIgnoreCase("W") == 0) {
            if (longitudeDecoded > 0) {
                longitudeDecoded *= -1;
            }
        }
    }

    /**
     * Reflected UnitsManager members and unit labels set in load for library builds; they stay
     * null otherwise or when a lookup fails.
     */
    private Method getAltitude;
    private Method getDistanceInt;
    private Method getDistanceFloat;
    private String meterFoot;
    private String kilometersMilesPerHour;
    private String kilometerMile;
    private Object objectUnitsManager;
}
