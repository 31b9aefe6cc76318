/*
 * Memory helpers for a Unity player activity. One part registers a listener that forwards low and
 * critical trim-memory levels to a Unity object. The other part reports the process's proportional
 * set size.
 */
package com.obtarel.west.beer.memtrack;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

// Extra memory management utilities
public class MemoryUtil {
  private static String logTag = "BeerMemoryUtil";

  /**
   * Each call registers another listener, so calling it twice sends every trim message twice.
   */
  public static void setReceiveMemoryWarning() {
    Log.i(logTag, "setReceiveMemoryWarning");
    MemoryTrimListener memoryTrimListener = new MemoryTrimListener();
    UnityPlayer.currentActivity.getApplication().registerComponentCallbacks(memoryTrimListener);
  }

  public static long getTotalPss() {
    ActivityManager manager = (ActivityManager) UnityPlayer.currentActivity.getApplication()
        .getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    // Only this process's pid is queried, so the array holds a single entry. The loop still sums
    // every entry, and the result is in kilobytes.
    Debug.MemoryInfo[] meminfo = manager.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });

    // Sum up all the ProportionalSetSize values for all process ids
    long pss = 0;
    for (Debug.MemoryInfo info : meminfo) {
      pss += info.getTotalPss();
    }

    return pss;
  }

  private static final class MemoryTrimListener implements ComponentCallbacks2 {
    @Override
    public void onTrimMemory(int level) {
      String levelText = String.valueOf(level);
      Log.i(logTag, "onTrimMemory "+levelText);
      // Send a message if this is low or critical severity (10 or 15)
      if (TRIM_MEMORY_RUNNING_LOW == level || TRIM_MEMORY_RUNNING_CRITICAL == level) {
        // Sends the level as text, for example "15", to the method OnTrimMemory on the Unity
        // object "_MemoryMonitor_".
        UnityPlayer.UnitySendMessage("_MemoryMonitor_", "OnTrimMemory", levelText);
      }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      // Unused currently
    }

    @Override
    public void onLowMemory() {
      // Only logged; nothing is sent to Unity from this callback.
      Log.i(logTag, "onLowMemory");
    }
  }
}
