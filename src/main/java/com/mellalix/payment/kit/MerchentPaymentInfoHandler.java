/*
 * Stores payment settings as named strings and booleans in one private SharedPreferences file.
 * Every public accessor goes through one reader and two writers, so each key name appears once and
 * every read has the same default. Handlers built on contexts of the same app open the same file,
 * so a value written through one handler is seen by any other, including the payment screen and
 * its fragment.
 */
package com.mellalix.payment.kit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The payment values, kept in the app's SharedPreferences so every handler sees the same ones; a
 * value that nothing has set reads as an empty string.
 */
public class MerchentPaymentInfoHandler {
    /**
     * The file name is shared by every instance; if it changes, values stored under the old name
     * are no longer read.
     */
    private static final String PREFERENCES = "pwe_payment_info";
    private final SharedPreferences preferences;

    public MerchentPaymentInfoHandler(Context context) {
        // MODE_PRIVATE keeps the file to this app. The handler keeps only the preferences, not the
        // context.
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private String get(String name) {
        // A missing key yields the default "", so callers cannot tell an unset value from an empty
        // one. getString throws ClassCastException if the key was stored with putBoolean, so the
        // boolean keys written below must not be read through this method.
        return preferences.getString(name, "");
    }

    private void set(String name, String value) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // get right after a set already sees the new value. Each call opens its own editor.
        preferences.edit().putString(name, value).apply();
    }

    private void set(String name, boolean value) {
        preferences.edit().putBoolean(name, value).apply();
    }

    /**
     * putString with null removes the key, so a missing Intent extra passed here makes the getter
     * return "".
     */
    public void setMerchantAccessKey(String value) {
        set("merchant_access_key", value);
    }

    public String getMerchantAccessKey() {
        return get("merchant_access_key");
    }

    public void setPaymentMode(String value) {
        set("payment_mode", value);
    }

    public String getPaymentMode() {
        return get("payment_mode");
    }

    public void setPweLastTransactionStatus(String value) {
        set("pwe_last_transaction_status", value);
    }

    public void setIsTxnSessionExpire(boolean value) {
        set("is_txn_session_expire", value);
    }

    public void setAppSwipeFlag(boolean value) {
        set("app_swipe_flag", value);
    }

    public String getSelectedCouponIdList() {
        return get("selected_coupon_id_list");
    }

    public String getSelectedPaymentOption() {
        return get("selected_payment_option");
    }

    public String getSelectedBankName() {
        return get("selected_bank_name");
    }

    public String getSelectedCardNumber() {
        return get("selected_card_number");
    }

    public String getSelectedNameOnCard() {
        return get("selected_name_on_card");
    }

    public String getSelectedCardType() {
        return get("selected_card_type");
    }

    public String getSelectedExpDate() {
        return get("selected_exp_date");
    }

    public String getNoCVVFlag() {
        return get("no_cvv_flag");
    }

    public String getSelectedSavedCardFlag() {
        return get("selected_saved_card_flag");
    }

    public String getSelectedCardID() {
        return get("selected_card_id");
    }

    public String getSelectedSavedCardCvv() {
        return get("selected_saved_card_cvv");
    }

    public String getSelectedOtherBankName() {
        return get("selected_other_bank_name");
    }

    public String getSelectedCVVString() {
        return get("selected_cvv_string");
    }

    public String getSelectedEMIDict() {
        return get("selected_emi_dict");
    }

    public String getSelectedbankCode() {
        return get("selected_bank_code");
    }

    public String getAppliedDiscountCouponCode() {
        return get("applied_discount_coupon_code");
    }

    public String getPWEEnachAccountNumber() {
        return get("pwe_enach_account_number");
    }

    public String getPWEEnachAccountHolderName() {
        return get("pwe_enach_account_holder_name");
    }

    public String getPWEEnachAccountType() {
        return get("pwe_enach_account_type");
    }
}
