/*
 * Robolectric tests that drive BCAdsClientBanner against a local AdServer and check the requests
 * it records and the views and intents the client produces. Every test gets a fresh server and
 * activity in start, and stop shuts both down. AsyncTask work is routed to a single-thread
 * executor, so finishTasks can wait on it by queueing an empty job behind it and then drain the
 * main looper. holdTasks can block that thread to show that work runs off the main thread. textAd
 * and graphicalAd start a load and finish it before returning the view.
 */
package torvozo.android.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BCAdsClientBannerTest {

	/**
	 * The partner id names the preferences file (7_torvozo) and the clientid7 key, and the server
	 * builds client ids from it, as in c7-1.
	 */
	private static final int PARTNER = 7;
	/**
	 * These are the nine extras an mAd carries to the landing page, in the order of the click
	 * test's expected string.
	 */
	private static final String[] MAD_KEYS = { "mtype", "mtitle", "mmsg", "mmtype", "mmurl", "murl", "mcall",
			"msmsto", "msmsmsg" };

	private AdServer server;
	private ActivityController<Activity> controller;
	private Activity activity;
	private ExecutorService background;

	@Before
	public void start() throws Exception {
		server = new AdServer();
		// setup takes the activity to resumed, the state that the refresh test later leaves by
		// destroying it.
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		// AsyncTask's work runs on a thread of the test's, in order, as on its serial executor
		background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stop() {
		// shutdownNow interrupts a job still held by holdTasks. Stopping the server frees port 80,
		// so the next test's server can bind to it.
		background.shutdownNow();
		server.stop();
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main looper. */
	private void finishTasks() throws Exception {
		// The empty job runs only after every earlier job on the one thread, so get returns once
		// those jobs are done. The 10-second bound turns a hang into a failure.
		background.submit(() -> {}).get(10, TimeUnit.SECONDS);
		// idle runs what those tasks posted back, such as their results for the views.
		shadowOf(getMainLooper()).idle();
	}

	/** Holds back the AsyncTasks started from now on until the latch is counted down. */
	private CountDownLatch holdTasks() {
		CountDownLatch held = new CountDownLatch(1);
		// This occupies the only worker thread, so every task submitted afterwards queues behind
		// it.
		background.submit(() -> {
			held.await();
			return null;
		});
		return held;
	}

	private BCAdsClientBanner client(String adType, String imgsize) {
		return new BCAdsClientBanner(PARTNER, adType, imgsize, activity);
	}

	private TextView textAd(BCAdsClientBanner client) throws Exception {
		TextView view = new TextView(activity);
		client.getTextAd(view);
		finishTasks();
		return view;
	}

	private ImageView graphicalAd(BCAdsClientBanner client) throws Exception {
		ImageView view = new ImageView(activity);
		client.getGraphicalAd(view);
		finishTasks();
		return view;
	}

	private SharedPreferences prefs() {
		// Tests read and seed the client id and its expiry through this file.
		return activity.getSharedPreferences(PARTNER + "_torvozo", Context.MODE_PRIVATE);
	}

	@Test
	public void textAdsFollowTheCacheWithOneConnect() throws Exception {
		BCAdsClientBanner client = client(BCAdsClientBanner.ADTYPE_TEXT, null);
		assertEquals("Fresh coffee, two streets away", textAd(client).getText().toString());
		assertEquals("Spring sale: shoes at half price", textAd(client).getText().toString());
		// Two loads from one client show successive ads while connect.php is hit once, so the
		// client id is reused.
		assertEquals(1, server.requests("/connect.php").size());
	}

	@Test
	public void graphicalAdHasTheRequestedSize() throws Exception {
		ImageView view = graphicalAd(client(BCAdsClientBanner.ADTYPE_MWEB, BCAdsClientBanner.IMGSIZE_MWEB_320x50));
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// The image comes out at exactly the imgsize sent to showpng.php, so 320x50 shows the
		// client passed the requested size through.
		assertEquals(320, bitmap.getWidth());
		assertEquals(50, bitmap.getHeight());
	}

	@Test
	public void clickOnPlainAdOpensItsClickThrough() throws Exception {
		// The click URL must carry this device id as udid.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null)).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		Uri uri = intent.getData();
		// clearQuery strips the values, so the endpoint is compared alone and each value is then
		// checked by name.
		assertEquals("http://click.adserver.example/click.php", uri.buildUpon().clearQuery().toString());
		assertEquals("7", uri.getQueryParameter("partnerid"));
		assertEquals("101", uri.getQueryParameter("cid"));
		assertEquals("1", uri.getQueryParameter("cntr"));
		assertEquals("356938035643809", uri.getQueryParameter("udid"));
		assertEquals("app_android", uri.getQueryParameter("browser"));
		// ts must be a whole hour: its minutes and seconds are 00.
		assertTrue(uri.getQueryParameter("ts").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:00:00"));
	}

	@Test
	public void clickOnMAdRegistersItAndOpensTheLandingPage() throws Exception {
		ImageView view = graphicalAd(client(BCAdsClientBanner.ADTYPE_MWEB, BCAdsClientBanner.IMGSIZE_MWEB_320x50));
		// The worker is held before the click, so an empty request list afterwards shows that the
		// click is sent from a background task, not from performClick.
		CountDownLatch held = holdTasks();
		view.performClick();
		assertTrue("the click is registered off the main thread", server.requests("/click.php").isEmpty());
		held.countDown();
		finishTasks();
		Map<String, String> click = server.requests("/click.php").get(0);
		assertEquals("7", click.get("partnerid"));
		assertEquals("201", click.get("cid"));
		// The click carries the client id that the connect step saved in preferences.
		assertEquals(prefs().getString("clientid7", null), click.get("clientid"));

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(mAdsLandingPage.class.getName(), intent.getComponent().getClassName());
		StringBuilder extras = new StringBuilder();
		for (String key : MAD_KEYS)
			extras.append(intent.getStringExtra(key)).append('|');
		// A pipe follows each value. The empty field after the tickets URL is an empty mcall,
		// since a missing extra would print as null.
		assertEquals("sms|Concert tonight|Two tickets for one|video/mp4|http://media.example/trailer.mp4"
				+ "|http://tickets.example/||5550102|TICKETS|", extras.toString());
	}

	@Test
	public void landingPageShowsTheMAdAndStartsItsActions() {
		Intent intent = new Intent(activity, mAdsLandingPage.class).putExtra("mtitle", "Concert tonight")
				.putExtra("mmsg", "Two tickets for one").putExtra("murl", "http://tickets.example/")
				.putExtra("mcall", "5550101").putExtra("msmsto", "5550102").putExtra("msmsmsg", "TICKETS")
				.putExtra("mmurl", "http://media.example/trailer.mp4").putExtra("mmtype", "video/mp4");
		mAdsLandingPage page = Robolectric.buildActivity(mAdsLandingPage.class, intent).setup().get();
		// The first child of the content frame is the layout built in onCreate.
		ViewGroup views = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Concert tonight", ((TextView) views.getChildAt(0)).getText().toString());
		assertEquals("Two tickets for one", ((TextView) views.getChildAt(1)).getText().toString());
		// Two text views plus four buttons, because every action extra is set.
		assertEquals(6, views.getChildCount());

		// Each entry is action, data and type, in button order. Only the media intent has a type.
		String[] expected = { Intent.ACTION_VIEW + " http://tickets.example/ null", Intent.ACTION_DIAL + " tel:5550101 null",
				Intent.ACTION_SENDTO + " smsto:5550102 null", Intent.ACTION_VIEW + " http://media.example/trailer.mp4 video/mp4" };
		for (int i = 0; i < expected.length; i++) {
			views.getChildAt(2 + i).performClick();
			Intent started = shadowOf(page).getNextStartedActivity();
			assertEquals(expected[i], started.getAction() + " " + started.getData() + " " + started.getType());
			if (Intent.ACTION_SENDTO.equals(started.getAction()))
				assertEquals("TICKETS", started.getStringExtra("sms_body"));
		}

		// Empty and absent extras both drop their buttons, leaving the title, the message and
		// Visit: 3 views.
		intent.putExtra("mcall", "").putExtra("msmsto", "").removeExtra("mmurl");
		page = Robolectric.buildActivity(mAdsLandingPage.class, intent).setup().get();
		views = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, views.getChildCount());
	}

	@Test
	public void refreshFillsTheCacheAgainWhileInForeground() throws Exception {
		textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null));
		CountDownLatch held = holdTasks();
		// Advancing by the refresh_min the server handed out fires the scheduled refresh. With the
		// worker held, only the first fetch has reached the server.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(AdServer.REFRESH_MIN));
		assertEquals("the refresh fetches off the main thread", 1, server.requests("/fetchads.php").size());
		held.countDown();
		finishTasks();
		// Once released, the refresh's fetch arrives, making 2.
		assertEquals(2, server.requests("/fetchads.php").size());

		// once its activity is destroyed, the client stops refreshing
		controller.pause().stop().destroy();
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2 * AdServer.REFRESH_MIN));
		finishTasks();
		assertEquals(2, server.requests("/fetchads.php").size());
	}

	@Test
	public void clientIdIsAskedAgainOnlyOnceItsDayIsOver() throws Exception {
		textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null));
		// The stored expiry lies more than 23 hours ahead, about a day after the connect.
		assertTrue(prefs().getLong("clientIdExpTime", 0) > System.currentTimeMillis() + 23 * 60 * 60 * 1000L);
		textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null));
		assertEquals(1, server.requests("/connect.php").size());

		// An expiry 1 ms in the past makes the next client connect again.
		prefs().edit().putLong("clientIdExpTime", System.currentTimeMillis() - 1).commit();
		textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null));
		assertEquals(2, server.requests("/connect.php").size());
	}

	@Test
	public void failedRequestsLeaveTheViewEmpty() throws Exception {
		// a client id that the server did not issue: fetchads.php answers 400
		prefs().edit().putString("clientid7", "c7-unknown")
				.putLong("clientIdExpTime", System.currentTimeMillis() + 60000).commit();
		assertEquals("", textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null)).getText().toString());
		// The view stays empty, and the single fetch shows no second attempt was made.
		assertEquals(1, server.requests("/fetchads.php").size());

		// a server slower than the client's 3 s read timeout
		prefs().edit().clear().commit();
		textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null));
		// Every answer now waits 4 s, longer than the 3 s timeout, while the client id stored by
		// the load above remains valid.
		server.delayMillis = 4000;
		assertEquals("", textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null)).getText().toString());

		// With the server down and no stored id, even the connect fails, and the view still stays
		// empty.
		server.stop();
		prefs().edit().clear().commit();
		assertEquals("", textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null)).getText().toString());
	}

	@Test
	public void clientWithoutPhoneStatePermissionSendsTheAndroidId() throws Exception {
		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// Without phone-state permission, connect.php receives this ANDROID_ID as udid.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		textAd(client(BCAdsClientBanner.ADTYPE_TEXT, null));
		assertEquals("9774d56d682e549c", server.requests("/connect.php").get(0).get("udid"));
	}

	@Test
	public void nullContextIsRefused() {
		// The constructor refuses a null context at once, with exactly this message.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> new BCAdsClientBanner(PARTNER, BCAdsClientBanner.ADTYPE_TEXT, null, null));
		assertEquals("Context is missing", e.getMessage());
	}
}
