/*
 * Holds a process-wide transaction status string, starting empty.
 */
package com.mellalix.payment.kit;

public class PWEStaticHelper {
    public static String PWE_CURRENT_TRXN_STATUS = "";
}
