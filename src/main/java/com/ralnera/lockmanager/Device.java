/*
 * Drives one Bluetooth LE lock controller over GATT and turns its reply frames into JSON for
 * LockManager. connect opens the link; the callback then starts service discovery and caches the
 * needed characteristics by UUID. The command methods record the pending command name and tag in
 * static fields and write a frame to the write characteristic. Replies arrive as notifications in
 * onCharacteristicChanged, which validates the frame with checkData, dispatches on the pending
 * command name, decodes fields into JSON and reports through LockManager.sendBleCommandCb.
 * Listings that span several notifications are assembled in shared buffers and acknowledged with
 * getCommand("aabb"), and the closing status frame delivers the collected array.
 */
package com.ralnera.lockmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;
import android.widget.ExpandableListView;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    // js 调用java 异常处理：-1为超时，-2为返回数据格式错误,-3为命令码返回错误,-4.写数据失败，-5.接收数据失败
    public static final int ERR_TIMEOUT = -1;
    public static final int ERR_FORMAT = -2;
    public static final int ERR_CMD = -3;
    public static final int ERR_SEND = -4;
    public static final int ERR_RECEIVE = -5;

    /**
     * Success value in two roles: the status handed to LockManager.sendBleCommandCb, and the
     * result checkData gives for a well-formed reply whose command byte matches.
     */
    public static final int CMD_OK = 0;

    /**
     * Full lowercase UUID strings matched with String.contains against characteristic UUIDs, both
     * in displayGattServices to cache the characteristics and in onCharacteristicWrite to pick the
     * next step of the password sequence.
     */
    private static final String UUID_KEY_CHANGE_CODE = "0000ff05-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_CHANGE_CODE_EN = "0000ff07-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_CHANGE_NAME = "0000ff06-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_DATA_NOTIFICATION = "0000ff02-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_DATA_WRITE = "0000ff01-0000-1000-8000-00805f9b34fb";
    private static final String UUID_KEY_RESET = "0000fff1-0000-1000-8000-00805f9b34fb";

    /**
     * Uses LockManager's simple name, so this class logs under the same tag as LockManager.
     */
    private static final String TAG = LockManager.class.getSimpleName();
    /**
     * Frame delimiters: checkData requires data[0] == STX and data[len + 4] == ETX, where len is
     * the length byte at index 2.
     */
    private static byte STX = (byte) 0xAA;
    private static byte ETX = (byte) 0xBB;
    private static byte ADDR = 0x00;
    /**
     * Static, so it is shared by every Device; connect stores the adapter passed in, and the read,
     * write and notification helpers do nothing while it is null.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;
    private String mBluetoothDeviceAddress;
    private ExpandableListView mGattServicesList;
    private BluetoothGattCharacteristic mCharacteristicNotification = null;
    private BluetoothGattCharacteristic mCharacteristicsWrite = null;
    private BluetoothGattCharacteristic mCharacteristicsChangeName = null;
    private BluetoothGattCharacteristic mCharacteristicsChangeCode = null;
    private BluetoothGattCharacteristic mCharacteristicsChangeCodeEn = null;
    private BluetoothGattCharacteristic mCharacteristicsReset = null;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    /**
     * Set to STATE_CONNECTING by connect, to STATE_CONNECTED or STATE_DISCONNECTED by
     * onConnectionStateChange, and back to STATE_DISCONNECTED by close.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private boolean isAuto = false;
    /**
     * Name of the command awaiting a reply; the GATT callbacks route every reply by it and
     * getCommand() maps it to the command byte expected at index 3. Static, so a second Device
     * issuing a command overwrites the first one's routing.
     */
    private static String mCommand = "";
    private static String mData = "";
    private byte[] mCommandDataCb = new byte[200];
    /**
     * Command bytes the controller echoes at index 3 of a reply; getCommand() selects one from
     * mCommand so checkData can compare.
     */
    private final byte CMD_SET_TIME = 0x0E;
    private final byte CMD_GET_TIME = 0x1E;
    private final byte CMD_OPEN_LOCK = 0x2E;
    private final byte CMD_SET_UNLOCKTIME = 0x5E;
    private final byte CMD_GET_CONFIG = 0x6E;
    private final byte CMD_GET_CARDCSN = 0x7E;
    private final byte CMD_SET_DOORTYPE = (byte) 0xCE;
    private final byte CMD_SET_OPENTOOLONG = (byte) 0xDE;
    private final byte CMD_SWITCH_ALARM = (byte) 0xF1;
    private final byte CMD_SWITCH_ANTI = (byte) 0xF5;
    private final byte CMD_TIMING_OPEN = (byte) 0xF7;
    // 同步用户IC卡 指令
    private final byte CMD_SYN_USER = (byte) 0xF3;
    // 添加用户IC卡 指令
    private final byte CMD_ADD_USER = (byte) 0xEE;
    // 删除用户IC卡 指令
    private final byte CMD_DEL_USER = (byte) 0x8E;
    // 删除所有用户卡指令
    private final byte CMD_DEL_ALL_USER = (byte) 0x9E;
    // 同步组 指令
    private final byte CMD_SYN_GROUP = (byte) 0xFC;
    // 添加/修改组 指令
    private final byte CMD_ADD_GROUP = (byte) 0xF4;
    // 删除组 指令
    private final byte CMD_DEL_GROUP = (byte) 0xFB;
    // 同步时间区 指令
    private final byte CMD_SYN_TIMEZONE = (byte) 0xFA;
    // 添加/修改时间区 指令
    private final byte CMD_SET_TIMEZONE = (byte) 0xAE;
    // 删除时间区 指令
    private final byte CMD_DEL_TIMEZONE = (byte) 0xF9;
    // 获取控制器版本号 指令
    private final byte CMD_GET_VERSIONS = (byte) 0xFE;
    // 获取门禁记录指令
    private final byte CMD_GET_RECORD = (byte) 0xBE;
    // 升级命令指令
    private final byte CMD_UPDATE = (byte) 0xFD;

    public static final double DOUBLE = 837.0;
    /**
     * Assembly buffers for multi-packet listings: synTimeZone fills mTimeZoneId and mTimeZoneName,
     * synGroup fills mGroupName, and synCardUser fills the mCard fields. They keep their bytes
     * between notifications because one record is split across several packets.
     */
    private byte[] mTimeZoneId = new byte[1];
    private byte[] mTimeZoneName = new byte[20];
    private byte[] mGroupName = new byte[20];
    private byte[] mCardId = new byte[2];
    private byte[] mCardName = new byte[30];
    private byte[] mCardNum = new byte[8];
    private byte[] mCardStartTime = new byte[3];
    private byte[] mCardEndTime = new byte[3];
    private byte[] mCardGroupId = new byte[1];
    /**
     * writeCommand replaces both with empty objects. mJsonArray collects finished records across
     * packets and is what the final status reply sends; mJsonObject holds the record being
     * assembled, or getPwd's reply.
     */
    private JSONObject mJsonObject;
    private JSONArray mJsonArray;

    /**
     * Runs on the Bluetooth binder thread, not the caller's thread, and shares the static mCommand
     * and mTag with whichever command method ran last.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Only a change to connected with GATT_SUCCESS counts as connected and starts discovery;
        // any other pair, including a failed connection attempt, marks the device disconnected. In
        // both cases status, new state, device class, name and MAC are sent as JSON to the native
        // connectStateCb.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange=======status:" + status + ",newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mConnectionState = STATE_CONNECTED;
                Log.i(TAG, "Connected to GATT server.");
                // discoverServices only starts the scan; the service list arrives later in
                // onServicesDiscovered.
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

            } else {
                mConnectionState = STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
            }
            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("status", status);
                jsonObj.put("newState", newState);
                // Reads mBluetoothDevice, so setBluetoothDevice must have run before connect;
                // connect itself also reads it first.
                jsonObj.put("type", getBluetoothDevice().getBluetoothClass().getDeviceClass());
                jsonObj.put("name", getBluetoothDevice().getName());
                jsonObj.put("mac", getBluetoothDevice().getAddress());
                connectStateCb(jsonObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Scans only while the write or the notification characteristic is still uncached.
        // onCharacteristicWrite starts a new discovery after each write, and this check keeps
        // those repeats from subscribing to notifications again.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mCharacteristicsWrite == null
                        || mCharacteristicNotification == null) {
                    displayGattServices(gatt.getServices());
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Handles only the reply to getPwd's read. The value is decoded as UTF-8 into the "code"
        // field of the mJsonObject getPwd created and reported with CMD_OK; a read that fails
        // sends nothing back.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicRead status = " + status
                    + ", descriptor =" + characteristic.getUuid().toString());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String codeStr = "";
                try {
                    codeStr = new String(characteristic.getValue(), "UTF-8");
                    mJsonObject.put("code", codeStr);
                    LockManager.sendBleCommandCb(mCommand, mTag, CMD_OK, mJsonObject
                            .toString());

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Completion of the notification descriptor write issued by setCharacteristicNotification;
        // it is only logged.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite-onDescriptorWrite = " + status
                    + ", descriptor =" + descriptor.getUuid().toString());
        }

        // Single entry point for controller replies. The whole notification is first turned into
        // upper-case hex, two digits per byte: bytes AA 01 0F give "AA010F".
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            String strData = "";
            for (int i = 0; i < characteristic.getValue().length; i++) {
                strData = strData
                        + String.format("%02X", characteristic.getValue()[i]);
            }
            Log.e("onCharacteristicChanged", "command=" + mCommand
                    + ", data=" + strData);

            byte[] value = characteristic.getValue();

            // The syncController family skips frame validation and hands the raw hex string to the
            // caller with CMD_OK.
            if (mCommand.equals("syncController") || mCommand.equals("syncController_ready")||mCommand.equals("syncController_data")||mCommand.equals("syncController_finish")) {
                LockManager.sendBleCommandCb(mCommand, mTag, CMD_OK, strData);
            } else if (mCommand.equals("updateFirmware")) {
                byte[] packNum = new byte[2];
                System.arraycopy(value, 0, packNum, 0, 2);
                boolean result;
                if (value[2] == 0x55) {
                    result = true;
                } else {
                    result = false;
                }
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("packNum", byte2int(packNum));
                    jsonObj.put("result", result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LockManager.sendBleCommandCb(mCommand, mTag, CMD_OK, jsonObj.toString());
            } else {
                // Frame layout as checkData reads it: [0] STX, [1] packet number, [2] len, [3]
                // command byte or status, then payload, [len+3] BCC, [len+4] ETX. len covers byte
                // 3 and the payload, so the payload is len - 1 bytes from index 4; with len 5 that
                // is indices 4 to 7, BCC at 8 and ETX at 9.
                if (value != null && checkData(value) == CMD_OK) {
                    int dataLen = value[2] - 1;
                    // Read unsigned so packet numbers of 0x80 and above stay positive.
                    int packNum = byteToInt(value[1]);

                    byte command = getCommand();
                    if (mCommand.equals("getConfig")) {
                        getConfig(value);
                    } else if (mCommand.equals("synTimeZone")) {
                        // A frame whose byte 3 is 0x00 or 0x01 and whose byte 4 is 0x80, 0x81 or
                        // 0x82 ends the listing and sends the collected mJsonArray. The state is 0
                        // only for 00 80 and -1 otherwise. Any other frame is a data packet,
                        // decoded only when byte 3 equals the expected command byte.
                        if ((value[3] == 0x00 || value[3] == 0x01)
                                && (value[4] == (byte) 0x80 || value[4] == (byte) 0x81 || value[4] == (byte) 0x82)) {
                            int stateCode = -1;
                            if (byteToInt(value[3]) == 0 && value[4] == (byte) 0x80) {
                                stateCode = 0;
                            }
                            LockManager.sendBleCommandCb(mCommand, mTag, stateCode,
                                    mJsonArray.toString());
                        } else {
                            if (value[3] == command) {
                                byte[] timeZone = new byte[dataLen];
                                System.arraycopy(value, 4, timeZone, 0,
                                        dataLen);
                                // Only the payload is passed, so synTimeZone indexes from 0.
                                synTimeZone(timeZone, packNum);
                            }
                        }
                    } else if (mCommand.equals("synGroup")) {
                        if ((value[3] == 0x00 || value[3] == 0x01)
                                && (value[4] == (byte) 0x80 || value[4] == (byte) 0x81 || value[4] == (byte) 0x82)) {
                            int stateCode = -1;
                            if (byteToInt(value[3]) == 0 && value[4] == (byte) 0x80) {
                                stateCode = 0;
                            }
                            LockManager.sendBleCommandCb(mCommand, mTag, stateCode,
                                    mJsonArray.toString());
                        } else {
                            if (value[3] == command) {
                                // Unlike the time-zone and card branches, the whole frame is
                                // passed, so synGroup reads its fields from index 4 onward.
                                synGroup(value, packNum);
                            }
                        }
                    } else if (mCommand.equals("synCardUser")) {
                        if ((value[3] == 0x00 || value[3] == 0x01)
                                && (value[4] == (byte) 0x80 || value[4] == (byte) 0x81 || value[4] == (byte) 0x82)) {
                            int stateCode = -1;
                            if (byteToInt(value[3]) == 0 && value[4] == (byte) 0x80) {
                                stateCode = 0;
                            }
                            LockManager.sendBleCommandCb(mCommand, mTag, stateCode,
                                    mJsonArray.toString());
                        } else {
                            if (value[3] == command) {
                                byte[] cardUser = new byte[dataLen];
                                System.arraycopy(value, 4, cardUser, 0,
                                        dataLen);
                                synCardUser(cardUser, packNum);
                            }
                        }
                    } else if (mCommand.equals("getRecord")) {
                        // Record listings end on byte 4 being 0x80, 0x81 or 0x82 with no further
                        // check of byte 4: state is 0 whenever byte 3 is 0. Other frames with byte
                        // 3 at 0x00 or 0x01 carry one record payload for getEvent.
                        if (value[3] == 0x00 || value[3] == 0x01) {
                            if ((value[4] == (byte) 0x80 || value[4] == (byte) 0x81 || value[4] == (byte) 0x82)) {
                                int stateCode = -1;
                                if (byteToInt(value[3]) == 0) {
                                    stateCode = 0;
                                }
                                LockManager.sendBleCommandCb(mCommand, mTag, stateCode,
                                        mJsonArray.toString());
                            } else {
                                byte[] record = new byte[dataLen];
                                System.arraycopy(value, 4, record, 0,
                                        dataLen);
                                getEvent(record);
                            }
                        }
                    } else if (mCommand.equals("getVersions")) {
                        // The version is the payload as hex with no separators, for example
                        // payload 01 02 gives "0102". It is reported with state 0 when byte 3 is 0
                        // and -1 when it is 1.
                        if (value[3] == 0x00 || value[3] == 0x01) {
                            int stateCode = -1;
                            if (byteToInt(value[3]) == 0) {
                                stateCode = 0;
                            }
                            byte[] dataValue = new byte[dataLen];
                            System.arraycopy(value, 4, dataValue, 0,
                                    dataLen);
                            String versionNum = "";
                            for (int i = 0; i < dataValue.length; i++) {
                                versionNum += String.format("%02X",
                                        dataValue[i]);
                            }
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("data", versionNum);
                                LockManager.sendBleCommandCb(mCommand, mTag,
                                        stateCode, jsonObject.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (mCommand.equals("getCardNum")) {
                        getCardNum(value);
                    } else if (mCommand.equals("getTime")) {
                        // Hex runs from index 4 up to but excluding the last two bytes of the
                        // notification, which are BCC and ETX when the notification holds exactly
                        // one frame.
                        if (value[3] == 0x00 || value[3] == 0x01) {
                            int stateCode = -1;
                            if (byteToInt(value[3]) == 0) {
                                stateCode = 0;
                            }
                            String result = "";
                            for (int i = 4; i < value.length - 2; i++) {
                                result += String.format("%02X", value[i]);
                            }
                            LockManager.sendBleCommandCb(mCommand, mTag, stateCode,
                                    result);
                        }
                    } else {
                        // Single-reply commands: the status pair in bytes 3 and 4 decides the
                        // state, and mJsonArray, which writeCommand emptied, goes back as the
                        // data.
                        if ((value[3] == 0x00 || value[3] == 0x01)
                                && (value[4] == (byte) 0x80 || value[4] == (byte) 0x81 || value[4] == (byte) 0x82)) {
                            int stateCode = -1;
                            if (byteToInt(value[3]) == 0 && value[4] == (byte) 0x80) {
                                stateCode = 0;
                            }
                            LockManager.sendBleCommandCb(mCommand, mTag, stateCode,
                                    mJsonArray.toString());
                        }
                    }
                } else {
                    // checkData has already answered a wrong command code; calling it again would answer twice.
                    Log.e(TAG, "ERROR: the answer failed checkData");
                }
            }
        }

        // Receives the result of getRssiVal's request; the value is only logged.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.e(TAG, "rssi = " + rssi);
        }

        // Each write completion starts a new service discovery and then branches on the
        // characteristic written. The password change runs as a chain: the new code written to
        // ff05 completes here, 0x02 is written to ff07, and that completion writes 0x01 to fff1.
        // Only the name and code steps, or a pending "updateSuccess", report back, each with the
        // raw GATT status.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

            Log.i(TAG, "--------write success----- status:" + status
                    + ", getUuid=" + characteristic.getUuid().toString());
            Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

            // Checked before the ff05 and ff07 branches; the three UUID strings differ, so at most
            // one branch matches a given characteristic.
            if (characteristic.getUuid().toString().contains(UUID_KEY_CHANGE_NAME)) {
                LockManager.sendBleCommandCb(mCommand, mTag, status, "");
            }
            // 改code，输入旧的密码后，改写新密码后会回调这里
            else if (characteristic.getUuid().toString().contains(UUID_KEY_CHANGE_CODE)) {
                // 打开改密码使其生效
                byte[] data = new byte[1];
                data[0] = (byte) 2;
                if (null != mCharacteristicsChangeCodeEn) {
                    mCharacteristicsChangeCodeEn.setValue(data);
                    writeCharacteristic(mCharacteristicsChangeCodeEn);
                }
                // 回调
                LockManager.sendBleCommandCb(mCommand, mTag, status, "");

            }
            // 密码使能命令的回调，这里复位才能让密码使能生效
            else if (characteristic.getUuid().toString().contains(UUID_KEY_CHANGE_CODE_EN)) {
                // 密码开启，复位
                byte[] data = new byte[1];
                data[0] = (byte) 1;
                if (null != mCharacteristicsReset) {
                    mCharacteristicsReset.setValue(data);
                    writeCharacteristic(mCharacteristicsReset);
                }
            } else if (mCommand.equals("updateSuccess")) {
                LockManager.sendBleCommandCb(mCommand, mTag, status, "");
            }

        }
    };

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.mBluetoothGatt = bluetoothGatt;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public BluetoothGattCharacteristic getCharacteristicsWrite() {
        return mCharacteristicsWrite;
    }

    public BluetoothGattCharacteristic getCharacteristicsChangeName() {
        return mCharacteristicsChangeName;

    }

    public BluetoothGattCharacteristic getCharacteristicsChangeCode() {
        return mCharacteristicsChangeCode;
    }

    /**
     * Caller-supplied tag echoed in every sendBleCommandCb call so the caller can match replies;
     * static and overwritten by each new command.
     */
    private static String mTag = "";

    /**
     * Pending state is set before the write because the reply notification can arrive as soon as
     * the frame is sent. The calling thread then sleeps 800 ms for setTimeZone, addCardUser and
     * addGroup, 1000 ms for getConfig, not at all for updateFirmware and 300 ms otherwise. Returns
     * 0 even when nothing is written because discovery has not yet cached the write
     * characteristic; the real outcome only arrives through the callbacks.
     */
    public int writeCommand(String command, String tag, byte[] data) {
        mCommand = command;
        mJsonArray = new JSONArray();
        mJsonObject = new JSONObject();
        mTag = tag;
        if (mCommand.equals("setTimeZone") || mCommand.equals("addCardUser")
                || mCommand.equals("addGroup")) {
            sleep(800);
        } else if (mCommand.equals("getConfig")) {
            sleep(1000);
        } else if(!mCommand.equals("updateFirmware")){
            sleep(300);
        }
        if (null != mCharacteristicsWrite) {
            mCharacteristicsWrite.setValue(data);
            writeCharacteristic(mCharacteristicsWrite);
        }
        return 0;
    }

    /**
     * An interruption is swallowed, so the wait just ends early and the thread's interrupted flag
     * stays cleared.
     */
    private static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
        }
    }

    /**
     * Creates the mJsonObject that onCharacteristicRead fills with "code"; mJsonArray is left as
     * it was.
     */
    public void getPwd(String command, String tag) {
        mCommand = command;
        mJsonObject = new JSONObject();
        mTag = tag;
        if (null != mCharacteristicsChangeCode) {
            readCharacteristic(mCharacteristicsChangeCode);
        }
    }

    /**
     * The name is encoded with the platform default charset via getBytes. The result comes back
     * through onCharacteristicWrite as the raw GATT status, not CMD_OK, so the return value only
     * means the request was attempted.
     */
    public int changeName(String command, String tag, String data) {
        mCommand = command;
        mTag = tag;
        // 修改设备名称
        if (null != mCharacteristicsChangeName) {
            mCharacteristicsChangeName.setValue(data.getBytes());
            writeCharacteristic(mCharacteristicsChangeName);
        }
        return CMD_OK;
    }

    /**
     * Starts the ff05, ff07, fff1 write chain handled in onCharacteristicWrite; the code is also
     * kept in the static mData.
     */
    public int changeCode(String command, String tag, String data) {
        mCommand = command;
        mTag = tag;
        mData = data;
        // 修改密码
        if (null != mCharacteristicsChangeCode) {
            mCharacteristicsChangeCode.setValue(mData.getBytes());
            writeCharacteristic(mCharacteristicsChangeCode);
        }
        return CMD_OK;
    }

    /**
     * Same path as writeCommand but without the wait and without resetting mJsonObject and
     * mJsonArray.
     */
    public int update(String command, String tag, byte[] data) {
        mCommand = command;
        mTag = tag;
        // 升级
        if (null != mCharacteristicsWrite) {
            mCharacteristicsWrite.setValue(data);
            writeCharacteristic(mCharacteristicsWrite);
        }
        return CMD_OK;
    }

    /**
     * Reads the address from mBluetoothDevice before any check, so setBluetoothDevice must come
     * first. connectGatt is called with autoConnect false and a null context, and true only means
     * the request was issued. The connection result arrives in onConnectionStateChange, and
     * mBluetoothGatt is replaced with the new handle.
     */
    public boolean connect(BluetoothAdapter adapter) {
        final String address = mBluetoothDevice.getAddress();
        mBluetoothAdapter = adapter;
        if (mBluetoothAdapter == null || mBluetoothDevice.getAddress() == null) {
            Log.e(TAG,
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter
                .getRemoteDevice(address);
        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect
        // parameter to false.
        Log.e(TAG, "Trying to create a new connection.");
        mBluetoothGatt = device.connectGatt(null, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnection is asynchronous and reported through onConnectionStateChange; the handle stays
     * open until close is called.
     */
    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Nulls the handle, so later read and write helpers just log a warning. The cached
     * characteristics are kept, which lets onServicesDiscovered skip the scan after a reconnect.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mConnectionState = STATE_DISCONNECTED;
        }
    }

    /**
     * Fire-and-forget: the boolean from BluetoothGatt.writeCharacteristic is dropped, and
     * completion is reported in onCharacteristicWrite.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification. False otherwise.
     */
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Enabling only locally routes notifications to the callback. The controller only starts
        // sending once the client configuration descriptor below is written.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            Log.i(TAG, "write descriptor");
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This
     * should be invoked only after {@code BluetoothGatt#discoverServices()}
     * completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * Looks up a single service by UUID; returns null with no GATT handle or when the service is
     * absent.
     */
    public BluetoothGattService getSupportedGattServices(UUID service) {
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getService(service);
    }

    /**
     * Returns whether the RSSI request started; the value itself is only logged in
     * onReadRemoteRssi.
     */
    public boolean getRssiVal() {
        if (mBluetoothGatt == null)
            return false;

        return mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Walks every characteristic of every service. When several match the same UUID, the last one
     * found is the one cached, and the notification subscription is requested as soon as the
     * notification characteristic is seen.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        for (final BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().toString()
                        .contains(UUID_KEY_DATA_NOTIFICATION)) {
                    setCharacteristicNotification(gattCharacteristic, true);
                    mCharacteristicNotification = gattCharacteristic;
                } else if (gattCharacteristic.getUuid().toString()
                        .contains(UUID_KEY_DATA_WRITE)) {
                    mCharacteristicsWrite = gattCharacteristic;
                } else if (gattCharacteristic.getUuid().toString()
                        .contains(UUID_KEY_CHANGE_NAME)) {
                    mCharacteristicsChangeName = gattCharacteristic;
                } else if (gattCharacteristic.getUuid().toString()
                        .contains(UUID_KEY_CHANGE_CODE)) {
                    mCharacteristicsChangeCode = gattCharacteristic;

                } else if (gattCharacteristic.getUuid().toString()
                        .contains(UUID_KEY_CHANGE_CODE_EN)) {
                    mCharacteristicsChangeCodeEn = gattCharacteristic;
                } else if (gattCharacteristic.getUuid().toString()
                        .contains(UUID_KEY_RESET)) {
                    mCharacteristicsReset = gattCharacteristic;

                }
            }
        }
    }

    /**
     * One time-zone entry of two four-byte ranges; synTimeZone formats each range from bytes 0 to
     * 3 as HH:MM-HH:MM.
     */
    public class WeekInfo {
        private byte[] first_time = new byte[4];
        private byte[] second_time = new byte[4];

        public byte[] getFirst_time() {
            return first_time;
        }

        public void setFirst_time(byte[] first_time) {
            this.first_time = first_time;
        }

        public byte[] getSecond_time() {
            return second_time;
        }

        public void setSecond_time(byte[] second_time) {
            this.second_time = second_time;
        }

    }

    private WeekInfo mWeekInfo;
    private ArrayList<WeekInfo> mWeekInfoList;

    /**
     * Checks, in order: at least 5 bytes, a length byte from 1 to what the buffer holds, STX and
     * ETX in place, a matching BCC, and byte 3 equal to the expected command or 0. The length byte
     * is signed, so 0x80 and above are rejected. Example: AA 00 02 2E 00 2C BB has len 2 and BCC
     * 00^02^2E^00 = 2C, so it passes for openLock. On a command mismatch this method itself
     * reports -1 to LockManager before returning ERR_CMD.
     */
    public int checkData(byte[] data) {
        int ret = CMD_OK;
        if (data.length < 5) {
            Log.i(TAG, "Receive data format error");
            return ERR_FORMAT;
        }
        int len = data[2];
        if (len < 1 || len + 5 > data.length) {
            Log.i(TAG, "Receive data format error");
            return ERR_FORMAT;
        }
        String strTmp = "<<";
        for (int i = 0; i < len + 5; i++) {
            strTmp += String.format("%02X ", data[i]);
        }
        Log.i(TAG, strTmp);
        if (data[0] == STX && data[len + 4] == ETX
                && (getBcc(data, len + 3) == data[len + 3])) {
            if (data[3] == getCommand() || data[3] == 0) {
                ret = CMD_OK;
            } else {
                ret = ERR_CMD;
                LockManager.sendBleCommandCb(mCommand, mTag, -1, "");
            }

        } else {
            ret = ERR_FORMAT;
            Log.i(TAG, "Receive data format error");
        }

        return ret;
    }

    /**
     * For a name not listed it returns -3, which as a byte is 0xFD, the same value as CMD_UPDATE.
     */
    private byte getCommand() {
        byte result = -3;
        if (mCommand.equals("synCardUser")) {
            result = CMD_SYN_USER;
        } else if (mCommand.equals("addCardUser")) {
            result = CMD_ADD_USER;
        } else if (mCommand.equals("delCardUser")) {
            result = CMD_DEL_USER;
        } else if (mCommand.equals("delAllCardUser")) {
            result = CMD_DEL_ALL_USER;
        } else if (mCommand.equals("getCardNum")) {
            result = CMD_GET_CARDCSN;
        } else if (mCommand.equals("synGroup")) {
            result = CMD_SYN_GROUP;
        } else if (mCommand.equals("addGroup")) {
            result = CMD_ADD_GROUP;
        } else if (mCommand.equals("delGroup")) {
            result = CMD_DEL_GROUP;
        } else if (mCommand.equals("synTimeZone")) {
            result = CMD_SYN_TIMEZONE;
        } else if (mCommand.equals("addTimeZone")) {
            result = CMD_SET_TIMEZONE;
        } else if (mCommand.equals("delTimeZone")) {
            result = CMD_DEL_TIMEZONE;
        } else if (mCommand.equals("getRecord")) {
            result = CMD_GET_RECORD;
        } else if (mCommand.equals("getConfig")) {
            result = CMD_GET_CONFIG;
        } else if (mCommand.equals("getVersions")) {
            result = CMD_GET_VERSIONS;
        } else if (mCommand.equals("update")) {
            result = CMD_UPDATE;
        } else if (mCommand.equals("setTime")) {
            result = CMD_SET_TIME;
        } else if (mCommand.equals("getTime")) {
            result = CMD_GET_TIME;
        } else if (mCommand.equals("openLock")) {
            result = CMD_OPEN_LOCK;
        } else if (mCommand.equals("setUnlockTime")) {
            result = CMD_SET_UNLOCKTIME;
        } else if (mCommand.equals("setDoorType")) {
            result = CMD_SET_DOORTYPE;
        } else if (mCommand.equals("setOpenTooLong")) {
            result = CMD_SET_OPENTOOLONG;
        } else if (mCommand.equals("switchAlarm")) {
            result = CMD_SWITCH_ALARM;
        } else if (mCommand.equals("timingOpen")) {
            result = CMD_TIMING_OPEN;
        } else if (mCommand.equals("switchAnti")) {
            result = CMD_SWITCH_ANTI;
        }

        return result;
    }

    /**
     * 功能 :获取校验位BCC 参数：字节数组原始数据，校验位所在数组下标
     */
    private byte getBcc(byte[] buffer, int len) {
        int j;
        byte bcc = 0x00;
        for (j = 1; j < len; j++) {
            bcc ^= buffer[j];
        }
        return bcc;
    }

    /**
     * Reads fixed offsets 4 to 15 of the frame; 0xFF in a field leaves that field's default.
     * Numbers go through a hex round trip that yields the unsigned value, for example 0x96 gives
     * "96" and then 150. Bytes 10 and 11 alone decide whether the start and end times are used,
     * and %02d formats the signed bytes, so 08 1E gives "08:30".
     */
    private void getConfig(byte[] characteristicValue) {
        Integer mode;
        mode = Integer.parseInt(String.format("%02X", characteristicValue[4]),
                16);

        Integer open_door_time = 0;
        if (characteristicValue[5] != (byte) 0xFF) {
            open_door_time = Integer.parseInt(
                    String.format("%02X", characteristicValue[5]), 16);
        }

        Integer open_door_long = 0;
        if (characteristicValue[6] != (byte) 0xFF) {
            open_door_long = Integer.parseInt(
                    String.format("%02X", characteristicValue[6]), 16);
        }

        boolean alarm_switch = false;
        if (characteristicValue[7] != (byte) 0xFF) {
            if (characteristicValue[7] == (byte) 0x01) {
                alarm_switch = true;
            } else {
                alarm_switch = false;
            }
        }

        Integer readerNum = 0;
        if (characteristicValue[8] != (byte) 0xFF) {
            readerNum = Integer.parseInt(
                    String.format("%02X", characteristicValue[8]), 16);
        }

        boolean timing_open_switch = false;
        if (characteristicValue[9] != (byte) 0xFF) {
            if (characteristicValue[9] == (byte) 0x01) {
                timing_open_switch = true;
            } else {
                timing_open_switch = false;
            }
        }

        String start_time = "00:00";
        String end_time = "23:59";
        if (characteristicValue[10] != (byte) 0xFF
                && characteristicValue[11] != (byte) 0xFF) {
            start_time = String.format("%02d:%02d", characteristicValue[10],
                    characteristicValue[11]);
            end_time = String.format("%02d:%02d", characteristicValue[12],
                    characteristicValue[13]);
        }

        int anti_switch = 0;
        if (characteristicValue[14] != (byte) 0xFF) {
            anti_switch = Integer.parseInt(
                    String.format("%02X", characteristicValue[14]), 16);
        }

        int apk_switch = 1;
        if (characteristicValue[15] != (byte) 0xFF) {
            apk_switch = Integer.parseInt(
                    String.format("%02X", characteristicValue[15]), 16);
        }
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("mode", mode);
            jsonObj.put("open_door_time", open_door_time);
            jsonObj.put("open_door_long", open_door_long);
            jsonObj.put("alarm_switch", alarm_switch);
            jsonObj.put("readerNum", readerNum);
            jsonObj.put("timing_open_switch", timing_open_switch);
            jsonObj.put("start_time", start_time);
            jsonObj.put("end_time", end_time);
            jsonObj.put("anti_switch", anti_switch);
            jsonObj.put("apk_switch", apk_switch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LockManager.sendBleCommandCb(mCommand, mTag, CMD_OK, jsonObj.toString());
    }

    /**
     * Implemented in native code through JNI; called from the Bluetooth callback thread with the
     * connection JSON.
     */
    public native void connectStateCb(String json);

    /**
     * One card record arrives in four packets: 0 holds a two-byte id and the first name bytes; 1
     * holds name bytes from offset 12; 2 holds the last four name bytes, the eight-byte card
     * number and two start-date bytes; 3 holds the last start byte, three end bytes and the group
     * id. Packet 3 then builds the record and appends it. An acknowledgement is written after
     * every packet, even an unknown packet number.
     */
    private void synCardUser(byte[] characteristicValue, int packNum) {
        try {
            switch (packNum) {
                case 0:
                    mJsonObject = new JSONObject();
                    System.arraycopy(characteristicValue, 0, mCardId, 0, 2);
                    System.arraycopy(characteristicValue, 2, mCardName, 0,
                            characteristicValue.length - 2);
                    break;
                case 1:
                    System.arraycopy(characteristicValue, 0, mCardName, 12,
                            characteristicValue.length);
                    break;
                case 2:
                    System.arraycopy(characteristicValue, 0, mCardName, 26, 4);
                    System.arraycopy(characteristicValue, 4, mCardNum, 0, 8);
                    System.arraycopy(characteristicValue, 12, mCardStartTime, 0,
                            2);
                    break;
                case 3:
                    System.arraycopy(characteristicValue, 0, mCardStartTime, 2,
                            1);
                    System.arraycopy(characteristicValue, 1, mCardEndTime, 0, 3);
                    System.arraycopy(characteristicValue, 4, mCardGroupId, 0, 1);

                    // The id is big-endian: bytes 01 02 give 258. The name is sent as hex, 60
                    // characters for the 30 bytes. The card number is parsed as unsigned through
                    // BigInteger, so a top byte of 0x80 or more stays positive.
                    mJsonObject.put("id", Integer.parseInt(String.format("%02X%02X",
                            mCardId[0], mCardId[1]), 16));
                    String nameStr = "";
                    for (int i = 0; i < mCardName.length; i++) {
                        nameStr += String.format("%02X", mCardName[i]);
                    }
                    mJsonObject.put("name", nameStr);
                    String cardNumStr = "";
                    for (int i = 0; i < mCardNum.length; i++) {
                        cardNumStr += String.format("%02X", mCardNum[i]);
                    }
                    mJsonObject.put("cardNum", new BigInteger(cardNumStr, 16));
                    // Each date byte is read unsigned through getTime, and 2000 is added to the
                    // first.
                    mJsonObject.put("start_time",
                            String.format("%02d.%02d.%02d",
                                    2000 + getTime(mCardStartTime[0]),
                                    getTime(mCardStartTime[1]),
                                    getTime(mCardStartTime[2])));
                    mJsonObject.put("end_time",
                            String.format("%02d.%02d.%02d",
                                    2000 + getTime(mCardEndTime[0]),
                                    getTime(mCardEndTime[1]),
                                    getTime(mCardEndTime[2])));

                    mJsonObject.put("group_id",
                            Integer.parseInt(
                                    String.format("%02X", mCardGroupId[0]), 16));
                    mJsonArray.put(mJsonObject);
                    break;
                default:
                    break;

            }
            if (null != mCharacteristicsWrite
                    && mCommand.equals("synCardUser")) {
                mCharacteristicsWrite.setValue(getCommand("aabb"));
                writeCharacteristic(mCharacteristicsWrite);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the whole frame, so fields start at index 4. Packet 0 holds the group id and the first
     * 13 name bytes; packet 1 holds the last 7 name bytes, then the reader id at 11 and the
     * time-zone id at 12, and appends the record. The ids are put as signed bytes, so 0x80 and
     * above come out negative.
     */
    private void synGroup(byte[] characteristicValue, int packNum) {
        if (packNum == 0) {
            try {
                mJsonObject = new JSONObject();
                mJsonObject.put("group_id", characteristicValue[4]);
                System.arraycopy(characteristicValue, 5, mGroupName, 0, 13);
            } catch (JSONException e) {
                e.printStackTrace();

            }
        } else if (packNum == 1) {
            try {

                System.arraycopy(characteristicValue, 4, mGroupName, 13, 7);
                String nameStr = "";
                for (int i = 0; i < mGroupName.length; i++) {
                    nameStr += String.format("%02X", mGroupName[i]);
                }
                mJsonObject.put("group_name", nameStr);

                mJsonObject.put("reader_id", characteristicValue[11]);

                mJsonObject.put("timeZone_id", characteristicValue[12]);
                mJsonArray.put(mJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The acknowledgement asks the controller for the next packet and is written after every
        // call, whatever the packet number.
        if (null != mCharacteristicsWrite && mCommand.equals("synGroup")) {
            mCharacteristicsWrite.setValue(getCommand("aabb"));
            writeCharacteristic(mCharacteristicsWrite);
        }
    }

    /**
     * One time zone spans six packets: packet 0 holds the id and the first name bytes, and packets
     * 1 to 5 hold the rest of the 20-byte name and seven eight-byte WeekInfo entries that straddle
     * packet boundaries. mWeekInfo carries the partly filled entry from one packet to the next, so
     * packets must arrive in order starting at 0 or 1. Packet 5 builds the record and appends it
     * to mJsonArray.
     */
    private void synTimeZone(byte[] characteristicValue, int packNum) {
        if (packNum == 0) {
            mWeekInfoList = new ArrayList<WeekInfo>();
            System.arraycopy(characteristicValue, 0, mTimeZoneId, 0, 1);
            System.arraycopy(characteristicValue, 1, mTimeZoneName, 0,
                    characteristicValue.length - 1);
        } else if (packNum == 1) {
            System.arraycopy(characteristicValue, 0, mTimeZoneName, 13, 7);
            mWeekInfo = new WeekInfo();
            System.arraycopy(characteristicValue, 7, mWeekInfo.first_time, 0, 4);
            System.arraycopy(characteristicValue, 11, mWeekInfo.second_time, 0,
                    3);
        } else if (packNum == 2) {
            System.arraycopy(characteristicValue, 0, mWeekInfo.second_time, 3,
                    1);
            mWeekInfoList.add(mWeekInfo);

            mWeekInfo = new WeekInfo();
            System.arraycopy(characteristicValue, 1, mWeekInfo.first_time, 0, 4);
            System.arraycopy(characteristicValue, 5, mWeekInfo.second_time, 0,
                    4);
            mWeekInfoList.add(mWeekInfo);

            mWeekInfo = new WeekInfo();
            System.arraycopy(characteristicValue, 9, mWeekInfo.first_time, 0, 4);
            System.arraycopy(characteristicValue, 13, mWeekInfo.second_time, 0,
                    1);
        } else if (packNum == 3) {
            System.arraycopy(characteristicValue, 0, mWeekInfo.second_time, 1,
                    3);
            mWeekInfoList.add(mWeekInfo);

            mWeekInfo = new WeekInfo();
            System.arraycopy(characteristicValue, 3, mWeekInfo.first_time, 0, 4);
            System.arraycopy(characteristicValue, 7, mWeekInfo.second_time, 0,
                    4);
            mWeekInfoList.add(mWeekInfo);

            mWeekInfo = new WeekInfo();
            System.arraycopy(characteristicValue, 11, mWeekInfo.first_time, 0,
                    3);
        } else if (packNum == 4) {
            System.arraycopy(characteristicValue, 0, mWeekInfo.first_time, 3,
                    1);
            System.arraycopy(characteristicValue, 1, mWeekInfo.second_time, 0,
                    4);
            mWeekInfoList.add(mWeekInfo);

            mWeekInfo = new WeekInfo();
            System.arraycopy(characteristicValue, 5, mWeekInfo.first_time, 0, 4);
            System.arraycopy(characteristicValue, 9, mWeekInfo.second_time, 0,
                    4);
            mWeekInfoList.add(mWeekInfo);

            mWeekInfo = new WeekInfo();
            System.arraycopy(characteristicValue, 13, mWeekInfo.first_time, 0,
                    1);
        } else if (packNum == 5) {
            System.arraycopy(characteristicValue, 0, mWeekInfo.first_time, 1,
                    3);
            System.arraycopy(characteristicValue, 3, mWeekInfo.second_time, 0,
                    4);
            mWeekInfoList.add(mWeekInfo);

            try {
                mJsonObject = new JSONObject();
                mJsonObject.put("id", byteToInt(mTimeZoneId[0]));
                String nameStr = "";
                for (int i = 0; i < mTimeZoneName.length; i++) {
                    nameStr += String.format("%02X", mTimeZoneName[i]);
                }
                mJsonObject.put("name", nameStr);
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < mWeekInfoList.size(); i++) {
                    WeekInfo info = mWeekInfoList.get(i);
                    JSONObject jsonObject = new JSONObject();
                    // Each byte is shown unsigned in decimal, so a range of 08 00 12 1E gives
                    // "08:00-18:30".
                    jsonObject.put(
                            "first_time",
                            String.format("%02d:%02d-%02d:%02d",
                                    byteToInt(info.first_time[0]),
                                    byteToInt(info.first_time[1]),
                                    byteToInt(info.first_time[2]),
                                    byteToInt(info.first_time[3])));
                    jsonObject.put(
                            "second_time",
                            String.format("%02d:%02d-%02d:%02d",
                                    byteToInt(info.second_time[0]),
                                    byteToInt(info.second_time[1]),
                                    byteToInt(info.second_time[2]),
                                    byteToInt(info.second_time[3])));
                    jsonArray.put(jsonObject);
                }

                mJsonObject.put("week", jsonArray);
                mJsonArray.put(mJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (null != mCharacteristicsWrite && mCommand.equals("synTimeZone")) {
            mCharacteristicsWrite.setValue(getCommand("aabb"));
            writeCharacteristic(mCharacteristicsWrite);
        }
    }

    /**
     * A record is six date and time bytes with the year offset by 2000, a big-endian two-byte user
     * id and an event-type byte. If any of the first six bytes is 0xFF, the record is skipped and
     * no acknowledgement is written. The user id is -1 when either id byte is 0xFF.
     */
    public void getEvent(byte[] record) {
        if (record[0] != (byte) 0xFF && record[1] != (byte) 0xFF
                && record[2] != (byte) 0xFF && record[3] != (byte) 0xFF
                && record[4] != (byte) 0xFF && record[5] != (byte) 0xFF) {
            String date_time = String.format("%d-%02d-%02d %02d:%02d:%02d",
                    record[0] + 2000, record[1], record[2], record[3],
                    record[4], record[5]);

            Integer user_id = -1;
            if (record[6] != (byte) 0xFF && record[7] != (byte) 0xFF) {
                user_id = Integer.parseInt(String.format("%02X%02X", record[6],
                        record[7]), 16);
            }

            int event_type = record[8];
            try {
                JSONObject jsonObjArr = new JSONObject();
                jsonObjArr.put("date_time", date_time);
                jsonObjArr.put("user_id", user_id);
                jsonObjArr.put("event_type", event_type);
                mJsonArray.put(jsonObjArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (null != mCharacteristicsWrite && mCommand.equals("getRecord")) {
                mCharacteristicsWrite.setValue(getCommand("aabb"));
                writeCharacteristic(mCharacteristicsWrite);
            }
        }
    }

    /**
     * Takes the hex between the command byte and the trailing BCC and ETX as one unsigned number,
     * so payload 00 00 01 00 gives 256. The state is byte 3 read unsigned.
     */
    private void getCardNum(byte[] characteristicValue) {
        String dataValue = "";
        for (int i = 4; i < characteristicValue.length - 2; i++) {
            dataValue += String.format("%02X", characteristicValue[i]);
        }
        BigInteger cardNum = new BigInteger(dataValue, 16);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cardNum", cardNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int state = byteToInt(characteristicValue[3]);
        LockManager.sendBleCommandCb(mCommand, mTag, state, jsonObject.toString());
    }

    /**
     * The hex round trip yields the unsigned value: 0x1F gives 31 and 0xFF gives 255.
     */
    private int getTime(byte characteristicValue) {
        return Integer.parseInt(String.format("%02X", characteristicValue), 16);
    }

    /**
     * Masks off sign extension: (byte) 0x80 gives 128 rather than -128.
     */
    public int byteToInt(byte b) {
        return b & 0x000000FF;
    }

    /**
     * Little-endian: {0x34, 0x12} gives 0x1234, which is 4660. res must have at least two bytes.
     */
    public static int byte2int(byte[] res) {
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00); // | 表示按位或
    }

    /**
     * Static helper used to build the acknowledgement frames; "aabb" gives {0xAA, 0xBB}, the STX
     * and ETX bytes. The log line shows the pending command name.
     */
    public static byte[] getCommand(String params) {
        byte[] command = HexString2Hex(params);
        String value = "";
        for (int i = 0; i < command.length; i++) {
            value += String.format("%02X ", command[i]);
        }
        Log.e("sendBthCommand", mCommand + "==>" + value);
        return command;
    }

    /**
     * 把16进制字符串转换成字节数组
     *
     * @param hexString
     * @return byte[]
     */
    public static byte[] HexString2Hex(String hexString) {
        byte[] hex = null;
        if (hexString != null && !hexString.equals("")) {
            // Needed because charToByte only finds upper-case digits.
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            hex = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                hex[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }

        }

        return hex;
    }

    private static byte charToByte(char c) {
        // The digit's position in the string is its value, so 'C' gives 12.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

}
