package jj.fengniao.doniwan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.List;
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
	static final String COMMENT = "新版本加入了新关卡, 快来升级吧!";
	static final String FILE_URL = "http://update.gamehost.example/download/doniwan-10102.apk";
	static UpdateServer server;

	@Before
	public void phoneAndServer() throws Exception {
		if (server == null) server = new UpdateServer(Paths.get("stubs/server/update/versions.txt"));
		server.lastQuery = null;
		proxyTo(server.http.getAddress().getPort());
		TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("866123456789012");
		shadowOf(phone).setSubscriberId("460001234567890");
		shadowOf(phone).setSimSerialNumber("89860012345678901234");
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static doniwan launch() {
		return Robolectric.buildActivity(doniwan.class).setup().get();
	}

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
		ActivityController<doniwan> controller = Robolectric.buildActivity(doniwan.class).setup();
		doniwan act = controller.get();
		assertSame(act, doniwan.rtnActivity());
		assertTrue(VsAlertDialog.isNetworkConnected(act));
		assertEquals("866123456789012", VsApkInfo.getPhoneImei(act));
		assertEquals("460001234567890", VsApkInfo.getPhoneImsi(act));
		assertEquals("89860012345678901234", VsApkInfo.getPhoneIccid(act));
		assertEquals("cur_ver=10101&gameid=999999&platform=android&promoter=30000"
				+ "&screen=" + VsApkInfo.getScreenSize(act) + "&mode=" + URLEncoder.encode(VsApkInfo.getPhoneMode(), "UTF-8")
				+ "&sys_ver=" + VsApkInfo.getSystemVersion()
				+ "&imei=866123456789012&imsi=460001234567890&iccid=89860012345678901234", server.lastQuery);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("升级提示", shadowOf(dialog).getTitle());
		assertEquals(COMMENT, shadowOf(dialog).getMessage());
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		controller.pause();
		List<ShadowLog.LogItem> analytics = ShadowLog.getLogsForTag("MobclickAgent");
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
		assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		act = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(act).getNextStartedActivity());

		metaData("currentVersion", "10102");
		act = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(act).getNextStartedActivity());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void noNetworkNoServerAndMissingMetaData() throws Exception {
		ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		assertFalse(VsAlertDialog.isNetworkConnected(context()));
		launch();
		assertNull(server.lastQuery);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(network).setActiveNetworkInfo(active);
		try (ServerSocket closed = new ServerSocket(0)) {
			proxyTo(closed.getLocalPort());
		}
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		proxyTo(server.http.getAddress().getPort());
		metaData("promoter", null);
		RuntimeException e = assertThrows(RuntimeException.class, DoniwanTest::launch);
		while (e.getCause() instanceof RuntimeException) e = (RuntimeException) e.getCause();
		assertTrue(e.getMessage().contains("'promoter'"));
		assertNull(server.lastQuery);
	}

	@Test
	public void achievementToastFromAnyThread() throws Exception {
		doniwan act = launch();
		Thread game = new Thread(() -> act.openToastAllert("成就", "初次登场"));
		game.start();
		game.join();
		ShadowLooper.idleMainLooper();
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("成就:初次登场", ShadowToast.getTextOfLatestToast());
		assertEquals(Gravity.CENTER, toast.getGravity());
		ImageView icon = (ImageView) ((LinearLayout) toast.getView()).getChildAt(0);
		assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeStream(act.getAssets().open("achievementicon@2x.png"))));
	}

	@Test
	public void webPageMailAndGameText() {
		doniwan act = launch();
		act.openTargetUrl("http://www.example.com/news");
		Intent browser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/news", browser.getDataString());
		assertEquals("com.android.browser", browser.getComponent().getPackageName());
		assertEquals("com.android.browser.BrowserActivity", browser.getComponent().getClassName());

		act.openMailTool();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("sending mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"feedback@mailer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("my advise", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("您的建议是我们前进的动力!", mail.getStringExtra(Intent.EXTRA_TEXT));

		act.openGameDialog("继续游戏?");
		assertEquals("继续游戏?", ShadowLog.getLogsForTag("text:%s").get(0).msg);
	}

	@Test
	public void updateReplyParsing() throws Exception {
		List<VsXmlItem> items = VsXmlParser.get("<Versions><LastVersion><VersionID>10102</VersionID><FileURL>u</FileURL>"
				+ "<FileSize>5</FileSize><HashCode>h</HashCode><Compulsory>1</Compulsory><Comment>新</Comment></LastVersion></Versions>");
		assertEquals(1, items.size());
		VsXmlItem item = items.get(0);
		assertArrayEquals(new String[] {"10102", "u", "5", "h", "1", "新"}, new String[] {item.getVersionID(),
				item.getFileURL(), item.getFileSize(), item.getHashCode(), item.getCompulsory(), item.getComment()});
	}
}
