/*
 * Plain holder of a topup's cert, server id, transaction id and item code.
 */
package com.beltania.sdk.model;

public class TopupTransaction {
    public String cert;
    public String serverid;
    public String txn_id;
    public String itemcode;
}
