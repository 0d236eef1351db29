/*
 * Serializable topup result holding transaction ids, item, character, server, a status and the
 * point amount as a double.
 */
package com.beltania.sdk.model;

import java.io.Serializable;

public class IGTopupResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public String trans_token;
    public String txn_id;
    public String itemcode;
    public String character_id;
    public String server_id;
    public int status;
    public double point;
}
