/*
 * Tests Lock, the serial client, on sockets from StandInLock.serial whose input already holds the
 * lock's reply frames; each command consumes the next frame, and written() shows what Lock sent.
 * The cases cover good replies, error statuses, a bad checksum, a link that stays open but silent,
 * and one that closes mid-reply.
 */
package com.ralnera.lockmanager;

import static com.ralnera.lockmanager.DeviceTest.frame;
import static com.ralnera.lockmanager.DeviceTest.hex;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import device.StandInLock;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The classic Bluetooth jobs: Lock over the lock's serial socket, as a caller hands it in. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private LockManager activity;
    private StandInLock door;

    @Before
    public void setUp() {
        activity = LockManagerTest.launch();
        door = new StandInLock("11:22:33:44:55:66", "Door1", null);
    }

    private static String written(BluetoothSocket socket) throws IOException {
        // Draining the sink means each call shows only the bytes written since the previous one.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        return hex(sink.readNBytes(sink.available()));
    }

    @Test
    public void getEventReadsTheRecordsUpToTheEndMarker() throws IOException {
        // One record, 18 0C 11 0A 00 00 as 2024-12-17 10:00:00, an eight-byte card number shown in
        // groups of four digits and event type 2, then the 80 end marker.
        BluetoothSocket socket = door.serial(frame(0, 0, "180C110A0000" + "00000000A1B2C3D4" + "02"), frame(0, 0, "80"));
        // getEvent talks through the static LockManager.lock.
        LockManager.lock = new Lock(socket);
        assertEquals("[{\"id\":0,\"card_number\":\"0000 0000 A1B2 C3D4\",\"date_time\":\"2024-12-17 10:00:00\","
                + "\"user_type\":0,\"event_type\":2}]", activity.getEvent(5).toString());
        // The request carries the count, 5, as the two data bytes 00 05 under command BE.
        assertEquals(hex(frame(0, 0xBE, "0005")), written(socket));
        // Without the end marker, and with the link closed, getEvent still gives the record it
        // read.
        LockManager.lock = new Lock(endingAfter(frame(0, 0, "180C110A0000" + "00000000A1B2C3D4" + "02")));
        assertEquals(1, activity.getEvent(5).length());
    }

    /** A serial link that ends after these bytes, as when the lock goes out of range. */
    private BluetoothSocket endingAfter(byte[] bytes) throws IOException {
        BluetoothSocket socket = door.serial(bytes);
        // Closing the feeder ends the input stream once these bytes are read.
        shadowOf(socket).getInputStreamFeeder().close();
        return socket;
    }

    /** What the call gives, or a failure if it hangs. */
    private static int unlessItHangs(Callable<Integer> call) throws Exception {
        // get throws a TimeoutException if the call has not returned within ten seconds.
        return Executors.newSingleThreadExecutor().submit(call).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void aLinkThatEndsMidReplyGivesReceiveErrors() throws Exception {
        // Bytes with no STX, an STX alone, and a header announcing two bytes that never come.
        byte[] noStx = {0, 1};
        byte[] stxOnly = {(byte) 0xAA};
        byte[] headerOnly = {(byte) 0xAA, 0, 2};
        // The cases without an STX run under unlessItHangs, so a call that never returns fails the
        // test rather than stopping the run.
        assertEquals(Lock.ERR_RECEIVE, unlessItHangs(new Lock(endingAfter(noStx))::OpenLock));
        assertEquals(Lock.ERR_RECEIVE, new Lock(endingAfter(stxOnly)).OpenLock());
        assertEquals(Lock.ERR_RECEIVE, new Lock(endingAfter(headerOnly)).OpenLock());
        assertEquals(Lock.ERR_RECEIVE, unlessItHangs(() -> new Lock(endingAfter(noStx)).GetCardCSN(new byte[8])));
        assertEquals(Lock.ERR_RECEIVE, new Lock(endingAfter(stxOnly)).GetCardCSN(new byte[8]));
        assertEquals(Lock.ERR_RECEIVE, new Lock(endingAfter(headerOnly)).GetCardCSN(new byte[8]));
        assertEquals(Lock.ERR_RECEIVE, new Lock(endingAfter(headerOnly)).GetRecordRecv(new byte[15]));
    }

    @Test
    public void lockCommandsAndTheirErrors() throws IOException {
        byte[] badChecksum = frame(0, 0, "");
        // frame(0, 0, "") is AA 00 01 00 01 BB; byte 4 is its BCC.
        badChecksum[4] ^= 1;
        // Four replies, taken in order by the commands that follow; Reboot finds none left.
        BluetoothSocket socket = door.serial(frame(0, 0, ""), frame(0, 0, "0205"), frame(0, 1, "07"), badChecksum);
        Lock lock = new Lock(socket);
        assertEquals(Lock.CMD_OK, lock.SetTime((byte) 24, (byte) 12, (byte) 17, (byte) 10, (byte) 0, (byte) 0, (byte) 2));
        // Each time argument is one data byte: 24, 12, 17, 10, 0, 0, 2 become 18 0C 11 0A 00 00
        // 02.
        assertEquals(hex(frame(0, 0x0E, "180C110A000002")), written(socket));
        byte[] mode = new byte[1];
        byte[] openTime = new byte[1];
        assertEquals(Lock.CMD_OK, lock.GetDoorConfig(mode, openTime));
        assertEquals(2, mode[0]);
        assertEquals(5, openTime[0]);
        byte[] serialNumber = new byte[4];
        // Status 1 gives ERR_CMD, yet the data byte 07 is still copied out.
        assertEquals(Lock.ERR_CMD, lock.GetDevSN(serialNumber));
        assertEquals(7, serialNumber[0]);
        assertEquals(Lock.ERR_FORMAT, lock.OpenLock());
        // This link is open but silent, which gives ERR_TIMEOUT, while a closed one gives
        // ERR_RECEIVE.
        assertEquals(Lock.ERR_TIMEOUT, lock.Reboot());
    }
}
