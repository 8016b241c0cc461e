/*
 * Drives the payment screen under Robolectric. PaySDK.pay is called on a started game activity,
 * and the Intent it launched builds the screen. The test then calls the JavaScript interface
 * registered on the screen's WebView. Results are handed back to the game through its shadow, and
 * the script the bridge logged is compared with the expected callback. Together the tests cover
 * the loaded page, the test and live addresses, recreation, success, failure, error flags and
 * which URLs the WebView keeps.
 */
package com.mellalix.payment.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syveza.paysdkapi.PaySDK;
import com.syveza.paysdkapi.PaySDKTest;

import datamodels.PWEStaticDataModel;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The payment screen that PaySDK.pay opens, with the test playing the gateway's page. */
@RunWith(RobolectricTestRunner.class)
public class PWECouponsActivityTest {
    /**
     * The path appended to either base address to form the action the page submits to.
     */
    private static final String SUBMIT = "/webservice/submitInitiatePayment";
    private AppActivity game;

    @Before
    public void setUp() {
        // setup() runs onCreate, so PaySDK is bound to this activity before any pay call.
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private ActivityController<PWECouponsActivity> startScreen(String product) {
        PaySDK.pay(product);
        // Using the Intent that pay started gives the screen exactly the extras the game sent.
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PWECouponsActivity.class, intent).setup();
    }

    private PWECouponsActivity openScreen(String product) {
        return startScreen(product).get();
    }

    /**
     * Returns the object registered under the name PwePayStatus. Calling its methods plays the
     * page's script calling into the app.
     */
    private static PWEProcessPaymentFragment.PWEPaymentStatus page(PWECouponsActivity screen) {
        WebView webView = screen.findViewById(R.id.webview_process_payment);
        return (PWEProcessPaymentFragment.PWEPaymentStatus) shadowOf(webView).getJavascriptInterface("PwePayStatus");
    }

    /** Hands the screen's result to the game as Android would, and returns what reached the scripts. */
    private String resultReachingTheGame(PWECouponsActivity screen) {
        ShadowActivity shadow = shadowOf(screen);
        // receiveResult matches the screen's own Intent to the request the game started, then runs
        // the game's onActivityResult with the screen's code and data.
        shadowOf(game).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        // Index 0 is the first script logged in this test, so each test reads one result.
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).get(0).msg;
    }

    @Test
    public void screenLoadsTheAssetPageWithTheKeyAndTheActionOfThePayMode() throws Exception {
        PWECouponsActivity screen = openScreen(PaySDKTest.PRODUCT);
        WebView webView = screen.findViewById(R.id.webview_process_payment);
        try (InputStream asset = screen.getAssets().open("pwe-auto-submit.html")) {
            // Newlines are removed before comparing, which shows the screen loads the asset with
            // its line breaks stripped.
            String html = new String(asset.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "");
            assertEquals(html, shadowOf(webView).getLastLoadData().data);
        }
        // pay_mode "test" selects the test address, and the key reaches the page from the
        // product's key field.
        assertEquals(PWEStaticDataModel.REST_BASE_URL_TEST + SUBMIT, page(screen).getPweAction());
        assertEquals("KEY1", page(screen).getAccessKeyFromApp());

        // Replacing the quoted "test" with "live" in the product JSON selects the live address.
        PWECouponsActivity live = openScreen(PaySDKTest.PRODUCT.replace("\"test\"", "\"live\""));
        assertEquals(PWEStaticDataModel.REST_BASE_URL + SUBMIT, page(live).getPweAction());
    }

    @Test
    public void recreatedScreenShowsTheFragmentOnce() {
        // recreate() rebuilds the activity from saved state, so onCreate gets a non-null bundle.
        ActivityController<PWECouponsActivity> screen = startScreen(PaySDKTest.PRODUCT).recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void successReturnsOkAndTheGameGetsCodeZero() {
        PWECouponsActivity screen = openScreen(PaySDKTest.PRODUCT);
        // Flag "0" with status "success" gives RESULT_OK and "payment_successfull", with the raw
        // response passed on unchanged.
        String response = "{\"flag\":\"0\",\"status\":\"success\",\"msg\":\"it's paid\"}";
        page(screen).onResponse(response);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("payment_successfull", shadowOf(screen).getResultIntent().getStringExtra("result"));
        assertEquals(response, shadowOf(screen).getResultIntent().getStringExtra("payment_response"));
        // The callback escapes single quotes, so the apostrophe in msg arrives as \' inside the
        // quoted argument. Code 0 means success.
        assertEquals("ryyl.platform.androidPayCb('0','" + response.replace("'", "\\'") + "')",
                resultReachingTheGame(screen));
    }

    @Test
    public void anotherStatusFailsAndTheGameGetsCodeOne() {
        PWECouponsActivity screen = openScreen(PaySDKTest.PRODUCT);
        // Flag "0" with another status gives RESULT_CANCELED, "payment_failed" and code 1, with
        // the response passed on unchanged.
        page(screen).onResponse("{\"flag\":\"0\",\"status\":\"failure\"}");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("payment_failed", shadowOf(screen).getResultIntent().getStringExtra("result"));
        assertEquals("ryyl.platform.androidPayCb('1','{\"flag\":\"0\",\"status\":\"failure\"}')",
                resultReachingTheGame(screen));
    }

    @Test
    public void errorFlagFailsTheTransactionUnlessItIsACardValidation() {
        PWECouponsActivity validating = openScreen(PaySDKTest.PRODUCT);
        page(validating).onResponse("{\"flag\":\"1\",\"error_status\":\"cardvalidation\"}");
        // With error_status "cardvalidation", the screen stays open and sets no result.
        assertFalse(validating.isFinishing());

        PWECouponsActivity screen = openScreen(PaySDKTest.PRODUCT);
        // Any other error status ends the screen with "trxn_not_allowed". The payload's error is
        // the page's msg, and its error_desc is the fixed text.
        page(screen).onResponse("{\"flag\":\"1\",\"error_status\":\"bank\",\"msg\":\"Declined\"}");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("trxn_not_allowed", shadowOf(screen).getResultIntent().getStringExtra("result"));
        assertEquals("ryyl.platform.androidPayCb('1','{\"error\":\"Declined\",\"error_desc\":\""
                + PWEStaticDataModel.ERROR_DESC_STR + "\"}')", resultReachingTheGame(screen));
    }

    @Test
    public void theWebViewLoadsOnlyTheGatewaysPages() {
        WebView webView = openScreen(PaySDKTest.PRODUCT).findViewById(R.id.webview_process_payment);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Returning false lets the WebView load the gateway's address. Returning true for any
        // other host keeps that page out of the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, PWEStaticDataModel.REST_BASE_URL_TEST + "/pay/return"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/pay"));
    }
}
