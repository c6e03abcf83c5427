/*
 * Stand-in for the ELD, the logging device on the truck's engine bus, for runs under
 * Robolectric. It is not the device: a plain model of what EldManager sends and expects, built
 * on Robolectric's Bluetooth shadows. It advertises as "SollaRia ELD", offers one service whose
 * one characteristic notifies and takes writes, and answers in packets of at most 20 bytes (a
 * sequence byte, then text; each broadcast ends with "\r\n"). Its answers come later, on the
 * main looper; during a flash it answers in the write it answers, as the updater, writing from
 * its own thread, reads them between packets.
 */
package com.sollaria.eldblelib.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class EldStandIn {
    public static final String NAME = "SollaRia ELD";
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID DATA_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SEQ_NO_LIMIT = 65536;

    private final String address;

    // What the ELD holds
    private String firmwareVersion = "412";
    private String vin = "1FUJGLDR5CLBP8834";
    private long odometer = 120345;
    private long engineHours = 5321;
    private long timeMs = 1767225600000L;
    private long msSinceRecord = 0;
    private int interval = 60000;
    private String specialString = "";
    private String troubleCodes = "110:0:3,639:14:1";
    private int watchdogResets = 0;
    private final Set<Integer> enabled = new HashSet<>();
    private final Map<Integer, String> records = new LinkedHashMap<>();
    private int nextSeqNo;

    // The connection
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic characteristic;
    private boolean notifying = false;
    private int txSeqNo = 0;
    private int packetsBeforeLoss = -1;
    private boolean refuseNextWrite = false;

    // A flash in progress
    private boolean flashing = false;
    private final TreeMap<Integer, byte[]> blocks = new TreeMap<>();
    private int loseBlock = -1;
    private int awaitedBlock = -1;
    private byte[] firmwareImage = new byte[0];

    /**
     * Puts the ELD in range: Bluetooth scans find it from now on.
     * @param context    the app's context
     * @param address    its Bluetooth address, "AA:BB:CC:DD:EE:FF"
     * @param rssi       the signal strength scans see, in dBm
     * @param firstSeqNo the sequence number of the first of its six stored records
     */
    public EldStandIn(Context context, String address, int rssi, int firstSeqNo) {
        this.address = address;
        this.nextSeqNo = firstSeqNo;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connect);

        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
        advertisement.write(new byte[] {2, 0x01, 0x06}, 0, 3);     // flags: LE only
        advertisement.write(name.length + 1);
        advertisement.write(0x09);                                 // complete local name
        advertisement.write(name, 0, name.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement.toByteArray()), rssi, 0));

        String position = position();
        storeRecord("Poweron", position);
        storeRecord("Engineon2", position + "," + vin);
        storeRecord("Motionstart", position);
        storeRecord("Periodic", position + ",88,1450");
        storeRecord("Motionstop", position);
        storeRecord("Engineoff", position);
    }

    /** Sets the firmware version its data broadcast reports. */
    public synchronized void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /** Sets the trouble codes its diagnostic broadcast reports, "spn:fmi:occurrences,...". */
    public synchronized void setTroubleCodes(String codes) {
        troubleCodes = codes;
    }

    /** Of the packets it sends from now on, the one after this many is lost on the way. */
    public synchronized void losePacketAfter(int packets) {
        packetsBeforeLoss = packets;
    }

    /** The next write the app makes fails on the way, and the radio refuses the app's retry of it. */
    public synchronized void refuseNextWrite() {
        refuseNextWrite = true;
    }

    /** Drops the connection, as when the truck drives out of range. */
    public synchronized void dropConnection() {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        later(() -> shadow.notifyDisconnection(address));
    }

    /** In the next flash, the packet of this block is lost once. */
    public synchronized void loseFlashBlockOnce(int block) {
        loseBlock = block;
    }

    /**
     * Lets time pass on the ELD: it stores a periodic record for each recording interval that
     * ends, then sends its broadcasts.
     */
    public synchronized void passTime(long ms) {
        timeMs += ms;
        msSinceRecord += ms;
        while (msSinceRecord >= interval) {
            msSinceRecord -= interval;
            storeRecord("Periodic", position() + ",88,1450");
        }
        later(this::broadcast);
    }

    public synchronized boolean isWifiOn() {
        return enabled.contains(2);
    }

    public synchronized String getSpecialString() {
        return specialString;
    }

    public synchronized int getWatchdogResets() {
        return watchdogResets;
    }

    /** The firmware last flashed in full. */
    public synchronized byte[] getFirmwareImage() {
        return firmwareImage;
    }

    private void connect(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        synchronized (this) {
            gatt = newGatt;
            app = shadow.getGattCallback();
            characteristic = new BluetoothGattCharacteristic(DATA_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(characteristic);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.setGattCallback(radio);
        later(() -> shadow.notifyConnection(address));
    }

    // Sits between the shadow and the app's callback, to see what the app writes
    private final BluetoothGattCallback radio = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (EldStandIn.this) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    notifying = false;
                    flashing = false;
                }
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            synchronized (EldStandIn.this) {
                if (!notifying && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notifying = true;
                    later(EldStandIn.this::broadcast);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = shadowOf(g).getLatestWrittenBytes();
            boolean refused;
            synchronized (EldStandIn.this) {
                refused = refuseNextWrite;
                refuseNextWrite = false;
            }
            if (refused) {
                shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
                app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                return;
            }
            app.onCharacteristicWrite(g, c, status);
            received(written);
        }
    };

    private synchronized void received(byte[] packet) {
        if ((packet.length == 20) && ((packet[1] & 0xFF) == 0xFE)) {
            flashBlock(((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF), Arrays.copyOfRange(packet, 4, 20));
            return;
        }
        String command = new String(packet, 1, packet.length - 1, StandardCharsets.UTF_8);
        int comma = command.indexOf(',');
        String name = (comma < 0) ? command : command.substring(0, comma);
        String arg = (comma < 0) ? "" : command.substring(comma + 1);
        switch (name) {
            case "S":
                vin = arg;
                storeRecord("Newvin", "," + vin);
                break;
            case "INTERVAL":
                interval = Integer.parseInt(arg);
                break;
            case "SETODO":
                odometer = Long.parseLong(arg);
                break;
            case "SETHOURS":
                engineHours = Long.parseLong(arg);
                break;
            case "SETTIME":
                long previous = timeMs / 1000;
                timeMs = Long.parseLong(arg) * 1000;
                storeRecord("Newtime", "," + previous);
                break;
            case "SPECIAL":
                specialString = arg;
                break;
            case "ENABLE":
                enabled.add(Integer.parseInt(arg));
                if (arg.equals("1")) {
                    later(() -> send("Diagnostic: " + troubleCodes));
                }
                break;
            case "DISABLE":
                enabled.remove(Integer.parseInt(arg));
                break;
            case "W":
                watchdogResets++;
                break;
            case "RESET":
                enabled.clear();
                dropConnection();
                break;
            case "REQUEST":
            case "DELETE":
                boolean request = name.equals("REQUEST");
                String[] range = arg.split(",");
                int first = Integer.parseInt(range[0]);
                // Old firmware takes one record a request: it sends only the first
                String digits = firmwareVersion.replaceAll("[^0-9]", "");
                boolean old = Integer.parseInt(digits) < (firmwareVersion.contains("B") ? 390 : 330);
                int last = (old && request) ? first : Integer.parseInt(range[1]);
                for (int seq = first; ; seq = (seq + 1) % SEQ_NO_LIMIT) {
                    String record = request ? records.get(seq) : records.remove(seq);
                    if ((record != null) && request) {
                        later(() -> send(record));
                    }
                    if (seq == last) {
                        break;
                    }
                }
                if (!request) {
                    later(() -> send(bufferBroadcast()));
                }
                break;
            case "DEBUG":
                String[] lines = {"firmware " + firmwareVersion, "stored records " + records.size(),
                        "recording interval " + interval, "Wi-Fi " + (isWifiOn() ? "on" : "off"),
                        "special string " + specialString, "watchdog resets " + watchdogResets, "output completed"};
                for (String line : lines) {
                    later(() -> send("DEBUG: " + line));
                }
                break;
            case "STARTFLASH":
                flashing = true;
                blocks.clear();
                awaitedBlock = -1;
                send("Flash: Ready");
                break;
            case "ENDFLASH":
                if (flashing) {
                    flashing = false;
                    boolean complete = !blocks.isEmpty() && (blocks.lastKey() == blocks.size() - 1);
                    if (complete) {
                        ByteArrayOutputStream image = new ByteArrayOutputStream();
                        blocks.values().forEach(b -> image.write(b, 0, b.length));
                        firmwareImage = image.toByteArray();
                    }
                    send(complete ? "Flash: Success" : "Flash: Error");
                }
                break;
            default:
                break;
        }
    }

    private void flashBlock(int block, byte[] data) {
        if (!flashing) {
            return;
        }
        if (block == loseBlock) {
            loseBlock = -1;
            awaitedBlock = block;
            send("Flash: Error " + block);
            return;
        }
        if ((awaitedBlock >= 0) && (block != awaitedBlock)) {
            return;         // still waiting for the lost block to come again
        }
        awaitedBlock = -1;
        blocks.put(block, data);
    }

    private void storeRecord(String kind, String fields) {
        records.put(nextSeqNo, "Record: " + kind + "," + nextSeqNo + "," + (timeMs / 1000) + fields);
        nextSeqNo = (nextSeqNo + 1) % SEQ_NO_LIMIT;
    }

    // The fields most stored records carry after their time
    private String position() {
        return "," + odometer + "," + engineHours;
    }

    private String bufferBroadcast() {
        if (records.isEmpty()) {
            return "Buffer: -1,-1";
        }
        int first = records.keySet().iterator().next();
        return "Buffer: " + first + "," + ((nextSeqNo + SEQ_NO_LIMIT - 1) % SEQ_NO_LIMIT);
    }

    private void broadcast() {
        send("Data: " + firmwareVersion + "," + vin + "," + odometer + "," + engineHours + ","
                + (timeMs / 1000) + "," + interval);
        send(bufferBroadcast());
        String[] parameters = {"Fuel: 62.5,21.3,18320.5", "Diagnostic: " + troubleCodes, null,
                "Driver:88.5,1,35.0,36.0,0.0,1,-2.5,0,0,0,750.0", "Engine: 1450.5,88.0,310.0,42.0",
                "Transmission: 1200.5,10,10,80.0,1,85.0",
                "Emissions:12.0,8.5,20.0,35.0,2,1.5,10.0,450.0,400.0,380.0,350.0,300.0,75.0,30.0,0"};
        for (int i = 0; i < parameters.length; i++) {
            if ((parameters[i] != null) && enabled.contains(i)) {
                send(parameters[i]);
            }
        }
    }

    // Sends one broadcast now, from the calling thread, in packets of at most 20 bytes
    private void send(String text) {
        if (!notifying) {
            return;
        }
        byte[] bytes = (text + "\r\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 19) {
            byte[] packet = new byte[1 + Math.min(19, bytes.length - i)];
            txSeqNo = (txSeqNo + 1) % 256;
            packet[0] = (byte) txSeqNo;
            System.arraycopy(bytes, i, packet, 1, packet.length - 1);
            if ((packetsBeforeLoss >= 0) && (packetsBeforeLoss-- == 0)) {
                continue;
            }
            characteristic.setValue(packet);
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    // Runs on the main looper, as the radio's events reach the app
    private void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                task.run();
            }
        });
    }
}
