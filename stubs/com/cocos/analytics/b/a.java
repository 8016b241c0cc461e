// Stand-in for the Cocos Analytics SDK's worker class, which no registry serves. Its task only
// logs that it ran for this owner.
package com.cocos.analytics.b;

import android.util.Log;

public final class a {
    public static final String TAG = "CocosAnalytics";

    static void access$3100(a owner) {
        Log.d(TAG, "task ran for " + owner);
    }
}
