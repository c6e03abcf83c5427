/*
 * Drives EldManager end to end against EldStandIn devices reached through Robolectric's Bluetooth
 * adapter. It covers scanning, connecting by remembered device or by id, subscriptions, settings
 * and commands, requests for and deletion of stored records, and the error code each call returns.
 * Each test starts from the fresh manager and empty lists that EldTestBase provides. Most tests
 * call connect to get a linked ELD, call passTime on it to make it send, then poll with waitFor
 * until the expected records or connection states have reached the callbacks.
 */
package com.sollaria.eldblelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import java.time.Duration;
import com.sollaria.eldblelib.stubs.EldStandIn;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class EldManagerBluetoothTest extends EldTestBase {
    /**
     * Every scan callback appends here in arrival order, so tests read results by position and
     * cast them. An entry is an EldScanObject, a list of them, or the string none when the
     * callback got null.
     */
    private final List<Object> scans = new ArrayList<>();
    /**
     * Both the single-device and the list callback write into scans. Storing null as none lets an
     * empty scan still count as one entry that assertEquals can compare by value.
     */
    private final EldBleScanCallback scanCallback = new EldBleScanCallback() {
        @Override
        public void onScanResult(EldScanObject device) {
            scans.add(device == null ? "none" : device);
        }

        @Override
        public void onScanResult(ArrayList<EldScanObject> deviceList) {
            scans.add(deviceList == null ? "none" : deviceList);
        }
    };

    /**
     * Returns the text of the most recent record of the type. On an empty list the index is -1 and
     * get throws, so at least one such record must already have arrived.
     */
    private String lastBroadcast(Class<? extends EldBroadcast> type) {
        List<? extends EldBroadcast> found = receivedOf(type);
        return found.get(found.size() - 1).getBroadcastString();
    }

    @Test
    public void managerIsOneAndGivesItsApiVersion() {
        // A second GetEldManager call returns the existing instance even with another key, so the
        // key only matters on the first call.
        assertSame(manager, EldManager.GetEldManager(context, "other-key"));
        assertEquals("1.2.10", manager.GetApiVersion());
    }

    @Test
    public void scanForEldsListsEveryEldStrongestFirstOrNull() throws Exception {
        assertEquals(EldBleError.SUCCESS, manager.ScanForElds(scanCallback));
        // No EldStandIn exists yet, so the list callback is expected to get null, which is stored
        // as none.
        waitFor(() -> scans.size() == 1);
        assertEquals("none", scans.get(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));      // the scan stops 100 ms later

        // Two ELDs, with -80 and -50 as third argument. The list is expected to put the -50 device
        // at ...7B:22 before ADDRESS.
        new EldStandIn(context, ADDRESS, -80, 0);
        new EldStandIn(context, "00:1E:C0:4A:7B:22", -50, 0);
        assertEquals(EldBleError.SUCCESS, manager.ScanForElds(scanCallback));
        waitFor(() -> scans.size() == 2);
        @SuppressWarnings("unchecked")
        List<EldScanObject> found = (List<EldScanObject>) scans.get(1);
        assertEquals(2, found.size());
        // Device ids are the address without its colons, which is how SERIAL relates to ADDRESS.
        assertEquals("001EC04A7B22", found.get(0).getDeviceId());
        assertEquals(SERIAL, found.get(1).getDeviceId());
    }

    @Test
    public void scanWithBluetoothOffAsksTheUserToTurnItOn() throws Exception {
        // The adapter is turned off before the manager exists. The manager is then rebuilt from an
        // Activity, so that EnableBluetooth has an Activity to start the request from.
        shadowOf(adapter).setEnabled(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this, GetEldManager would return the manager that startApp built from the
        // application context.
        forgetSingletons();
        EldManager activityManager = EldManager.GetEldManager(activity, "test-key");

        assertEquals(EldBleError.BLUETOOTH_NOT_ENABLED, activityManager.ScanForElds(scanCallback));
        activityManager.EnableBluetooth(7);
        // The request code 7 is expected back unchanged with the ACTION_REQUEST_ENABLE intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(7, request.requestCode);
    }

    @Test
    public void scanForEldRemembersTheDeviceItFound() throws Exception {
        new EldStandIn(context, ADDRESS, -70, 0);
        // Before any scan there is no remembered device, so the overload without an id or device
        // answers INVALID_VALUE.
        assertEquals(EldBleError.INVALID_VALUE,
                manager.ConnectToEld(dataCallback, EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD), stateCallback));
        // ScanForEld reports one EldScanObject rather than a list. It keeps that device for the
        // next ConnectToEld without an id.
        assertEquals(EldBleError.SUCCESS, manager.ScanForEld(scanCallback));
        waitFor(() -> scans.size() == 1);
        assertEquals(SERIAL, ((EldScanObject) scans.get(0)).getDeviceId());

        assertEquals(EldBleError.SUCCESS,
                manager.ConnectToEld(dataCallback, EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD), stateCallback));
        waitFor(() -> !receivedOf(EldDataRecord.class).isEmpty());
        // The first state reported must be STATE_CONNECTED, with nothing before it.
        assertEquals(BluetoothProfile.STATE_CONNECTED, (int) states.get(0));
    }

    @Test
    public void connectByIdFromTheListThenDisconnect() throws Exception {
        new EldStandIn(context, ADDRESS, -70, 0);
        // Connecting by id needs the id to appear in an earlier ScanForElds result, so even SERIAL
        // is refused before any scan.
        assertEquals(EldBleError.INVALID_VALUE, manager.ConnectToEld(dataCallback,
                EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD), stateCallback, SERIAL));
        manager.ScanForElds(scanCallback);
        waitFor(() -> scans.size() == 1);
        // An id missing from the scan result is refused too. It differs from SERIAL only in its
        // last byte.
        assertEquals(EldBleError.INVALID_VALUE, manager.ConnectToEld(dataCallback,
                EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD), stateCallback, "001EC04A7B99"));
        assertEquals(EldBleError.SUCCESS, manager.ConnectToEld(dataCallback,
                EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD), stateCallback, SERIAL));
        waitFor(() -> !receivedOf(EldDataRecord.class).isEmpty());
        // While a link is up, scanning answers ELD_CONNECTED instead of starting.
        assertEquals(EldBleError.ELD_CONNECTED, manager.ScanForElds(scanCallback));

        assertEquals(EldBleError.SUCCESS, manager.DisconnectEld());
        waitFor(() -> states.contains(BluetoothProfile.STATE_DISCONNECTED));
        // Once STATE_DISCONNECTED has been reported, commands fall back to ELD_NOT_CONNECTED.
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.ResetBleWatchdog());
    }

    @Test
    public void bluetoothTurnedOffWhileConnectedReportsDisconnected() throws Exception {
        connect(EldBroadcastTypes.ELD_DATA_RECORD);
        shadowOf(adapter).setEnabled(false);
        // The manager is expected to react to ACTION_STATE_CHANGED with STATE_OFF by reporting
        // STATE_DISCONNECTED. After that, commands answer ELD_NOT_CONNECTED.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor(() -> states.contains(BluetoothProfile.STATE_DISCONNECTED));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetOdometer(5));
    }

    @Test
    public void subscribedBroadcastsArriveAsTheirRecords() throws Exception {
        // ELD_DATA_RECORD is left out of these seven types. Data broadcasts must therefore be
        // filtered before dataCallback, while the listed types reach it.
        EldStandIn eld = connect(EldBroadcastTypes.ELD_BUFFER_RECORD, EldBroadcastTypes.ELD_FUEL_RECORD,
                EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD, EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD,
                EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD, EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD,
                EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD);
        // Each optional stream is switched on at the ELD before any time passes, and each Enable
        // call must answer SUCCESS while connected.
        assertEquals(EldBleError.SUCCESS, manager.EnableFuelData());
        for (EldParameterTypes type : EldParameterTypes.values()) {
            assertEquals(EldBleError.SUCCESS, manager.EnableAdditionalParameters(type));
        }
        assertEquals(EldBleError.SUCCESS, manager.EnableDTCData(new EldDtcCallback()));
        eld.passTime(1000);
        // The wait ends on the emissions record. The checks after it assume the other records
        // arrived in the same round of time.
        waitFor(() -> !receivedOf(EldEmissionsRecord.class).isEmpty());
        assertTrue(receivedOf(EldDataRecord.class).isEmpty());
        assertEquals(1, receivedOf(EldFuelRecord.class).size());
        assertEquals(EldDriverCruiseStates.CRUISE_HOLD, receivedOf(EldDriverBehaviorRecord.class).get(0).getCruiseStatus());
        assertEquals("Engine: 1450.5,88.0,310.0,42.0\r\n", lastBroadcast(EldEngineRecord.class));
        assertEquals(10, receivedOf(EldTransmissionRecord.class).get(0).getGearStatus());
        assertEquals("Diagnostic: 110:0:3,639:14:1\r\n", lastBroadcast(EldRawDiagnosticRecord.class));

        // Emissions are switched off at the ELD and the subscription becomes data plus emissions.
        // One round then yields exactly one record, the data record, since no emissions broadcast
        // is sent and all other types are unsubscribed.
        assertEquals(EldBleError.SUCCESS, manager.DisableAdditionalParameters(EldParameterTypes.ELD_EMISSIONS_PARAMETERS));
        manager.UpdateSubscribedRecordTypes(EnumSet.of(EldBroadcastTypes.ELD_DATA_RECORD, EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD));
        // Clearing makes the count below cover only what arrives after the subscription change.
        received.clear();
        eld.passTime(1000);
        waitFor(() -> !receivedOf(EldDataRecord.class).isEmpty());
        assertEquals(1, received.size());
    }

    @Test
    public void settingsAndCommandsReachTheEld() throws Exception {
        EldStandIn eld = connect(EldBroadcastTypes.ELD_DATA_RECORD);
        assertEquals(EldBleError.SUCCESS, manager.SetVin("1HGCM82633A004352"));
        assertEquals(EldBleError.SUCCESS, manager.SetRecordingInterval(15000));
        assertEquals(EldBleError.SUCCESS, manager.SetOdometer(200000));
        assertEquals(EldBleError.SUCCESS, manager.SetEngineHours(6000));
        assertEquals(EldBleError.SUCCESS, manager.SetTime(1767300000L));
        eld.passTime(1000);
        // Two data records: the one connect waited for and the one sent after passTime.
        waitFor(() -> receivedOf(EldDataRecord.class).size() == 2);
        // The new values appear in their fields, with the interval 15000 last. The time reads
        // 1767300001, one more than the 1767300000 that was set, because 1000 ms of ELD time have
        // passed.
        assertEquals("Data: 412,1HGCM82633A004352,200000,6000,1767300001,15000\r\n", lastBroadcast(EldDataRecord.class));

        assertEquals(EldBleError.SUCCESS, manager.SendSpecialString("ROUTE 66"));
        assertEquals(EldBleError.SUCCESS, manager.EnableWiFi());
        // Special string, WiFi and watchdog commands leave no trace in broadcasts, so they are
        // checked on the EldStandIn's own state.
        assertTrue(eld.isWifiOn());
        assertEquals(EldBleError.SUCCESS, manager.DisableWiFi());
        assertEquals(EldBleError.SUCCESS, manager.ResetBleWatchdog());
        assertEquals("ROUTE 66", eld.getSpecialString());
        assertFalse(eld.isWifiOn());
        assertEquals(1, eld.getWatchdogResets());

        // ResetEld ends the link: STATE_DISCONNECTED follows, and later commands answer
        // ELD_NOT_CONNECTED.
        assertEquals(EldBleError.SUCCESS, manager.ResetEld());
        waitFor(() -> states.contains(BluetoothProfile.STATE_DISCONNECTED));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetVin("1HGCM82633A004352"));
    }

    @Test
    public void aWriteThatFailsAndIsRefusedAgainLeavesTheNextCommandFree() throws Exception {
        EldStandIn eld = connect(EldBroadcastTypes.ELD_DATA_RECORD);
        // The ELD refuses the next write, yet SetOdometer still answers SUCCESS to the caller.
        eld.refuseNextWrite();
        assertEquals(EldBleError.SUCCESS, manager.SetOdometer(200000));
        // On another thread, so that a command left waiting for the lost write fails the test
        assertEquals(EldBleError.SUCCESS,
                CompletableFuture.supplyAsync(() -> manager.SetEngineHours(6000)).get(10, TimeUnit.SECONDS));
        eld.passTime(1000);
        waitFor(() -> receivedOf(EldDataRecord.class).size() == 2);
        // The odometer keeps its starting 120345 because the refused write never took effect,
        // while engine hours 6000 did. The time is one second past its starting 1767225600.
        assertEquals("Data: 412,1FUJGLDR5CLBP8834,120345,6000,1767225601,60000\r\n", lastBroadcast(EldDataRecord.class));
    }

    @Test
    public void storedRecordsAreRequestedAndDeleted() throws Exception {
        // This ELD starts with stored records 0 to 5, the range its buffer broadcast reports.
        EldStandIn eld = connect(EldBroadcastTypes.ELD_CACHED_RECORD, EldBroadcastTypes.ELD_BUFFER_RECORD);
        // The no-argument form yields a single record, which is expected to be the Poweron one.
        assertEquals(EldBleError.SUCCESS, manager.RequestRecord());
        waitFor(() -> receivedOf(EldCachedDataRecord.class).size() == 1);
        assertTrue(receivedOf(EldCachedDataRecord.class).get(0) instanceof EldCachedPoweronRecord);

        // One record plus the inclusive range 1 to 3 gives 1 + 3, so with the earlier one the
        // count reaches 5. The order is record 4 (Motionstop), then 1 (Engineon), 2 and 3
        // (Periodic, whose sequence number follows its kind in the text).
        assertEquals(EldBleError.SUCCESS, manager.RequestRecord(4));
        assertEquals(EldBleError.SUCCESS, manager.RequestRecord(1, 3));
        waitFor(() -> receivedOf(EldCachedDataRecord.class).size() == 5);
        List<EldCachedDataRecord> records = receivedOf(EldCachedDataRecord.class);
        assertTrue(records.get(1) instanceof EldCachedMotionStopRecord);
        assertTrue(records.get(2) instanceof EldCachedEngineonRecord);
        assertTrue(records.get(4).getBroadcastString().startsWith("Record: Periodic,3,"));
        // The range ends at 6, past the buffer's last record 5, so it is RECORD_OUT_OF_RANGE.
        assertEquals(EldBleError.RECORD_OUT_OF_RANGE, manager.RequestRecord(4, 6));

        // Deleting 0 to 2 moves the start to 3, as the next buffer broadcast "3,5" shows. Record 2
        // is then out of range.
        assertEquals(EldBleError.SUCCESS, manager.DeleteRecord(0, 2));
        waitFor(() -> lastBroadcast(EldBufferRecord.class).equals("Buffer: 3,5\r\n"));
        assertEquals(EldBleError.RECORD_OUT_OF_RANGE, manager.RequestRecord(2));
        // Deleting the rest empties the buffer, which is reported as -1,-1. After that, even the
        // no-argument request is out of range.
        assertEquals(EldBleError.SUCCESS, manager.DeleteRecord(3, 5));
        waitFor(() -> lastBroadcast(EldBufferRecord.class).equals("Buffer: -1,-1\r\n"));
        assertEquals(EldBleError.RECORD_OUT_OF_RANGE, manager.RequestRecord());
    }

    @Test
    public void serialAndFirmwareVersionComeFromTheEld() throws Exception {
        EldStandIn eld = connect(EldBroadcastTypes.ELD_DATA_RECORD);
        // GetFirmwareVersion follows the data broadcasts, so a version changed at the ELD is seen
        // only after time passes and another broadcast arrives.
        assertEquals(SERIAL, manager.EldGetSerial());
        assertEquals("412", manager.GetFirmwareVersion());
        eld.setFirmwareVersion("395B");
        eld.passTime(1000);
        waitFor(() -> manager.GetFirmwareVersion().equals("395B"));
    }

    @Test
    public void commandsCheckLengthsAndRanges() throws Exception {
        connect();
        // Limits: an 18-character VIN is too long while the 17-character one is accepted. The
        // special string takes at most 15 characters. The recording interval must be 15000 to
        // 3600000 inclusive. Odometer, engine hours and time may not be negative.
        assertEquals(EldBleError.INVALID_LENGTH, manager.SetVin("1HGCM82633A0043521"));
        assertEquals(EldBleError.INVALID_LENGTH, manager.SendSpecialString("0123456789ABCDEF"));
        assertEquals(EldBleError.SUCCESS, manager.SendSpecialString("0123456789ABCDE"));
        assertEquals(EldBleError.INVALID_VALUE, manager.SetRecordingInterval(14999));
        assertEquals(EldBleError.INVALID_VALUE, manager.SetRecordingInterval(3600001));
        assertEquals(EldBleError.SUCCESS, manager.SetRecordingInterval(3600000));
        assertEquals(EldBleError.INVALID_VALUE, manager.SetOdometer(-1));
        assertEquals(EldBleError.INVALID_VALUE, manager.SetEngineHours(-1));
        assertEquals(EldBleError.INVALID_VALUE, manager.SetTime(-1));
    }

    @Test
    public void recordRangesFollowAWrappedBuffer() throws Exception {
        // Six records, 65533 to 2
        new EldStandIn(context, ADDRESS, -60, 65533);
        // Connecting with a BluetoothDevice needs no scan. The wait for end sequence number 2
        // ensures the manager knows the range before the requests are checked.
        manager.ConnectToEld(dataCallback, EnumSet.of(EldBroadcastTypes.ELD_CACHED_RECORD), stateCallback,
                adapter.getRemoteDevice(ADDRESS));
        waitFor(() -> EldLatestRecords.getInstance().getLastBufferRecord().getEndSeqNo() == 2);
        // The records run 65533, 65534, 65535, 0, 1, 2. So 3 lies past the end and 65532 before
        // the start. The range 65535 to 1 crosses the wrap and yields three records, the last
        // being record 1.
        assertEquals(EldBleError.RECORD_OUT_OF_RANGE, manager.RequestRecord(3));
        assertEquals(EldBleError.RECORD_OUT_OF_RANGE, manager.RequestRecord(65532, 0));
        assertEquals(EldBleError.SUCCESS, manager.RequestRecord(65535, 1));
        waitFor(() -> receivedOf(EldCachedDataRecord.class).size() == 3);
        assertTrue(receivedOf(EldCachedDataRecord.class).get(2).getBroadcastString().startsWith("Record: Motionstop,1,"));

        // 65534 to 0 is refused although both ends are inside the buffer. Also refused are a range
        // past the end and a negative start. 65533 to 0 is accepted and leaves the start at 1.
        assertEquals(EldBleError.RECORD_OUT_OF_RANGE, manager.DeleteRecord(65534, 0));
        assertEquals(EldBleError.RECORD_OUT_OF_RANGE, manager.DeleteRecord(65533, 3));
        assertEquals(EldBleError.RECORD_OUT_OF_RANGE, manager.DeleteRecord(-1, 0));
        assertEquals(EldBleError.SUCCESS, manager.DeleteRecord(65533, 0));
        waitFor(() -> EldLatestRecords.getInstance().getLastBufferRecord().getStartSeqNo() == 1);
    }

    @Test
    public void oldFirmwareIsAskedForOneRecordAtATime() throws Exception {
        EldStandIn eld = connect(EldBroadcastTypes.ELD_CACHED_RECORD);
        // For each older version the test first waits until the manager has seen it. A clean list
        // then lets it check that the range 2 to 4 still yields its three records.
        for (String old : new String[] {"329", "389B"}) {
            eld.setFirmwareVersion(old);
            eld.passTime(1000);
            waitFor(() -> manager.GetFirmwareVersion().equals(old));
            received.clear();
            assertEquals(EldBleError.SUCCESS, manager.RequestRecord(2, 4));
            waitFor(() -> receivedOf(EldCachedDataRecord.class).size() == 3);
        }
    }

    @Test
    public void commandsWhileNotConnectedAnswerEldNotConnected() {
        // With no connection, each call here answers ELD_NOT_CONNECTED, DisconnectEld and both
        // firmware-update calls included.
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetVin("1HGCM82633A004352"));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetRecordingInterval(60000));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetOdometer(1));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetEngineHours(1));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SetTime(1));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.SendSpecialString("A"));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.EnableWiFi());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.DisableWiFi());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.EnableFuelData());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.EnableDTCData(new EldDtcCallback()));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.EnableAdditionalParameters(EldParameterTypes.ELD_ENGINE_PARAMETERS));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.DisableAdditionalParameters(EldParameterTypes.ELD_ENGINE_PARAMETERS));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.ResetBleWatchdog());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.ResetEld());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.RequestRecord(1, 2));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.DeleteRecord(1, 2));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.RequestDebugData());
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.StartUpdate(new EldFirmwareUpdateCallback(), null));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.StartUpdateLocal(new EldFirmwareUpdateCallback(), "fw.bin"));
        assertEquals(EldBleError.ELD_NOT_CONNECTED, manager.DisconnectEld());
    }

    @Test
    public void aBroadcastCutByALostPacketIsDropped() throws Exception {
        EldStandIn eld = connect(EldBroadcastTypes.ELD_DATA_RECORD, EldBroadcastTypes.ELD_BUFFER_RECORD);
        // The data broadcast comes in four packets, put together again
        assertEquals("Data: 412,1FUJGLDR5CLBP8834,120345,5321,1767225600,60000\r\n", lastBroadcast(EldDataRecord.class));
        // Its last packet, with the end of line, is lost: the buffer broadcast after it stays whole
        eld.losePacketAfter(3);
        eld.passTime(1000);
        waitFor(() -> receivedOf(EldBufferRecord.class).size() == 2);
        // The next round's buffer broadcast still parses as 0,5 and no second data record appears.
        // The three leftover packets of the cut broadcast were therefore dropped rather than
        // joined to what followed.
        assertEquals("Buffer: 0,5\r\n", lastBroadcast(EldBufferRecord.class));
        assertEquals(1, receivedOf(EldDataRecord.class).size());
        // A later round without loss delivers a data record again.
        eld.passTime(1000);
        waitFor(() -> receivedOf(EldDataRecord.class).size() == 2);
    }
}
