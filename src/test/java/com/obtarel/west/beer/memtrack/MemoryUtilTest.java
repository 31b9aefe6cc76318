/*
 * Checks MemoryUtil's two paths: trim-memory callbacks forwarded to Unity as messages to the
 * _MemoryMonitor_ object, and the process's total PSS read through ActivityManager. setUp resets
 * the SDK and creates the game activity, so UnityPlayer.currentActivity has an application to send
 * the callbacks through.
 */
package com.obtarel.west.beer.memtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Debug;
import android.os.Process;

import com.obtarel.west.lcd.sdk.SdkTestSupport;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class MemoryUtilTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        SdkTestSupport.gameActivity(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void lowAndCriticalTrimLevelsReachTheMemoryMonitor() {
        // Registers the callback; MODERATE sends nothing, while RUNNING_LOW and RUNNING_CRITICAL
        // arrive as their level numbers 10 and 15, in that order.
        MemoryUtil.setReceiveMemoryWarning();

        UnityPlayer.currentActivity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertTrue(SdkTestSupport.messages("_MemoryMonitor_", "OnTrimMemory").isEmpty());

        UnityPlayer.currentActivity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        UnityPlayer.currentActivity.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(Arrays.asList("10", "15"), SdkTestSupport.messages("_MemoryMonitor_", "OnTrimMemory"));
    }

    @Test
    @Config(shadows = ProcessMemory.class)
    public void totalPssIsTheProcessFigure() {
        // 3579 is dalvikPss 1234 plus nativePss 2345 from the shadow below, the other PSS fields
        // being zero.
        assertEquals(3579, MemoryUtil.getTotalPss());
    }

    /** The device's figures for this process: Robolectric's ActivityManager has none. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 1234;
            info.nativePss = 2345;
            // Answers only for this process's pid, so MemoryUtil must ask with Process.myPid()
            // first; any other pid yields an empty array.
            return pids[0] == Process.myPid() ? new Debug.MemoryInfo[] {info} : new Debug.MemoryInfo[0];
        }
    }
}
