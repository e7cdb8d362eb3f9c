/*
 * Shows a list of Bluetooth devices, seeded with the bonded devices and extended by discovery
 * broadcasts. The device the user taps is returned to the caller as address and name extras of a
 * RESULT_OK Intent. onCreate registers one BroadcastReceiver for both the device-found and
 * discovery-finished actions, and sets up the list adapter. It also asks for the Bluetooth runtime
 * permissions on Android 12 and later when they are missing. Discovery starts only from a swipe on
 * the refresh layout or a tap on the floating button, and both go through doDiscovery. Found
 * devices are merged into the shared DeviceAdapter by MAC address. The receiver field is
 * unregistered and set to null by whichever of onDestroy, the back key or a selection comes first.
 */
package cc.diffusion.progression.android.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.intelcom.Progression;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Lists any paired devices and devices detected in the area after discovery. When a device is
 * chosen by the user, the MAC address and name of the device are sent back to the parent Activity
 * in the result Intent.
 */
public class BTDevicePickerActivity extends ProgressionActivity {

    private static final Logger LOG = Logger.getLogger(BTDevicePickerActivity.class);

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Keys of the two String extras put in the result Intent; the caller must read the chosen
     * device with these same keys.
     */
    public static String EXTRA_DEVICE_NAME = "device_name";

    // Member fields
    private BluetoothAdapter mBtAdapter;

    // Paired and discovered devices
    private DeviceAdapter mDevicesAdapter;

    /**
     * The on-click listener for all devices in the ListView
     */
    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        // Every tap first stops a running discovery when the permission is held. A row whose
        // address fails checkBluetoothAddress leaves the activity open and returns nothing.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery
            if (isBluetoothPermissionsGranted()) mBtAdapter.cancelDiscovery();

            // Get the device MAC address
            DeviceNode deviceInfo = (DeviceNode) mDevicesAdapter.getItem(position);
            String address = deviceInfo.getAddress();

            // Return the device only if its MAC address is valid
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                finishActivityWithResult(deviceInfo);
            }
        }
    };

    /**
     * Serves both actions registered in onCreate and ignores every broadcast while the Bluetooth
     * permissions are missing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (isBluetoothPermissionsGranted() == false) return;

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }

                // A found device gets the paired icon only if it is already bonded, otherwise the
                // plain Bluetooth icon.
                int icon = R.drawable.bluetooth;
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    icon = R.drawable.bluetooth_paired;
                }

                // Merging by address keeps one row per device. A device already listed, for
                // example a bonded one added by startBluetoothScan, has its name and icon
                // refreshed instead of getting a second row.
                DeviceNode node = mDevicesAdapter.find(device.getAddress());
                if (node == null) {
                    mDevicesAdapter.add(device.getName(), device.getAddress(), icon);
                } else {
                    node.setName(device.getName());
                    node.setIcon(icon);
                }
                // The adapter's list is changed in place, so the ListView redraws only after this
                // notify.
                mDevicesAdapter.notifyDataSetChanged();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Discovery has ended: the scanning title set by doDiscovery is replaced and the
                // swipe spinner is stopped.
                setTitle(R.string.title_select_device);
                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
                refreshLayout.setRefreshing(false);
                mDevicesAdapter.notifyDataSetChanged();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call has to come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Set up the window
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(R.color.plive, R.color.pliveDark);
        // A pull-to-refresh gesture runs the same discovery as the floating button.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doDiscovery();
            }
        });

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Initialize the adapter for paired and discovered devices
        mDevicesAdapter = new DeviceAdapter();

        // Find and set up the ListView for devices
        ListView devicesListView = (ListView) this.findViewById(R.id.devices_list);
        // Rows come from mDevicesAdapter, and taps go to mDeviceClickListener, which finishes the
        // activity with the chosen device.
        devicesListView.setAdapter(mDevicesAdapter);
        devicesListView.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver object is registered for both filters, so the single
        // unregisterReceiver call made later removes both registrations.
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Get a set of currently paired devices if Bluetooth is ready
        boolean permissionGranted = isBluetoothPermissionsGranted();
        // Bonded devices are listed at once only when the permission is held and the adapter
        // exists and is on; otherwise the disabled notice is shown. getDefaultAdapter gives null
        // on hardware without Bluetooth.
        if (permissionGranted && mBtAdapter != null && mBtAdapter.isEnabled()) {
            startBluetoothScan();
        } else {
            this.findViewById(R.id.title_disabled).setVisibility(View.VISIBLE);
        }

        // On Android 12 and later the runtime permissions are requested with code 100, the value
        // onRequestPermissionsResult checks. On older versions no request is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                permissionGranted == false) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, Progression.PERMISSION_REQUEST);
        }
    }

    /**
     * Hides the disabled notice and appends every bonded device as a paired row. Callers must
     * already hold the permission and have a non-null mBtAdapter, since getBondedDevices is called
     * directly.
     */
    private void startBluetoothScan() {
        this.findViewById(R.id.title_disabled).setVisibility(View.GONE);

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                mDevicesAdapter.add(device.getName(), device.getAddress(), R.drawable.bluetooth_paired);
            }
            mDevicesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void setupActionButton() {
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The tint list holds a single colour entry, the app colour, for the button background.
        fab.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{getResources().getColor(R.color.plive)}));

        fab.setImageDrawable(new IconDrawable(this, FontAwesomeIcons.fa_refresh).color(Color.WHITE));
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the same discovery as the swipe gesture.
                doDiscovery();

            }

        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Adds one reset item with id Menu.FIRST, which onOptionsItemSelected recognises.
        menu.add(Menu.NONE, Menu.FIRST, 0, R.string.bluetoothReset);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without the permission, the reset item falls through to the superclass and the adapter
        // is not touched.
        if (isBluetoothPermissionsGranted() == false) return super.onOptionsItemSelected(item);

        if (item.getItemId() == Menu.FIRST) {
            // Reset cancels discovery, turns Bluetooth off, waits two seconds and turns it back
            // on. Each step has its own try, so a failure in one still lets the later steps run.
            if (mBtAdapter != null) {
                try {
                    if (mBtAdapter.isDiscovering()) {
                        mBtAdapter.cancelDiscovery();
                    }
                } catch (Exception e) {

                }
                try {
                    mBtAdapter.disable();
                } catch (Exception e) {

                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {

                }
                try {
                    mBtAdapter.enable();
                } catch (Exception e) {

                }
            }
            // The item counts as handled even when mBtAdapter is null.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null && isBluetoothPermissionsGranted()) {
            // Discovery belongs to the adapter, not to this activity, so it is cancelled
            // explicitly instead of being left running.
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        if (mReceiver != null) {
            // The null check and reset matter because onKeyUp or finishActivityWithResult may
            // already have unregistered the receiver, and unregistering it twice throws
            // IllegalArgumentException.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release: the receiver is dropped and the activity finishes with
        // RESULT_FIRST_USER, which replaces the RESULT_CANCELED set in onCreate.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            setResult(Activity.RESULT_FIRST_USER);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Drops the receiver before finishing, so no late discovery broadcast changes the list. The
     * result Intent then carries the node's address and name under the two public extra keys.
     */
    private void finishActivityWithResult(DeviceNode deviceInfo) {
        // Unregister broadcast listeners
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceInfo.getAddress());
        intent.putExtra(EXTRA_DEVICE_NAME, deviceInfo.getName());

        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        // Without the permission only a toast is shown and nothing else changes.
        if (isBluetoothPermissionsGranted() == false) {
            Toast.makeText(this, R.string.title_bluetooth_not_permitted, Toast.LENGTH_LONG).show();
            return;
        }
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);


        // With Bluetooth on, the list is seeded with bonded devices only while it is still empty,
        // so a repeated refresh keeps the rows already found. A fresh discovery then starts, and
        // its results arrive through mReceiver.
        if (mBtAdapter != null && mBtAdapter.isEnabled()) {

            // Indicate scanning in the title
            setTitle(R.string.title_scanning);

            if (mDevicesAdapter.getCount() == 0) {
                // Get a set of currently paired devices
                Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        mDevicesAdapter.add(device.getName(), device.getAddress(), R.drawable.bluetooth_paired);
                    }
                }
                mDevicesAdapter.notifyDataSetChanged();
            }

            refreshLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);

            // If we're already discovering, stop it
            if (mBtAdapter.isDiscovering()) {
                // A running discovery is cancelled and restarted, so each refresh gets a complete
                // new scan.
                mBtAdapter.cancelDiscovery();
            }

            // Request discover from BluetoothAdapter
            mBtAdapter.startDiscovery();

            this.findViewById(R.id.title_disabled).setVisibility(View.GONE);
        } else {
            // With Bluetooth off or absent, the notice is shown and the spinner is stopped here,
            // because no discovery-finished broadcast will come to stop it.
            this.findViewById(R.id.title_disabled).setVisibility(View.VISIBLE);
            mDevicesAdapter.notifyDataSetChanged();

            refreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Null arrays return before the superclass call, so nothing is forwarded for them.
        if (permissions == null) return;
        if (grantResults == null) return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made in onCreate is handled. A granted BLUETOOTH_CONNECT, which
        // getBondedDevices needs, triggers the bonded-device listing whatever the outcome for
        // BLUETOOTH_SCAN, when the adapter exists and is on, as in onCreate.
        if (requestCode == Progression.PERMISSION_REQUEST) {
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Objects.equals(permissions[i], Manifest.permission.BLUETOOTH_CONNECT)
                        && mBtAdapter != null && mBtAdapter.isEnabled()) {
                    startBluetoothScan();
                }
            }
        }


    }


    /**
     * One list row: display name, MAC address and drawable id. The name can be null when the
     * system knows no name for the device. The address is the key that find matches on.
     */
    public final static class DeviceNode implements Serializable {

        private String mName;
        private String mAddress;
        private int mIconResId;

        public DeviceNode(String name, String address, int iconResId) {
            this.mName = name;
            this.mAddress = address;
            this.mIconResId = iconResId;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getAddress() {
            return mAddress;
        }

        public int getIcon() {
            return mIconResId;
        }

        public void setIcon(int iconResId) {
            mIconResId = iconResId;
        }
    }

    /**
     * Backs the ListView with an insertion-ordered list of nodes, and the row position doubles as
     * the item id. Changes to the list appear only after the activity calls notifyDataSetChanged.
     */
    public class DeviceAdapter extends BaseAdapter {

        private List<DeviceNode> mNodeList = new ArrayList<DeviceNode>();

        public DeviceAdapter() {

        }

        @Override
        public int getCount() {
            return mNodeList.size();
        }

        @Override
        public Object getItem(int index) {
            return mNodeList.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only fresh rows are inflated and recycled rows are reused. Every field is rewritten
            // below, so a recycled row keeps nothing of its previous device.
            if (convertView == null) {
                convertView = LayoutInflater.from(BTDevicePickerActivity.this).inflate(R.layout.device_node, null);
            }
            DeviceNode node = (DeviceNode) getItem(position);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(node.getIcon());
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(node.getName());
            TextView address = (TextView) convertView.findViewById(R.id.address);
            address.setText(node.getAddress());
            return convertView;
        }

        /**
         * Appends a node even when its address is already listed; mReceiver calls find first to
         * keep one row per device.
         */
        public void add(String name, String address, int iconResId) {
            DeviceNode node = new DeviceNode(name, address, iconResId);
            mNodeList.add(node);
        }

        public void clear() {
            mNodeList.clear();
        }

        /**
         * Linear, case-sensitive search by address that returns the first match or null. The
         * argument must not be null, since equals is called on it.
         */
        public DeviceNode find(String address) {
            for (DeviceNode node : mNodeList) {
                if (address.equals(node.getAddress())) {
                    return node;
                }
            }

            return null;
        }


    }
}
