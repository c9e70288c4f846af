package com.branofen.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.manager.HttpManager;

import fenbevio.branofen.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Web view the web page passed as argument. If the checkSignInStatus option is
 * set to true, check if the user is still connected and if this is not the
 * case, ask him to login. After that, opens the url again
 */
public class Web extends BaseActivity {

  /** The url of the page to display */
  private String url;
  /** The frameLayout with the loading animation */
  private FrameLayout frameLayoutLoading;
  /** The linearLayout for the back button */
  private LinearLayout linearLayoutBack;
  /** The WebView where the url is display */
  private WebView webView;
  /** The task that check the user sign in status */
  private CheckSignInStatusTask checkSignInStatusTask;
  /** The headers for the web view */
  private Map<String, String> extraHeaders = new HashMap<String, String>();

  /** {@inheritDoc} */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.it_web);

    // On click listener for the back button
    linearLayoutBack = (LinearLayout) findViewById(R.id.linearLayoutBack);
    if (linearLayoutBack != null) {
      linearLayoutBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          finish();
        }
      });
    }

    // Get the url from the parameters
    url = getIntent().getExtras().getString("url");

    // Check the user status if the checkSignInStatus is set to true and display
    // the view if the user is logged correctly
    if (getIntent().getExtras().getBoolean("checkSignInStatus")) {
      checkSignInStatusTask = new CheckSignInStatusTask();
      checkSignInStatusTask.execute();
    } else {
      // Remove all cookies
      CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
      CookieManager cookieManager = CookieManager.getInstance();
      // Without the sign in check, cookies left by an earlier session are cleared so the page
      // loads as an anonymous user.
      cookieManager.removeAllCookie();
      cookieSyncManager.sync();

      createView();
    }
  }

  /**
   * Create the web view
   */
  private void createView() {
    // Create the FrameLayout with the loading animation
    frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);

    // Create the WebView with the built-in zoom and the JavaScript enable
    webView = (WebView) findViewById(R.id.webView);
    // Without JavaScript enabled most interactive pages shown here would not run; zoom controls
    // are kept for small screens.
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setJavaScriptEnabled(true);

    // Add headers to the webView
    setHeaders();
    // The headers are sent only with this first request; pages reached by following links inside
    // the view are loaded without them.
    webView.loadUrl(url, extraHeaders);

    // Listener for the errors
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(final WebView view, final int errorCode, final String description,
          final String failingUrl) {
        // Any load error replaces the whole page with a local message, so the user never sees the
        // browser's default error page.
        view.loadData(getResources().getString(R.string.it_web_page_not_available), "text/html", "utf-8");
      }
    });

    // Listener for the loading animation
    webView.setPictureListener(new WebView.PictureListener() {
      @Override
      public void onNewPicture(final WebView view, final Picture picture) {
        // Fires on every redraw, but hiding an already hidden view is harmless, so the loading
        // overlay disappears with the first drawn picture.
        frameLayoutLoading.setVisibility(View.GONE);
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    boolean result = false;
    // The back key walks the page history first; only when there is no history, or the view was
    // never created, does it close the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null && webView.canGoBack())) {
      webView.goBack();
      result = true;
    } else {
      result = super.onKeyDown(keyCode, event);
    }

    return result;
  }

  /**
   * Set headers to the web view
   */
  private void setHeaders() {
    // Add the application id, language and locale to the headers
    SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
    extraHeaders.put("BF-appid", getResources().getString(R.string.app_id));
    extraHeaders.put("BF-language", Locale.getDefault().getLanguage());
    // Example: an English device set to Austria sends "en_AT".
    extraHeaders.put("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

    // Add location information in headers
    if (sharedPreferences.getBoolean("sendLocation", true)) {
      Location location = null;
      LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

      if (gpsLocation != null) {
        if (networkLocation != null) {
          // Of two fixes the more recent one wins, judged by its timestamp rather than by the
          // provider's accuracy.
          if (gpsLocation.getTime() > networkLocation.getTime()) {
            location = gpsLocation;
          } else {
            location = networkLocation;
          }
        } else {
          location = gpsLocation;
        }
      } else if (networkLocation != null) {
        location = networkLocation;
      }

      // With no fix from either provider, the coordinate headers are simply left out.
      if (location != null) {
        extraHeaders.put("BF-latitude", String.valueOf(location.getLatitude()));
        extraHeaders.put("BF-longitude", String.valueOf(location.getLongitude()));
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The page is reopened with a fresh sign in check whatever the login screen returned, so a
    // cancelled login leads back to login again.
    Intent intent = new Intent(getApplicationContext(), Web.class);
    intent.putExtra("url", url);
    intent.putExtra("checkSignInStatus", true);
    startActivity(intent);

    finish();
  }

  /**
   * Check the user sign in status.<br>
   * Nothing is done with the result if the back button was pressed.
   */
  private class CheckSignInStatusTask extends AsyncTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(final Void... params) {
      String httpUrl = getResources().getString(R.string.url_base) + getResources().getString(R.string.url_check);
      String result = HttpManager.getInstance(getApplicationContext()).httpGet(httpUrl, true);

      Integer resultCode = null;

      if (result == null) {
        // Code 1 means no answer from the server; the page is still shown, only without the stored
        // cookies.
        resultCode = 1;
      } else if (result.compareToIgnoreCase("401") == 0) {
        // Not authorized: the user has to log in
        resultCode = 2;
      } else {
        // Add the stored cookies to the web view
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences", MODE_PRIVATE);
        // Cookies are stored as "cookie0" up to "cookieN-1" with their count under "cookieSize";
        // zero means none are added.
        int cookieSize = sharedPreferences.getInt("cookieSize", 0);
        for (int i = 0; i < cookieSize; i++) {
          // Every stored cookie is set against the check url, so it reaches only pages on that
          // host.
          cookieManager.setCookie(httpUrl, sharedPreferences.getString("cookie" + i, null));
        }
        cookieSyncManager.sync();

        resultCode = 0;
      }

      return resultCode;
    }

    @Override
    protected void onPostExecute(final Integer result) {
      // After the back key the activity may be closing, so neither the page nor the login screen
      // is opened.
      if (!backPressed) {
        // Result 2, an answer of "401", is the only path that starts the login screen.
        if (result == 0 || result == 1) {
          // Check successful or no answer: display the page
          createView();
        } else {
          // The user is not alright: he needs to log again
          Intent intent = new Intent(getApplicationContext(), Login.class);
          intent.putExtra("cookie", "doesn't work");
          startActivityForResult(intent, 0);
        }
      }
    }
  }
}
