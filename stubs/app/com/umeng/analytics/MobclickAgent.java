// Stand-in for the Umeng analytics agent, which is not rebuilt here:
// each call only logs what it was called for and sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	/**
	 * Umeng's version also downloads online parameters; nothing is downloaded here.
	 */
	public static void updateOnlineConfig(Context context) {
		Log.d("MobclickAgent", "updateOnlineConfig " + context.getClass().getName());
	}

	public static void onResume(Context context) {
		Log.d("MobclickAgent", "session start " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d("MobclickAgent", "session end " + context.getClass().getName());
	}
}
