package com.beltania.sdk;

/**
 * What IGHelperActivity is started for, carried as the intent's flags.
 */
public class FLAGS {
    /**
     * Values are distinct; each names exactly one request type.
     */
    public static final int LOGIN = 1;
    public static final int TOPUP = 2;
    public static final int TOPUP_ITEMCODE = 3;
    public static final int TOPUP_RETRY = 4;
    public static final int TOPUP_ITEMCODE_SELECT = 5;
}
