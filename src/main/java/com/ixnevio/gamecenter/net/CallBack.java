/*
 * Listener with one method that receives a response as a string.
 */
package com.ixnevio.gamecenter.net;

public interface CallBack {

  void callBack(String response);

}
