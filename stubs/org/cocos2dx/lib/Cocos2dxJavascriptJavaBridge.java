// Stand-in for the Cocos2d-x engine's JS bridge, which no registry serves. Without the engine no
// script can be evaluated: the script is logged, so runs and tests read what would reach the game.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.d(TAG, script);
    }
}
