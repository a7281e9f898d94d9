/*
 * Asks a server whether a newer build exists and offers the user an upgrade. openAllert runs on a
 * worker thread and returns quietly at each failure: no network, no reply, a parse error, or no
 * LastVersion entry. On success it keeps the first entry in item and posts a dialog to the UI
 * thread. The upgrade button compares version numbers only when tapped, then opens the file URL in
 * a browser. item, act and rsponseXml are static, so the click handlers see the values from the
 * latest call.
 */
package xiao.feng.vcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class VsAlertDialog
{
	// 最新的版本的信息;
	public static VsXmlItem item = null;
	public static Activity  act  = null;
	public static String	rsponseXml = null;  
	
	/*
	 * 开启一个升级对话框;
	 */
	public static  void openAllert(final Activity acivity){
		// A null context or no active network ends the check before anything is read or sent.
		if (!isNetworkConnected(acivity))  return;
		
		// --- 第一步： 获取服务升级信息;
		VsApkInfo.getApkStates(acivity);  
		String httpRequest = VsApkInfo.createVersionRequest();
		if (httpRequest == null) return;
		rsponseXml = sendVesionHttpRequest(httpRequest);  // 	第二步： 发送HTTP请求
		// Null means the request failed; sendVesionHttpRequest has already caught and printed the
		// exception.
		if (rsponseXml == null) return;  
		
		// ---  第三步: 弹出框找到最新的版本;
		act = acivity;
		try {
			List<VsXmlItem> items = VsXmlParser.get(rsponseXml);
			if (items == null  || items.size() == 0)  return;
			// Only the first LastVersion entry is used, and any later ones are ignored.
			item  = items.get(0);
		} catch (XmlPullParserException e1) {
			item = null;
			e1.printStackTrace();
		} catch (IOException e1) {
			item = null;
			e1.printStackTrace();
		}
	 
		if (item == null) return;
		
		// 更新dialog
		final AlertDialog.Builder builder = new AlertDialog.Builder(acivity);
		builder.setMessage(item.getComment());
		builder.setTitle("升级提示");
		builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both strings must be decimal integers, otherwise Integer.valueOf throws. With
				// current "10101" and server "10200" the download opens. With an equal or lower
				// server version the tap only closes the dialog.
				int currentversion = Integer.valueOf(VsApkInfo.currentVersion);
				int  serverversion = Integer.valueOf(item.getVersionID()); 
				
				Log.d("currentvsion", VsApkInfo.currentVersion);
				Log.d("serverVersion",item.getVersionID());
				
				if (currentversion < serverversion){
					 Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getFileURL()));  
				     it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");  
				     try {
				         act.startActivity(it);
				     } catch (ActivityNotFoundException e) {
				         it.setComponent(null);
				         act.startActivity(it);
				     }
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		});
		// A dialog must be created and shown on the UI thread. The isFinishing check skips showing
		// it on an activity that is already closing.
		acivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!acivity.isFinishing()) builder.create().show();
			}
		});
	}
	
	/*
	 * 发送HTTP请求, 获取XML格式的服务器升级信息;
	 */
	public static String sendVesionHttpRequest(String httpRequest){
		String result = null;
		try {
			// The reply is decoded as GBK. Any exception, such as a network failure, becomes null,
			// which openAllert treats as no update.
			result = HTTPUtil.getURL(httpRequest, Charset.forName("GBK"));
		} catch (Exception e) {
			result = null;
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean isNetworkConnected(Context context) {
		if (context!=null) {
			// Returns isAvailable of the active network, or false when there is no active network.
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo!=null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
}
