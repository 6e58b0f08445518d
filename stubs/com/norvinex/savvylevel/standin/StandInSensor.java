package com.norvinex.savvylevel.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.norvinex.savvylevel.Attributes;
import com.norvinex.savvylevel.SDCoS;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Bluetooth LE level sensor, a device that is not rebuilt here. It plays the
 * sensor through Robolectric's Bluetooth shadows on the main looper: it answers a running scan
 * with its advertisement (service 0xFFE0, name, signal strength); once the app connects it sends
 * its logon, then a reading every READING_MS from the pitch, roll and heading or battery it is
 * given; it reads what the app writes and acts on commands 0 to 4 (shared/protocol.md).
 */
public class StandInSensor {

	private static final long READING_MS = 250;
	private static final float ZERO_LIMIT = 10;

	public final int type;
	public final String address;
	public final int rssi;
	public String name;
	public String passkey;
	/** What the sensor feels; readings are these less the zero **/
	public float pitch, roll, heading, battery;
	/** Every sentence the app wrote, in order **/
	public final List<String> heard = new ArrayList<String>();

	private float zeroPitch, zeroRoll;
	private boolean loggedOn;
	private boolean streaming;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic characteristic;
	private final StringBuilder written = new StringBuilder();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public StandInSensor(int type, String name, String address, int rssi, String passkey) {
		this.type = type;
		this.name = name;
		this.address = address;
		this.rssi = rssi;
		this.passkey = passkey;
	}

	/** Starts advertising, linking and sending, every READING_MS while the main looper runs **/
	public void switchOn() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				advertise();
				List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
				if (!gatts.isEmpty() && gatts.get(gatts.size() - 1) != gatt)
					accept(gatts.get(gatts.size() - 1));
				if (streaming && !shadowOf(gatt).isClosed())
					send(String.format(Locale.US, "<01,0,%.2f,%.2f,%.2f,>\r", type == 3 ? battery : heading,
							pitch - zeroPitch, roll - zeroRoll));
				handler.postDelayed(this, READING_MS);
			}
		});
	}

	public BluetoothDevice device() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** Advertisement: flags, the 16-bit service 0xFFE0, the complete name **/
	private void advertise() {
		byte[] label = name.getBytes(StandardCharsets.US_ASCII);
		byte[] record = Arrays.copyOf(new byte[] {2, 0x01, 0x06, 3, 0x03, (byte) 0xE0, (byte) 0xFF,
				(byte) (label.length + 1), 0x09}, 9 + label.length);
		System.arraycopy(label, 0, record, 9, label.length);
		ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(record), rssi, 0);
		for (ScanCallback scan : new ArrayList<ScanCallback>(
				shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()))
			scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
	}

	/** Takes the app's connection: serves the characteristic, hears writes, sends the logon **/
	private void accept(BluetoothGatt newGatt) {
		gatt = newGatt;
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(Attributes.UUID_HM11_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(Attributes.UUID_HM11_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(characteristic);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(characteristic);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				hear(c.getValue());
				app.onCharacteristicWrite(g, c, status);
			}
		});
		shadow.notifyConnection(address);
		loggedOn = type != 1;
		streaming = loggedOn;
		send("<01,1," + type + ",>\r");
	}

	/** Notifies a sentence, with its CRC, in pieces of at most 20 bytes **/
	public void send(String sentence) {
		byte[] bytes = SDCoS.insertCRC(sentence).getBytes(StandardCharsets.US_ASCII);
		for (int i = 0; i < bytes.length; i += 20)
			app.onCharacteristicChanged(gatt, characteristic, Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
	}

	private void hear(byte[] bytes) {
		written.append(new String(bytes, StandardCharsets.US_ASCII));
		int end = written.indexOf("\r");
		if (end < 0)
			return;
		String sentence = written.substring(0, end + 1);
		written.delete(0, end + 1);
		heard.add(sentence);
		if (!SDCoS.checkCRC(sentence))
			return;
		String[] fields = sentence.substring(1, sentence.indexOf('>')).split(",", -1);
		switch (Integer.parseInt(fields[1])) {
			case 0: // resume readings
				streaming = loggedOn;
				break;
			case 1: // passkey logon
				loggedOn = fields[2].equals(passkey);
				streaming = loggedOn;
				if (!loggedOn)
					send("<01,1,1,>\r");
				break;
			case 2: // device name
				name = fields[2];
				break;
			case 3: // zero, refused past ZERO_LIMIT until command 0
				if (Math.abs(pitch) > ZERO_LIMIT || Math.abs(roll) > ZERO_LIMIT) {
					streaming = false;
					send("<01,3,1,>\r");
				}
				else {
					zeroPitch = pitch;
					zeroRoll = roll;
					send("<01,3,0,>\r");
				}
				break;
			case 4: // new passkey
				if (type == 1)
					passkey = fields[2];
				break;
		}
	}
}
