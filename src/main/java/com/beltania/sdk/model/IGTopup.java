/*
 * Serializable topup request. Each instance gets a random UUID transaction token and its creation
 * time in milliseconds, both fixed at construction, while the public fields stay mutable.
 */
package com.beltania.sdk.model;

import java.io.Serializable;
import java.util.UUID;

public class IGTopup implements Serializable {
    private static final long serialVersionUID = 1L;

    public String character_id;
    public String serverid;
    public String itemcode;
    public String txn_id;
    public long magic_num;
    public int amount;

    private final String trans_token = UUID.randomUUID().toString();
    private final long time = System.currentTimeMillis();

    public String getTransToken() {
        return trans_token;
    }

    public long getTime() {
        return time;
    }
}
