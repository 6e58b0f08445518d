/*
 * Shows an AlertDialog that lists nearby Bluetooth LE devices found with the older
 * BluetoothAdapter.startLeScan API and reports the one the user taps. scan(true) empties the list,
 * arms a 10-second stop timer and starts scanning. Each advertisement is checked on the UI thread
 * against fixed bytes in its raw scan record, and matches go to the inner adapter, which keeps at
 * most three entries. stopScan, reached through scan(false), the timer or finish(), stops the
 * scan, cancels the timer and switches the title and positive button to their idle text. Tapping a
 * row copies the name and address into base-class fields, calls onItemSelect and closes the
 * dialog.
 */
package com.norvinex.savvylevel;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DeviceDialogKitKat extends DeviceDialog {
    /**
     * Cast to MainActivity for runOnUiThread and for both layout inflaters, so it must be a
     * MainActivity or a ClassCastException follows.
     */
    public  Context context;
    public BluetoothAdapter mBluetoothAdapter;
    public Handler stopScanHandler;
    public DeviceDialogKitKat.LeDeviceListAdapterKat mLeDeviceListAdapter;
    /**
     * Receives every advertisement seen while a scan runs. All work, including the byte test, is
     * posted to the UI thread, so the adapter's list and notifyDataSetChanged are only touched
     * from the thread that draws the ListView.
     */
    public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            ((MainActivity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Keeps a device only if the raw record holds 0xe0 at index 17 and 0xff at
                    // index 18, or the same pair at indexes 23 and 24; any other advertiser is
                    // dropped without a trace.
                    if((scanRecord[18] == (byte)0xff &&
                            scanRecord[17] == (byte)0xe0) ||
                            (scanRecord[24] == (byte)0xff &&
                            scanRecord[23] == (byte)0xe0)) {

                        // Pairs the device with this reading's RSSI; addDevice drops any older
                        // entry for the same device, so the list shows the latest signal strength.
                        MyBluetoothDevice mDevice = new MyBluetoothDevice();
                        mDevice.device = device;
                        mDevice.rssi = rssi;
                        mLeDeviceListAdapter.addDevice(mDevice);
                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final DeviceDialog.MyBluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
            if (device == null) return;

            // The name can be null for a device that advertises none; it is passed on unchanged,
            // while only the list row substitutes a placeholder.
            deviceName = device.device.getName();
            deviceAddress = device.device.getAddress();
            onItemSelect(deviceName, deviceAddress);
            // The scan is not stopped here; it keeps running until the 10-second timer or finish()
            // ends it.
            alertDialog.dismiss();
        }
    };
    public DeviceDialogKitKat(Context mContext) {
        super(mContext);
        this.context = mContext;
        builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Scan Devices");

        // Add action buttons
        builder.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A Handler with no Looper argument binds to the constructing thread's Looper, so the
        // constructor must run on a Looper thread and the stop timer fires there.
        stopScanHandler = new Handler();
        LayoutInflater inflater = ((MainActivity)mContext).getLayoutInflater();
        View layout = inflater.inflate(R.layout.device, null);
        ListView deviceListview = (ListView) layout.findViewById(R.id.list_devices);
        mLeDeviceListAdapter = new DeviceDialogKitKat.LeDeviceListAdapterKat();
        deviceListview.setAdapter(mLeDeviceListAdapter);
        deviceListview.setOnItemClickListener(mDeviceClickListener);

        builder.setView(layout);
        // The dialog is built once and reused for every scan. AlertDialog.getButton gives null
        // until the dialog has been shown, so startScan and stopScan need it showing first.
        alertDialog = builder.create();
    }

    @Override
    public void scan(final boolean enable) {
        if (enable) {
            // The list is emptied before the new scan, so only devices heard during this run can
            // appear.
            mLeDeviceListAdapter.clear();
            // Stops scanning after a pre-defined scan period.
            stopScanHandler.postDelayed(stopScanRunnable, 10000L);
            startScan();
        } else {
            stopScan();
        }
    }
    Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public void finish() {
        // Stops the scan and clears the timer before the dialog goes away, so no callbacks keep
        // arriving for a hidden list.
        scan(false);
        if(alertDialog != null)
            alertDialog.dismiss();
    }

    protected void startScan() {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        mScanning = true;
        alertDialog.setTitle("scanning devices...");
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Stop");

        startProgress();
    }

    protected void stopScan() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mScanning = false;
        // Removing the pending timer here means a timer left from an earlier run cannot later cut
        // short a scan started after a manual stop.
        stopScanHandler.removeCallbacks(stopScanRunnable);
        alertDialog.setTitle("Select a Device");
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Start");

        stopProgress();
    }

    public class LeDeviceListAdapterKat extends BaseAdapter {

        private ArrayList<MyBluetoothDevice> mLeDevices;
        private LayoutInflater mInflator;

        /**
         * Example: with A, B and C listed and a fresh reading for B, the old B is removed and the
         * new B added. The list is sorted by compareRssi and reversed, and with three entries
         * nothing is trimmed. A fourth distinct device would make four entries, and index 3 would
         * be removed.
         */
        public void addDevice(MyBluetoothDevice device) {

            //check device exist
            Iterator<MyBluetoothDevice> iter = mLeDevices.iterator();
            while (iter.hasNext()) {
                MyBluetoothDevice mDevice = iter.next();
                // BluetoothDevice.equals compares hardware addresses, so a re-seen device matches
                // its earlier entry even when it is a different object.
                if (device.device.equals(mDevice.device)) {
                    iter.remove();
                }
            }

            mLeDevices.add(device);
            Collections.sort(mLeDevices, compareRssi);
            Collections.reverse(mLeDevices);
            // list only top 3
            while (mLeDevices.size() > 3)
                mLeDevices.remove(3);
        }

        public LeDeviceListAdapterKat() {
            super();
            mLeDevices = new ArrayList<MyBluetoothDevice>();
            mInflator = ((MainActivity)context).getLayoutInflater();
        }

        public MyBluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so it changes whenever a re-sort moves a device.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            DeviceDialog.ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.device_item, null);
                viewHolder = new DeviceDialog.ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (DeviceDialog.ViewHolder) view.getTag();
            }

            MyBluetoothDevice mDevice = mLeDevices.get(i);
            final String deviceName = mDevice.device.getName();
            // A null or empty name shows the unknown_device string instead of a blank row.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceAddress.setText(mDevice.device.getAddress());

            return view;
        }
    }
}
