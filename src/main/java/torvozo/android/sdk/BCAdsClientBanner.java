/*
 * Fetches text and image ads from an ad server over HTTP, keeps them in memory caches and binds
 * them to views on request. getTextAd and getGraphicalAd start background tasks. Each task locks
 * the client, fills an empty cache through fetchClientId and then fetchAdsToCache, and picks a
 * cached banner by its request number. onPostExecute shows the banner and sets a click listener
 * that stores it in banner and calls clickAd. The client id is kept in SharedPreferences for 24
 * hours, and a Handler timer refetches ads every refreshMin minutes while the app is in the
 * foreground.
 */
package torvozo.android.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * 
 * Instructions : 1. Please provide <uses-permission
 * android:name="android.permission.INTERNET" /> in the application manifest
 * file.
 */
public class BCAdsClientBanner {
	private int partnerid;
	private String clientid;
	private String imgsize; // image size for ImgAds
	private String adType; // ad type for ads
	private String showPngUrl;
	/**
	 * Base address that getClickUrl extends with query parameters for each parsed ad.
	 */
	private String clickUrl = "http://click.adserver.example/click.php";
	private Context context;
	private SharedPreferences sharedPrefs = null;
	/**
	 * The constructor prefixes the partner id, so partner 42 uses the preferences file
	 * "42_torvozo".
	 */
	private String sharedPrefKeyClientId = "_torvozo";
	/**
	 * These three buffers are reused: each builder cuts the buffer at "?" before appending, so
	 * queries do not pile up across calls.
	 */
	private StringBuffer connectUrl;
	private StringBuffer fetchAdsUrl;
	private StringBuffer mAdsClickUrl;
	/**
	 * Epoch milliseconds after which the stored client id is fetched again.
	 */
	private long clientIdExpTime;
	/**
	 * Set by a view's click listener just before clickAd, which reads it; it must be non-null when
	 * clickAd runs.
	 */
	private Banner banner;
	/**
	 * Incremented by each getGraphicalAd call; the task copies the value and uses it to pick a
	 * cache index.
	 */
	private int imgAdReqNumber;
	private int txtAdReqNumber;
	/**
	 * Static, so every instance shares it and the latest constructor's value wins.
	 */
	private static String deviceid;
	/**
	 * Both caches are only ever appended to in this class; fetchAdsToCache fills them and the
	 * fetch tasks read them.
	 */
	private ArrayList<ImgBanner> imgAdsCache;
	private ArrayList<TxtBanner> txtAdsCache;
	private Handler timerRefreshHandler;
	/**
	 * Static minutes between refreshes, overwritten by the server's refresh_min or the stored
	 * preference.
	 */
	private static int refreshMin = 10; // 10 mins default

	private static final int API_VERSION = 5;
	private static final int HTTP_STATUS_OK = 200;
	private static final String BROWSER_NAME = "app_android";
	private static final String SDK_VERSION = "1.0.6";
	public static final String ADTYPE_TEXT = "text";
	public static final String ADTYPE_MWEB = "mweb";
	public static final String ADTYPE_TABLET = "tab";

	// Image Sizes for tablet ads
	public static final String IMGSIZE_TAB_320x480 = "320x480";
	public static final String IMGSIZE_TAB_216x324 = "216x324";
	public static final String IMGSIZE_TAB_300x250 = "300x250";
	public static final String IMGSIZE_TAB_320x50 = "320x50";
	// Image Sizes for mobile web ads
	public static final String IMGSIZE_MWEB_320x50 = "320x50";
	public static final String IMGSIZE_MWEB_300x50 = "300x50";
	public static final String IMGSIZE_MWEB_216x36 = "216x36";
	public static final String IMGSIZE_MWEB_168x28 = "168x28";
	public static final String IMGSIZE_MWEB_120x20 = "120x20";
	
	protected static final boolean debug = false;

	/**
	 * Requires a non-null context. A null imgsize becomes empty, so the request then carries
	 * "imgsize=" with no value. new Handler() binds to the constructing thread's Looper, so
	 * construct on a thread that has one, such as the main thread.
	 */
	public BCAdsClientBanner(int partnerid, String adType, String imgsize,
			Context context) {
		if (context == null)
			throw new RuntimeException("Context is missing");
		if (imgsize == null)
			imgsize = "";
		this.context = context;
		this.partnerid = partnerid;
		this.imgsize = imgsize;
		this.adType = adType;
		this.txtAdReqNumber = 0;
		this.imgAdReqNumber = 0;
		connectUrl = new StringBuffer("http://apps.adserver.example/connect.php");
		fetchAdsUrl = new StringBuffer("http://apps.adserver.example/fetchads.php");
		mAdsClickUrl = new StringBuffer("http://apps.adserver.example/click.php");
		showPngUrl = "http://show.adserver.example/showpng.php";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Without READ_PHONE_STATE, getDeviceId throws SecurityException, and ANDROID_ID is used
		// instead.
		try {
			deviceid = tm.getDeviceId();
		} catch (SecurityException e) { // no READ_PHONE_STATE permission
			deviceid = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		sharedPrefKeyClientId = partnerid + sharedPrefKeyClientId;

		imgAdsCache = new ArrayList<ImgBanner>();
		txtAdsCache = new ArrayList<TxtBanner>();

		timerRefreshHandler = new Handler();
		// With the default of 10 minutes this is 10*60*1000 = 600000 ms until the first refresh.
		timerRefreshHandler.postDelayed(RefreshTask, refreshMin * 60 * 1000);

	}

	/**
	 * Runs on a fetch task's thread while it holds the instance lock. It calls initClientId when
	 * no id is stored or the stored one has expired; otherwise it restores clientid and refreshMin
	 * from preferences.
	 */
	private void fetchClientId() {
		sharedPrefs = context.getSharedPreferences(sharedPrefKeyClientId,
				Context.MODE_PRIVATE);

		if (!sharedPrefs.contains("clientid" + this.partnerid)) {
			// fetch for client id
			initClientId();
		} else {
			clientIdExpTime = sharedPrefs.getLong("clientIdExpTime", 0);
			// A missing timestamp defaults to 0, which always counts as expired.
			if (clientIdExpTime < System.currentTimeMillis())
				initClientId();
			else {
				sharedPrefs = context.getSharedPreferences(
						sharedPrefKeyClientId, Context.MODE_PRIVATE);
				clientid = sharedPrefs
						.getString("clientid" + this.partnerid, null);
				refreshMin = sharedPrefs.getInt("refreshMin", 10);
			}
		}
	}

	/**
	 * Requests a client id and parses a response of "key=value" pairs separated by ";". For
	 * example, "clientid=x; refresh_min=5" sets clientid to "x" and refreshMin to 5. The result is
	 * saved only when clientid is non-null.
	 */
	private void initClientId() {

		// build url and fetch the client id
		int queryStart = connectUrl.indexOf("?");
		if (queryStart >= 0)
			connectUrl.setLength(queryStart);
		connectUrl.append("?partnerid=");
		connectUrl.append(partnerid);
		connectUrl.append("&v=");
		connectUrl.append(API_VERSION);
		connectUrl.append("&udid=");
		connectUrl.append(BCAdsClientBanner.deviceid);

		connectUrl.append("&step=");
		connectUrl.append(SDK_VERSION);

		// platform=android_<release>
		connectUrl.append("&platform=");
		connectUrl.append("android_" + android.os.Build.VERSION.RELEASE);

		try {
			InputStream in = httpCall(connectUrl.toString());
			if (in != null) {
				String response = getTextFromInputStream(in);
				in.close();
				StringTokenizer st = new StringTokenizer(response, ";", false);
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					// The key may appear anywhere in the token, and replace strips every
					// occurrence of it.
					if (token.indexOf("clientid=") >= 0)
						clientid = token.replace("clientid=", "");
					// A non-numeric value throws NumberFormatException. The generic catch below
					// handles it, so the loop stops and nothing is saved.
					if (token.indexOf("refresh_min=") >= 0)
						refreshMin = Integer.parseInt(token.replace(
								"refresh_min=", ""));
				}

				// if clientid is found then save it in shared prefs
				if (clientid != null) {
					SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
					prefsEditor.putString("clientid" + this.partnerid, clientid);
					// 24*60*60*1000 = 86400000 ms, so the stored id stays valid for one day.
					prefsEditor.putLong("clientIdExpTime", System
							.currentTimeMillis()
							+ (24 * 60 * 60 * 1000));
					prefsEditor.putInt("refreshMin", refreshMin);
					prefsEditor.commit();
				}
			} else {
				Log.e("AdServer Android SDK",
						"Fetch Clientid - Connection failed.");
			}
		} catch (IOException e) {
			Log.e("AdServer Android SDK",
					"Unable to fetch client id from server.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each response line is one ad, with ";"-separated fields in a fixed order: cntr, cid, then
	 * text for text ads, then optionally the nine m-ad fields. A short line throws
	 * NoSuchElementException. The generic catch logs it and stops parsing, and lines already
	 * parsed stay cached.
	 */
	private void fetchAdsToCache(String url) {
		try {
			InputStream in = httpCall(url);
			if (in != null) {
				String response = getTextFromInputStream(in);
				in.close();

				log(response);

				StringTokenizer rows = new StringTokenizer(response, "\n", false);
				String row;
				while (rows.hasMoreTokens()) {
					row = rows.nextToken();
					// Any line lacking "text=" is treated as an image ad.
					if (row.indexOf("text=") == -1) { // only image ads are
														// present.
						StringTokenizer st = new StringTokenizer(row, ";",
								false);
						String cntr = st.nextToken().replace("cntr=", "");
						String cid = st.nextToken().replace("cid=", "");
						ImgBanner imgAd;
						if (st.hasMoreTokens()) { // There are m ads
							// Image rows with extra fields that contain "url_show=" are skipped
							// and never cached.
							if (row.indexOf("url_show=") == -1) {
								imgAd = new ImgBanner(cntr, cid,
										getClickUrl(cntr, cid));
								MAdInfo mAdInfo = getMAdInfo(st);
								imgAd.setmAdInfo(mAdInfo);
								imgAdsCache.add(imgAd);
							}
						} else {
							imgAd = new ImgBanner(cntr, cid,
									getClickUrl(cntr, cid));
							imgAdsCache.add(imgAd);
						}
					} else { // ads are txt ads.
						StringTokenizer st = new StringTokenizer(row, ";",
								false);
						String cntr = st.nextToken().replace("cntr=", "");
						String cid = st.nextToken().replace("cid=", "");
						String text = st.nextToken().replace("text=", "");

						if (st.hasMoreTokens()) { // There are m ads
							MAdInfo mAdInfo = getMAdInfo(st);
							TxtBanner textAd = new TxtBanner(cntr, cid, getClickUrl(
									cntr, cid), text);
							textAd.setmAdInfo(mAdInfo);
							txtAdsCache.add(textAd);
						} else {
							TxtBanner textAd = new TxtBanner(cntr, cid,
									getClickUrl(cntr, cid), text);
							txtAdsCache.add(textAd);
						}
					}

				}
			} else {
				Log.e("AdServer Android SDK", "Fetch Ads - Connection failed.");
			}
		} catch (IOException e) {
			Log.e("AdServer Android SDK", "Unable to fetch ads from server.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumes exactly the next nine tokens in the order the server sends them, strips each key
	 * prefix and URL-decodes the value. Fewer tokens throw NoSuchElementException up to
	 * fetchAdsToCache.
	 */
	private MAdInfo getMAdInfo(StringTokenizer st) {
		String mtype = URLDecoder.decode(st.nextToken().replace("mtype=", ""));
		String mtitle = URLDecoder
				.decode(st.nextToken().replace("mtitle=", ""));
		String mmsg = URLDecoder.decode(st.nextToken().replace("mmsg=", ""));
		String mmtype = URLDecoder.decode(st.nextToken().replace("mmtype=", ""));
		String mmurl = URLDecoder.decode(st.nextToken().replace("mmurl=", ""));
		String murl = URLDecoder.decode(st.nextToken().replace("murl=", ""));
		String mcall = URLDecoder.decode(st.nextToken().replace("mcall=", ""));
		String msmsto = URLDecoder.decode(st.nextToken().replace("msmsto=", ""));
		String msmsmsg = URLDecoder
				.decode(st.nextToken().replace("msmsmsg=", ""));
		return new MAdInfo(mtype, mtitle, mmsg, mmtype, mmurl,
				murl, mcall, msmsto, msmsmsg);
	}

	/**
	 * cid and cntr are appended as received. The timestamp comes from createTs, so links built
	 * within the same clock hour carry the same ts.
	 */
	private String getClickUrl(String cntr, String cid) {
		// build the click-through url for an ad
		StringBuffer clickURL = new StringBuffer(clickUrl);
		clickURL.append("?partnerid=");
		clickURL.append(partnerid);
		clickURL.append("&cid=");
		clickURL.append(cid);
		clickURL.append("&cntr=");
		clickURL.append(cntr);
		clickURL.append("&udid=");
		clickURL.append(BCAdsClientBanner.deviceid);
		clickURL.append("&browser=");
		clickURL.append(BCAdsClientBanner.BROWSER_NAME);
		clickURL.append("&ts=");
		clickURL.append(createTs());
		return clickURL.toString();
	}

	/**
	 * Call on the UI thread, because the task's onPostExecute touches the view. The captured
	 * request number rotates through the cached ads.
	 */
	public void getTextAd(TextView txtView) {
		++txtAdReqNumber;
		FetchTxtAdsTask fetchadstask = new FetchTxtAdsTask();
		fetchadstask.textViewReference = new WeakReference<TextView>(txtView);
		fetchadstask.reqNumber = txtAdReqNumber;
		fetchadstask.execute();
	}

	public void getGraphicalAd(ImageView imgView) {
		++imgAdReqNumber;
		FetchImgAdsTask fetchadstask = new FetchImgAdsTask();
		fetchadstask.imageViewReference = new WeakReference<ImageView>(imgView);
		fetchadstask.reqNumber = imgAdReqNumber;
		fetchadstask.execute();
	}

	/**
	 * A banner without m-ad info opens its link with ACTION_VIEW. Otherwise the click is reported
	 * to the server in the background, and mAdsLandingPage is started with the nine m-ad fields as
	 * extras.
	 */
	public void clickAd() {
		Intent viewIntent;
		if (banner.getmAdInfo() == null) {
			log(banner.getLink());
			viewIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(banner.getLink()));
		} else {
			int queryStart = mAdsClickUrl.indexOf("?");
			if (queryStart >= 0)
				mAdsClickUrl.setLength(queryStart);
			mAdsClickUrl.append("?partnerid=");
			mAdsClickUrl.append(partnerid);
			mAdsClickUrl.append("&cid=");
			mAdsClickUrl.append(banner.getCid());
			mAdsClickUrl.append("&clientid=");
			mAdsClickUrl.append(clientid);

			// The URL is passed as a String at execute time, so later rebuilds of mAdsClickUrl do
			// not change this request.
			new AsyncTask<String, Void, Void>() { // no network on the main thread
				@Override
				protected Void doInBackground(String... url) {
					try {
						InputStream in = httpCall(url[0]);
						if (in != null)
							in.close();
					} catch (IOException e) {
						Log.e("AdServer Android SDK", "mAds Clicks register failed.");
					}
					return null;
				}
			}.execute(mAdsClickUrl.toString());

			viewIntent = new Intent();
			Bundle mAdsData = new Bundle();
			mAdsData.putString("mtype", banner.getmAdInfo().getMtype());
			mAdsData.putString("mtitle", banner.getmAdInfo().getMtitle());
			mAdsData.putString("mmsg", banner.getmAdInfo().getMmsg());
			mAdsData.putString("mmtype", banner.getmAdInfo().getMmtype());
			mAdsData.putString("mmurl", banner.getmAdInfo().getMmurl());
			mAdsData.putString("murl", banner.getmAdInfo().getMurl());
			mAdsData.putString("mcall", banner.getmAdInfo().getMcall());
			mAdsData.putString("msmsto", banner.getmAdInfo().getMsmsto());
			mAdsData.putString("msmsmsg", banner.getmAdInfo().getMsmsmsg());

			viewIntent.setClassName(context, mAdsLandingPage.class.getName());
			viewIntent.putExtras(mAdsData);
		}
		context.startActivity(viewIntent);
	}

	/**
	 * Chooses an image ad off the UI thread and shows it on the weakly referenced ImageView.
	 */
	private class FetchImgAdsTask extends AsyncTask<Void, Void, ImgBanner> {
		protected WeakReference<ImageView> imageViewReference;
		protected int reqNumber;

		@Override
		protected ImgBanner doInBackground(Void... unused) {
			ImgBanner imgBanner = null;

			// The text task and the refresh task lock the same instance, because all three mutate
			// fetchAdsUrl and the caches.
			synchronized (BCAdsClientBanner.this) {
				if (imgAdsCache.isEmpty()) { // ad cache is empty then fetch
												// from
												// server to populate the cache.
					fetchClientId();

					// fetchClientId runs first, so the query carries the current clientid.
					int queryStart = fetchAdsUrl.indexOf("?");
					if (queryStart >= 0)
						fetchAdsUrl.setLength(queryStart);
					fetchAdsUrl.append("?partnerid=");
					fetchAdsUrl.append(partnerid);
					fetchAdsUrl.append("&clientid=");
					fetchAdsUrl.append(clientid);
					fetchAdsUrl.append("&v=");
					fetchAdsUrl.append(API_VERSION);
					fetchAdsUrl.append("&mads=1");
					fetchAdsUrl.append("&get=");
					fetchAdsUrl.append(adType);
					fetchAdsUrl.append("&imgsize=");
					fetchAdsUrl.append(imgsize);
					fetchAdsToCache(fetchAdsUrl.toString());
				}
				if (!imgAdsCache.isEmpty()) { // If Cache is non empty then get the
												// ad from cache.
					int index = (reqNumber - 1) % Math.min(imgAdsCache.size(), reqNumber);
					// Downloads the bitmap for this ad only if it has none yet.
					getImage(index);
					imgBanner = imgAdsCache.get(index);
				}
			}
			return imgBanner;
		}

		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(final ImgBanner imgBanner) {
			// The weak reference lets a discarded view be collected; if it is gone, nothing is
			// shown.
			if (imgBanner != null && imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(imgBanner.getItem());
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The banner is assigned at tap time, so clickAd acts on the ad the
							// user actually tapped.
							banner = imgBanner;
							clickAd();
						}
					});
				}

			}
		}
	}

	/**
	 * Same flow as the image task, but with no image download; the ad text is set directly on the
	 * TextView.
	 */
	private class FetchTxtAdsTask extends AsyncTask<Void, Void, TxtBanner> {
		protected WeakReference<TextView> textViewReference;
		protected int reqNumber;

		@Override
		protected TxtBanner doInBackground(Void... unused) {
			TxtBanner txtBanner = null;
			synchronized (BCAdsClientBanner.this) {
				if (txtAdsCache.isEmpty()) {
					fetchClientId();

					int queryStart = fetchAdsUrl.indexOf("?");
					if (queryStart >= 0)
						fetchAdsUrl.setLength(queryStart);
					fetchAdsUrl.append("?partnerid=");
					fetchAdsUrl.append(partnerid);
					fetchAdsUrl.append("&clientid=");
					fetchAdsUrl.append(clientid);
					fetchAdsUrl.append("&v=");
					fetchAdsUrl.append(API_VERSION);
					fetchAdsUrl.append("&mads=1");
					fetchAdsUrl.append("&get=");
					fetchAdsUrl.append(adType);
					fetchAdsUrl.append("&imgsize=");
					fetchAdsUrl.append(imgsize);
					fetchAdsToCache(fetchAdsUrl.toString());
				}
				if (!txtAdsCache.isEmpty()) {
					// Same bounded rotation as the image task: reqNumber 4 with 2 ads gives 3 % 2
					// = 1.
					int index = (reqNumber - 1) % Math.min(txtAdsCache.size(), reqNumber);
					txtBanner = txtAdsCache.get(index);
				}
			}
			return txtBanner;
		}

		@SuppressWarnings("static-access")
		@Override
		protected void onPostExecute(final TxtBanner txtBanner) {
			if (txtBanner != null && textViewReference != null) {
				TextView txtView = textViewReference.get();
				if (txtView != null) {
					txtView.setText(txtBanner.getItem());
					txtView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							banner = txtBanner;
							clickAd();
						}
					});
				}
			}
		}
	}

	/**
	 * Lazily fetches and stores an image ad's bitmap from showPngUrl using its cid and the
	 * configured size. It runs under the instance lock from the image task.
	 */
	private void getImage(int index) {
		ImgBanner imgAd = imgAdsCache.get(index);
		if (imgAd != null) {
			Bitmap img = imgAd.getItem();
			if (img == null) {
				try {
					InputStream in = httpCall(showPngUrl + "?cid="
							+ imgAd.getCid() + "&imgsize=" + imgsize);
					img = BitmapFactory.decodeStream(in);
					if (in != null)
						in.close();
				} catch (IOException e) {
					Log.e("AdServer Android SDK",
							"Unable to fetch image for ad from server.");
				}
				// If the download fails, the stored bitmap stays null, so the next request for
				// this ad tries again.
				imgAdsCache.get(index).setAd(img);
			}
		}
	}

	/**
	 * Rounds the local time down to the hour and URL-encodes it. For example, 14:37 becomes
	 * "14:00:00", with the space sent as "+" and each colon as "%3A".
	 */
	private String createTs() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");
		return URLEncoder.encode(dateFormat.format(new Date()));
	}

	/**
	 * Uses a new client per call, with a 1 s connect timeout and a 3 s read timeout. It returns
	 * the body stream only on status 200 and null on any other status; the caller must close the
	 * stream.
	 */
	private InputStream httpCall(String url) throws IOException {
		log("httpCall to url : " + url);
		HttpGet request = new HttpGet(url);
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 1000; // timeout to connect to host
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 3000; // timeout to read data from host
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpClient client = new DefaultHttpClient(httpParameters);
		request.setHeader("User-Agent", android.os.Build.MODEL+" Android_SDK");
		HttpResponse response = client.execute(request);
		InputStream content = null;
		if (response.getStatusLine().getStatusCode() == HTTP_STATUS_OK)
			content = response.getEntity().getContent();
		return content;
	}

	/**
	 * Reads the stream as UTF-8 one char at a time until the end, and leaves closing it to the
	 * caller.
	 */
	private String getTextFromInputStream(
			final InputStream aInputStream) throws IOException {
		StringBuffer stringBuffer = new StringBuffer();
		final InputStreamReader r = new InputStreamReader(aInputStream, "UTF-8");
		int ch;
		while ((ch = r.read()) >= 0)
			stringBuffer.append((char) ch);
		return stringBuffer.toString();
	}

	public void saveExposures() {
	}

	// periodically refreshes the ad cache while the app is in the foreground
	private Runnable RefreshTask = new Runnable() {
		// Ends the cycle for good once the owning Activity is destroyed. Otherwise it refetches
		// only in the foreground, reusing whatever query the last fetch task left in fetchAdsUrl.
		// New rows are appended to the existing cache.
		public final void run() {
			if (context instanceof Activity && ((Activity) context).isDestroyed())
				return; // the activity is gone: stop, and let it and this client go
			if (isAppOnForeground()) {
				new AsyncTask<Void, Void, Void>() { // no network on the main thread
					@Override
					protected Void doInBackground(Void... unused) {
						synchronized (BCAdsClientBanner.this) {
							try {
								fetchAdsToCache(fetchAdsUrl.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return null;
					}
				}.execute();
			}
			// Reads refreshMin again on each cycle, so a value changed by the server applies from
			// the next delay onward.
			timerRefreshHandler.postDelayed(this, refreshMin * 60 * 1000);
		}
	};
	

	/**
	 * Returns true only when a running process named after this package has foreground importance;
	 * it returns false when no process list is available.
	 */
	private boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes only when the compile-time debug flag is true.
	 */
	private void log(String msg) {
		if(debug)
			Log.d("AdServer Android SDK", msg);
	}
}
