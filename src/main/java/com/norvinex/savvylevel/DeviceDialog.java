package com.norvinex.savvylevel;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.Comparator;

/**
 * Base of the device scan dialogs (DeviceDialogLollipop, DeviceDialogKitKat). The device picked
 * is static state, shared by all instances and kept after finish().
 */
public abstract class DeviceDialog {

	protected static String deviceName;
	protected static String deviceAddress;

	public AlertDialog.Builder builder;
	public AlertDialog alertDialog;
	protected boolean mScanning;

	private Context owner;
	private ProgressDialog progressDialog;

	/** Orders by rssi, weakest first **/
	public static final Comparator<MyBluetoothDevice> compareRssi = new Comparator<MyBluetoothDevice>() {
		@Override
		public int compare(MyBluetoothDevice a, MyBluetoothDevice b) {
			return a.rssi < b.rssi ? -1 : (a.rssi == b.rssi ? 0 : 1);
		}
	};

	/** A scanned device and its signal strength **/
	public static class MyBluetoothDevice {
		public BluetoothDevice device;
		public int rssi;
	}

	/** Views of one list row **/
	public static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
	}

	public DeviceDialog(Context context) {
		owner = context;
	}

	public static String getDeviceAddress() {
		return deviceAddress;
	}

	public static void setDeviceAddress(String address) {
		deviceAddress = address;
	}

	public static String getDeviceName() {
		return deviceName;
	}

	public static void setDeviceName(String name) {
		deviceName = name;
	}

	/** Starts (true) or stops (false) the scan **/
	public abstract void scan(boolean enable);

	public boolean isScanning() {
		return mScanning;
	}

	/** Stops the scan and closes the dialog **/
	public abstract void finish();

	/** Called when a listed device is picked; the user of the dialog overrides it **/
	public void onItemSelect(String name, String address) {
	}

	/**
	 * Shows the spinner while scanning. Cancelling it (a touch outside) stops the scan, so the list
	 * behind can be picked.
	 */
	protected void startProgress() {
		if (progressDialog != null && progressDialog.isShowing())
			return;
		progressDialog = ProgressDialog.show(owner, ProgressDialog.STYLE0, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				scan(false);
			}
		});
	}

	/** Dismisses the spinner if shown **/
	protected void stopProgress() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}
}
