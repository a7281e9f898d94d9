/*
 * Drives the doniwan activity under Robolectric through its launch-time update check, the dialog
 * that follows, and its browser, mail, toast and text helpers. A default ProxySelector steers
 * every HTTP request to the local UpdateServer, which is built once and shared by all tests.
 * Before each test, its lastQuery is cleared and the phone identifiers are fixed. start() records
 * the threads alive before setup(), joins the new non-daemon ones so the background check has
 * finished, and then drains the main looper so that whatever the check posted is shown. The tests
 * then assert on what was sent (lastQuery), what was shown (ShadowAlertDialog, ShadowToast) and
 * what was started (the next started activity).
 */
package jj.fengniao.doniwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import update.UpdateServer;
import xiao.feng.vcheck.VsAlertDialog;
import xiao.feng.vcheck.VsApkInfo;
import xiao.feng.vcheck.VsXmlItem;
import xiao.feng.vcheck.VsXmlParser;

/** Starts the game screen as Android does, against the stub update server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DoniwanTest {
	/**
	 * Must equal the Comment the server returns for gameid 999999, because the launch test expects
	 * the dialog to show exactly this text.
	 */
	static final String COMMENT = "新版本加入了新关卡, 快来升级吧!";
	/**
	 * The FileURL the server returns for the newer version; the upgrade test expects the browser
	 * intent to carry it unchanged.
	 */
	static final String FILE_URL = "http://update.gamehost.example/download/doniwan-10102.apk";
	static UpdateServer server;
	/**
	 * Written by whichever thread opens the connection (inside select), and read afterwards on the
	 * test thread.
	 */
	static volatile Thread requestThread;

	@Before
	public void phoneAndServer() throws Exception {
		// The server reads versions.txt on every request, not here, so a wrong relative path only
		// shows up when the first update check arrives.
		if (server == null) server = new UpdateServer(Paths.get("stubs/server/update/versions.txt"));
		// Cleared so that a test expecting no request at all can assert null instead of seeing the
		// previous test's query.
		server.lastQuery = null;
		// Re-aimed every time because the no-network test points the proxy at a closed port.
		proxyTo(server.http.getAddress().getPort());
		// The launch test expects these three values as imei, imsi and iccid at the end of the
		// update query.
		TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("866123456789012");
		shadowOf(phone).setSubscriberId("460001234567890");
		shadowOf(phone).setSimSerialNumber("89860012345678901234");
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Routes the update host to this machine's port and notes the thread that asks for it. */
	static void proxyTo(int port) {
		// select returns the same local proxy for every URI, so whatever host the checker puts in
		// its URL, the connection lands on the given port.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Recording the thread lets the launch test prove that the check did not run on
				// the main looper's thread.
				requestThread = Thread.currentThread();
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
			}

			// Failures are ignored here, so a refused port reaches the checker only as its own
			// IOException.
			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
	}

	/** Starts the activity, waits for the update check's thread and runs what it posts. */
	static ActivityController<doniwan> start() throws InterruptedException {
		// Snapshot taken before setup() so that the threads the activity starts can be told apart
		// from existing ones.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// setup() runs create, start, resume and makes the activity visible, which is when the
		// update check starts.
		ActivityController<doniwan> controller = Robolectric.buildActivity(doniwan.class).setup();
		// Only new non-daemon threads are joined, each for at most 10 s, so a hung check lets the
		// test go on and fail on its assertions rather than block.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && !t.isDaemon()) t.join(10000);
		// Runs what the finished thread posted to the main looper, such as the update dialog;
		// without this, the dialog would not exist yet when the test looks for it.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	static doniwan launch() throws InterruptedException {
		return start().get();
	}

	/** Takes the stock browser away and leaves another app that views web pages. */
	static void noStockBrowser() {
		// With checking on, startActivity throws ActivityNotFoundException for an intent no
		// installed activity resolves, so the explicit com.android.browser intent fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName other = new ComponentName("org.example.browser", "org.example.browser.Main");
		// Registers a second activity with a VIEW/http filter, so that an implicit web intent
		// still resolves after the stock browser is gone.
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(other);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(other, web);
	}

	/**
	 * Copies the app's meta-data, sets the key or removes it when value is null, and reinstalls
	 * the package so later lookups see it; for example, currentVersion 10102 makes the app as new
	 * as the server's latest.
	 */
	static void metaData(String key, String value) throws Exception {
		PackageManager pm = context().getPackageManager();
		PackageInfo info = pm.getPackageInfo(context().getPackageName(), PackageManager.GET_META_DATA);
		Bundle meta = new Bundle(info.applicationInfo.metaData);
		if (value == null) meta.remove(key); else meta.putString(key, value);
		info.applicationInfo.metaData = meta;
		shadowOf(pm).installPackage(info);
	}

	@Test
	public void launchChecksForUpdateAndShowsTheDialog() throws Exception {
		ActivityController<doniwan> controller = start();
		doniwan act = controller.get();
		// The update request must come from a background thread, never from the main thread.
		assertNotSame(Looper.getMainLooper().getThread(), requestThread);
		assertSame(act, doniwan.rtnActivity());
		assertTrue(VsAlertDialog.isNetworkConnected(act));
		assertEquals("866123456789012", VsApkInfo.getPhoneImei(act));
		assertEquals("460001234567890", VsApkInfo.getPhoneImsi(act));
		assertEquals("89860012345678901234", VsApkInfo.getPhoneIccid(act));
		// The whole query is compared as one string, so parameter order matters. screen, mode and
		// sys_ver come from the app's own helpers because they depend on Robolectric's device, and
		// mode is URL-encoded because model names can hold spaces.
		assertEquals("cur_ver=10101&gameid=999999&platform=android&promoter=30000"
				+ "&screen=" + VsApkInfo.getScreenSize(act) + "&mode=" + URLEncoder.encode(VsApkInfo.getPhoneMode(), "UTF-8")
				+ "&sys_ver=" + VsApkInfo.getSystemVersion()
				+ "&imei=866123456789012&imsi=460001234567890&iccid=89860012345678901234", server.lastQuery);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("升级提示", shadowOf(dialog).getTitle());
		assertEquals(COMMENT, shadowOf(dialog).getMessage());
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		// Pausing is what makes the app log its session end.
		controller.pause();
		List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("MobclickAgent");
		// Index 0 holds the entry logged before the session starts, so the start is second and the
		// end third.
		assertTrue(analytics.get(1).msg.startsWith("session start"));
		assertTrue(analytics.get(2).msg.startsWith("session end"));
	}

	@Test
	public void upgradeOpensTheNewerFileAndCancelCloses() throws Exception {
		doniwan act = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(FILE_URL, browser.getDataString());
		// When the stock browser exists, the download goes to it by explicit component, not
		// through a chooser.
		assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Cancel must close the dialog and start nothing.
		act = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(act).getNextStartedActivity());

		// With the app already at 10102, the newest version, pressing the positive button opens
		// nothing and still closes the dialog.
		metaData("currentVersion", "10102");
		act = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(act).getNextStartedActivity());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		metaData("currentVersion", "10101");
		// Without the stock browser, the same upgrade falls back to an implicit intent with no
		// component, so any VIEW handler can take it.
		noStockBrowser();
		act = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		browser = shadowOf(act).getNextStartedActivity();
		assertEquals(FILE_URL, browser.getDataString());
		assertNull(browser.getComponent());
	}

	@Test
	public void noNetworkNoServerNoSimAndMissingMetaData() throws Exception {
		ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = network.getActiveNetworkInfo();
		// With no active network, the app makes no request and shows no dialog.
		shadowOf(network).setActiveNetworkInfo(null);
		assertFalse(VsAlertDialog.isNetworkConnected(context()));
		launch();
		assertNull(server.lastQuery);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(network).setActiveNetworkInfo(active);
		// The socket is bound to a free port and closed when the try block ends, so the proxy
		// points at a port that refuses connections; the check must fail quietly and show no
		// dialog.
		try (ServerSocket closed = new ServerSocket(0)) {
			proxyTo(closed.getLocalPort());
		}
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		proxyTo(server.http.getAddress().getPort());
		TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		// IMSI and ICCID that read as null are sent as empty values, and the dialog still shows.
		shadowOf(phone).setSubscriberId(null);
		shadowOf(phone).setSimSerialNumber(null);
		launch();
		assertTrue(server.lastQuery.endsWith("&imei=866123456789012&imsi=&iccid="));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// VsApkInfo keeps the IMEI in this static field between launches; clearing it makes the
		// next launch read it again, now without the permission.
		VsApkInfo.imei = null;
		shadowOf(phone).setReadPhoneStatePermission(false);
		launch();
		assertTrue(server.lastQuery.endsWith("&imei=&imsi=&iccid="));

		// Cleared first so that the null check at the end proves no request was made.
		server.lastQuery = null;
		metaData("promoter", null);
		Throwable[] crash = new Throwable[1];
		// The missing promoter crashes the background thread; a one-slot array lets the lambda
		// hand out the exception, and the handler is reset right after so that later crashes are
		// not swallowed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		launch();
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertTrue(crash[0] instanceof RuntimeException);
		// The crash message must name the missing key in quotes.
		assertTrue(crash[0].getMessage().contains("'promoter'"));
		assertNull(server.lastQuery);
	}

	@Test
	public void achievementToastFromAnyThread() throws Exception {
		doniwan act = launch();
		// Called from a non-main thread; the toast only appears after the main looper is idled, so
		// the app must post it to the main thread.
		Thread game = new Thread(() -> act.openToastAllert("成就", "初次登场"));
		game.start();
		game.join();
		ShadowLooper.idleMainLooper();
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("成就:初次登场", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, toast.getGravity());
		// Child 0 is the icon the app inserts ahead of the TextView that HostToastShadow placed in
		// the layout.
		ImageView icon = (ImageView) ((LinearLayout) toast.getView()).getChildAt(0);
		// sameAs compares pixels, so the icon must be decoded from this exact asset.
		assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeStream(act.getAssets().open("achievementicon@2x.png"))));
	}

	@Test
	public void webPageMailAndGameText() throws Exception {
		doniwan act = launch();
		act.openTargetUrl("http://www.example.com/news");
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/news", browser.getDataString());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());
		assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());

		act.openMailTool();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		// The mail goes through a chooser whose wrapped ACTION_SEND intent carries the address,
		// subject and body.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("sending mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"feedback@mailer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("my advise", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("您的建议是我们前进的动力!", mail.getStringExtra(Intent.EXTRA_TEXT));

		act.openGameDialog("继续游戏?");
		// openGameDialog only logs its text, under the tag "text:%s", and the test reads the first
		// entry there.
		assertEquals("继续游戏?", ShadowLog.getLogsForTag("text:%s").get(0).msg);

		noStockBrowser();
		act.openTargetUrl("http://www.example.com/news");
		browser = shadowOf(act).getNextStartedActivity();
		assertEquals("http://www.example.com/news", browser.getDataString());
		assertNull(browser.getComponent());
	}

	@Test
	public void updateReplyParsing() throws Exception {
		// Each LastVersion element yields one item built from its six children.
		List<VsXmlItem> items = VsXmlParser.get("<Versions>\n <LastVersion>\n  <VersionID>10102</VersionID>\n  <FileURL>u</FileURL>\n"
				+ "  <FileSize>5</FileSize>\n  <HashCode>h</HashCode>\n  <Compulsory>1</Compulsory>\n  <Comment>新</Comment>\n"
				+ " </LastVersion>\n</Versions>\n");
		assertEquals(1, items.size());
		VsXmlItem item = items.get(0);
		// The six getters return the children in the same order the server writes them.
		assertArrayEquals(new String[] {"10102", "u", "5", "h", "1", "新"}, new String[] {item.getVersionID(),
				item.getFileURL(), item.getFileSize(), item.getHashCode(), item.getCompulsory(), item.getComment()});
	}
}
