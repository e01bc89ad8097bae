// Stand-in for Unity's UnityPlayer (the Unity engine, which loads this plug-in, is not available here).
// It keeps Unity's current activity and prints each message that the plug-in sends to a Unity game object.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
