/*
 * One price of an item: a currency and the amount as a double.
 */
package com.beltania.sdk.model;

import java.io.Serializable;

public class IGItemCodePrice implements Serializable {
    private static final long serialVersionUID = 1L;

    public String currency;
    public double amount;
}
