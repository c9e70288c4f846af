/*
 * Sends the app's HTTP requests to a backend, with each GET, POST and DELETE built on a fresh
 * Apache client that shares one persistent cookie store and one set of custom BF-* headers. Each
 * header set carries the app id, the locale, a device UUID, the last known location and unit
 * preferences, all read from SharedPreferences and the LocationManager. When an authenticated
 * request answers 401, the request method logs in again through httpPostLogin with the stored
 * credentials, then reads the shared statusCode field to decide whether to repeat itself or return
 * the string "401". Response bodies come back as one string, or as raw bytes for images, and a
 * network exception gives null.
 */
package com.branofen.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.loopj.android.http.PersistentCookieStore;

import fenbevio.branofen.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class HttpManager {

	/**
	 * Lazily created single instance; only the Context passed on the first getInstance call is
	 * used to build it.
	 */
	private static HttpManager instance = null;
	private String appId;
	private SharedPreferences sharedPreferences;
	private Editor editor;
	private LocationManager locationManager;
	/**
	 * Kept between calls, so when neither location provider has a fix, the location chosen by an
	 * earlier request is sent again.
	 */
	private Location userLocation = null;
	/**
	 * Written by httpPostLogin and read by every retrying method right after it calls
	 * httpPostLogin, so the login call must come before that check.
	 */
	private int statusCode;
	private String urlLogin;
	private PersistentCookieStore persistentCookieStore;
	/**
	 * Device id sent as BF-uuid; it is created once and then read back from preferences, so it
	 * stays the same across launches.
	 */
	private String uuid;
	/**
	 * Stays null if the package lookup fails, in which case getNewHttpClient leaves the client's
	 * default user agent in place.
	 */
	private String userAgent = null;
	/**
	 * Used only when the user has stored no "temperature" or "distance" preference; the
	 * constructor switches both defaults for US locales.
	 */
	private String defaultTemperature = "celsius";
	private String defaultDistance = "kilometers";

	/**
	 * Reads everything the headers need once, so later requests touch only preferences and the
	 * LocationManager.
	 */
	public HttpManager(Context context){
		try{
			// The last dot-separated part of the package name becomes the app name, so a package
			// a.b.app gives a user agent of the form app/versionName (Android release).
			String [] temp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName.split("\\.");
			String appName = temp[temp.length - 1];
			userAgent = appName + "/" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + " (Android " + Build.VERSION.RELEASE + ")";
		} catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.appId = context.getResources().getString(R.string.app_id);
		urlLogin = context.getResources().getString(R.string.url_base) + context.getResources().getString(R.string.url_login);
		persistentCookieStore = new PersistentCookieStore(context);
		// The first run stores a random UUID under "UUID"; every later run finds it and reuses it.
		uuid = sharedPreferences.getString("UUID", null);
		if (uuid == null){
			uuid = UUID.randomUUID().toString();
			editor.putString("UUID", uuid);
			editor.commit();
		}
		// Matches the country code exactly, so only a US country gives fahrenheit and miles as
		// defaults.
		if (Locale.getDefault().getCountry().compareTo("US") == 0){
			defaultTemperature = "fahrenheit";
			defaultDistance = "miles";
		}
	}

	public static HttpManager getInstance(Context context){
		if (instance == null){
			instance = new HttpManager(context);
		}
		return instance;
	}

	/**
	 * Posts the login form and records the response status in statusCode, which callers read after
	 * it returns. It returns the body text, or null if the request throws.
	 */
	public String httpPostLogin(String url, HashMap<String, String> parameters){
		String result = null;
		// Starts at 401 so that a thrown request leaves a failing status: a caller then sees 401,
		// which is not below 400, and returns "401".
		statusCode = HttpStatus.SC_UNAUTHORIZED;
		DefaultHttpClient httpClient = getNewHttpClient();
		httpClient.setCookieStore(persistentCookieStore);
		HttpPost httpPost = new HttpPost(url);
		setHeadersPost(httpPost);
		if (parameters != null){
			// Each map entry becomes a UTF-8 text part; an entry whose part cannot be built is
			// logged and left out, and the others are still sent.
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpPost.setEntity(multipartEntity);
			Charset charset = Charset.forName("UTF-8"); 
			for (Map.Entry<String, String> entry: parameters.entrySet()){
				try{
					multipartEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), charset));
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		try{
			HttpResponse response = httpClient.execute(httpPost);
			if(response != null){
				if(response.getStatusLine() != null){
					statusCode = response.getStatusLine().getStatusCode();
					// On any status except 401, each Set-Cookie value is saved as cookie0, cookie1
					// and so on, with the count in cookieSize; three headers fill cookie0 to
					// cookie2 and set cookieSize to 3.
					if (statusCode != HttpStatus.SC_UNAUTHORIZED){
						Header[] headers = response.getHeaders("Set-Cookie");
						if (headers != null){
							for (int i = 0; i < headers.length; i++){
								editor.putString("cookie" + i, headers[i].getValue());
							}
							editor.putInt("cookieSize", headers.length);
							editor.commit();
						}
					}
				}
				// The body is read whatever the status, including 401.
				result = inputStreamToString(response.getEntity().getContent());
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Sends a multipart form with optional JPEG files to an authenticated URL and returns the body
	 * text, "401" when login again fails, or null on an exception.
	 */
	public String httpPost(String url, HashMap<String, String> parameters, List<String> fileNames){
		String result = null;
		DefaultHttpClient httpClient = getNewHttpClient();
		HttpPost httpPost = new HttpPost(url);
		setHeadersPost(httpPost);
		httpClient.setCookieStore(persistentCookieStore);

		if (parameters != null){
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpPost.setEntity(multipartEntity);
			for (Map.Entry<String, String> entry: parameters.entrySet()){
				try{
					multipartEntity.addPart(entry.getKey(), new StringBody(entry.getValue(), Charset.forName("UTF-8")));
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Files are attached only when parameters is non-null, because the multipart entity
			// exists only inside that branch.
			if(fileNames != null){
				for (int i = 0; i < fileNames.size(); i++){
					try{
						File file = new File(fileNames.get(i));
						// Every file goes under the same part name with a random .jpg filename; a
						// file that cannot be added is logged and skipped.
						multipartEntity.addPart("track[trackimages_attributes][][image]", new FileBody(file, UUID.randomUUID().toString() + ".jpg", "image/jpeg", null));
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		try{
			HttpResponse response = httpClient.execute(httpPost);
			if(response != null){
				// A 401 triggers login with the stored emailUsername and password, and a status
				// below 400 leads to a fresh call with the same arguments.
				if ((response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)){
					HashMap<String, String> hashMapParameters = new HashMap<String, String>();
					hashMapParameters.put("buddy[login]", sharedPreferences.getString("emailUsername", null));
					hashMapParameters.put("buddy[password]", sharedPreferences.getString("password", null));
					hashMapParameters.put("buddy[remember_me]", "1");
					httpPostLogin(urlLogin, hashMapParameters);
					// With statusCode 200 the whole request runs again; with 403 or 500 the method
					// stops and returns "401".
					if (statusCode < HttpStatus.SC_BAD_REQUEST){
						result = httpPost(url, parameters, fileNames);
					} else {
						result = "401";//ERROR_STATUS_401
					}
				} else {
					result = inputStreamToString(response.getEntity().getContent());
				}
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uploads one image as the buddy[avatar] part; with a null image the POST has no body.
	 * Re-login and return values follow httpPost.
	 */
	public String httpPostImage(String url, byte[] image){
		String result = null;
		DefaultHttpClient httpClient = getNewHttpClient();
		HttpPost httpPost = new HttpPost(url);
		setHeadersPost(httpPost);
		httpClient.setCookieStore(persistentCookieStore);

		if (image != null){
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpPost.setEntity(multipartEntity);
			// The part is named image.png whatever the bytes contain.
			multipartEntity.addPart("buddy[avatar]", new ByteArrayBody(image, "image.png"));
		}
		try{
			HttpResponse response = httpClient.execute(httpPost);
			if(response != null){
				if ((response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)){
					HashMap<String, String> hashMapParameters = new HashMap<String, String>();
					hashMapParameters.put("buddy[login]", sharedPreferences.getString("emailUsername", null));
					hashMapParameters.put("buddy[password]", sharedPreferences.getString("password", null));
					hashMapParameters.put("buddy[remember_me]", "1");
					httpPostLogin(urlLogin, hashMapParameters);
					if (statusCode < HttpStatus.SC_BAD_REQUEST){
						result = httpPostImage(url, image);
					} else {
						result = "401";//ERROR_STATUS_401
					}
				} else {
					result = inputStreamToString(response.getEntity().getContent());
				}
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches a URL as text; the cookie store, and so the 401 re-login and retry, apply only when
	 * setCookie is true.
	 */
	public String httpGet(String url, boolean setCookie){
		String result = null;
		DefaultHttpClient httpClient = getNewHttpClient();
		HttpGet httpGet = new HttpGet(url);
		setHeadersGet(httpGet);
		// Without the shared store the new client keeps its own cookies, so no saved session is
		// sent.
		if (setCookie)
			httpClient.setCookieStore(persistentCookieStore);
		try{
			HttpResponse response = httpClient.execute(httpGet);
			if(response != null){
				// When setCookie is false a 401 is not retried, and its body text is returned like
				// any other.
				if ((setCookie) && (response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)){
					HashMap<String, String> hashMapParameters = new HashMap<String, String>();
					hashMapParameters.put("buddy[login]", sharedPreferences.getString("emailUsername", null));
					hashMapParameters.put("buddy[password]", sharedPreferences.getString("password", null));
					hashMapParameters.put("buddy[remember_me]", "1");
					httpPostLogin(urlLogin, hashMapParameters);
					if (statusCode < HttpStatus.SC_BAD_REQUEST){
						result = httpGet(url, setCookie);
					} else {
						result = "401";//ERROR_STATUS_401
					}
				} else {
					result = inputStreamToString(response.getEntity().getContent());
				}
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches raw bytes with neither the BF-* headers nor the shared cookies, and returns the body
	 * whatever the status; it returns null only when the request throws.
	 */
	public byte[] httpGetImage(String url){
		DefaultHttpClient httpClient = getNewHttpClient();
		HttpGet httpGet = new HttpGet(url);
		try{
			HttpResponse response = httpClient.execute(httpGet);
			if(response != null){
				return EntityUtils.toByteArray(response.getEntity());
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IllegalStateException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends a DELETE and handles cookies, 401 re-login and the result exactly as httpGet does.
	 */
	public String httpDelete(String url, boolean setCookie){
		String result = null;
		DefaultHttpClient httpClient = getNewHttpClient();
		HttpDelete httpDelete = new HttpDelete(url);
		setHeadersDelete(httpDelete);
		if (setCookie)
			httpClient.setCookieStore(persistentCookieStore);
		try{
			HttpResponse response = httpClient.execute(httpDelete);
			if(response != null){
				if ((setCookie) && (response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)){
					HashMap<String, String> hashMapParameters = new HashMap<String, String>();
					hashMapParameters.put("buddy[login]", sharedPreferences.getString("emailUsername", null));
					hashMapParameters.put("buddy[password]", sharedPreferences.getString("password", null));
					hashMapParameters.put("buddy[remember_me]", "1");
					httpPostLogin(urlLogin, hashMapParameters);
					if (statusCode < HttpStatus.SC_BAD_REQUEST){
						result = httpDelete(url, setCookie);
					} else {
						result = "401";//ERROR_STATUS_401
					}
				} else {
					result = inputStreamToString(response.getEntity().getContent());
				}
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts a JSON string with JSON Content-Type and Accept headers, retrying after re-login on
	 * 401 as the other authenticated methods do.
	 */
	public String httpPostIATrophy(String url, String parameters){
		String result = null;
		DefaultHttpClient httpClient = getNewHttpClient();
		HttpPost httpPost = new HttpPost(url);
		setHeadersPost(httpPost);
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setHeader("Accept", "application/json");
		httpClient.setCookieStore(persistentCookieStore);

		if (parameters != null){
			try{
				httpPost.setEntity(new StringEntity(parameters));
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
				// If the string cannot be encoded, nothing is sent and null is returned.
				return result;
			}
		}
		try{
			HttpResponse response = httpClient.execute(httpPost);
			if(response != null){
				if ((response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)){
					HashMap<String, String> hashMapParameters = new HashMap<String, String>();
					hashMapParameters.put("buddy[login]", sharedPreferences.getString("emailUsername", null));
					hashMapParameters.put("buddy[password]", sharedPreferences.getString("password", null));
					hashMapParameters.put("buddy[remember_me]", "1");
					httpPostLogin(urlLogin, hashMapParameters);
					if (statusCode < HttpStatus.SC_BAD_REQUEST){
						result = httpPostIATrophy(url, parameters);
					} else {
						result = "401";//ERROR_STATUS_401
					}
				} else {
					result = inputStreamToString(response.getEntity().getContent());
				}
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uploads files where parameters.get(i) names the part for fileNames.get(i), so the two lists
	 * pair by index; with a null fileNames list the POST has no body.
	 */
	public String httpPostIATrophy(String url, List<String> parameters, List<String> fileNames){
		String result = null;
		DefaultHttpClient httpClient = getNewHttpClient();
		HttpPost httpPost = new HttpPost(url);
		setHeadersPost(httpPost);
		httpClient.setCookieStore(persistentCookieStore);

		if (fileNames != null){
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			httpPost.setEntity(multipartEntity);
			for (int i = 0; i < fileNames.size(); i++){
				try{
					File file = new File(fileNames.get(i));
					// A missing name, such as a parameters list shorter than fileNames, throws
					// here; the exception is logged and that file is left out.
					multipartEntity.addPart(parameters.get(i), new FileBody(file, UUID.randomUUID().toString() + ".jpg", "image/jpeg", null));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		try{
			HttpResponse response = httpClient.execute(httpPost);
			if(response != null){
				if ((response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)){
					HashMap<String, String> hashMapParameters = new HashMap<String, String>();
					hashMapParameters.put("buddy[login]", sharedPreferences.getString("emailUsername", null));
					hashMapParameters.put("buddy[password]", sharedPreferences.getString("password", null));
					hashMapParameters.put("buddy[remember_me]", "1");
					httpPostLogin(urlLogin, hashMapParameters);
					if (statusCode < HttpStatus.SC_BAD_REQUEST){
						result = httpPostIATrophy(url, parameters, fileNames);
					} else {
						result = "401";//ERROR_STATUS_401
					}
				} else {
					result = inputStreamToString(response.getEntity().getContent());
				}
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clears the shared cookie store that every authenticated request uses; the cookie0 to cookieN
	 * copies in preferences are left as they are.
	 */
	public void clearPersistentCookieStore(){
		persistentCookieStore.clear();
	}

	/**
	 * Adds the BF-* headers to a POST; setHeadersGet and setHeadersDelete apply the same rules to
	 * their request types.
	 */
	private void setHeadersPost(HttpPost httpPost){
		httpPost.setHeader("BF-appid", appId);
		httpPost.setHeader("BF-language", Locale.getDefault().getLanguage());
		httpPost.setHeader("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
		httpPost.setHeader("BF-uuid", uuid);
		// Location is sent unless the "sendLocation" preference is set to false; a missing
		// preference counts as true.
		if (sharedPreferences.getBoolean("sendLocation", true)){
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
			Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (gpsLocation != null){
				if (networkLocation != null){
					// The fix with the later timestamp wins and a tie goes to the network
					// provider, so times of 1000 for both pick network.
					if (gpsLocation.getTime() > networkLocation.getTime())
						userLocation = gpsLocation;
					else
						userLocation = networkLocation;
				} else {
					userLocation = gpsLocation;
				}
			} else if (networkLocation != null){
				userLocation = networkLocation;
			}

			// The latitude and longitude headers are left out only while no location has been
			// chosen since the instance was created.
			if (userLocation != null){
				httpPost.setHeader("BF-latitude", String.valueOf(userLocation.getLatitude()));
				httpPost.setHeader("BF-longitude", String.valueOf(userLocation.getLongitude()));
			}
		}
		// BF-usesCelsius is true only when the stored or default temperature equals "celsius"
		// ignoring case, so "Celsius" counts but "fahrenheit" gives false.
		if (sharedPreferences.getString("temperature", defaultTemperature).compareToIgnoreCase("celsius") == 0){
			httpPost.setHeader("BF-usesCelsius", String.valueOf(true));
		} else {
			httpPost.setHeader("BF-usesCelsius", String.valueOf(false));
		}
		if (sharedPreferences.getString("distance", defaultDistance).compareToIgnoreCase("kilometers") == 0){
			httpPost.setHeader("BF-usesKilometers", String.valueOf(true));
		} else {
			httpPost.setHeader("BF-usesKilometers", String.valueOf(false));
		}	
	}

	/**
	 * Sets the same BF-* headers as setHeadersPost, with the same location and unit rules, but on
	 * a GET.
	 */
	private void setHeadersGet(HttpGet httpGet){
		httpGet.setHeader("BF-appid", appId);
		httpGet.setHeader("BF-language", Locale.getDefault().getLanguage());
		httpGet.setHeader("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
		httpGet.setHeader("BF-uuid", uuid);
		if (sharedPreferences.getBoolean("sendLocation", true)){
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
			Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (gpsLocation != null){
				if (networkLocation != null){
					if (gpsLocation.getTime() > networkLocation.getTime())
						userLocation = gpsLocation;
					else
						userLocation = networkLocation;
				} else {
					userLocation = gpsLocation;
				}
			} else if (networkLocation != null){
				userLocation = networkLocation;
			}

			if (userLocation != null){
				httpGet.setHeader("BF-latitude", String.valueOf(userLocation.getLatitude()));
				httpGet.setHeader("BF-longitude", String.valueOf(userLocation.getLongitude()));
			}
		}
		if (sharedPreferences.getString("temperature", defaultTemperature).compareToIgnoreCase("celsius") == 0){
			httpGet.setHeader("BF-usesCelsius", String.valueOf(true));
		} else {
			httpGet.setHeader("BF-usesCelsius", String.valueOf(false));
		}
		if (sharedPreferences.getString("distance", defaultDistance).compareToIgnoreCase("kilometers") == 0){
			httpGet.setHeader("BF-usesKilometers", String.valueOf(true));
		} else {
			httpGet.setHeader("BF-usesKilometers", String.valueOf(false));
		}
	}

	/**
	 * Sets the same BF-* headers as setHeadersPost, but on a DELETE.
	 */
	private void setHeadersDelete(HttpDelete httpDelete){
		httpDelete.setHeader("BF-appid", appId);
		httpDelete.setHeader("BF-language", Locale.getDefault().getLanguage());
		httpDelete.setHeader("BF-locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
		httpDelete.setHeader("BF-uuid", uuid);
		if (sharedPreferences.getBoolean("sendLocation", true)){
			Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
			Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (gpsLocation != null){
				if (networkLocation != null){
					if (gpsLocation.getTime() > networkLocation.getTime())
						userLocation = gpsLocation;
					else
						userLocation = networkLocation;
				} else {
					userLocation = gpsLocation;
				}
			} else if (networkLocation != null){
				userLocation = networkLocation;
			}

			if (userLocation != null){
				httpDelete.setHeader("BF-latitude", String.valueOf(userLocation.getLatitude()));
				httpDelete.setHeader("BF-longitude", String.valueOf(userLocation.getLongitude()));
			}
		}
		if (sharedPreferences.getString("temperature", defaultTemperature).compareToIgnoreCase("celsius") == 0){
			httpDelete.setHeader("BF-usesCelsius", String.valueOf(true));
		} else {
			httpDelete.setHeader("BF-usesCelsius", String.valueOf(false));
		}
		if (sharedPreferences.getString("distance", defaultDistance).compareToIgnoreCase("kilometers") == 0){
			httpDelete.setHeader("BF-usesKilometers", String.valueOf(true));
		} else {
			httpDelete.setHeader("BF-usesKilometers", String.valueOf(false));
		}
	}

	/**
	 * Reads the stream with the platform default charset and returns whatever text was read before
	 * any IOException.
	 */
	private String inputStreamToString(InputStream is){
		String line = "";
		StringBuilder total = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
		try{
			// readLine drops line breaks, so a body of "a", newline, "b" comes back as "ab".
			while ((line = reader.readLine()) != null) { 
				total.append(line); 
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		return total.toString();
	}

	/**
	 * Each request gets its own client, so connections are not shared; cookies carry over only
	 * through the store a caller attaches.
	 */
	private DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		if (userAgent != null){
			httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		}
		return httpClient;
	}
}
