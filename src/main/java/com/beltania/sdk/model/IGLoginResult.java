/*
 * Serializable login outcome with platform, session id, status and a nullable new-user flag.
 * toString prints every field, the session id included, so any log of it carries the token.
 */
package com.beltania.sdk.model;

import com.beltania.sdk.SDK;

import java.io.Serializable;

public class IGLoginResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public SDK.LOGIN_PLATFORM platform;
    public String sessionid;
    public int status;
    public Boolean newuser;

    @Override
    public String toString() {
        return "IGLoginResult{platform=" + platform + ", sessionid=" + sessionid
                + ", status=" + status + ", newuser=" + newuser + "}";
    }
}
