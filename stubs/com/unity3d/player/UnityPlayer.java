// Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer).
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    /**
     * Only logs here, whereas Unity calls the named method on the named GameObject.
     */
    public static void UnitySendMessage(String object, String method, String msg) {
        Log.i("Unity", object + "." + method + ": " + msg);
    }
}
