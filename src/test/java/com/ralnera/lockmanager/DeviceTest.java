/*
 * Drives LockManager.sendBthCommand against a StandInLock on Robolectric's Bluetooth shadows and
 * checks the lines the app sent to the engine, which the shadows record in one shared list. Each
 * test starts from LockManagerTest.launch, which clears that list and any connected device. Most
 * tests then call connect(), which leaves the lock connected and the list empty. The lock posts
 * its connection and each notification to the main looper, so idle() must run before results can
 * be read. ask() queues the lock's reply frames, sends a request built by frame() and returns the
 * recorded lines.
 */
package com.ralnera.lockmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import device.StandInLock;

import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.CrossApp.lib.ShadowLockManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Bluetooth LE jobs, through LockManager.sendBthCommand as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static final String MAC = "11:22:33:44:55:66";
    private static final String DOOR1 = "{\"type\":7936,\"name\":\"Door1\",\"mac\":\"" + MAC + "\"}";
    /**
     * The static list the shadows fill; it outlives each call, so launch() and ask() clear it
     * before the lines they check.
     */
    private final List<String> calls = ShadowLockManager.calls;
    private StandInLock lock;

    /** A frame as the lock sends it: STX, packet number, length, command or status, data, BCC, ETX. */
    static byte[] frame(int packet, int command, String data) {
        byte[] body = HexFormat.of().parseHex(data);
        // Six bytes frame the data: STX, packet number, length, command, BCC and ETX.
        byte[] frame = new byte[body.length + 6];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) packet;
        // The length counts the command byte as well as the data, so empty data gives 1.
        frame[2] = (byte) (body.length + 1);
        frame[3] = (byte) command;
        System.arraycopy(body, 0, frame, 4, body.length);
        // BCC is the XOR of every byte from the packet number to the last data byte, leaving out
        // STX, built up in its own slot, which starts at zero; for frame(0, 0x6E, "") the bytes AA
        // 00 01 6E give BCC 00^01^6E = 6F, then BB.
        for (int i = 1; i < body.length + 4; i++) {
            frame[body.length + 4] ^= frame[i];
        }
        frame[body.length + 5] = (byte) 0xBB;
        return frame;
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    @Before
    public void setUp() {
        LockManagerTest.launch();
        lock = new StandInLock(MAC, "Door1", "123456");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        LockManager.sendBthCommand("connect", "c", "{\"address\":\"" + MAC + "\"}");
        // Idling lets the posted connection come up; clearing afterwards leaves a test only what
        // follows the connectStateCb line.
        idle();
        calls.clear();
    }

    /** Sends the command's frame, the lock answering each write with the next reply; gives what the engine heard. */
    private String ask(String command, int code, byte[]... replies) {
        calls.clear();
        // The lock notifies one queued frame after each write the app makes to ff01, so a
        // multi-frame answer arrives only as far as the app keeps writing.
        lock.reply(replies);
        // The request is a frame with packet 0, the given command code and no data, sent with tag
        // t.
        LockManager.sendBthCommand(command, "t", hex(frame(0, code, "")));
        idle();
        // An empty string means the app sent the engine nothing.
        return String.join("\n", calls);
    }

    @Test
    public void searchListsEachNewLockOnce() {
        StandInLock other = new StandInLock("11:22:33:44:55:77", "Door2", null);
        // A device of the phone major class; the expected calls never name it.
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:88");
        shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.PHONE));
        LockManager.sendBthCommand("search", "s", "{\"isOn\":true}");
        lock.advertise();
        lock.advertise();
        // The phone is no StandInLock, so its advertisement goes straight to the scan callback
        // that search registered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(phone, -60, new byte[0]);
        other.advertise();
        // Two lines only: each new lock sends the whole list so far, while Door1's second
        // advertisement and the phone send nothing.
        assertEquals(List.of("sendBleCommandCb search s 0 [" + DOOR1 + "]", "sendBleCommandCb search s 0 [" + DOOR1
                + ",{\"type\":7936,\"name\":\"Door2\",\"mac\":\"11:22:33:44:55:77\"}]"), calls);
        LockManager.sendBthCommand("search", "s", "{\"isOn\":false}");
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectReportsTheStateAndSwitchesNotificationsOn() {
        LockManager.sendBthCommand("connect", "c", "{\"address\":\"" + MAC + "\"}");
        idle();
        // Status 0 and newState 2, the BluetoothProfile value for connected, then the lock's own
        // fields in the same object.
        assertEquals(List.of("connectStateCb {\"status\":0,\"newState\":2," + DOOR1.substring(1)), calls);
        assertEquals(DOOR1, LockManager.getConnectJson());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, lock.notify
                .getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG)).getValue());
    }

    @Test
    public void disconnectReportsTheNewState() {
        connect();
        LockManager.sendBthCommand("disconnect", "d", "");
        // With the lock disconnected the command answers -1; the empty message leaves a trailing
        // space.
        LockManager.sendBthCommand("getPwd", "p", "");
        assertEquals(List.of("connectStateCb {\"status\":0,\"newState\":0," + DOOR1.substring(1),
                "sendBleCommandCb getPwd p -1 "), calls);
    }

    @Test
    public void closeDropsTheLock() {
        connect();
        // Unlike disconnect, close sends no connectStateCb line.
        LockManager.sendBthCommand("close", "x", "");
        LockManager.sendBthCommand("getPwd", "p", "");
        assertFalse(lock.isConnected());
        assertEquals(List.of("sendBleCommandCb getPwd p -1 "), calls);
    }

    @Test
    public void getPwdGivesTheCodeThatChangeCodeWrote() {
        connect();
        // No idle() follows connect() here: all three answers are in the list without the main
        // looper running.
        LockManager.sendBthCommand("getPwd", "p", "");
        LockManager.sendBthCommand("changeCode", "c", "654321");
        LockManager.sendBthCommand("getPwd", "p", "");
        assertEquals(List.of("sendBleCommandCb getPwd p 0 {\"code\":\"123456\"}", "sendBleCommandCb changeCode c 0 ",
                "sendBleCommandCb getPwd p 0 {\"code\":\"654321\"}"), calls);
        assertArrayEquals(new byte[] {2}, lock.codeEnable.getValue());
        assertArrayEquals(new byte[] {1}, lock.reset.getValue());
    }

    @Test
    public void changeNameWritesTheName() {
        connect();
        LockManager.sendBthCommand("changeName", "n", "Door9");
        assertEquals(List.of("sendBleCommandCb changeName n 0 "), calls);
        assertEquals("Door9", lock.name.getStringValue(0));
    }

    @Test
    public void getConfigGivesTheLocksSettings() {
        connect();
        // The twelve data bytes map in order: 01 mode, 05 open_door_time, 1E is 30, 01 alarm on,
        // 02 readers, 00 timing off, 08 00 is 08:00, 12 1E is 18:30, then 00 and 01.
        assertEquals("sendBleCommandCb getConfig t 0 {\"mode\":1,\"open_door_time\":5,\"open_door_long\":30,"
                + "\"alarm_switch\":true,\"readerNum\":2,\"timing_open_switch\":false,\"start_time\":\"08:00\","
                + "\"end_time\":\"18:30\",\"anti_switch\":0,\"apk_switch\":1}",
                ask("getConfig", 0x6E, frame(0, 0x6E, "01051E0102000800121E0001")));
        // The last write to ff01 is the request ask() sent, AA 00 01 6E 6F BB.
        assertArrayEquals(frame(0, 0x6E, ""), lock.write.getValue());
    }

    @Test
    public void syncsBuildTheirListsOverPacketsAndEndOnTheClosingFrame() {
        connect();
        // A status 0 frame with data 80 closes each sync and adds no entry.
        byte[] end = frame(0, 0, "80");
        // A 20-byte name field, passed back to the engine as hex.
        String name = "416C696365" + "00".repeat(15);
        // Seven days of eight bytes; 08 00 0C 00 0D 00 12 00 gives 08:00-12:00 and 13:00-18:00.
        String week = "08000C000D001200".repeat(7);
        String times = ",{\"first_time\":\"08:00-12:00\",\"second_time\":\"13:00-18:00\"}".repeat(7).substring(1);
        // The 77-byte record, id 01, name and week, is cut into 14-byte packets 0 to 5, the last
        // carrying 7; the expected line holds one entry built from all six.
        assertEquals("sendBleCommandCb synTimeZone t 0 [{\"id\":1,\"name\":\"" + name + "\",\"week\":[" + times + "]}]",
                ask("synTimeZone", 0xFA, frame(0, 0xFA, "01" + name.substring(0, 26)),
                        frame(1, 0xFA, name.substring(26) + week.substring(0, 14)), frame(2, 0xFA, week.substring(14, 42)),
                        frame(3, 0xFA, week.substring(42, 70)), frame(4, 0xFA, week.substring(70, 98)),
                        frame(5, 0xFA, week.substring(98)), end));
        // Group 02, its name, then reader 01 and time zone 04, over two packets.
        assertEquals("sendBleCommandCb synGroup t 0 [{\"group_id\":2,\"group_name\":\"" + name
                + "\",\"reader_id\":1,\"timeZone_id\":4}]",
                ask("synGroup", 0xFC, frame(0, 0xFC, "02" + name.substring(0, 26)),
                        frame(1, 0xFC, name.substring(26) + "0104"), end));
        String cardName = name + "00".repeat(10);
        // Card id 0001, a 30-byte name, an eight-byte number read as unsigned (F1B2C3D4A1B2C3D4 is
        // 17416198027008459732), 18 01 01 as 2024.01.01, 19 0C 1F as 2025.12.31 and group 03.
        assertEquals("sendBleCommandCb synCardUser t 0 [{\"id\":1,\"name\":\"" + cardName + "\",\"cardNum\":17416198027008459732,"
                + "\"start_time\":\"2024.01.01\",\"end_time\":\"2025.12.31\",\"group_id\":3}]",
                ask("synCardUser", 0xF3, frame(0, 0xF3, "0001" + cardName.substring(0, 24)),
                        frame(1, 0xF3, cardName.substring(24, 52)),
                        frame(2, 0xF3, cardName.substring(52) + "F1B2C3D4A1B2C3D41801"), frame(3, 0xF3, "01190C1F03"), end));
    }

    @Test
    public void getRecordListsTheRecords() {
        connect();
        // 18 0C 11 09 1E 00 gives 2024-12-17 09:30:00; 00 05 is user 5 and 01 the event type.
        assertEquals("sendBleCommandCb getRecord t 0 [{\"date_time\":\"2024-12-17 09:30:00\",\"user_id\":5,\"event_type\":1}]",
                ask("getRecord", 0xBE, frame(0, 0, "180C11091E00000501"), frame(0, 0, "80")));
    }

    @Test
    public void getCardNumGivesTheWholeCardNumber() {
        connect();
        // Four bytes read unsigned: A1B2C3D4 is 2712847316, past Integer.MAX_VALUE.
        assertTrue(ask("getCardNum", 0x7E, frame(0, 0x7E, "A1B2C3D4")).endsWith(" {\"cardNum\":2712847316}"));
        assertTrue(ask("getCardNum", 0x7E, frame(0, 0x7E, "F1B2C3D4A1B2C3D4")).endsWith(" {\"cardNum\":17416198027008459732}"));
    }

    @Test
    public void singleFrameAnswers() {
        connect();
        // getVersions wraps the data in JSON, getTime passes bare hex, and syncController passes
        // the whole notified value, here two bytes that are no frame.
        assertEquals("sendBleCommandCb getVersions t 0 {\"data\":\"010203\"}", ask("getVersions", 0xFE, frame(0, 0, "010203")));
        assertEquals("sendBleCommandCb getTime t 0 180C11", ask("getTime", 0x1E, frame(0, 0, "180C11")));
        assertEquals("sendBleCommandCb syncController t 0 0102", ask("syncController", 0x01, new byte[] {1, 2}));
        assertEquals("sendBleCommandCb updateFirmware t 0 {\"packNum\":1,\"result\":true}",
                ask("updateFirmware", 0xFD, new byte[] {1, 0, 0x55}));
        // mDevice is private, so reflection reaches the Device connect() set up; update sends
        // updateFirmware bytes to ff01 unframed.
        Device device = ReflectionHelpers.getStaticField(LockManager.class, "mDevice");
        device.update("updateFirmware", "t", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, lock.write.getValue());
    }

    @Test
    public void acknowledgementsAndBadAnswers() {
        connect();
        // Status 0 with data 80 answers status 0 and an empty list.
        assertEquals("sendBleCommandCb setTime t 0 []", ask("setTime", 0x0E, frame(0, 0, "80")));
        // The same data under status byte 0E answers -1.
        assertEquals("sendBleCommandCb openLock t -1 ", ask("openLock", 0x2E, frame(0, 0x0E, "80")));
        byte[] badChecksum = frame(0, 0, "80");
        // Byte 5 is the BCC, so the frame fails its check and the engine hears nothing.
        badChecksum[5] ^= 1;
        assertEquals("", ask("openLock", 0x2E, badChecksum));
    }
}
