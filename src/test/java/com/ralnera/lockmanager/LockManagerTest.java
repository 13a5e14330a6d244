/*
 * Checks LockManager as an activity: start-up, the status bar height, opening a file, commands
 * with no lock connected and the hex helpers. launch(), which DeviceTest and LockTest use too,
 * resets static state an earlier test may have left, then starts the activity.
 */
package com.ralnera.lockmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import java.io.File;
import java.util.List;

import org.CrossApp.lib.CrossAppGLSurfaceView;
import org.CrossApp.lib.ShadowLockManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    /** Launches LockManager as Android does on a phone with BLE, with no lock connected. */
    static LockManager launch() {
        // mDevice is static, so a lock connected in an earlier test would otherwise carry over.
        ReflectionHelpers.setStaticField(LockManager.class, "mDevice", null);
        ShadowLockManager.calls.clear();
        // The package manager reports BLE support, as on a phone that has it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // setupActivity runs create, start and resume; the stub CrossAppActivity sets
        // onCreateView's view as the content.
        return Robolectric.setupActivity(LockManager.class);
    }

    private LockManager activity;

    @Before
    public void setUp() {
        activity = launch();
    }

    @Test
    public void startEnablesBluetoothAndShowsTheEngineView() {
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(shadowOf(activity).getContentView() instanceof CrossAppGLSurfaceView);
    }

    @Test
    public void statusBarHeightIsTheFrameworks() {
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(resources.getDimensionPixelSize(id), LockManager.getStatusBarHeightCustom());
        assertTrue(LockManager.getStatusBarHeightCustom() > 0);
    }

    @Test
    public void openFileViewsTheCsvInANewTask() {
        LockManager.openFile("/sdcard/records.csv");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/records.csv")), intent.getData());
        assertEquals("text/csv", intent.getType());
        // Only the new-task flag is required; other flags may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void commandsWithNothingConnectedAnswerMinusOne() {
        // With no lock, disconnect and close send the engine nothing, while the other four answer
        // -1 with an empty message, in call order.
        LockManager.sendBthCommand("disconnect", "x", "");
        LockManager.sendBthCommand("close", "y", "");
        LockManager.sendBthCommand("getPwd", "a", "");
        LockManager.sendBthCommand("changeName", "b", "Door");
        LockManager.sendBthCommand("changeCode", "c", "1234");
        LockManager.sendBthCommand("openLock", "d", "AA00012E2FBB");
        assertEquals(List.of("sendBleCommandCb getPwd a -1 ", "sendBleCommandCb changeName b -1 ",
                "sendBleCommandCb changeCode c -1 ", "sendBleCommandCb openLock d -1 "), ShadowLockManager.calls);
    }

    @Test
    public void hexHelpers() {
        // An odd trailing digit is dropped, so ABC gives the single byte AB.
        assertArrayEquals(new byte[] {(byte) 0xAB}, LockManager.HexString2Hex("ABC"));
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x0F}, LockManager.HexString2Hex("a50f"));
        // getCommand gives the same bytes as HexString2Hex, whatever the case.
        assertArrayEquals(LockManager.HexString2Hex("AA0001"), LockManager.getCommand("aa0001"));
        // Empty and null input give null, not an empty array.
        assertNull(LockManager.HexString2Hex(""));
        assertNull(LockManager.HexString2Hex(null));
        // HexString2Int reads each pair of digits as decimal: 1234 gives 12 and 34.
        assertArrayEquals(new byte[] {12, 34}, LockManager.HexString2Int("1234"));
        assertNull(LockManager.HexString2Int(""));
        assertEquals("a50f", LockManager.BytesToHexString(new byte[] {(byte) 0xA5, 0x0F}));
        // An empty array gives null rather than an empty string.
        assertNull(LockManager.BytesToHexString(new byte[0]));
    }
}
