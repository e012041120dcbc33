package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

// Stand-in for Unity, the host that loads this plug-in: the game's activity, and a log line for
// each message that the plug-in sends to the game's C# objects.
public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs here; Unity delivers the message to that object's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
