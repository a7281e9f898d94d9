/*
 * Collects the app and device details reported to the update server and builds the request URL
 * from them. getApkStates must run first. It reads currentVersion, gameId and promoter from the
 * application meta-data in the manifest. It then reads screen size, model, SDK level and the
 * telephony identifiers, and stores everything in static fields. createVersionRequest builds its
 * query string from those fields, so it depends on getApkStates having filled them. The separate
 * getters repeat single lookups and do not touch the fields.
 */
package xiao.feng.vcheck;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.URLEncoder;

public class VsApkInfo
{
	// 当前应用的版本号、 屏幕大小、手机模式、系统版本号、IMEI、IMSI、ICCID等信息;
	public static String  currentVersion = null;
	public static String  gameId        = null;
	public static String  platform      = "android";
	public static String  promoter        = null;  //  渠道号;
	public static String  screen        = null;
	public static String  mode          = null;
	public static String  systemVersion = null;  // 系统版本号;
	public static String  imei          = null;
	public static String  imsi          = null;
	public static String iccid          = null;
	/*
	 * 获取apk包中的版本号;
	 */
	public static void getApkStates(Activity activity){
		PackageManager packageManager = activity.getPackageManager();	    
	    Object versionValue = null;
	    Object gameIdValue = null;
	    Object promoterValue = null;
	    
	    try
	    {
		      // GET_META_DATA is needed for metaData to be filled. Without it metaData is null,
		      // and the checks below throw for the missing keys.
		      ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		      if ((applicationInfo != null) && (applicationInfo.metaData != null)){
		        // A numeric meta-data value comes back as an Integer, so toString later gives its
		        // decimal text; for example 10101 becomes "10101".
		        versionValue = applicationInfo.metaData.get("currentVersion");
		        gameIdValue = applicationInfo.metaData.get("gameId");
		        promoterValue = applicationInfo.metaData.get("promoter");
		      }
	    } catch (android.content.pm.PackageManager.NameNotFoundException e) {
	      // The exception is unchecked, so it propagates out of openAllert uncaught.
	      throw new RuntimeException("Could not read the name in the manifest file.", e);
	    }
	    
	    // All three keys are mandatory, and a missing key throws instead of falling back.
	    if (versionValue == null)
	      throw new RuntimeException("The name 'currentVersion' is not defined in the manifest file's meta data.");
	    if (gameIdValue == null)
	      throw new RuntimeException("The name 'gameId' is not defined in the manifest file's meta data.");
	    if (promoterValue == null)
	      throw new RuntimeException("The name 'promoter' is not defined in the manifest file's meta data.");	    
	    
	    // 当前版本;
	    currentVersion = versionValue.toString();
	    currentVersion = (currentVersion == null)?"10101":currentVersion;
	    
	    gameId = gameIdValue.toString();
	    gameId = (gameId == null)?"999999":gameId;
	    
	    promoter = promoterValue.toString();
	    promoter = (promoter == null)?"30000":promoter;	  
	    
	    // 获取屏幕大小;
	    DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		// Uses raw pixels of the default display in the current orientation; for example 720 by
		// 1280 gives "720x1280".
		screen = String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight);	  
		
		// 获取手机型号;
		mode = Build.MODEL; 
		 
		// 获取手机的系统版本号;
		systemVersion = Build.VERSION.SDK; 
		
		// If any identifier read throws SecurityException, the reads after it are skipped. Those
		// fields keep their earlier values, which are null on the first call, and the request then
		// sends empty strings for them.
		TelephonyManager  telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
		try {
			// 获取手机IMEI
			imei = telephonyManager.getDeviceId();   
		
			// 获取手机IMSI
			imsi = telephonyManager.getSubscriberId();
		
			// 获取手机iccid
			iccid = telephonyManager.getSimSerialNumber();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	
	/*
	 * 获取当前手机的显示大小
	 */
	public static String getScreenSize(Activity acivity){
		// Repeats the size computation from getApkStates, but returns the result without storing
		// it in screen.
		DisplayMetrics dm = new DisplayMetrics();
		acivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		return  String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight);
	}	
	
	/*
	 * 获取当前手机型号;
	 */
	public static String getPhoneMode(){
		return android.os.Build.MODEL; 
	}
	
	/*
	 * 获取当前手机的系统版本号;
	 */
	public static String getSystemVersion(){
		// Build.VERSION.SDK is the API level as text, for example "19".
		return android.os.Build.VERSION.SDK; 
	}
	
	/*
	 * 获取当前手机的IMEI;
	 */
	public static String getPhoneImei(Activity activity){
		TelephonyManager  telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Unlike getApkStates, this getter does not catch SecurityException, so the caller must
		// handle it.
		return telephonyManager.getDeviceId();		
	}
	
	/*
	 * 获取当前手机的IMSI;
	 */
	public static String getPhoneImsi(Activity activity){
		TelephonyManager  telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);  	
	    return telephonyManager.getSubscriberId();
	}
	
	/*
	 * 获取手机的Iccid;
	 */
	public static String getPhoneIccid(Activity activity){
		TelephonyManager  telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimSerialNumber();
	}
	
	/*
	 * 创建版本HTTP消息包;
	 */
	public static String createVersionRequest(){	
		// Every value except cur_ver is URL-encoded; for example a model name containing spaces is
		// sent with plus signs. Null identifiers become empty parameters, while null screen, model
		// or gameId would make URLEncoder.encode throw.
		String httpRequest = "http://update.gamehost.example/mobile/android/update.php?" + "cur_ver=" + currentVersion +  // 应用的当前版本号
				             "&gameid="         + URLEncoder.encode(gameId) +             // 当前游戏的ID
				             "&platform=android"  +
				             "&promoter="       + URLEncoder.encode(promoter) + // 当前游戏的渠道号;
				             "&screen="         + URLEncoder.encode(screen) +             // 屏幕大小;
				             "&mode="           + URLEncoder.encode(mode) +               // 手机型号;
				             "&sys_ver="        + URLEncoder.encode(systemVersion) +      // 系统版本号
				             "&imei="           + URLEncoder.encode(imei == null ? "" : imei) + 		         // IMEI
				             "&imsi="           + URLEncoder.encode(imsi == null ? "" : imsi) + 			     // IMSI
				             "&iccid="          + URLEncoder.encode(iccid == null ? "" : iccid); 			     // ICCID
	    // The full URL, identifiers included, is written to the debug log.
	    Log.d("info", httpRequest);
	    return httpRequest;	
	}	
}
