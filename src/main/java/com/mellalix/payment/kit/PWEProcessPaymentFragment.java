/*
 * Runs one payment submission inside a WebView. When the view is created, it copies the chosen
 * payment details from a MerchentPaymentInfoHandler into string fields, marks the transaction
 * pending, clears cookies and loads an HTML form read from the app assets. Script in the loaded
 * pages reads those fields back through the PwePayStatus JavaScript interface. It posts to a
 * submit URL picked from the test or live base by payment mode, and reports the outcome through
 * onResponse. That callback marks the transaction completed and, on the UI thread, passes success
 * or failure to the hosting PWECouponsActivity. WebView state is saved with the fragment and
 * restored on recreation instead of loading the form again.
 */
package com.mellalix.payment.kit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import datamodels.PWEStaticDataModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class PWEProcessPaymentFragment extends Fragment {

    private WebView webviewProcessPayment;
    private View processPaymentView;
    /**
     * Each of these strings is overwritten from the handler in onCreateView and read back by the
     * PWEPaymentStatus getters, so the initial values only matter before the view is created.
     */
    private String selected_coupon_id_list = "";
    private String access_key = "";
    private String paymentoption = "";
    private String bankname = "";
    private String card_num = "";
    private String name_on_card = "";
    private String cardType = "";
    private String emi_dict = "";
    private String exp_date = "";
    private String otherbankname = "";
    private String userAgent = "";
    private String device = "";
    private String no_cvv_flag= "off";
    private String cvv_string= "";
    private String coupon_code = "";
    private String bank_code = "";
    private String save_card_flag= "";
    private String card_id= "";
    private String saved_card_cvv = "";
    private String pwe_action = "";
    private String enachActNo = "";
    private String enachActHolder = "";
    private String enachActType = "";
    /**
     * Set only when the host activity is a PWECouponsActivity and stays null otherwise; onResponse
     * sends its results through it.
     */
    private PWECouponsActivity couponsActivity;
    /**
     * Kept from onCreateView so initViews can choose between restoring the WebView and loading the
     * form.
     */
    private Bundle instance_state = null;
    private MerchentPaymentInfoHandler paymentInfoHandler;
    /**
     * Set to true by each shouldOverrideUrlLoading call and cleared in onPageStarted;
     * onPageFinished checks it before calling stoploader.
     */
    private boolean isRedirected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The bundle is non-null only when the fragment is recreated, and that decides whether
        // initViews restores or loads.
        instance_state = savedInstanceState;
        super.onCreate(instance_state);
        paymentInfoHandler = new MerchentPaymentInfoHandler(getActivity());
        Activity activity = getActivity();
        if (activity instanceof PWECouponsActivity) {
            couponsActivity = (PWECouponsActivity) activity;
        }
        // The shared status starts each session as pending; onPause persists it again, and
        // onResponse switches it to completed.
        PWEStaticHelper.PWE_CURRENT_TRXN_STATUS = "pending";
        paymentInfoHandler.setPweLastTransactionStatus(PWEStaticHelper.PWE_CURRENT_TRXN_STATUS);
        paymentInfoHandler.setIsTxnSessionExpire(false);
        selected_coupon_id_list = paymentInfoHandler.getSelectedCouponIdList();
        access_key = paymentInfoHandler.getMerchantAccessKey();
        paymentoption = paymentInfoHandler.getSelectedPaymentOption();
        bankname = paymentInfoHandler.getSelectedBankName();
        // Unlike the other fields, these two are fixed literal strings and are not read from the
        // handler.
        userAgent= "userAgent";
        device = "device";
        card_num = paymentInfoHandler.getSelectedCardNumber();
        name_on_card= paymentInfoHandler.getSelectedNameOnCard();
        cardType = paymentInfoHandler.getSelectedCardType();
        exp_date = paymentInfoHandler.getSelectedExpDate();
        no_cvv_flag = paymentInfoHandler.getNoCVVFlag();
        save_card_flag = paymentInfoHandler.getSelectedSavedCardFlag();
        card_id = paymentInfoHandler.getSelectedCardID();
        saved_card_cvv = paymentInfoHandler.getSelectedSavedCardCvv();
        otherbankname = paymentInfoHandler.getSelectedOtherBankName();
        cvv_string =  paymentInfoHandler.getSelectedCVVString();
        emi_dict = paymentInfoHandler.getSelectedEMIDict();
        bank_code =  paymentInfoHandler.getSelectedbankCode();
        coupon_code = paymentInfoHandler.getAppliedDiscountCouponCode();
        enachActNo = paymentInfoHandler.getPWEEnachAccountNumber();
        enachActHolder = paymentInfoHandler.getPWEEnachAccountHolderName();
        enachActType = paymentInfoHandler.getPWEEnachAccountType();
        // Clearing cookies before the form loads means the WebView does not send cookies left from
        // earlier sessions.
        removeCookies();
        // The view must be inflated before initViews, which looks up the WebView inside
        // processPaymentView.
        processPaymentView = inflater.inflate(R.layout.fragment_pwe_process_payment, container, false);
        initViews();
        return processPaymentView;
    }

    /**
     * CookieManager is a process-wide singleton, so this clears cookies for every WebView in the
     * app, not just this one.
     */
    public void removeCookies(){
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * Configures the WebView, installs the client and the JavaScript bridge, resolves pwe_action,
     * and only then restores or loads content, so the bridge and URL are ready before any page
     * script runs.
     */
    private void initViews() {

        webviewProcessPayment = processPaymentView.findViewById(R.id.webview_process_payment);
        WebSettings PWEwebSettings = webviewProcessPayment.getSettings();
        // JavaScript must be on for page script to call the PwePayStatus object at all.
        PWEwebSettings.setJavaScriptEnabled(true);
        PWEwebSettings.setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            PWEwebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // With LOAD_NO_CACHE every page is fetched from the network rather than the WebView cache.
        PWEwebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        PWEwebSettings.setSupportMultipleWindows(false);
        PWEwebSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Hardware layers are used from API 19 up; older devices get a software layer.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webviewProcessPayment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webviewProcessPayment.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        PWEWebViewClient webViewClient = new PWEWebViewClient();
        webviewProcessPayment.setWebViewClient(webViewClient);
        PWEPaymentStatus pwePay = new PWEPaymentStatus();
        // Page script reaches the bridge by this exact global name, so renaming it breaks every
        // getter and callback lookup from the page.
        webviewProcessPayment.addJavascriptInterface(pwePay,"PwePayStatus");

        //Code for PWE_Action URL Selection
        String submit_endpoint = "/webservice/submitInitiatePayment";
        // Only the exact string "test" selects the test base; any other mode uses the live base.
        // For example, "test" gives REST_BASE_URL_TEST + "/webservice/submitInitiatePayment".
        if (paymentInfoHandler.getPaymentMode().equals("test")) {
            pwe_action = PWEStaticDataModel.REST_BASE_URL_TEST + submit_endpoint;
        } else {
            pwe_action = PWEStaticDataModel.REST_BASE_URL + submit_endpoint;
        }

        // The asset is read on every call, even when the saved state is restored below and the
        // form goes unused.
        String html_data_form = getAutoSubmitFormFromAssets();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        // After recreation, restoreState brings back the saved page history in place of loading
        // the form again.
        if (null != instance_state) {
            webviewProcessPayment.restoreState(instance_state);
        } else {
            // The form is loaded as an inline string with an explicit MIME type and encoding, not
            // from a URL.
            webviewProcessPayment.loadData(html_data_form, "text/html", "UTF-8");
        }
    }

    private class PWEWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            isRedirected = true;
            // Only the gateway's own pages may load, as every page here can reach PwePayStatus
            Uri gateway = Uri.parse(pwe_action);
            return !url.startsWith(gateway.getScheme() + "://" + gateway.getAuthority() + "/");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(!isRedirected){

            }
            // Cleared at every page start, so onPageFinished sees true only if another navigation
            // request arrived between start and finish.
            isRedirected = false;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(!isRedirected){
                stoploader();
            }
            super.onPageFinished(view, url);
        }

    }

    @Override
    public void onResume() {
        // Set to true again on every resume.
        paymentInfoHandler.setAppSwipeFlag(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Persisting the status here keeps the handler in step with the shared value, whether
        // pending or completed, while the fragment is in the background.
        paymentInfoHandler.setPweLastTransactionStatus(PWEStaticHelper.PWE_CURRENT_TRXN_STATUS);
        super.onPause();
    }

    public void stoploader() {
    }

    public class PWEPaymentStatus {

        @JavascriptInterface
        public void onResponse(String json_response) {
            // Status becomes completed before parsing, so even an unparsable response leaves it
            // completed.
            PWEStaticHelper.PWE_CURRENT_TRXN_STATUS = "completed";
            paymentInfoHandler.setPweLastTransactionStatus(PWEStaticHelper.PWE_CURRENT_TRXN_STATUS);
            try {
                // A response that is not valid JSON, or that lacks "flag", throws JSONException
                // here; it is only printed, and nothing is sent to the activity.
                final JSONObject resultJson = new JSONObject(json_response);
                final String errorFlag = resultJson.getString("flag");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // In the error branch "error_status" is required, while "msg" and
                        // "msg_desc" fall back to defaults. An error_status of "cardvalidation"
                        // sends nothing; any other value reports failure with reason
                        // "trxn_not_allowed". A missing error_status is caught and sends nothing.
                        if(errorFlag.equals("1")) {
                            try {
                                String error_status = resultJson.getString("error_status");
                                String error = resultJson.optString("msg", "Transaction failed");
                                String error_desc = resultJson.optString("msg_desc", PWEStaticDataModel.ERROR_DESC_STR);
                                if( ! error_status.equals("cardvalidation")) {
                                    couponsActivity.sendFailedResponseMerchant(error, error_desc, "trxn_not_allowed");
                                }
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any flag other than "1" lands here. A status of "success" returns
                            // RESULT_OK; anything else, including a missing status that leaves
                            // this empty, returns RESULT_CANCELED. In both cases the raw JSON text
                            // goes to the merchant.
                            String txn_status = "";
                            try {
                                txn_status = resultJson.getString("status");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(txn_status.equals("success")) {
                                couponsActivity.sendResponseToMerchant("payment_successfull", json_response, Activity.RESULT_OK);
                            } else {
                                couponsActivity.sendResponseToMerchant("payment_failed", json_response, Activity.RESULT_CANCELED);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getPweAction() {
            return pwe_action;
        }

        @JavascriptInterface
        public String getAccessKeyFromApp() {
            return access_key;
        }

        @JavascriptInterface
        public String getSavedCardIdFromApp() {
            return card_id;
        }

        @JavascriptInterface
        public String getPaymentOptionFromApp() {
            return paymentoption;
        }

        @JavascriptInterface
        public String getCheckBoxDebitFromAPP() {
            return no_cvv_flag;
        }

        @JavascriptInterface
        public String getBankNameFromApp() {
            return bankname;
        }

        @JavascriptInterface
        public String getCardNumFromApp() {
            return card_num;
        }

        @JavascriptInterface
        public String getNameOnCardFromApp() {
            return name_on_card;
        }

        @JavascriptInterface
        public String getCardTypeFromApp() {
            return cardType;
        }

        @JavascriptInterface
        public String getExpDateFromApp() {
            return exp_date;
        }

        @JavascriptInterface
        public String getSelectedCouponFromApp() {
            // Concatenating with "" turns a null field into the four-letter string "null" instead
            // of returning null.
            return "" + selected_coupon_id_list;
        }

        @JavascriptInterface
        public String getOtherBankNameFromApp() {
            return otherbankname;
        }

        @JavascriptInterface
        public String getCVVFromApp() {
            return cvv_string;
        }

        @JavascriptInterface
        public String getSavedCardCVVFromApp() {
            return saved_card_cvv;
        }

        @JavascriptInterface
        public String getUserAgentFromApp() {
            return userAgent;
        }

        @JavascriptInterface
        public String getDeviceFromApp() {
            return device;
        }

        @JavascriptInterface
        public String getCheckBoxCardDetailFromApp() {
            return save_card_flag;
        }

        @JavascriptInterface
        public String getEMIDictFromApp() {
            return emi_dict;
        }

        @JavascriptInterface
        public String getDiscountCodeFromApp() {
            return coupon_code;
        }

        @JavascriptInterface
        public String getisMobileFromApp() {
            // The mobile marker is always "1", whatever the handler holds.
            return "1";
        }

        @JavascriptInterface
        public String getBankCodeFromApp() {
            return bank_code;
        }

        @JavascriptInterface
        public String getEnachActNoFromApp() {
            return enachActNo;
        }

        @JavascriptInterface
        public String getEnachActHolderNameFromApp() {
            return enachActHolder;
        }

        @JavascriptInterface
        public String getEnachActTypeFromApp() {
            return enachActType;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lines are read with readLine, which drops line terminators, so "<form>\n<input>" becomes
     * "<form><input>". On IOException it returns what was read so far, which is empty if the asset
     * could not be opened.
     */
    private String getAutoSubmitFormFromAssets() {
        String html ="";
        try
        {
            InputStream is = getActivity().getAssets().open("pwe-auto-submit.html");
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
            String htmlis = "";
            while ((htmlis = bufferReader.readLine()) != null )
                html += htmlis;

            bufferReader.close();
            return html;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return html;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the WebView's back and forward state in the bundle; onCreateView receives that
        // bundle and initViews restores from it.
        webviewProcessPayment.saveState(bundle);
        super.onSaveInstanceState(bundle);
    }
}
