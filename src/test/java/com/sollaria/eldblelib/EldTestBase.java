/*
 * Prepares each Robolectric test: singletons reset, an application context with a label, Bluetooth
 * on, and a manager from GetEldManager. Records and connection states from the two callbacks
 * collect in synchronized lists, which tests read through receivedOf and states. connect puts an
 * EldStandIn in range and links it, returning only once a data broadcast has given the manager a
 * firmware version. waitFor runs the main loop until a condition holds, failing the test
 * otherwise.
 */
package com.sollaria.eldblelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.sollaria.eldblelib.stubs.EldStandIn;
import com.sollaria.eldblelib.stubs.MainLoop;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the app: a fresh manager each test, Bluetooth on, and what the ELD sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class EldTestBase {
    static final String ADDRESS = "00:1E:C0:4A:7B:21";
    static final String SERIAL = "001EC04A7B21";

    Context context;
    BluetoothAdapter adapter;
    EldManager manager;
    /**
     * Filled from callbacks while tests poll it. Code that iterates it must hold its lock, as
     * receivedOf does.
     */
    final List<EldBroadcast> received = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> states = Collections.synchronizedList(new ArrayList<>());

    final EldBleDataCallback dataCallback = new EldBleDataCallback() {
        @Override
        public void OnDataRecord(EldBroadcast dataRec, EldBroadcastTypes recordType) {
            received.add(dataRec);
        }
    };
    final EldBleConnectionStateChangeCallback stateCallback = new EldBleConnectionStateChangeCallback() {
        @Override
        public void onConnectionStateChange(int newState) {
            states.add(newState);
        }
    };

    /** The manager and the latest records are singletons: each test starts without them. */
    static void forgetSingletons() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[] {EldManager.class, EldLatestRecords.class}) {
            // A renamed mInstance field makes getDeclaredField throw NoSuchFieldException, which
            // fails every test at setup.
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void startApp() throws Exception {
        forgetSingletons();
        context = RuntimeEnvironment.getApplication();
        // This label is what the debug report gives as app name.
        context.getApplicationInfo().nonLocalizedLabel = "Fleet Logbook";
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Runs after forgetSingletons, so this builds a new manager.
        manager = EldManager.GetEldManager(context, "test-key");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // A false result from MainLoop.runUntil fails the test with the message "timed out".
        assertTrue("timed out", MainLoop.runUntil(done, 30000));
    }

    /** An ELD in range, connected through the device form with the given subscriptions. */
    EldStandIn connect(EldBroadcastTypes... subscribed) throws InterruptedException {
        // The last argument is the first stored sequence number, so this ELD holds records
        // starting at 0.
        EldStandIn eld = new EldStandIn(context, ADDRESS, -60, 0);
        Set<EldBroadcastTypes> types = EnumSet.noneOf(EldBroadcastTypes.class);
        Collections.addAll(types, subscribed);
        assertEquals(EldBleError.SUCCESS,
                manager.ConnectToEld(dataCallback, types, stateCallback, adapter.getRemoteDevice(ADDRESS)));
        // A non-empty firmware version shows a data broadcast has been parsed, so tests start with
        // a link already carrying data.
        waitFor(() -> !manager.GetFirmwareVersion().isEmpty());
        assertEquals(BluetoothProfile.STATE_CONNECTED, (int) states.get(0));
        return eld;
    }

    /** The records of a type received from now on, after the ELD has let time pass. */
    <T extends EldBroadcast> List<T> receivedOf(Class<T> type) {
        // Copies while holding the list's lock, so records added by callbacks cannot disturb the
        // loop. Callers get a snapshot.
        List<T> found = new ArrayList<>();
        synchronized (received) {
            for (EldBroadcast rec : received) {
                if (type.isInstance(rec)) {
                    found.add(type.cast(rec));
                }
            }
        }
        return found;
    }
}
