/*
 * Runs the library end to end against a simulated ELD: it enables the shadow Bluetooth adapter,
 * scans until the scan callback stores a device, and connects with a data callback and a
 * connection-state callback. It then waits for a non-empty firmware version, sets the VIN,
 * requests a stored record, lets simulated time pass and disconnects. The three volatile fields
 * carry results from the callbacks to the test thread. Each wait hands MainLoop.runUntil a
 * condition on one of those fields with a limit of 20000, and the next call is made only after
 * that wait ends.
 */
package com.sollaria.eldblelib.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import com.sollaria.eldblelib.EldBleConnectionStateChangeCallback;
import com.sollaria.eldblelib.EldBleDataCallback;
import com.sollaria.eldblelib.EldBleScanCallback;
import com.sollaria.eldblelib.EldBroadcast;
import com.sollaria.eldblelib.EldBroadcastTypes;
import com.sollaria.eldblelib.EldManager;
import com.sollaria.eldblelib.EldScanObject;
import com.sollaria.eldblelib.stubs.EldStandIn;
import com.sollaria.eldblelib.stubs.MainLoop;
import java.util.EnumSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app that finds the ELD, connects, subscribes, sets the VIN, asks for
 * a stored record, prints each record it receives and disconnects. It runs under Robolectric,
 * with the ELD stand-in in range: mvn -q test -Dtest=EldExample
 */
@RunWith(RobolectricTestRunner.class)
public class EldExample {
    /**
     * Stays null until onScanResult reports a device, so the wait on it cannot end before the scan
     * has delivered one.
     */
    private volatile EldScanObject found;
    private volatile boolean gotStoredRecord;
    /**
     * Starts at -1, which is neither BluetoothProfile state, so the final wait for 0
     * (STATE_DISCONNECTED) cannot pass before a disconnect callback arrives.
     */
    private volatile int connectionState = -1;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);                                   // the user turns Bluetooth on
        EldStandIn eld = new EldStandIn(context, "00:1E:C0:4A:7B:21", -60, 100);  // an ELD in range

        EldManager manager = EldManager.GetEldManager(context, "example-api-key");
        // The printed value is the call's immediate result. The device itself arrives later
        // through onScanResult.
        System.out.println("ScanForEld: " + manager.ScanForEld(new EldBleScanCallback() {
            @Override
            public void onScanResult(EldScanObject device) {
                found = device;
            }
        }));
        MainLoop.runUntil(() -> found != null, 20000);
        System.out.println("Found ELD " + found.getDeviceId());

        System.out.println("ConnectToEld: " + manager.ConnectToEld(new EldBleDataCallback() {
            @Override
            public void OnDataRecord(EldBroadcast dataRec, EldBroadcastTypes recordType) {
                System.out.println(recordType + " " + dataRec.getClass().getSimpleName() + ": "
                        + dataRec.getBroadcastString().trim());
                // The compound OR keeps the flag true once a stored record has arrived, so later
                // Data or Buffer records cannot reset it before the wait at the RequestRecord step
                // reads it.
                gotStoredRecord |= (recordType == EldBroadcastTypes.ELD_CACHED_RECORD);
            }
        }, EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD, EldBroadcastTypes.ELD_BUFFER_RECORD,
                EldBroadcastTypes.ELD_CACHED_RECORD), new EldBleConnectionStateChangeCallback() {
            @Override
            public void onConnectionStateChange(int newState) {
                connectionState = newState;
                System.out.println("Connection state: " + newState);
            }
        }));
        // SetVin and RequestRecord are sent only after the manager reports a firmware version,
        // which gives the connection time to come up and receive data.
        MainLoop.runUntil(() -> !manager.GetFirmwareVersion().isEmpty(), 20000);

        System.out.println("SetVin: " + manager.SetVin("1HGCM82633A004352"));
        System.out.println("RequestRecord: " + manager.RequestRecord());
        // The stored record arrives as an ELD_CACHED_RECORD in reply to RequestRecord. Its arrival
        // sets gotStoredRecord through the data callback.
        MainLoop.runUntil(() -> gotStoredRecord, 20000);
        eld.passTime(60000);                                                   // a minute passes on the ELD
        // The condition is never true, so the loop runs for the whole 500 limit and the broadcasts
        // caused by passTime are delivered and printed.
        MainLoop.runUntil(() -> false, 500);

        System.out.println("DisconnectEld: " + manager.DisconnectEld());
        // Ends once the state callback reports 0, which confirms that DisconnectEld completed.
        MainLoop.runUntil(() -> connectionState == 0, 20000);
    }
}
