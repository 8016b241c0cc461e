/*
 * Shows the payment fragment and turns its outcome into this activity's result for the game.
 * onCreate stores the Intent's key and pay_mode before the fragment is added, so they are in place
 * when the fragment starts.
 */
package com.mellalix.payment.kit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment screen that PaySDK.doPay opens: it keeps the merchant key and pay mode of its Intent
 * for PWEProcessPaymentFragment, shows that fragment, and returns the fragment's result to the game.
 */
public class PWECouponsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MerchentPaymentInfoHandler paymentInfoHandler = new MerchentPaymentInfoHandler(this);
        // This runs on every create, recreation included. A missing extra arrives as null and
        // clears the stored value.
        paymentInfoHandler.setMerchantAccessKey(getIntent().getStringExtra("key"));
        paymentInfoHandler.setPaymentMode(getIntent().getStringExtra("pay_mode"));
        // After a recreation, the fragment manager restores the earlier fragment itself, so adding
        // here again would show two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PWEProcessPaymentFragment())
                    .commit();
        }
    }

    /**
     * resultCode is passed through unchanged, and finish() closes the screen so the game receives
     * the result.
     */
    public void sendResponseToMerchant(String result, String paymentResponse, int resultCode) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", paymentResponse);
        setResult(resultCode, intent);
        finish();
    }

    /**
     * The payload becomes {"error":error,"error_desc":errorDesc}. It is always sent with
     * RESULT_CANCELED, even if building the JSON fails.
     */
    public void sendFailedResponseMerchant(String error, String errorDesc, String result) {
        JSONObject response = new JSONObject();
        try {
            response.put("error", error);
            response.put("error_desc", errorDesc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant(result, response.toString(), RESULT_CANCELED);
    }
}
