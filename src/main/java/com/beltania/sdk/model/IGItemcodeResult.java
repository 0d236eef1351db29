/*
 * Serializable pair of an item code list and its status code.
 */
package com.beltania.sdk.model;

import java.io.Serializable;

public class IGItemcodeResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public IGItemCode[] itemcodes;
    public int status;
}
