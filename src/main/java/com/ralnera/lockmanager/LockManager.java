/*
 * An Android activity that hosts a native GL view and carries string commands from native code to
 * a Bluetooth LE lock, with results returned through the native sendBleCommandCb callback. The
 * command dispatcher scans, connects and forwards reads and writes to the one current Device,
 * while scan results build up in an instance list that static code reaches by casting the stored
 * context. Shared state sits in static fields: the adapter set in onCreate, the context set in
 * onCreateView, and the last command and tag echoed back in every callback. onCreate and
 * onCreateView must both have run before any static command or helper is called.
 */
package com.ralnera.lockmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.CrossApp.lib.CrossAppActivity;
import org.CrossApp.lib.CrossAppGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockManager extends CrossAppActivity {

	public static Lock lock;
	private final static String TAG =  LockManager.class.getName();
	private static Context mContext = null;
	
	/**
	 * Overwritten on every sendBthCommand call, so a callback that arrives later reports whichever
	 * command was issued last, not the one that started the work.
	 */
	private static String mCommand = "";
	private static String mTag = "";
	
	/**
	 * These values are compared with Device.getConnectionState(), so a command needs that to
	 * return 2 before it may run.
	 */
	private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
	private static Integer mConnectState = 0;
    private static Integer mConnectResult = 0;
    
	/**
	 * The single device that all connection and lock commands act on; replaced by connect and
	 * cleared by close.
	 */
	private static Device mDevice = null;
	private static BluetoothAdapter mBluetoothAdapter = null;

	private Handler mHandler;  
    private static final long SCAN_PERIOD = 10000;  
	
    private final static int REQUEST_ENABLE_BT = 1;
	private ArrayList<Device> mDevices = new ArrayList<Device>();
	
	static{   
        // Loads the native library that implements sendBleCommandCb; it must be loaded before any
        // callback is made.
        System.loadLibrary("CrossApp_cpp");   
    }   
	/**
	 * Status 0 carries a JSON device list from scanning, and -1 with an empty message means the
	 * device or the needed characteristic was not ready.
	 */
	public static native void sendBleCommandCb(String command, String tag, int status, String message); 
	@Override   
    protected void onCreate(Bundle savedInstanceState) {   
        super.onCreate(savedInstanceState);   
        
		mHandler = new Handler();
        
        // Use this check to determine whether BLE is supported on the device.  
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {  
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show();  
            finish();  
            return;  
        }  
      
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to  
        // BluetoothAdapter through BluetoothManager.  
        final BluetoothManager bluetoothManager =  
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);  
        mBluetoothAdapter = bluetoothManager.getAdapter();  
      
        // Checks if Bluetooth is supported on the device.  
        if (mBluetoothAdapter == null) {  
            Toast.makeText(this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();  
            finish();  
            return;  
        }
        else if (!mBluetoothAdapter.isEnabled()){
			// Turns the radio on directly, without asking the user first.
			mBluetoothAdapter.enable();
        }
    }   
	
	@Override
 	public CrossAppGLSurfaceView onCreateView() 
 	{
  		CrossAppGLSurfaceView glSurfaceView = new CrossAppGLSurfaceView(this);
		// LockManager should create stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		// Static helpers such as sendBthCommand cast this context to LockManager, so they depend
		// on this assignment.
		mContext = this;
		return glSurfaceView;
 	}
	
	/*获得状态栏的高度*/
	public static int getStatusBarHeightCustom()
	{
		int result = 0;
		// Looks up the platform's own dimension resource; when it is not found the method returns
		// 0.
		int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = mContext.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	public static void openFile(String fileName)
	{ 
		File file = new File(fileName); 
		
		Intent intent = new Intent();
		// Starts the viewer in its own task; the file is handed over as a file URI with a CSV MIME
		// type.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "text/csv");
		mContext.startActivity(intent); 

	}
	
	public static void sendBthCommand(String command, String tag, String params)
	{
		Log.e(TAG, "sendBthCommand===> command="+command+", tag="+tag+", params="+params);
		mCommand = command;
		mTag = tag;

		// Commands that take parameters get them as JSON; for example, search with {"isOn":true}
		// starts a scan, and connect with an "address" field picks the device.
		if(command.equals("search"))
		{
			try
			{
				JSONObject jsonObject = new JSONObject(params);	
				boolean isOn = jsonObject.getBoolean("isOn");
				((LockManager)mContext).scanDevice(isOn);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
		    }
		}
		else if(command.equals("connect"))
		{
			((LockManager)mContext).scanDevice(false);
			try
			{
				JSONObject jsonObject = new JSONObject(params);	
				String address = jsonObject.getString("address");
				connectBle(address);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
		    }
		}
		else if(command.equals("disconnect"))
		{
			if(mDevice != null)
				mDevice.disconnect();	
			// Disconnect keeps mDevice so the same device can be reached again, whereas close
			// below also drops it, so the next connect builds a fresh Device.
			mConnectState = STATE_DISCONNECTED;
		}
		else if(command.equals("close"))
		{
			if(mDevice != null)
				mDevice.close();
			mDevice = null;
			mConnectState = STATE_DISCONNECTED;
		}
		else if(command.equals("getPwd"))
		{
			if(mDevice == null || mDevice.getCharacteristicsChangeCode() == null || mDevice.getConnectionState() != STATE_CONNECTED)
			{
				sendBleCommandCb(mCommand, mTag, -1, "");
			}
			else
			{
				mDevice.getPwd(mCommand, mTag);
			}
		}
		else if(command.equals("changeName"))
		{
			if(mDevice == null || mDevice.getCharacteristicsChangeName() == null || mDevice.getConnectionState() != STATE_CONNECTED)
			{
				sendBleCommandCb(mCommand, mTag, -1, "");
			}
			else
			{
				mDevice.changeName(mCommand, mTag, params);
			}
		}
		else if(command.equals("changeCode"))
		{
			if(mDevice == null || mDevice.getCharacteristicsChangeCode() == null || mDevice.getConnectionState() != STATE_CONNECTED)
			{
				sendBleCommandCb(mCommand, mTag, -1, "");
			}
			else
			{
				mDevice.changeCode(mCommand, mTag, params);
			}
		}
		else
		{
			// Any other command name is treated as a raw write: params must be a hex string, for
			// example "A1B2" becomes bytes 0xA1 0xB2 sent through the write characteristic.
			if(mDevice == null || mDevice.getCharacteristicsWrite() == null || mDevice.getConnectionState() != STATE_CONNECTED)
			{
				sendBleCommandCb(mCommand, mTag, -1, "");
			}
			else
			{
				mDevice.writeCommand(mCommand, mTag, getCommand(params));
			}
		}
	}
	
	private void scanDevice(boolean isOn) {
        if (isOn) {
        	// Clearing the list makes every device in range count as new again, so each one is
        	// reported anew during this scan.
        	mDevices.clear();
            // Stops scanning after a pre-defined scan period; a stop still pending from an earlier
            // scan is dropped first.
            mHandler.removeCallbacksAndMessages(null);
            // Stops the scan after SCAN_PERIOD, which is 10000 ms or 10 seconds.
            mHandler.postDelayed(new Runnable() {  
                @Override  
                public void run() {  
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);  
                }  
            }, SCAN_PERIOD);  
      
            mBluetoothAdapter.startLeScan(mLeScanCallback);  
        } else {  
            mBluetoothAdapter.stopLeScan(mLeScanCallback);  
        }
    }
    
	// Device scan callback.  
    private BluetoothAdapter.LeScanCallback mLeScanCallback =  
            new BluetoothAdapter.LeScanCallback() {  
     
        @Override  
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {  	
        	// Only devices whose full class equals the uncategorized major constant are listed;
        	// devices of any other class are ignored.
        	if(device != null && device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)
        	{
	        	boolean is_add = addDevice(device);
	        	
	        	// A device already in the list causes no callback; each new one sends the whole
	        	// list again with status 0, not only the new entry.
	        	if(is_add)
	        	{
	        		JSONArray jsonArr = new JSONArray();
	        		for (int i = 0; i < mDevices.size(); i++)
	    			{
	        			BluetoothDevice dev = mDevices.get(i).getBluetoothDevice();
	        			try
	        			{
			        		JSONObject jsonObj = new JSONObject();
			        		jsonObj.put("type", dev.getBluetoothClass().getDeviceClass());
			        		jsonObj.put("name", dev.getName());
			        		jsonObj.put("mac", dev.getAddress());
			        		jsonArr.put(jsonObj);
		        		}
		        		catch (JSONException e)
		        		{
		        			e.printStackTrace();
		        	    }
	    			}

	        		System.out.println(jsonArr.toString());
	        		sendBleCommandCb(mCommand, mTag, 0, jsonArr.toString());
	        	}
        	}
        }
    };
    
    private static void connectBle(String address)
	{
		// getBleInfo makes sure mDevice holds the requested device before connect is called on it.
		getBleInfo(address);
		mDevice.connect(mBluetoothAdapter);
	}
    
	public boolean addDevice(BluetoothDevice device) {
		boolean isDuplicate = false;

		for (int i = 0; i < mDevices.size(); i++)
		{
			// A stored address that contains the new one counts as a duplicate; the method returns
			// true only when the device was added.
			if(mDevices.get(i).getBluetoothDevice().getAddress().contains(device.getAddress()))
			{
				isDuplicate = true;
				break;
			}
		}
		
		if(!isDuplicate)
		{
			Device dev = new Device();
			dev.setBluetoothDevice(device);
			mDevices.add(dev);
		}
		
		return !isDuplicate;
	}
	
	public Device getDevice(String address)
	{
		for (int i = 0; i < mDevices.size(); i++)
		{
			BluetoothDevice dev = mDevices.get(i).getBluetoothDevice();
			if(dev.getAddress().equals(address))
			{
				return mDevices.get(i);
			}
		}
		return null;
	}
	
	private static void getBleInfo(String address)
	{
		Device dev = ((LockManager)mContext).getDevice(address);
		// An address that was not seen in a scan is still reachable: the adapter builds the device
		// from the address, and it is added to the list.
		if(dev == null)
		{
			BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
			if(bluetoothDevice != null)
			{
				dev = new Device();
				dev.setBluetoothDevice(bluetoothDevice);
				((LockManager)mContext).mDevices.add(dev);
			}
		}
		
		// Switching devices closes the old one first and then blocks the calling thread for 1000
		// ms before the new one is used.
		if(dev != mDevice)
		{
			if(mDevice != null)
			{
				mDevice.close();
				mDevice = null;
			}
			mDevice = dev;
			sleep(1000);
		}
	}
	
	private static void sleep(long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * mDevice must be set; the result holds the type, name and MAC address of the current device.
	 */
	public static String getConnectJson()
	{
		JSONObject jsonObject = new JSONObject();  
		try
		{
			jsonObject.put("type", mDevice.getBluetoothDevice().getBluetoothClass().getDeviceClass());
			jsonObject.put("name", mDevice.getBluetoothDevice().getName());
			jsonObject.put("mac", mDevice.getBluetoothDevice().getAddress());  		
		}
		catch (JSONException e)
		{
			e.printStackTrace();
	    }
				
		System.out.println(jsonObject.toString());
		return jsonObject.toString();
	}
	
	public static byte[] getCommand(String command)
	{
        // The byte array is the result; the spaced hex text built below is not returned.
        byte[] order = HexString2Hex(command);
        
        String str = "";
        for (int i = 0; i < order.length; i++) {
            str += String.format("%02X ", order[i]);
        }
		return order;
	}
	
	public JSONArray getEvent(int record_size)
	{
		// Requests record_size records and then reads up to record_size + 1 replies, one per loop
		// pass, so a terminating reply can follow the last record.
		lock.GetRecordSend(record_size);
		JSONArray jsonArr = new JSONArray();
		for (int j = 0; j < record_size + 1; j++)
		{
           byte[] record = new byte[15];
           int result = lock.GetRecordRecv(record);

           // A first byte of 0x80 marks the end of the records and stops the loop, as does a link
           // that fails.
           if (record[0] == (byte)0x80 || result == Lock.ERR_RECEIVE)
           {
               break;
           }
           
           // Bytes 6 to 13 are printed as four space-separated groups of four hex digits, bytes 0
           // to 5 as date and time with the year stored as an offset from 2000, and byte 14 as the
           // event type.
           String card_number = String.format("%02X%02X %02X%02X %02X%02X %02X%02X", record[6], record[7], record[8], record[9], record[10], record[11], record[12], record[13]);
           String date_time = String.format("%d-%02d-%02d %02d:%02d:%02d", record[0] + 2000, record[1], record[2], record[3], record[4], record[5]);
           
           // user_type is always sent as 0.
           int user_type = 0;
           int event_type = record[14];
           
           try
           {
        	   JSONObject jsonObjArr = new JSONObject();
        	   // The id is the position of the reply, counting from 0.
        	   jsonObjArr.put("id", j);
        	   jsonObjArr.put("card_number", card_number);
        	   jsonObjArr.put("date_time", date_time);
        	   jsonObjArr.put("user_type", user_type);
        	   jsonObjArr.put("event_type", event_type);
        	   jsonArr.put(jsonObjArr);
           }
	       catch (JSONException e)
	       {
	           e.printStackTrace();
	       }
		}

		return jsonArr;
	}
	
    /**
     * 把字节数组转换成16进制字符串
     */
    public static String BytesToHexString(byte[] bArray) {

        final StringBuilder sb = new StringBuilder();
        String result = null;
        if (bArray != null && bArray.length > 0) {
            char[] buffer = new char[2];
            for (int i = 0; i < bArray.length; i++) {
                // Masking after the unsigned shift keeps only the high nibble; for example, byte
                // 0xA1 (-95) yields 'a' then '1', so the output is lower-case.
                buffer[0] = Character.forDigit((bArray[i] >>> 4) & 0x0f, 16);
                buffer[1] = Character.forDigit(bArray[i] & 0x0f, 16);
                sb.append(buffer);
            }
            result = sb.toString();
        }
        return result;
    }
    
    /**
     * 将字符串每两个字符按十进制解析为一个字节
     */
    public static byte[] HexString2Int(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        hex = hex.toUpperCase();
        // Integer division drops a trailing odd character; for example, "123" gives one byte.
        int len = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] values = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            String strBuff = String.format("%c%c", hexChars[pos],hexChars[pos + 1]);
            // Each pair is read as a decimal number, so "1234" gives the bytes 12 and 34, not 0x12
            // and 0x34.
            int nInt = Integer.parseInt(strBuff);
            values[i] = (byte) nInt;
        }
        return values;
    }
    
    /**
     * 将16进制的字符串转换为字节数组
     */
    public static byte[] HexString2Hex(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        hex = hex.toUpperCase();
        int len = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] values = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The high character supplies the upper four bits; for example, "A1" gives 10 << 4 | 1
            // = 161, which is stored as byte 0xA1.
            values[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return values;
    }
    /**
     * 将char转换byte
     */
    private static byte charToByte(char c) {
        // The input has already been upper-cased, so lower-case hex digits are found here; a
        // character that is not a hex digit gives -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
}
