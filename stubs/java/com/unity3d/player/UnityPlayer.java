// Stand-in for the Unity engine's UnityPlayer, which hosts this plug-in in the game. It holds the
// current Activity and prints each message sent to the game's C# scripts on one line.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
