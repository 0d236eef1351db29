/*
 * Plain holder of an item code array in itemcodes.
 */
package com.beltania.sdk.model;

public class TopupCodeList {
    public IGItemCode[] itemcodes;
}
