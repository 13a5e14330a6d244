// Stand-in for the door lock, a device that no package serves. Robolectric's Bluetooth shadows are
// the phone's radio; this is the lock at the other end. It carries only the bytes that a session
// or a test gives it and computes nothing the app should: its code, the frames it notifies, one
// for each write the app makes to ff01, and the frames waiting on its serial socket.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class StandInLock {

	private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;

	private final BluetoothDevice device;
	private final BluetoothGattService service = new BluetoothGattService(uuid("ff00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
	public final BluetoothGattCharacteristic write = characteristic("ff01", WRITE);
	public final BluetoothGattCharacteristic notify = characteristic("ff02", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private final BluetoothGattCharacteristic code = characteristic("ff05", BluetoothGattCharacteristic.PROPERTY_READ | WRITE);
	public final BluetoothGattCharacteristic name = characteristic("ff06", WRITE);
	public final BluetoothGattCharacteristic codeEnable = characteristic("ff07", WRITE);
	public final BluetoothGattCharacteristic reset = characteristic("fff1", WRITE);
	private final Queue<byte[]> replies = new ArrayDeque<>();
	private BluetoothGatt gatt;

	/** A lock in range of the phone's radio; code may be null. */
	public StandInLock(String mac, String deviceName, String pinCode) {
		notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		if (pinCode != null) {
			code.setValue(pinCode);
		}
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(device).setName(deviceName);
		shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.UNCATEGORIZED));
		shadowOf(device).setGattConnectionInterceptor(this::accept);
	}

	/** Advertises once: every LE scan that runs hears the lock. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	/** Frames to notify on ff02, one for each coming write to ff01, in order. */
	public void reply(byte[]... frames) {
		for (byte[] frame : frames) {
			replies.add(frame);
		}
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/**
	 * An RFCOMM socket to the lock, with these frames waiting on its input. Each link gets a socket
	 * of its own: Robolectric's createRfcommSocketToServiceRecord hands out one shared socket.
	 */
	public BluetoothSocket serial(byte[]... frames) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		socket.connect();
		for (byte[] frame : frames) {
			shadowOf(socket).getInputStreamFeeder().write(frame);
		}
		return socket;
	}

	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt radio = shadowOf(newGatt);
		radio.addDiscoverableService(service);
		radio.setGattCallback(new Link(radio.getGattCallback()));
		// The link comes up after connectGatt has returned, as over the air.
		new Handler(Looper.getMainLooper()).post(() -> radio.notifyConnection(device.getAddress()));
	}

	private BluetoothGattCharacteristic characteristic(String id, int properties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id), properties, 0);
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	private static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	/** The lock's end of the GATT link: it passes the radio's events on and answers each write to ff01. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Link(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicWrite(g, c, status);
			byte[] frame = c == write ? replies.poll() : null;
			if (frame != null) {
				new Handler(Looper.getMainLooper()).post(() -> {
					notify.setValue(frame);
					app.onCharacteristicChanged(g, notify, frame);
				});
			}
		}
	}
}
