// Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here:
// a plain Activity, so that the game's Java side can be started without the engine.
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Unlike Cocos2d-x's activity, this one creates no GL surface view.
 */
public class Cocos2dxActivity extends Activity {
}
