/*
 * Base addresses of the live and test gateway, and the fixed failure description.
 */
package datamodels;

public class PWEStaticDataModel {
    public static final String REST_BASE_URL = "https://pay.mellalix.com";
    public static final String REST_BASE_URL_TEST = "https://testpay.mellalix.com";
    public static final String ERROR_DESC_STR = "The transaction could not be completed.";
}
