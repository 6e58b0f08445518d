/*
 * Launcher activity that ties the app together on the UI thread. A Handler loop posted in onCreate
 * runs `tick` every TICK ms. `tick` advances the start-up state in `startStep` and turns the
 * dialogs' public flags into SDCoS sentences. The GATT callback finds the sensor's characteristic,
 * turns on its notifications and hands the received bytes to `sdcosProcess`. Outgoing sentences
 * are cut into chunks in `txQueue`, and each chunk is written only after the previous write's
 * callback. `txQueue` is shared with the GATT callback thread, so it is guarded by the activity's
 * monitor.
 */
package com.norvinex.savvylevel;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Launcher activity. Creates the settings (Attributes), the dialogs and the sentence processor,
 * shows the level page and links to the sensor over Bluetooth LE. A tick every TICK ms walks the
 * start-up steps while no dialog is showing and acts on the flags the dialogs raise.
 */
public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";
	/**
	 * Period of the `tick` loop in ms, so a flag raised by a dialog is acted on within about this
	 * delay.
	 */
	private static final int TICK = 200;
	private static final int PERMISSION_REQUEST = 1;
	/** Window brightness, 0..255; below 170 the page takes its night colours **/
	private static final int DAY_BRIGHTNESS = 255;
	private static final int NIGHT_BRIGHTNESS = 100;
	/** A Bluetooth LE write holds at most 20 bytes **/
	private static final int TX_CHUNK = 20;
	/** Start-up steps **/
	private static final int START_PERMISSIONS = 0;
	/**
	 * No case in startUp handles this step, so start-up stalls here until
	 * onRequestPermissionsResult moves it on.
	 */
	private static final int START_WAIT_PERMISSIONS = 1;
	private static final int START_BLUETOOTH = 2;
	/**
	 * Checked again on every tick until the adapter reports enabled.
	 */
	private static final int START_WAIT_BLUETOOTH = 3;
	/**
	 * Also unhandled by startUp's switch, so once reached, start-up does nothing more.
	 */
	private static final int START_DONE = 4;
	/** Preference keys **/
	private static final String PREF_ADDRESS = "device_address";
	private static final String PREF_NAME = "device_name";
	private static final String PREF_PASSKEY = "passkey";
	private static final String PREF_PORTRAIT = "portrait";
	private static final String PREF_ZOOM = "zoom";
	private static final String PREF_BRIGHTNESS = "brightness";

	/** Base name of the gauge images: _rd roll, _sd pitch, _td compass **/
	public String gaugeGraphic = "gauge";
	public int brightness = DAY_BRIGHTNESS;
	public boolean zoom = false;
	public boolean debug = false;
	public SDCoSProcess sdcosProcess;
	public float xDialogScale = 0.9f;
	public float yDialogScale = 0;
	public boolean portraitOrientation = true;
	public String deviceName;
	/**
	 * Raised by the dialogs; `tick` clears it and sends logon command 1 with `passKey`.
	 */
	public boolean passkeyLogonFlag = false;
	public boolean executePasskeyProgramFlag = false;
	public boolean executeDeviceNameProgramFlag = false;
	/**
	 * Last passkey the sensor accepted, loaded in onCreate and updated by keepPasskey.
	 */
	public static String backupPasskey = "";
	public static String passKey = "";
	/**
	 * Requested new passkey; `tick` sends it as command 4 and stores it at once.
	 */
	public static String reqPasskey = "";

	private Attributes attributes;
	private Dialogs dialogs;
	private SharedPreferences prefs;
	private Handler handler = new Handler();
	private int startStep = START_PERMISSIONS;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	/**
	 * Null until onServicesDiscovered finds the sensor's characteristic; writeNext drops queued
	 * chunks while it is null.
	 */
	private BluetoothGattCharacteristic characteristic;
	/**
	 * The head chunk stays queued while its write is in flight and is removed only in
	 * onCharacteristicWrite.
	 */
	private final LinkedList<byte[]> txQueue = new LinkedList<byte[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Must come before changeLayout and sdcosProcess use, since Attributes' static getters
		// read the store set here.
		attributes = new Attributes(this);
		sdcosProcess = new SDCoSProcess(this);
		dialogs = new Dialogs(this);
		// Restores the sensor remembered by connectBluetooth; a null address makes startUp open
		// the device dialog instead of connecting.
		dialogs.setDeviceAddress(prefs.getString(PREF_ADDRESS, null));
		dialogs.setDeviceName(prefs.getString(PREF_NAME, null));
		backupPasskey = prefs.getString(PREF_PASSKEY, "");
		portraitOrientation = prefs.getBoolean(PREF_PORTRAIT, true);
		zoom = prefs.getBoolean(PREF_ZOOM, false);
		brightness = prefs.getInt(PREF_BRIGHTNESS, DAY_BRIGHTNESS);
		setOrientation();
		setWindowBrightness();
		// On recreation the fragment manager brings the page back itself
		if (savedInstanceState == null)
			changeLayout();
		dialogs.eulaDialog();
		// The first run is posted at once, and each run reposts itself.
		handler.post(tick);
	}

	@Override
	protected void onDestroy() {
		// Stops the self-posting loop; otherwise `tick` would keep running startUp on a destroyed
		// activity.
		handler.removeCallbacks(tick);
		dialogs.finish();
		if (gatt != null)
			gatt.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.menu_zoom).setChecked(zoom);
		menu.findItem(R.id.menu_night).setChecked(brightness == NIGHT_BRIGHTNESS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_device:
				dialogs.openDeviceDialog();
				return true;
			case R.id.menu_settings:
				dialogs.subMenuDialog();
				return true;
			case R.id.menu_security:
				dialogs.securitySubMenuDialog();
				return true;
			case R.id.menu_next_view:
				getFrag().nextView();
				return true;
			case R.id.menu_zoom:
				zoom = !zoom;
				item.setChecked(zoom);
				prefs.edit().putBoolean(PREF_ZOOM, zoom).apply();
				getFrag().setZoom(zoom);
				return true;
			case R.id.menu_night:
				// Any stored value other than 100 counts as day, so the first toggle goes to
				// night.
				brightness = brightness == NIGHT_BRIGHTNESS ? DAY_BRIGHTNESS : NIGHT_BRIGHTNESS;
				item.setChecked(brightness == NIGHT_BRIGHTNESS);
				prefs.edit().putInt(PREF_BRIGHTNESS, brightness).apply();
				setWindowBrightness();
				getFrag().setBrightness(gaugeGraphic, brightness);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public Dialogs getDialogs() {
		return dialogs;
	}

	public Typeface getAppTypeface() {
		return Typeface.DEFAULT_BOLD;
	}

	/** The page shown **/
	public FragPage1 getFrag() {
		// Null until a page is committed; SDCoSProcess checks for that before using it.
		return (FragPage1) getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Shows FragPage1 (compass), FragPage2 (battery) or FragPage3 (neither): device type 3 has a
	 * battery, the others a compass, each shown as its setting says.
	 */
	public void changeLayout() {
		FragPage1 page;
		// The type comes from field 2 of the sensor's logon. For example, type 3 with the battery
		// hidden gives FragPage3.
		if (Attributes.getDeviceType() == 3)
			page = Attributes.isVisibleBattery() ? new FragPage2() : new FragPage3();
		else
			page = Attributes.isVisibleCompass() ? new FragPage1() : new FragPage3();
		// commitNow makes getFrag return the new page as soon as this returns.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page).commitNow();
	}

	public void enableSpan() {
		getFrag().enableSpan();
	}

	/** Portrait or landscape as portraitOrientation says, kept for the next start **/
	public void setOrientation() {
		prefs.edit().putBoolean(PREF_PORTRAIT, portraitOrientation).apply();
		setRequestedOrientation(portraitOrientation ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/** Connects to the device that DeviceDialog holds and remembers it for the next start **/
	public void connectBluetooth() {
		String address = dialogs.getDeviceAddress();
		if (address == null)
			return;
		prefs.edit().putString(PREF_ADDRESS, address).putString(PREF_NAME, dialogs.getDeviceName()).apply();
		// Closes the old link and clears its characteristic, so writes are dropped until the new
		// link's services are found.
		if (gatt != null)
			gatt.close();
		characteristic = null;
		// autoConnect false asks for a direct connection; progress arrives in gattCallback.
		gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
	}

	/**
	 * Writes a sentence to the sensor in writes of at most TX_CHUNK bytes, each after the last is
	 * done.
	 *
	 * @param sentence SDCoS sentence with its CRC
	 * @param command its command number
	 */
	public synchronized void tmfTxSdcos(String sentence, int command) {
		if (debug)
			Log.d(TAG, "command " + command + ": " + sentence);
		// Tested before adding: a non-empty queue means a write is already in flight, and its
		// callback will continue the queue.
		boolean idle = txQueue.isEmpty();
		byte[] bytes = sentence.getBytes(StandardCharsets.US_ASCII);
		// For example, a 45-byte sentence gives chunks of bytes 0-19, 20-39 and 40-44.
		for (int i = 0; i < bytes.length; i += TX_CHUNK)
			txQueue.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + TX_CHUNK)));
		if (idle)
			writeNext();
	}

	private synchronized void writeNext() {
		// Without a link the whole queue is discarded, so those sentences are never sent later.
		if (gatt == null || characteristic == null) {
			txQueue.clear();
		}
		else if (!txQueue.isEmpty()) {
			// peek, not poll: the chunk stays at the head until its write callback arrives.
			characteristic.setValue(txQueue.peek());
			gatt.writeCharacteristic(characteristic);
		}
	}

	/** The passkey that the sensor took, kept for the next start **/
	void keepPasskey(String passkey) {
		backupPasskey = passkey;
		prefs.edit().putString(PREF_PASSKEY, passkey).apply();
	}

	private void setWindowBrightness() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// For example, 100 gives about 0.39 and 255 gives 1.0.
		lp.screenBrightness = brightness / 255f;
		getWindow().setAttributes(lp);
	}

	/**
	 * After the agreement: the runtime permissions, then Bluetooth on, then location where scanning
	 * needs it, then the remembered sensor or the device dialog.
	 */
	private void startUp() {
		switch (startStep) {
			case START_PERMISSIONS:
				ArrayList<String> missing = new ArrayList<String>();
				// Android 12 and later need the two Bluetooth permissions; older versions need
				// fine location for LE scanning.
				String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
						? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
						: new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
				for (String permission : needed)
					if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
						missing.add(permission);
				if (!missing.isEmpty()) {
					startStep = START_WAIT_PERMISSIONS;
					ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST);
					return;
				}
				startStep = START_BLUETOOTH;
				// fall through
			case START_BLUETOOTH:
				if (!adapter.isEnabled()) {
					startStep = START_WAIT_BLUETOOTH;
					dialogs.bluetoothPermissionDialog();
					return;
				}
				// fall through
			case START_WAIT_BLUETOOTH:
				if (!adapter.isEnabled())
					return;
				// Set before the branches, so exactly one of the three outcomes below happens,
				// once.
				startStep = START_DONE;
				// Before Android 12 a scan also needs location services on; after this dialog,
				// start-up does not return here.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
						&& !LocationManagerCompat.isLocationEnabled((LocationManager) getSystemService(Context.LOCATION_SERVICE))) {
					dialogs.locationPermissionDialog();
				}
				else if (dialogs.getDeviceAddress() != null) {
					// Device type goes back to unknown and the bad-CRC count starts from zero
					// before the new connection.
					sdcosProcess.setDeviceType((byte) 0);
					sdcosProcess.startBadCrcCounter();
					connectBluetooth();
				}
				else {
					dialogs.openDeviceDialog();
				}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any denial shows the settings dialog and leaves `startStep` waiting. An empty result
		// array falls through to the Bluetooth step.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				dialogs.appSettingscreenDialog();
				return;
			}
		}
		startStep = START_BLUETOOTH;
	}

	/** Start-up steps and the dialogs' flags **/
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Steps are skipped while a dialog shows, so start-up dialogs never stack over each
			// other.
			if (!Dialogs.isDialogActive())
				startUp();
			if (passkeyLogonFlag) {
				// Cleared before sending, so one raise sends one sentence. For example,
				// "<01,1,1234,>\r" gets its CRC field filled by insertCRC.
				passkeyLogonFlag = false;
				tmfTxSdcos(SDCoS.insertCRC("<01,1," + passKey + ",>\r"), 1);
			}
			if (executeDeviceNameProgramFlag) {
				executeDeviceNameProgramFlag = false;
				tmfTxSdcos(SDCoS.insertCRC("<01,2," + deviceName + ",>\r"), 2);
				// The new name is stored right after sending, without waiting for an answer from
				// the sensor.
				dialogs.setDeviceName(deviceName);
				prefs.edit().putString(PREF_NAME, deviceName).apply();
			}
			if (executePasskeyProgramFlag) {
				executePasskeyProgramFlag = false;
				tmfTxSdcos(SDCoS.insertCRC("<01,4," + reqPasskey + ",>\r"), 4);
				keepPasskey(reqPasskey);
			}
			handler.postDelayed(this, TICK);
		}
	};

	/** The sensor's link: notifications on for its characteristic, its bytes to sdcosProcess **/
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			// Only a connect triggers discovery; any other state change is ignored here.
			if (newState == BluetoothProfile.STATE_CONNECTED)
				g.discoverServices();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// Tries the ffe0 service, then fff0; the first one that has the characteristic wins.
			for (UUID uuid : new UUID[] {Attributes.UUID_HM11_SERVICE, Attributes.UUID_HM11_SERVICE_SAVVY4}) {
				BluetoothGattService service = g.getService(uuid);
				if (service == null || service.getCharacteristic(Attributes.UUID_HM11_CHARACTERISTIC) == null)
					continue;
				characteristic = service.getCharacteristic(Attributes.UUID_HM11_CHARACTERISTIC);
				// The local notification setting and the descriptor write are both needed before
				// the sensor's notifications reach this callback.
				g.setCharacteristicNotification(characteristic, true);
				BluetoothGattDescriptor config = characteristic.getDescriptor(Attributes.UUID_CLIENT_CHARACTERISTIC_CONFIG);
				if (config != null) {
					config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					g.writeDescriptor(config);
				}
				return;
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// Both overloads are overridden; the platform calls one of them, depending on its API
			// level.
			sdcosProcess.receive(c.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
			sdcosProcess.receive(value);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// Runs on the GATT thread, hence the lock. Whatever the status, the head chunk is
			// dropped and the next one started.
			synchronized (MainActivity.this) {
				txQueue.poll();
				writeNext();
			}
		}
	};
}
