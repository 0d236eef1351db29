/*
 * Plain holder of an email address and password, both public and mutable.
 */
package com.beltania.sdk.model;

public class IGEmail {
    public String email;
    public String password;
}
