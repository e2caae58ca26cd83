/*
 * Drives BluetoothConnentFragment inside a bare FragmentActivity under Robolectric, once for each
 * stored bluetoothMode value. searchPage grants the scan and connect permissions and writes the
 * mode before the fragment is added, so the fragment can read it when it is created. Each test
 * then clicks the load image to start a search, supplies devices and taps the first row. tapFirst
 * returns the Intent that the tap started, and the tests check it for the monitor activity, the
 * chosen device and the BLEMARK string.
 */
package com.taltavel.luckbaby.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.MonitorTocoActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth search page: devices found per the bluetoothMode setting, a tap opens the monitor. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnentFragmentTest {

    /**
     * The default adapter under Robolectric; getRemoteDevice, the shadow's LE scan callback and
     * its bonded set all act on this one instance.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** The page as the Monitor tab shows it, with the mode the system settings store. */
    private FragmentActivity searchPage(int bluetoothMode) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // commit() writes synchronously, so the mode is stored before the fragment below is
        // created; the tests use 0 for the BLE scan and 1 for the bonded-device list.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("bluetoothMode", bluetoothMode).commit();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BluetoothConnentFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private Intent tapFirst(FragmentActivity host) {
        ListView list = (ListView) host.findViewById(R.id.search_list);
        // Builds row 0 straight from the adapter instead of the ListView's children, so the click
        // works even though no layout pass has placed rows; getNextStartedActivity then gives the
        // Intent the click started, or null.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void bleScanListsTheDopplerByItsScanRecordAndATapOpensTheMonitor() {
        FragmentActivity host = searchPage(0);
        BluetoothDevice doppler = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(doppler).setName("iFM10B");
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(other).setName("Watch");

        host.findViewById(R.id.img_load).performClick();
        // The click on img_load must have registered an LE scan; the shadow hands back that one
        // callback so scan results can be injected by hand.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // flags, then manufacturer data FF A8 11 10 21
        scan.onLeScan(doppler, -50, new byte[]{0x02, 0x01, 0x06, 0x05, (byte) 0xFF, (byte) 0xA8, 0x11, 0x10, 0x21});
        // The second device advertises only the flags block with no manufacturer data, yet the
        // list below still holds both devices, with the first one scanned in row 0.
        scan.onLeScan(other, -70, new byte[]{0x02, 0x01, 0x06});
        // Scan results are posted back to the main thread, so idle before reading the list.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) host.findViewById(R.id.search_list);
        assertEquals(2, list.getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.bluetooth_list_text);
        assertEquals("iFM10B", row.getText().toString());

        Intent monitor = tapFirst(host);
        assertEquals(MonitorTocoActivity.class.getName(), monitor.getComponent().getClassName());
        // The tap passes the same BluetoothDevice in EXTRA_DEVICE, marks the BLE path with the
        // string "true" and records the device name in BabyApplication.
        assertEquals(doppler, monitor.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertEquals("true", monitor.getStringExtra(BluetoothConnentFragment.BLEMARK));
        assertEquals("iFM10B", BabyApplication.mBluetoothDeviceName);
    }

    @Test
    public void sppModeListsBondedDopplersAndOpensTheMonitorWithoutBle() {
        FragmentActivity host = searchPage(1);
        BluetoothDevice doppler = adapter.getRemoteDevice("00:11:22:33:44:77");
        shadowOf(doppler).setName("LC01");
        shadowOf(doppler).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set is filled after the page is built but before img_load is clicked, so the
        // search reads it on the click; no LE scan callback is fed in this mode.
        shadowOf(adapter).setBondedDevices(Collections.singleton(doppler));

        host.findViewById(R.id.img_load).performClick();

        Intent monitor = tapFirst(host);
        assertEquals(MonitorTocoActivity.class.getName(), monitor.getComponent().getClassName());
        assertEquals(doppler, monitor.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        assertEquals("false", monitor.getStringExtra(BluetoothConnentFragment.BLEMARK));
    }
}
