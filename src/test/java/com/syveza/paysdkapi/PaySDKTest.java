/*
 * Checks how PaySDK.pay turns a product JSON string into the payment screen's Intent, and that bad
 * input starts nothing. PRODUCT is the shared sample that the payment-screen and launcher tests
 * reuse.
 */
package com.syveza.paysdkapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mellalix.payment.kit.PWECouponsActivity;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PaySDKTest {

    /**
     * Every field is a JSON string, amount included. pay_mode "test" selects the test gateway.
     */
    public static final String PRODUCT = "{\"txnid\":\"T1\",\"amount\":\"10.50\",\"productinfo\":\"gems\","
            + "\"firstname\":\"Ann\",\"email\":\"ann@example.com\",\"phone\":\"555\",\"key\":\"KEY1\","
            + "\"hash\":\"H1\",\"unique_id\":\"U1\",\"pay_mode\":\"test\"}";

    @Test
    public void payOpensThePaymentScreenWithTheProductExtras() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        PaySDK.pay(PRODUCT);

        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        Intent intent = started.intent;
        // 100 is the request code under which the payment result comes back.
        assertEquals(100, started.requestCode);
        assertEquals(PWECouponsActivity.class.getName(), intent.getComponent().getClassName());
        // The string "10.50" arrives as the double 10.5, so amount is parsed rather than copied as
        // text.
        assertEquals(10.5, intent.getDoubleExtra("amount", 0), 0);
        assertEquals("T1", intent.getStringExtra("txnid"));
        assertEquals("KEY1", intent.getStringExtra("key"));
        assertEquals("H1", intent.getStringExtra("hash"));
        assertEquals("test", intent.getStringExtra("pay_mode"));
        // udf1 is absent from PRODUCT, yet it is sent as "" rather than left out.
        assertEquals("", intent.getStringExtra("udf1"));
    }

    @Test
    public void payWithBadJsonOrAMissingKeyOpensNothing() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Renaming hash removes a required field. Both this call and the unparsable text start no
        // activity and throw nothing.
        PaySDK.pay(PRODUCT.replace("\"hash\"", "\"other\""));
        PaySDK.pay("not json");
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }
}
