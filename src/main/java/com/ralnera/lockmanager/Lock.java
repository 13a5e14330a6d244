/*
 * Drives a lock controller over the streams of a BluetoothSocket using a framed request/reply
 * protocol. Each command method packs its arguments, builds a frame with structRdmData
 * (checksummed by getBcc) and hands it to optFunc or optFuncTimeout. Those send the frame, poll
 * for a reply, scan for STX, read the length, check ETX and checksum, then copy the payload or
 * error byte back. All calls share inBuffer and outBuffer, so only one exchange may run at a time.
 * Event records are the exception: GetRecordSend sends the request, and the caller then reads
 * reply frames with GetRecordRecv.
 */
package com.ralnera.lockmanager;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Lock {
    /**
     * Result codes returned by the command methods: zero for success, and a distinct negative
     * value for each stage that can fail (waiting, framing, device status, sending, reading).
     */
    public static final int CMD_OK      =  0;
    public static final int ERR_TIMEOUT = -1;
    public static final int ERR_FORMAT  = -2;
    public static final int ERR_CMD     = -3;
    public static final int ERR_SEND    = -4;
    public static final int ERR_RECEIVE = -5;

    /**
     * Opcodes placed in frame byte 3 of each request.
     */
    private final byte CMD_SET_TIME         = 0x0E;
    private final byte CMD_OPEN_LOCK        = 0x2E;
    private final byte CMD_SET_MODE         = 0x3E;
    private final byte CMD_SET_UNLOCKTIME   = 0x5E;
    private final byte CMD_GET_CONFIG       = 0x6E;
    private final byte CMD_GET_CARDCSN      = 0x7E;
    private final byte CMD_DEL_USER         = (byte)0x8E;
    private final byte CMD_DEL_ALLUSER      = (byte)0x9E;
    private final byte CMD_SET_TIMEZONE     = (byte)0xAE;
    private final byte CMD_GET_RECORD       = (byte)0xBE;
    private final byte CMD_SET_DOORTYPE     = (byte)0xCE;
    private final byte CMD_SET_OPENTOOLONG  = (byte)0xDE;
    private final byte CMD_ADD_USER         = (byte)0xEE;
    private final byte CMD_SET_DEVSN        = (byte)0xEF;
    private final byte CMD_GET_DEVSN        = (byte)0xF0;
    private final byte CMD_SWITCH_ALARM     = (byte)0xF1;
    private final byte CMD_REBOOT           = (byte)0xF2;
    /**
     * Frame delimiters and the device address; ADDR is zero in every request built here.
     */
    private static byte  STX        = (byte)0xAA;
    private static byte  ETX        = (byte)0xBB;
    private static byte  ADDR       = (byte)0x00;
    private BluetoothSocket socket;
    private OutputStream    outputStream;
    private InputStream     inputStream;
    /**
     * Both buffers are reused by every exchange. A request takes inLen + 6 bytes, so a payload
     * above 122 bytes overruns outBuffer in structRdmData. Replies are rejected before copying
     * unless len + 5 fits in inBuffer.
     */
    private byte[]          inBuffer    = new byte[128];
    private byte[]          outBuffer   = new byte[128];
    static final String TAG = Lock.class.getSimpleName();

    /**
     * The two streams are fetched once here and then used for every command and every record read.
     */
    public Lock(BluetoothSocket setSocket) {
        socket = setSocket;
        try {
            outputStream = setSocket.getOutputStream();
            inputStream  = setSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the streams are closed; the socket object itself is not closed here.
     */
    public void close() {
        try {
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Frame layout: STX, ADDR, length (data + 1), command, data, BCC, ETX
    private void structRdmData(byte mCMD,byte[] inData,int inLen,byte[] outData)
    {
        outData[0]    = STX;
        outData[1]    = ADDR;
        // The length byte counts the command byte plus the data, so a request with no data carries
        // 1.
        outData[2]    = (byte)(inLen + 1);
        outData[3]    = mCMD;
        if(inLen > 0)
            System.arraycopy(inData,0,outData,4,inLen);
        // Example for OpenLock with no data: AA 00 01 2E, and the checksum is 00 ^ 01 ^ 2E = 2F.
        // That gives AA 00 01 2E 2F BB, six bytes in all.
        outData[inLen + 4]    = getBcc(outData,inLen + 4);
        outData[inLen + 5]    = ETX;
    }

    // XOR checksum over all bytes after STX
    private byte getBcc(byte[] buffer,int len)
    {
        // len is an exclusive end and the loop starts at index 1, so STX is never folded into the
        // checksum.
        byte bcc = (byte)0x00;
        for(int i = 1;i < len;i++)
            bcc ^= buffer[i];
        return bcc;
    }

    /**
     * Sends one request and reads one reply into the shared buffers. On success the payload goes
     * to outData and the payload length (len - 1) goes to outLen[0]. On a device error the first
     * status-detail byte goes to outData[0] and the method returns ERR_CMD.
     */
    private int optFunc(byte mCMD,byte[] inData,int inLen,byte[] outData,int[] outLen)
    {
        structRdmData(mCMD, inData, inLen, outBuffer);
        try
        {
            outputStream.write(outBuffer, 0, inLen + 6);
            String strTmp = ">>";
            for (int i = 0; i < inLen + 6; i++)
                strTmp += String.format("%02X ", outBuffer[i]);
            Log.i(TAG, strTmp);
        } catch (IOException e) {
            Log.i(TAG, "Send data error:" + e.toString());
            return ERR_SEND;
        }
        // Polls available() up to 20 times with 100 ms sleeps, about two seconds, before giving up
        // with ERR_TIMEOUT.
        int mTimeout = 0;
        int maxTimeout = 20;
        int result = 0;
        try
        {
            while (inputStream.available() == 0 && mTimeout < maxTimeout)
            {
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag instead of aborting. After that, each later
                    // sleep throws at once, so the remaining polls pass without delay.
                    Thread.currentThread().interrupt();
                }
                mTimeout++;
            }
            // Times out only if the counter ran out and still nothing is buffered; data arriving
            // on the last poll is still read.
            if (mTimeout == maxTimeout && inputStream.available() == 0) {
                Log.i(TAG, "Receive data timeout");
                return ERR_TIMEOUT;
            }
            byte byteData = 0;
            byte[] buffer = null;
            // Bytes before STX are discarded so the reader can resync on a frame start. From here
            // on, reads block with no timeout until the bytes arrive.
            do
            {
                byteData = readStream(inputStream,1)[0];
            }
            while (byteData != STX);
            inBuffer[0] = byteData;

            // Reads ADDR and the length byte. ADDR is stored but never checked.
            buffer = readStream(inputStream,2);
            System.arraycopy(buffer,0,inBuffer,1,2);
            // The length is a signed byte, so values of 0x80 and above become negative and fail
            // the len < 1 test. Anything above 123 fails the buffer-size test.
            int len = inBuffer[2];
            if (len < 1 || len + 5 > inBuffer.length)
            {
                Log.i(TAG,"Receive data format error");
                return ERR_FORMAT;
            }

            // The rest of the frame is the status byte, len - 1 data bytes, the checksum and ETX:
            // len + 2 bytes, making len + 5 in total.
            buffer = readStream(inputStream,len + 2);
            System.arraycopy(buffer,0,inBuffer,3,len + 2);

            String strTmp = "<<";
            for(int j = 0; j < len + 5; j++)
                strTmp += String.format("%02X ", inBuffer[j]);
            Log.i(TAG, strTmp);

            // The checksum covers indices 1 through len + 2 and must equal the byte at len + 3.
            if (inBuffer[0] != STX || inBuffer[len + 4] != ETX ||
                    getBcc(inBuffer,len + 3) != inBuffer[len + 3])
            {
                Log.i(TAG,"Receive data format error");
                result = ERR_FORMAT;
            } else if (inBuffer[3] == 0) {
                outLen[0] = inBuffer[2] - 1;
                // The copy is cut to outData's size, so a longer payload is silently truncated
                // while outLen still reports its full length.
                System.arraycopy(inBuffer,4,outData,0,Math.min(outLen[0], outData.length));
            } else {
                outLen[0] = inBuffer[2] - 1;
                // A failed status still returns its first detail byte through outData[0].
                outData[0] = inBuffer[4];
                result = ERR_CMD;
            }
        } catch (IOException e) {
            Log.i(TAG, "Receive data stream error:" + e.toString());
            return ERR_RECEIVE;
        }
        return result;
    }

    /**
     * Same exchange as optFunc, but the caller sets the number of 100 ms polls. If maxTimeout is
     * zero, an empty stream times out at once. If it is negative, the timeout check never matches
     * and the STX read blocks.
     */
    private int optFuncTimeout(byte mCMD,byte[] inData,int inLen,byte[] outData,int[] outLen,int maxTimeout)
    {
        structRdmData(mCMD, inData, inLen, outBuffer);
        try
        {
            outputStream.write(outBuffer, 0, inLen + 6);
            String strTmp = ">>";
            for (int i = 0; i < inLen + 6; i++)
                strTmp += String.format("%02X ", outBuffer[i]);
            Log.i(TAG, strTmp);
        } catch (IOException e) {
            Log.i(TAG, "Send data error:" + e.toString());
            return ERR_SEND;
        }
        int mTimeout = 0;
        int result = 0;
        try
        {
            while (inputStream.available() == 0 && mTimeout < maxTimeout)
            {
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                mTimeout++;
            }
            if (mTimeout == maxTimeout && inputStream.available() == 0) {
                Log.i(TAG, "Receive data timeout");
                return ERR_TIMEOUT;
            }
            byte byteData = 0;
            byte[] buffer = null;
            do
            {
                byteData = readStream(inputStream,1)[0];
            }
            while (byteData != STX);
            inBuffer[0] = byteData;

            buffer = readStream(inputStream,2);
            System.arraycopy(buffer,0,inBuffer,1,2);
            int len = inBuffer[2];
            if (len < 1 || len + 5 > inBuffer.length)
            {
                Log.i(TAG,"Receive data format error");
                return ERR_FORMAT;
            }

            buffer = readStream(inputStream,len + 2);
            System.arraycopy(buffer,0,inBuffer,3,len + 2);

            String strTmp = "<<";
            for(int j = 0; j < len + 5; j++)
                strTmp += String.format("%02X ", inBuffer[j]);
            Log.i(TAG, strTmp);

            if (inBuffer[0] != STX || inBuffer[len + 4] != ETX ||
                    getBcc(inBuffer,len + 3) != inBuffer[len + 3])
            {
                Log.i(TAG,"Receive data format error");
                result = ERR_FORMAT;
            } else if (inBuffer[3] == 0) {
                outLen[0] = inBuffer[2] - 1;
                System.arraycopy(inBuffer,4,outData,0,Math.min(outLen[0], outData.length));
            } else {
                outLen[0] = inBuffer[2] - 1;
                outData[0] = inBuffer[4];
                result = ERR_CMD;
            }
        } catch (IOException e) {
            Log.i(TAG, "Receive data stream error:" + e.toString());
            return ERR_RECEIVE;
        }
        return result;
    }

    public int SetTime(byte year,byte month,byte day,byte hour,byte minute,byte second,byte week)
    {
        // The seven bytes are sent in this order exactly as given; no conversion of the date
        // fields is done here.
        byte[] inData = {year, month, day, hour, minute, second, week};
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_SET_TIME, inData, inData.length, outData, outLen);
    }

    public int OpenLock()
    {
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_OPEN_LOCK, null, 0, outData, outLen);
    }

    public int SetUnLockTime(byte sec)
    {
        byte[] inData = {sec};
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_SET_UNLOCKTIME, inData, inData.length, outData, outLen);
    }

    public int SetDoorMode(byte mode)
    {
        byte[] inData = {mode};
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_SET_MODE, inData, inData.length, outData, outLen);
    }

    public int GetDoorConfig(byte[] mode, byte[] opentime)
    {
        // Expects a two-byte payload: byte 0 is copied to mode[0] and byte 1 to opentime[0], and
        // only on CMD_OK.
        byte[] outData = new byte[2];
        int[] outLen = new int[1];
        int result = optFunc(CMD_GET_CONFIG, null, 0, outData, outLen);
        if (result == CMD_OK)
        {
            mode[0]     = outData[0];
            opentime[0]  = outData[1];
        }
        return result;
    }

    public int GetCardCSN(byte[] csn)
    {
        byte[] outData = new byte[8];
        int[] outLen = new int[1];
        // Waits up to 150 polls, about 15 seconds, instead of the usual two.
        int result = optFuncTimeout(CMD_GET_CARDCSN, null, 0, outData, outLen,150);
        if (result == CMD_OK)
            System.arraycopy(outData, 0, csn, 0, 8);
        return result;
    }

    public int AddDoorUser(byte[] csn, byte[] password, byte[] validity, byte timezone)
    {
        // Payload layout: csn at 0 to 7, password at 8 to 11, validity at 12 to 14 and the
        // timezone byte at 15. Shorter source arrays make arraycopy throw.
        byte[] inData = new byte[16];
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        System.arraycopy(csn, 0, inData, 0, 8);
        System.arraycopy(password, 0, inData, 8, 4);
        System.arraycopy(validity, 0, inData, 12, 3);
        inData[15] = timezone;
        return optFunc(CMD_ADD_USER, inData, inData.length, outData, outLen);
    }

    public int DelDoorUser(byte[] csn)
    {
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        // The whole csn array is sent, so its length sets the frame length.
        return optFunc(CMD_DEL_USER, csn, csn.length, outData, outLen);
    }

    public int DelAllDoorUser()
    {
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_DEL_ALLUSER, null, 0, outData, outLen);
    }

    public int SetTimeZone(byte[] data)
    {
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        // The caller's array is sent unchanged as the payload.
        return optFunc(CMD_SET_TIMEZONE, data, data.length, outData, outLen);
    }

    public int SetDoorType(byte type)
    {
        byte[] inData = {type};
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_SET_DOORTYPE, inData, inData.length, outData, outLen);
    }

    public int SetOpenTooLong(byte sec)
    {
        byte[] inData = {sec};
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_SET_OPENTOOLONG, inData, inData.length, outData, outLen);
    }

    public int GetRecordSend(int len)
    {
        // The count is sent big-endian in two bytes; for example 300 becomes 01 2C. Values above
        // 65535 lose their upper bits.
        byte[] inData = {(byte)((len >> 8) & 0xFF), (byte)(len & 0xFF)};
        // Only sends the request; no reply is read here. Replies are collected with GetRecordRecv.
        structRdmData(CMD_GET_RECORD, inData, inData.length, outBuffer);
        try
        {
            outputStream.write(outBuffer, 0, inData.length + 6);
            String strTmp = ">>";
            for (int i = 0; i < inData.length + 6; i++)
                strTmp += String.format("%02X ", outBuffer[i]);
            Log.i(TAG, strTmp);
        } catch (IOException e) {
            Log.i(TAG, "Send data error:" + e.toString());
            return ERR_SEND;
        }
        return CMD_OK;
    }

    /**
     * Reads one reply frame after GetRecordSend. There is no polling and no STX scan, so the first
     * three bytes read are taken as STX, ADDR and length, and reads block until data arrives. A
     * wrong first byte surfaces only later, as ERR_FORMAT.
     */
    public int GetRecordRecv(byte[] event)
    {
        int[] outLen = new int[1];
        int result;
        byte[] buffer = null;
        try {
            buffer = readStream(inputStream,3);
        } catch (IOException e) {
            Log.i(TAG, "Receive data stream error:" + e.toString());
            return ERR_RECEIVE;
        }
        System.arraycopy(buffer,0,inBuffer,0,3);
        int len = buffer[2];
        // This applies the same length limits as optFunc, so a corrupt length cannot overrun
        // inBuffer.
        if (len < 1 || len + 5 > inBuffer.length)
        {
            Log.i(TAG, "Receive data format error");
            return ERR_FORMAT;
        }

        try {
            buffer = readStream(inputStream,len + 2);
        } catch (IOException e) {
            Log.i(TAG, "Receive data stream error:" + e.toString());
            return ERR_RECEIVE;
        }
        System.arraycopy(buffer,0,inBuffer,3,len + 2);

        String strTmp = "<<";
        for(int j = 0; j < len + 5; j++)
            strTmp += String.format("%02X ", inBuffer[j]);
        Log.i(TAG, strTmp);

        if (inBuffer[0] != STX || inBuffer[len + 4] != ETX ||	getBcc(inBuffer, len + 3) != inBuffer[len + 3])
        {
            Log.i(TAG, "Receive data format error");
            result = ERR_FORMAT;
        } else if (inBuffer[3] == 0) {
            outLen[0] = inBuffer[2] - 1;
            // The record is cut to event's size; on a device error only the first detail byte
            // reaches event[0].
            System.arraycopy(inBuffer, 4, event, 0, Math.min(outLen[0], event.length));
            result = CMD_OK;
        } else {
            outLen[0] = inBuffer[2] - 1;
            event[0] = inBuffer[4];
            result = ERR_CMD;
        }
        return result;
    }

    public int SetDevSN(byte[] sn)
    {
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_SET_DEVSN, sn, sn.length, outData, outLen);
    }

    public int GetDevSN(byte[] sn)
    {
        int[] outLen = new int[1];
        // The reply payload is written straight into sn and cut to its length.
        return optFunc(CMD_GET_DEVSN, null, 0, sn, outLen);
    }

    public int SwitchAlarm(byte which)
    {
        byte[] inData = {which};
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        // The single selector byte is sent unchanged as the payload.
        return optFunc(CMD_SWITCH_ALARM, inData, inData.length, outData, outLen);
    }

    public int Reboot()
    {
        byte[] outData = new byte[1];
        int[] outLen = new int[1];
        return optFunc(CMD_REBOOT, null, 0, outData, outLen);
    }

    /**
     * Blocks until exactly count bytes have been read, whatever size each read returns. Throws
     * EOFException if the stream ends first.
     */
    public static byte[] readStream(InputStream inStream,int count) throws IOException {
        // With a count of zero the loop never runs and an empty array is returned.
        byte[] buff = new byte[count];
        int startPos = 0;
        while (startPos < count)
        {
            int readLen = inStream.read(buff, startPos, count - startPos);
            // A negative result from read marks end of stream; a zero result just repeats the
            // loop.
            if (readLen < 0)
                throw new EOFException();
            startPos += readLen;
        }
        return buff;
    }
}
