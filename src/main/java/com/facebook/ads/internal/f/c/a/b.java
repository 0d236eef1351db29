package com.facebook.ads.internal.f.c.a;

/**
 * States of a {@link android.media.MediaPlayer}.
 */
public enum b {
  /**
   * MediaPlayer's state after creation or reset, before preparing.
   */
  IDLE,
  PREPARING,
  PREPARED,
  STARTED,
  PAUSED,
  BUFFERING,
  PLAYBACK_COMPLETED,
  ERROR
}
