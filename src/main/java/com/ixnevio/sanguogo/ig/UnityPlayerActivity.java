/*
 * Declares an empty subclass that inherits all its behavior from UnityPlayerNativeActivity.
 */
package com.ixnevio.sanguogo.ig;

public class UnityPlayerActivity extends UnityPlayerNativeActivity{
}
