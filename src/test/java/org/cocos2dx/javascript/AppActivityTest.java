/*
 * Checks that after onCreate the game activity can start both the payment screen and the gallery.
 * It also checks that a payment result it receives reaches the scripts as the pay callback.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mellalix.payment.kit.PWECouponsActivity;
import com.syveza.paysdkapi.PaySDK;
import com.syveza.paysdkapi.PaySDKTest;
import com.syveza.photoapi.PhotoSDK;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The start: the launcher activity binds both bridges and hands them its results. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startBindsBothBridgesAndHandsThemResults() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // pay starts from this activity, which shows onCreate bound the payment bridge to it.
        PaySDK.pay(PaySDKTest.PRODUCT);
        ShadowActivity.IntentForResult pay = shadow.getNextStartedActivityForResult();
        assertEquals(PWECouponsActivity.class.getName(), pay.intent.getComponent().getClassName());

        // The gallery starts from the same activity, so the photo bridge is bound too.
        PhotoSDK.openGallery("7", 0);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        Intent result = new Intent().putExtra("result", "payment_successfull").putExtra("payment_response", "{}");
        // The result is matched to the payment's own Intent, while the gallery request stays open.
        shadow.receiveResult(pay.intent, Activity.RESULT_OK, result);
        // "payment_successfull" with RESULT_OK gives code 0, and payment_response is passed
        // through as the second argument.
        assertEquals("ryyl.platform.androidPayCb('0','{}')",
                ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).get(0).msg);
    }
}
