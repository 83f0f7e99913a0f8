/*
 * Lists bonded devices, and after the scan button also the devices found by discovery, then
 * returns the tapped device's address to the caller. Discovery results arrive through a broadcast
 * receiver that is registered in onCreate and unregistered in onDestroy. The result starts out as
 * cancelled, so backing out returns nothing. A tap on a device item sets RESULT_OK with the
 * address under EXTRA_DEVICE_ADDRESS and finishes.
 */
package com.midato.shopberry.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.midato.shopberry.R;

import java.util.Iterator;
import java.util.Set;

public class BluetoothDeviceListActivity extends Activity {
    /**
     * Intent extra key under which the chosen address is returned.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private ArrayAdapter pairedDevicesAdapter;
    ArrayAdapter newDevicesAdapter;
    BluetoothAdapter bluetoothAdapter;
    private AdapterView.OnItemClickListener itemClickListener = new 
    		AdapterView.OnItemClickListener() {
        public final void onItemClick(AdapterView parent, View view, 
        		int position, long id) {
            // Any running scan is stopped before the activity hands back its pick.
            bluetoothAdapter.cancelDiscovery();
            String info = ((TextView) view).getText().toString();
            // The "none paired" and "none found" lines carry no address.
            if (info.indexOf('\n') < 0) {
                return;
            }
            // The device address is the last 17 characters of the item text
            info = info.substring(info.length() - 17);
            // Item text is the name, a newline, then the address, as built by both list fillers. A
            // colon-separated MAC of six hex pairs is 17 characters long.
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    private final BroadcastReceiver discoveryReceiver = new 
    		BroadcastReceiver() {
        public final void onReceive(Context ctx, Intent intnt) {
            String action = intnt.getAction();
            // These literals are the values of BluetoothDevice.ACTION_FOUND and
            // BluetoothAdapter.ACTION_DISCOVERY_FINISHED.
            if ("android.bluetooth.device.action.FOUND".equals(action)) {
                BluetoothDevice device = 
                	(BluetoothDevice) intnt.
                	getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                // Bonded devices already appear in the paired list.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Uses the same name-newline-address format as the paired list, which the
                    // click handler depends on.
                    newDevicesAdapter.add(device.getName() + 
                    		"\n" + device.getAddress());
                }
            } else if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".
            		equals(action)) {
                // The scan is over, so the spinner stops and the title reverts.
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                // The placeholder has no newline, so the click handler ignores it.
                if (newDevicesAdapter.getCount() == 0) {
                    String noDevices = getResources().
                    	getText(R.string.none_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.bluetoothscan_listing);
        // Default result, so pressing Back returns RESULT_CANCELED with no address.
        setResult(RESULT_CANCELED);
        ((Button) findViewById(R.id.button_scan)).
        	setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                setProgressBarIndeterminateVisibility(true);
                setTitle(R.string.scanning);
                findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
                // A running scan is cancelled first so that startDiscovery begins a fresh one. The
                // button is then hidden so it can't be pressed again.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
                bluetoothAdapter.startDiscovery();
                v.setVisibility(View.GONE);
            }
        });

        pairedDevicesAdapter = new ArrayAdapter(this, R.layout.bluetoothscan_listing_item);
        newDevicesAdapter = new ArrayAdapter(this, R.layout.bluetoothscan_listing_item);
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);
        ListView newListView = (ListView) findViewById(R.id.new_devices);
        newListView.setAdapter(newDevicesAdapter);
        newListView.setOnItemClickListener(itemClickListener);
        IntentFilter filter = new IntentFilter("android.bluetooth.device.action.FOUND");
        // One receiver is registered under two filters. A single unregisterReceiver call in
        // onDestroy removes both.
        registerReceiver(discoveryReceiver, filter);
        filter = new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        registerReceiver(discoveryReceiver, filter);
        // The adapter is assigned after the listeners are set, and they only use it once they
        // fire.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            Iterator iter = pairedDevices.iterator();
            while (iter.hasNext()) {
                BluetoothDevice paired = (BluetoothDevice) iter.next();
                pairedDevicesAdapter.add(paired.getName() + "\n" + paired.getAddress());
            }
            // Returning here skips the "none paired" placeholder.
            return;
        }
        String noDevices = getResources().getText(R.string.none_paired).toString();
        pairedDevicesAdapter.add(noDevices);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        unregisterReceiver(discoveryReceiver);
    }
}
