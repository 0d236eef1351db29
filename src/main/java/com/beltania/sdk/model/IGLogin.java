/*
 * Serializable login request holding the chosen SDK login platform, an account and its account
 * info text.
 */
package com.beltania.sdk.model;

import com.beltania.sdk.SDK;

import java.io.Serializable;

public class IGLogin implements Serializable {
    private static final long serialVersionUID = 1L;

    public SDK.LOGIN_PLATFORM platform;
    public String account;
    public String account_info;
}
