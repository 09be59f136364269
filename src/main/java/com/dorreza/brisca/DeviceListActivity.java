/*
 * Lets the user pick a Bluetooth device and returns its address to the calling activity as a
 * result extra. Paired devices are listed at once. A scan button starts discovery, and a broadcast
 * receiver adds each newly found unpaired device and ends the scanning state when discovery
 * finishes. Both lists share one click handler that reads the address back out of the displayed
 * "name, newline, address" text, so the text format and the click parsing must change together.
 */
package com.dorreza.brisca;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Set;

public class DeviceListActivity extends AppCompatActivity {

    /**
     * Key under which the chosen address is returned in the result Intent.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;

    private void scanForDevices() {
        // The title spinner only shows because onCreate requested FEATURE_INDETERMINATE_PROGRESS
        // before setContentView.
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.BT_scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // A discovery already running is cancelled first, so the new scan starts fresh.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        bluetoothAdapter.startDiscovery();
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Discovery stops as soon as any entry is picked, whether or not it is a device.
            bluetoothAdapter.cancelDiscovery();
            // Get the device MAC address, which is the last 17 chars in the View
            String info = ((TextView) v).getText().toString();
            // Placeholder lines such as the none-paired and none-found texts contain no newline.
            // Picking one closes the activity and returns the RESULT_CANCELED set in onCreate.
            if (!info.contains("\n")) { // another (no-device) entry selected
                finish();
            } else {
                // An address written as six two-digit hex pairs separated by colons is 17
                // characters long, so the last 17 characters are the address whatever the name's
                // length.
                String address = info.substring(info.length() - 17);
                Toast toast = Toast.makeText(activity, R.string.BT_connecting, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Each entry is the name, a newline, then the address, which is the layout the
                    // click handler parses.
                    newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
                }
                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.BT_select_device);
                // If nothing was found, a placeholder line is added so the list is not empty.
                // Clicking it is handled as a no-device entry.
                if (newDevicesAdapter.getCount() == 0) {
                    newDevicesAdapter.add(getResources().getText(R.string.BT_none_found).toString());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.device_list);
        // Sets the default result, so leaving with the back button or through a placeholder entry
        // reports cancellation.
        setResult(Activity.RESULT_CANCELED);
        Button scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanForDevices();
                // Both scan buttons are hidden after either one starts a scan, so the buttons can
                // start discovery only once per activity.
                findViewById(R.id.button_scan).setVisibility(View.GONE);
                findViewById(R.id.button_scan1).setVisibility(View.GONE);
            }
        });

        Button scanButton1 = findViewById(R.id.button_scan1);
        scanButton1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                scanForDevices();
                findViewById(R.id.button_scan).setVisibility(View.GONE);
                findViewById(R.id.button_scan1).setVisibility(View.GONE);
            }
        });
        
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);
        
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);
        
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered twice, once per action. The single unregisterReceiver
        // call in onDestroy removes both registrations.
        this.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(discoveryReceiver, filter);
        
        // Bonded devices are read only here, so a device paired while this screen is open is not
        // listed until the activity is created again.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        
        // Add previously paired devices to the array
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            pairedDevicesAdapter.add(getResources().getText(R.string.BT_none_paired).toString());
        }
     }
    
    @Override protected void onDestroy() {
        super.onDestroy();

        if (bluetoothAdapter != null) {
            // Discovery is cancelled on destroy so it does not keep running after the activity has
            // closed.
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver);
    }
}
