// Stand-in for the Unity engine's player class (the engine can't be had here): it holds the activity
// that Unity would set and keeps every message sent to a game object, so a run or a test can read them.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /** The activity that Unity's player runs in. */
    public static Activity currentActivity;

    /** Each message as {game object, method, text}, oldest first. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // No game object gets it here; Unity calls the named method on that object.
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
        messages.add(new String[] {gameObject, method, message});
    }
}
