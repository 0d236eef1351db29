/*
 * Reports a platform's login result: a session id, a status and a nullable new-user flag.
 */
package com.beltania.sdk.callback;

import com.beltania.sdk.auth.IGAuthPlatform;

public interface IGAuthManagerCallback {
    void onConnected(IGAuthPlatform platform, String sessionid, int status, Boolean newuser);
}
