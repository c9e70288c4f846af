/*
 * Shows a signed-in user's skiing summary, with per-season totals, the last ski day, a name and an
 * avatar, or a sign-in prompt instead. onCreate starts LoadJsonTask, which runs generateContent
 * off the UI thread to fetch or load cached overview JSON into this fragment's fields.
 * onPostExecute then turns the integer result into a layout: 0 calls findViewsById and then
 * createView, 2 calls findViewsById and then showSignInButton, and other codes show a message. The
 * fields are written on the background thread and read on the UI thread only after the task
 * finishes. refresh resets every field to its starting value and runs the same sequence again.
 */
package com.fenbevio.trackersummary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.R;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.main.FragmentInterfaceTrackerSummary;
import com.fenbevio.manager.TypeManager;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.manager.HttpManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles the "Tracker Summary" optional page within the Cover Picture.
 */
public class FragmentTrackerSummary extends Fragment implements FragmentInterfaceTrackerSummary {

    /**
     * Set in onCreateView. Every findViewById lookup, including the message and progress bar
     * lookups in refresh and onPostExecute, goes through this view.
     */
    private View view;

    /**
     * The application context, taken in onCreate. generateContent and LoadImageTask use it for
     * HttpManager, CacheManager and SharedPreferences while running in the background.
     */
    private Context context;

    private TextView textViewLastDate;
    private TextView textViewLastAltiudeDown;
    private TextView textViewLastDistanceDown;
    private TextView textViewLastLifts;
    private TextView textViewLastSpeedMax;
    private TextView textViewSkidays;
    private TextView textViewAltitudeDown;
    private TextView textViewDistanceDown;
    private TextView textViewLifts;
    private TextView textViewResorts;
    private TextView textViewSpeedMax;
    private TextView textViewUsername;

    private Button buttonSeason1;
    private Button buttonSeason2;
    private Button buttonSeason3;

    private ImageView imageViewAvatar;

    private FrameLayout frameLayoutRecordSkiDay;
    private FrameLayout frameLayoutMySkiDays;
    private FrameLayout frameLayoutLoading;
    private FrameLayout frameLayoutSignedOut;
    private FrameLayout frameLayoutSignIn;

    private LinearLayout linearLayoutLastSkiDay;
    private LinearLayout linearLayoutSummary;

    /**
     * One decimal place for season distances, so 12.34 is shown as "12.3". dfLong gives two
     * places, so 3.456 is shown as "3.46".
     */
    private DecimalFormat df = new DecimalFormat("0.0");
    private DecimalFormat dfLong = new DecimalFormat("0.00");
    /**
     * Parses the last ski day date as year-month-day. df2 then formats that parsed date in the
     * locale's medium style.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private DateFormat df2 = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * Last-ski-day values from the overview JSON. Each keeps its default unless its key is present
     * and non-null, and refresh restores these same defaults.
     */
    private boolean lastSkiDay = false;
    private String lastDate = "";
    private int lastAltitudeDown = 0;
    private double lastDistanceDown = 0.0;
    private int lastLifts = 0;
    private double lastSpeedMax = 0.0;
    /**
     * Either empty or "> ". It is prefixed to the rounded last-day top speed.
     */
    private String lastSpeedMaxRestricted = "";
    private String lastResortName = "";

    /**
     * Seasons in the order of the JSON "seasons" array. Index 0, 1 and 2 belong to buttonSeason1,
     * buttonSeason2 and buttonSeason3 through setSeason.
     */
    private List<Season> listSeasons = new ArrayList<Season>();

    private String username = "";
    private String avatarUrl = "";
    private Bitmap bitmapAvatar = null;

    private LoadJsonTask loadJsonTask;
    private LoadImageTask loadImageTask;

    /**
     * Header values from the fragment arguments. A height of -1 and null strings mean no header
     * was given, and any values given are forwarded to the "trophyDays" intent.
     */
    private int headerHeight = -1;
    private String headerBackgroundImage = null;
    private String headerType = null;
    private String headerUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        Bundle bundler = getArguments();
        // Height, type and URL are read only when a background image is present. Type and URL are
        // then taken together only when a type is present.
        if(bundler != null) {
            headerBackgroundImage = bundler.getString("headerBackgroundImage");
            if (headerBackgroundImage != null) {
                headerHeight = bundler.getInt("headerHeight");
                if (bundler.getString("headerType") != null) {
                    headerType = bundler.getString("headerType");
                    headerUrl = bundler.getString("headerUrl");
                }
            }
        }
        // The task starts before onCreateView has run. Its onPostExecute checks isAdded before it
        // touches any view.
        loadJsonTask = new LoadJsonTask();
        loadJsonTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tracker_summary, container, false);
        return view;
    }

    /**
     * Downloads and generates the contents and background for the Tracker Summary.
     * @return  0--tracker content generated, 2--user not signed in, 3--unexpected response
     */
    private int generateContent() {
        // Get the overview information
        String url = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_overview_v2);
        String response = HttpManager.getInstance(context).httpGet(url, true);
        // A null response with no stored "emailUsername" returns 2. With a stored name, the cached
        // copy for this URL is used instead, and when no cached copy exists 2 is returned as well,
        // so both paths end at the sign-in prompt.
        if(response == null) {
            SharedPreferences prefs = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
            String emailUsername = prefs.getString("emailUsername", null);
            if(emailUsername == null) {
                // Not signed in
                return 2;
            } else {
                response = CacheManager.getInstance(context).retrieveData(url);
                if(response == null) {
                    // No Internet
                    return 2;
                }
            }
        }
        // The literal response text "401" is compared ignoring case and is treated as signed out.
        if(response.compareToIgnoreCase("401") == 0) {
            // User not signed in and saved credentials are invalid or not available
            return 2;
        } else {
            try {
                // The first parse only checks the top-level type. Arrays and bare values return 3
                // and are never cached.
                Object json = new JSONTokener(response).nextValue();
                if (json instanceof JSONObject) {
                    // The response is cached as soon as it is a JSON object, before any fields are
                    // read. A body that later fails on a missing key is therefore still stored for
                    // the offline path.
                    CacheManager.getInstance(context).saveData(url, response);
                    JSONObject jsonObject = (JSONObject) new JSONTokener(response).nextValue();

                    // Add the overview seasons
                    JSONArray jsonArray = jsonObject.getJSONArray("seasons");
                    JSONObject temp;
                    // getInt, getDouble and getString throw JSONException on a missing key, which
                    // returns 3. Seasons added before the failing one stay in listSeasons until
                    // refresh replaces the list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        temp = jsonArray.getJSONObject(i);
                        listSeasons.add(new Season(temp.getInt("altitude_down"), temp.getDouble("distance_down"), temp.getInt("lifts"), temp.getDouble("max_speed"), temp.getInt("resorts"), temp.getInt("skidays"), temp.getString("title")));

                        // Set the maximum speed as restricted if necessary
                        if (!temp.isNull("speed_max_restricted")) {
                            if (temp.getBoolean("speed_max_restricted")) {
                                // get(i) reaches the season just added only because the list
                                // starts empty on every run: it is empty at construction and
                                // refresh creates a new one.
                                listSeasons.get(i).setSpeedMaxRestricted();
                            }
                        }
                    }

                    // If available, add the user's name
                    if(!jsonObject.isNull("username")) {
                        username = jsonObject.getString("username");
                    }

                    // If available, add the user's avatar
                    if(!jsonObject.isNull("avatar_url")) {
                        avatarUrl = jsonObject.getString("avatar_url");
                    }

                    // If available, add the last ski day information
                    if (!jsonObject.isNull("last_skiday")) {
                        // getJSONObject throws when "last_skiday" is present but is not an object,
                        // and that also ends in code 3.
                        temp = jsonObject.getJSONObject("last_skiday");
                        if (temp != null) {
                            lastSkiDay = true;
                            if (!temp.isNull("date")) {
                                lastDate = temp.getString("date");
                            }
                            if (!temp.isNull("altitude_down")) {
                                lastAltitudeDown = temp.getInt("altitude_down");
                            }
                            if (!temp.isNull("distance_down")) {
                                lastDistanceDown = temp.getDouble("distance_down");
                            }
                            if (!temp.isNull("lifts")) {
                                lastLifts = temp.getInt("lifts");
                            }
                            if (!temp.isNull("speed_max")) {
                                lastSpeedMax = temp.getDouble("speed_max");
                            }
                            if (!temp.isNull("speed_max_restricted")) {
                                if (temp.getBoolean("speed_max_restricted")) {
                                    // Only a true flag sets the prefix. False or null leave the
                                    // value empty, so the speed is shown without "> ".
                                    lastSpeedMaxRestricted = "> ";
                                }
                            }
                            if (!temp.isNull("resort_name")) {
                                lastResortName = temp.getString("resort_name");
                            }
                        }
                    }
                } else {
                    // Response is not a JSON object
                    return 3;
                }
            } catch (JSONException e) {
                // A malformed field is treated as an unexpected response.
                e.printStackTrace();
                return 3;
            }
        }
        // Reached only when every required field parsed. LoadJsonTask then calls findViewsById and
        // createView.
        return 0;
    }

    /**
     * Find required Views for the Tracker Summary.
     */
    private void findViewsById() {
        // Must run before createView, showSignInButton or refresh, because those use the fields it
        // fills. The references stay valid only as long as the inflated view.
        frameLayoutLoading = (FrameLayout) view.findViewById(R.id.frameLayoutLoading);

        frameLayoutRecordSkiDay = (FrameLayout) view.findViewById(R.id.frameLayoutRecordSkiDay);
        frameLayoutMySkiDays = (FrameLayout) view.findViewById(R.id.frameLayoutMySkiDays);

        textViewLastDate = (TextView) view.findViewById(R.id.textViewLastDate);
        textViewLastAltiudeDown = (TextView) view.findViewById(R.id.textViewLastAltitudeDown);
        textViewLastDistanceDown = (TextView) view.findViewById(R.id.textViewLastDistanceDown);
        textViewLastLifts = (TextView) view.findViewById(R.id.textViewLastLifts);
        textViewLastSpeedMax = (TextView) view.findViewById(R.id.textViewLastSpeedMax);
        linearLayoutLastSkiDay = (LinearLayout) view.findViewById(R.id.linearLayoutLastSkiDay);

        textViewSkidays = (TextView) view.findViewById(R.id.textViewSkidays);
        textViewAltitudeDown = (TextView) view.findViewById(R.id.textViewAltitudeDown);
        textViewDistanceDown = (TextView) view.findViewById(R.id.textViewDistanceDown);
        textViewLifts = (TextView) view.findViewById(R.id.textViewLifts);
        textViewResorts = (TextView) view.findViewById(R.id.textViewResorts);
        textViewSpeedMax = (TextView) view.findViewById(R.id.textViewSpeedMax);

        buttonSeason1 = (Button) view.findViewById(R.id.buttonSeason1);
        buttonSeason2 = (Button) view.findViewById(R.id.buttonSeason2);
        buttonSeason3 = (Button) view.findViewById(R.id.buttonSeason3);

        imageViewAvatar = (ImageView) view.findViewById(R.id.imageViewAvatar);
        textViewUsername = (TextView) view.findViewById(R.id.textViewUsername);
        linearLayoutSummary = (LinearLayout) view.findViewById(R.id.linearLayoutSummary);
        frameLayoutSignedOut = (FrameLayout) view.findViewById(R.id.frameLayoutSignedOut);
        frameLayoutSignIn = (FrameLayout) view.findViewById(R.id.frameLayoutSignIn);
    }

    /**
     * Create and add data to the Views for the Tracker Summary.
     */
    private void createView() {
        // The avatar task runs only for a non-empty URL. Otherwise the image view is hidden and
        // refresh later makes it visible again.
        if(avatarUrl.length() != 0) {
            loadImageTask = new LoadImageTask();
            loadImageTask.execute();
        } else {
            imageViewAvatar.setVisibility(View.GONE);
        }
        textViewUsername.setText(username);

        // Switch the displayed season and highlight the selected button
        buttonSeason1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSeason2.setBackgroundResource(R.drawable.button_sort_center_selector);
                buttonSeason3.setBackgroundResource(R.drawable.button_sort_right_selector);
                buttonSeason1.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
                setSeason(0);
            }
        });
        buttonSeason2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSeason1.setBackgroundResource(R.drawable.button_sort_left_selector);
                buttonSeason3.setBackgroundResource(R.drawable.button_sort_right_selector);
                buttonSeason2.setBackgroundResource(R.drawable.button_sort_center_inverse_selector);
                setSeason(1);
            }
        });
        buttonSeason3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSeason1.setBackgroundResource(R.drawable.button_sort_left_selector);
                buttonSeason2.setBackgroundResource(R.drawable.button_sort_center_selector);
                buttonSeason3.setBackgroundResource(R.drawable.button_sort_right_inverse_selector);
                setSeason(2);
            }
        });
        // Expects at least three seasons in the response, one per button. With fewer, get throws
        // IndexOutOfBoundsException.
        buttonSeason1.setText(listSeasons.get(0).getTitle());
        buttonSeason2.setText(listSeasons.get(1).getTitle());
        buttonSeason3.setText(listSeasons.get(2).getTitle());
        // Season 0 is shown first. This matches the inverse highlight on buttonSeason1 that
        // refresh restores.
        setSeason(0);

        if(lastSkiDay) {
            try {
                // sdf parses lastDate and df2 reformats it for display. An empty or unparsable
                // date throws ParseException, which blanks the whole line, resort name included.
                textViewLastDate.setText(df2.format(sdf.parse(lastDate)) + ", " + lastResortName);
            } catch (ParseException e) {
                e.printStackTrace();
                textViewLastDate.setText("");
            }
            textViewLastAltiudeDown.setText(String.valueOf(lastAltitudeDown) + " m");
            textViewLastDistanceDown.setText(dfLong.format(lastDistanceDown) + " km");
            textViewLastLifts.setText(String.valueOf(lastLifts));
            // Math.round gives a whole number, so a speed of 87.6 with the restricted flag reads
            // "> 88 km/h".
            textViewLastSpeedMax.setText(lastSpeedMaxRestricted + String.valueOf(Math.round(lastSpeedMax)) + " km/h");
        } else {
            linearLayoutLastSkiDay.setVisibility(View.GONE);
        }

        frameLayoutRecordSkiDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TypeManager builds the intent for "trophyTracking". A null intent makes the
                // click do nothing.
                Intent intent = TypeManager.getInstance(getActivity()).getIntent("trophyTracking", "", "", -1, -1, null);
                if(intent != null) {
                    // The "ignoreOnRestartForCount" extra is passed on to the activity before the
                    // new activity starts.
                    if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                        ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                    }
                    startActivity(intent);
                }
            }
        });

        frameLayoutMySkiDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = TypeManager.getInstance(getActivity()).getIntent("trophyDays", "", "", -1, -1, null);
                if(intent != null) {
                    if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                        ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                    }
                    // Forwards the header arguments received in onCreate, with the same nesting
                    // rules, so the next screen gets the same header.
                    if (headerBackgroundImage != null) {
                        intent.putExtra("headerBackgroundImage", headerBackgroundImage);
                        intent.putExtra("headerHeight", headerHeight);
                        if (headerType != null) {
                            intent.putExtra("headerType", headerType);
                            intent.putExtra("headerUrl", headerUrl);
                        }
                    }
                    startActivity(intent);
                }
            }
        });

        // The loading overlay is hidden only after every view has been filled.
        frameLayoutLoading.setVisibility(View.GONE);

        ((CoverPicture) getActivity()).setTrackerSummary(this);
    }

    /**
     * Set the ski information fields in the Tracker Summary for the specified season.
     * @param season    the season index to be set
     */
    private void setSeason(int season) {
        // season must be 0, 1 or 2, which only the three button listeners and createView pass.
        Season currentSeason = listSeasons.get(season);
        textViewDistanceDown.setText(df.format(currentSeason.getDistanceDown()) + " km");
        textViewResorts.setText(String.valueOf(currentSeason.getResorts()));
        textViewSkidays.setText(String.valueOf(currentSeason.getSkiDays()));
        textViewAltitudeDown.setText(String.valueOf(currentSeason.getAltitudeDown()) + " m");
        textViewLifts.setText(String.valueOf(currentSeason.getLifts()));
        // The restricted prefix comes from the Season object. A speed of 54.4 with no restriction
        // reads "54 km/h".
        textViewSpeedMax.setText(currentSeason.getSpeedMaxRestricted() + String.valueOf(Math.round(currentSeason.getSpeedMax())) + " km/h");
    }

    /**
     * Clears any information and refreshes the Tracker Summary.
     */
    @Override
    public void refresh() {
        // Wait until the fragment is created before refreshing
        if(isAdded()) {
            TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            textViewMessage.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            frameLayoutLoading.setVisibility(View.VISIBLE);

            // The avatar is cleared and shown again because createView or LoadImageTask may have
            // hidden it on the last run.
            imageViewAvatar.setImageBitmap(null);
            imageViewAvatar.setVisibility(View.VISIBLE);
            linearLayoutLastSkiDay.setVisibility(View.VISIBLE);
            // Undoes the hidden states set by showSignInButton and createView, so the next result
            // starts from a fully visible layout.
            linearLayoutSummary.setVisibility(View.VISIBLE);
            frameLayoutSignedOut.setVisibility(View.GONE);

            // Restores the first-season highlight so it matches the setSeason(0) call in
            // createView.
            buttonSeason1.setBackgroundResource(R.drawable.button_sort_left_inverse_selector);
            buttonSeason2.setBackgroundResource(R.drawable.button_sort_center_selector);
            buttonSeason3.setBackgroundResource(R.drawable.button_sort_right_selector);

            lastSkiDay = false;
            lastDate = "";
            lastAltitudeDown = 0;
            lastDistanceDown = 0.0;
            lastLifts = 0;
            lastSpeedMax = 0.0;
            lastSpeedMaxRestricted = "";
            lastResortName = "";

            // A new empty list keeps the index match that generateContent relies on when it marks
            // restricted speeds.
            listSeasons = new ArrayList<Season>();

            username = "";
            avatarUrl = "";
            bitmapAvatar = null;

            // The same load path as onCreate runs again, and its result picks the layout as
            // before.
            loadJsonTask = new LoadJsonTask();
            loadJsonTask.execute();
        }
    }

    /**
     * Shows the sign-in button within the Tracker Summary.
     */
    private void showSignInButton() {
        // INVISIBLE keeps the space the summary takes up, while the last-ski-day block is removed
        // with GONE.
        linearLayoutSummary.setVisibility(View.INVISIBLE);
        linearLayoutLastSkiDay.setVisibility(View.GONE);
        frameLayoutSignedOut.setVisibility(View.VISIBLE);
        frameLayoutSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Login activity.
                Intent intent = new Intent(context, Login.class);
                intent.putExtra("cookie", "doesn't work");
                startActivity(intent);
            }
        });

        // This path skips createView, so both navigation tiles are wired here with the same
        // behaviour as there.
        frameLayoutRecordSkiDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = TypeManager.getInstance(getActivity()).getIntent("trophyTracking", "", "", -1, -1, null);
                if(intent != null) {
                    if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                        ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                    }
                    startActivity(intent);
                }
            }
        });
        frameLayoutMySkiDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = TypeManager.getInstance(getActivity()).getIntent("trophyDays", "", "", -1, -1, null);
                if(intent != null) {
                    if(intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount")) {
                        ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
                    }
                    if (headerBackgroundImage != null) {
                        intent.putExtra("headerBackgroundImage", headerBackgroundImage);
                        intent.putExtra("headerHeight", headerHeight);
                        if (headerType != null) {
                            intent.putExtra("headerType", headerType);
                            intent.putExtra("headerUrl", headerUrl);
                        }
                    }
                    startActivity(intent);
                }
            }
        });
        // After the click handlers are set, the loading overlay is hidden and the activity
        // receives this fragment, as createView also does.
        frameLayoutLoading.setVisibility(View.GONE);

        ((CoverPicture) getActivity()).setTrackerSummary(this);
    }

    /**
     * Loads an image from a URL.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Fetches the avatar bytes from the unversioned base URL plus avatarUrl. It returns 1 when
         * no bytes come back and 0 when a bitmap is decoded.
         */
        @Override
        protected Integer doInBackground(Void... v) {
            byte[] dataBitmap = HttpManager.getInstance(context).httpGetImage(getResources().getString(R.string.url_base_no_versioning) + avatarUrl);
            if(dataBitmap == null) {
                return 1;
            } else {
                // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, which is
                // also reported as 1.
                bitmapAvatar = BitmapFactory.decodeByteArray(dataBitmap, 0, dataBitmap.length);
                if(bitmapAvatar == null) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Wait until fragment is added before updating the view
            if(isAdded()) {
                if (result == 0) {
                    imageViewAvatar.setImageBitmap(bitmapAvatar);
                } else if(result == 1) {
                    // The avatar could not be loaded
                    imageViewAvatar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Loads the JSON object from its URL.
     */
    private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Runs generateContent on the background thread. The integer it returns picks the layout
         * in onPostExecute.
         */
        @Override
        protected Integer doInBackground(Void... v) {
            return generateContent();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Wait until fragment is added before creating the view
            if(isAdded()) {
                // Maps the result to a layout. 0 fills the summary and 2 shows sign-in, and both
                // need findViewsById to run first.
                if (result == 0) {
                    findViewsById();
                    createView();
                } else if (result == 1) {
                    // No Internet
                    TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                    textViewMessage.setText(getResources().getString(R.string.it_no_internet_connection_available));
                    progressBar.setVisibility(View.GONE);
                    textViewMessage.setVisibility(View.VISIBLE);
                } else if (result == 2) {
                    // User not signed in
                    findViewsById();
                    showSignInButton();
                } else {
                    // Unknown error
                    TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                    textViewMessage.setText(getResources().getString(R.string.it_an_unknown_error_has_occurred));
                    progressBar.setVisibility(View.GONE);
                    textViewMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
