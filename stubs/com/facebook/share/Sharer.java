// Stand-in for the Facebook Android SDK (com.facebook.share.Sharer).
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
