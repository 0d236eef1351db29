/*
 * Serializable pair of a selected item code and its status.
 */
package com.beltania.sdk.model;

import java.io.Serializable;

public class IGItemcodeSelected implements Serializable {
    private static final long serialVersionUID = 1L;

    public String itemcode;
    public int status;
}
