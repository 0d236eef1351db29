/*
 * Receives a payment's transaction details and counts, the fetched item code list, and a chosen
 * item code, each with a status.
 */
package com.beltania.sdk.callback;

import com.beltania.sdk.model.IGItemCode;

public interface IGTopupManagerCallback {
    void onPaymentComplete(String trans_token, String txn_id, String itemcode, String cert, String serverid,
                           int status, int returnTransaction, int totalTransaction);

    void onTopupCodeListReturns(IGItemCode[] topupcodes, int status);

    void onItemCodeSelected(String itemcode, int status);
}
