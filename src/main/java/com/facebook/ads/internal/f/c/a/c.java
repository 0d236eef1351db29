/*
 * Single-method callback that receives a MediaPlayer together with a b state value.
 */
package com.facebook.ads.internal.f.c.a;

import android.media.MediaPlayer;

public interface c {

  void a(MediaPlayer mediaPlayer, b state);
}
