/*
 * Serializable item code with an array of its prices in value.
 */
package com.beltania.sdk.model;

import java.io.Serializable;

public class IGItemCode implements Serializable {
    private static final long serialVersionUID = 1L;

    public String itemcode;
    public IGItemCodePrice[] value;
}
