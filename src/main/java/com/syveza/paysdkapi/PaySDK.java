/*
 * Connects a Cocos2d-x JavaScript layer to a payment checkout activity. pay takes a JSON string
 * and passes it to doPay, which copies its fields into an Intent and starts the activity with
 * request code 100. onActivityResult then turns the returned extras into a call to
 * ryyl.platform.androidPayCb on the GL thread. init must run first, because the launch and the
 * result handling both use the stored static activity, and the result path casts that activity to
 * Cocos2dxActivity.
 */
package com.syveza.paysdkapi;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mellalix.payment.kit.PWECouponsActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySDK {
    /**
     * Shared by doPay and onActivityResult; it stays null until init is called.
     */
    private static Activity mactivity = null;
    private static PaySDK mInstace = null;

    /**
     * Creates the single shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static PaySDK getInstace(){
        if(mInstace == null){
            mInstace = new PaySDK();
        }
        return mInstace;
    }

    public void init(Activity activity){
        mactivity = activity;
    }

    /**
     * Only JSONException is swallowed, so malformed JSON or a missing key such as "hash" starts
     * nothing and tells the caller nothing.
     */
    public static void pay(String productInfo)
    {
      try
      {
        doPay(productInfo);
      }catch (JSONException localJSONException){
      }
    }

    public static void doPay(String productInfo) throws JSONException {
        // Each getString throws JSONException if its key is absent. amount arrives as text and is
        // parsed, so "99.50" becomes 99.5; non-numeric text throws NumberFormatException, which
        // passes out of pay.
        JSONObject jsonObj = new JSONObject(productInfo);
        Intent intentProceed = new Intent(mactivity, PWECouponsActivity.class);
        // REORDER_TO_FRONT brings an already running checkout activity forward instead of stacking
        // a second copy.
        intentProceed.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intentProceed.putExtra("txnid", jsonObj.getString("txnid"));
        intentProceed.putExtra("amount", Double.valueOf(jsonObj.getString("amount")));
        intentProceed.putExtra("productinfo", jsonObj.getString("productinfo"));
        intentProceed.putExtra("firstname", jsonObj.getString("firstname"));
        intentProceed.putExtra("email", jsonObj.getString("email"));
        intentProceed.putExtra("phone", jsonObj.getString("phone"));
        intentProceed.putExtra("key", jsonObj.getString("key"));
        // The udf and address extras are always empty strings; only the other extras come from the
        // JSON.
        intentProceed.putExtra("udf1", "");
        intentProceed.putExtra("udf2", "");
        intentProceed.putExtra("udf3", "");
        intentProceed.putExtra("udf4", "");
        intentProceed.putExtra("udf5", "");
        intentProceed.putExtra("address1", "");
        intentProceed.putExtra("address2", "");
        intentProceed.putExtra("city", "");
        intentProceed.putExtra("state", "");
        intentProceed.putExtra("country", "");
        intentProceed.putExtra("zipcode", "");
        intentProceed.putExtra("hash", jsonObj.getString("hash"));
        intentProceed.putExtra("unique_id", jsonObj.getString("unique_id"));
        intentProceed.putExtra("pay_mode", jsonObj.getString("pay_mode"));

        // Request code 100 must match the check in onActivityResult.
        mactivity.startActivityForResult(intentProceed, 100);

    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String s) {
        // A null input returns the text "null", so the JavaScript callback receives 'null'.
        if (s == null) {
            return String.valueOf(s);
        }
        // Backslashes are doubled first so the ones added later for quotes and newlines are not
        // doubled again; it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * A null Intent or any other request code is ignored. resultCode is never read, so success
     * depends only on the "result" extra.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (data != null && requestCode == 100) {
            final String result = data.getStringExtra("result");
            final String payment_response = data.getStringExtra("payment_response");
            Log.d("result===",String.valueOf(result));
            Log.d("payment_response===",String.valueOf(payment_response));

            try {
                // Only the exact value "payment_successfull" maps to "0"; anything else maps to
                // "1". A missing extra makes equals throw, and the catch branch then reports "1".
                final String resultcode = result.equals("payment_successfull") ? "0" : "1";
                ((Cocos2dxActivity) mactivity).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, resultcode "0" and response {"m":"it's"} give
                        // ryyl.platform.androidPayCb('0','{"m":"it\'s"}').
                        Cocos2dxJavascriptJavaBridge.evalString("ryyl.platform.androidPayCb('" + resultcode + "','" + escapeJs(payment_response) + "')");
                    }
                });
            } catch (Exception e) {
                ((Cocos2dxActivity) mactivity).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString("ryyl.platform.androidPayCb('1','" + escapeJs(payment_response) + "')");
                    }
                });
            }
        }
    }
}
