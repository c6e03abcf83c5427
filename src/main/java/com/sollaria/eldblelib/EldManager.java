/*
 * Manages one Bluetooth LE link from an Android app to a logging device: scanning, connecting,
 * sending text commands and turning notification packets into records. Every outgoing packet is a
 * rolling sequence byte followed by command text, and writes are serialized through
 * writeSucceededQ, a one-token queue that the GATT write callback refills. Incoming packets are
 * joined into CRLF-terminated records, which are then routed by eldBleState. Normal records go to
 * the data callback, debug output goes to debugDataQ for EldDebugSender, and flash replies go to
 * updateMessageQ for EldFirmwareUpdater. Background threads post diagnostics and debug text to a
 * server over HTTP and run firmware checks and updates. Public commands need managerState
 * MANAGER_CONNECTED and a discovered notify characteristic, and the scan and GATT callbacks move
 * managerState between its values.
 */
package com.sollaria.eldblelib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * Used as a process-wide singleton through GetEldManager. Most state is instance fields that the
 * GATT callback, the scan callback and the worker threads read and write without locking.
 */
public class EldManager {
    private static final String apiVersion = "1.2.10";

    /**
     * Created lazily by GetEldManager. startScan, stopScan, RequestDebugData and the connect
     * methods reach the callbacks and workers through it, so those methods assume it has already
     * been created.
     */
    private static EldManager mInstance = null;
    /**
     * Package-private so the nested runnables can use it. It registers the Bluetooth state
     * receiver, looks up the Bluetooth service, opens firmware files through its content resolver
     * and is passed to connectGatt.
     */
    Context mAppContext;


    private IntentFilter bluetoothFilter;

    /**
     * Holds text from consecutive notification packets until a CRLF completes a record. It is
     * reset whenever a packet's sequence byte does not follow the previous one.
     */
    private String partialString = "";

    private EldBleDataCallback mEldBleDataCallback;
    private EldBleScanCallback mEldBleScanCallback;
    private EldBleConnectionStateChangeCallback mEldBleStateChangeCallback = null;
    private EldFirmwareUpdateCallback mEldFirmwareUpdateCallback;
    private BluetoothAdapter btAdapter;
    private BluetoothDevice mEldDevice;
    /**
     * Null whenever no GATT client is open, because closeBle sets it to null. sendPacket returns
     * ELD_NOT_CONNECTED when it is null.
     */
    private BluetoothGatt mEldGatt;
    /**
     * Set in onServicesDiscovered and used both for writes and for notifications. The public
     * commands treat a non-null value as proof that service discovery has finished. closeBle
     * clears it.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * Moves to MANAGER_SCANNING or MANAGER_SCANNING_LIST when a scan starts, to MANAGER_CONNECTED
     * on the GATT connect callback, and back to MANAGER_DISCONNECTED after scan results or in
     * closeBle.
     */
    private EldManagerStates managerState = EldManagerStates.MANAGER_DISCONNECTED;
    /**
     * Decides which parsed record types reach the data callback. It is replaced with
     * EnumSet.copyOf, which throws IllegalArgumentException for an empty argument unless that
     * argument is itself an EnumSet.
     */
    private Set<EldBroadcastTypes> subscribedRecordTypes;

    /**
     * Post-incremented for every packet sent. As a Java byte it runs from 127 to -128, but on the
     * wire it is one byte, so the device sees 0..255 repeating.
     */
    private byte txSeqNo;
    /**
     * The last received sequence byte, masked to 0..255. Starting at 0 means a first packet
     * numbered 1 counts as consecutive.
     */
    private int rxSeqNo = 0;


    /**
     * Flash replies while eldBleState is ELD_FIRMWARE_UPDATE. At 100 entries add throws
     * IllegalStateException, which onCharacteristicChanged catches and logs, so that record is
     * lost.
     */
    private BlockingQueue<String> updateMessageQ = new LinkedBlockingQueue<>(100);
    /**
     * Write tokens: sendPacket takes one before every write and blocks while the queue is empty.
     * The write callback, or a failed write, puts one back, and clear() followed by add("dummy")
     * resets the queue to exactly one token.
     */
    private BlockingQueue<String> writeSucceededQ = new LinkedBlockingQueue<>(10);
    /**
     * Records received while eldBleState is ELD_DEBUG, drained by EldDebugSender. It is cleared
     * just before debug mode is entered, and a full queue drops the record with a log line.
     */
    private BlockingQueue<String> debugDataQ = new LinkedBlockingQueue<>(20);
    /**
     * Package-private and polled by CHECK_DOWNLOAD, where any non-null entry is taken as the
     * location of the downloaded firmware file.
     */
    BlockingQueue<String> downloadStatusQ = new LinkedBlockingQueue<>(5);

    /**
     * A single static scanner from the compat library, shared by startScan and stopScan so that
     * stopScan can stop the same scan.
     */
    private static final BluetoothLeScannerCompat bluetoothLeScanner = BluetoothLeScannerCompat.getScanner();
    private EldFirmwareDownload dm = null;
    /**
     * The identifier passed to CheckDownloadStatus on each CHECK_DOWNLOAD pass.
     */
    private long fwDownloadId = 0;
    /**
     * Set from available() on the opened firmware stream and reported in the INIT_UPDATE status
     * message. Zero ends a server download with "Already on latest release".
     */
    private int downloadFilesize = 0;
    /**
     * Written by EldFirmwareVersionChecker on its own thread and read by CheckFirmwareUpdate only
     * after join().
     */
    private String firmwareAvailable = "";


    /**
     * Set by the GATT disconnect callback and cleared when an update starts. The updater uses it
     * only to choose between the "disconnect detected" messages and the generic failure messages.
     */
    private boolean disconnectDetected = false;
    /**
     * Filled by a list scan. ConnectToEld with a device id searches this list, so that overload
     * only finds devices from the most recent list scan.
     */
    private ArrayList<EldScanObject> deviceList = new ArrayList<>();
    /**
     * Chooses where each completed record goes and how write completions are handled. A record
     * containing "Flash" switches it to ELD_FIRMWARE_UPDATE, and the worker threads set it back to
     * ELD_NORMAL.
     */
    private EldBleStates eldBleState = EldBleStates.ELD_NORMAL;

    /**
     * Interrupted by the GATT disconnect callback, which makes a blocking take() in the updater
     * throw and sends it to its abort path.
     */
    private Thread updateThread = null;

    /**
     * The last diagnostic record seen, so an identical record arriving again is skipped. An upload
     * failure resets it to "" so the next copy of that record is processed again.
     */
    private String dtcString;
    private EldDtcCallback mDtcCallback;



    /**
     * MANAGER_SCANNING waits for one device and MANAGER_SCANNING_LIST waits for a list. Both scan
     * states return to MANAGER_DISCONNECTED when results arrive, and the connect methods accept
     * only MANAGER_DISCONNECTED.
     */
    private enum EldManagerStates {
        MANAGER_CONNECTED,
        MANAGER_DISCONNECTED,
        MANAGER_ERROR,
        MANAGER_SCANNING,
        MANAGER_SCANNING_LIST
    }

    /**
     * ELD_NORMAL parses records, ELD_DEBUG collects debug output and ELD_FIRMWARE_UPDATE feeds
     * flash replies to the updater. The value also controls whether onCharacteristicWrite puts a
     * write token back.
     */
    private enum EldBleStates {
        ELD_NORMAL,
        ELD_DEBUG,
        ELD_FIRMWARE_UPDATE,
        ELD_UNKNOWN
    }

    // The fleet server; the system property eld.fleet.server points the library at another one
    private static String fleetServer() {
        // The property is read on every call, so setting it changes the host used by the next
        // upload, version check or download.
        return System.getProperty("eld.fleet.server", "https://fleet.eld-devices.example");
    }

    /**
     * A labelRes of 0 means the label was given as plain text, so nonLocalizedLabel is used;
     * otherwise the label string resource is resolved through the context.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Uploads one diagnostic record on a new thread so the GATT callback thread never waits on the
     * network. The outcome reaches mDtcCallback as a status string plus the response body, which
     * is empty on error. Any failure clears dtcString so the same record is sent again the next
     * time it arrives.
     */
    private void ProcessDTCString(EldManager eldInst, String dtcString) {
        class EldDiagnosticSender implements Runnable {
            private EldManager eldInstance;
            private String dtcStr;
            EldDiagnosticSender(EldManager instance, String s) {
                eldInstance = instance;
                dtcStr = s;
            }

            /**
             * Reads the response line by line and appends "\n" after each line, so CRLF endings
             * become LF. An IOException keeps whatever was read before it, and the stream is
             * closed in the finally block either way.
             */
            private String convertStreamToString(InputStream is) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return sb.toString();
            }

            @Override
            public void run() {
                try
                {
                    // A null record makes the thread end without a request and without calling the
                    // callback.
                    if(dtcStr != null) {
                        String urlStr = fleetServer() + "/eld/dtcs.php";
                        URL url = new URL(urlStr);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                        // Waits at most 15 s to connect and 10 s between reads; exceeding either
                        // throws and ends in the "Http error" branch below.
                        urlConnection.setReadTimeout(10000 /* milliseconds */);
                        urlConnection.setConnectTimeout(15000 /* milliseconds */);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        try {
                            // Builds a form body of the form source=<serial>&diagnostics=<record>,
                            // with both values percent-encoded. EldGetSerial throws if no device
                            // has been chosen yet, which also ends in the catch below.
                            Uri.Builder builder = new Uri.Builder()
                                    .appendQueryParameter("source", eldInstance.EldGetSerial())
                                    .appendQueryParameter("diagnostics", dtcStr);
                            String params = builder.build().getEncodedQuery();
                            assert params != null;
                            // The encoded query is pure ASCII, so its byte count matches its
                            // character count and the fixed-length header matches the body that is
                            // written.
                            urlConnection.setFixedLengthStreamingMode(params.getBytes().length);

                            // Closing the writer flushes the whole body. getOutputStream has
                            // already connected, so the later connect() call changes nothing and
                            // getResponseCode waits for the reply.
                            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                            out.print(params);
                            out.close();
                            urlConnection.connect();
                            int responseCode = urlConnection.getResponseCode();


                            // Only HTTP 200 passes the response body to the callback. Any other
                            // code clears dtcString and reports an error with an empty body.
                            if(responseCode == HttpURLConnection.HTTP_OK){
                                InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                                String responseData = convertStreamToString(inputStream);

                                if (eldInstance.mDtcCallback != null) {
                                    eldInstance.mDtcCallback.onDtcDetected("Status: OK", responseData);
                                }
                            }
                            else{
                                eldInstance.dtcString="";
                                if (eldInstance.mDtcCallback != null) {
                                    eldInstance.mDtcCallback.onDtcDetected("Status: Http error", "");
                                }
                            }

                        } finally {
                            urlConnection.disconnect();
                        }
                    }
                }
                catch (Exception e)
                {
                    // Malformed URLs, network errors, timeouts and a missing device all end here,
                    // with the same effect as a non-200 reply.
                    eldInstance.dtcString="";
                    if (eldInstance.mDtcCallback != null) {
                        eldInstance.mDtcCallback.onDtcDetected("Status: Http error", "");
                    }
                }
            }
        }

        // The thread is started right away and not kept, so uploads of different records can
        // overlap.
        Thread dtcUpload = new Thread(new EldDiagnosticSender(eldInst, dtcString));

        try
        {
            dtcUpload.start();
        }
        catch (Exception e)
        {
            // Reached only when start() itself throws. The status text here lacks the "Status: "
            // prefix used by the thread's own messages.
            eldInst.dtcString="";
            if (eldInst.mDtcCallback != null) {
                eldInst.mDtcCallback.onDtcDetected("Http error", "");
            }
        }
    }

    /**
     * Runs after a "DEBUG" command. It collects the device's debug output from debugDataQ, posts
     * it to the server together with version details, and then returns the manager to normal mode
     * with a fresh write token, whether or not the upload worked.
     */
    private class EldDebugSender implements Runnable {
        EldManager eldInstance;
        int timeout = 0;
        boolean foundEnd = false;
        String msgStr;

        EldDebugSender(EldManager instance) {
            eldInstance = instance;
        }

        @Override
        public void run() {
            Log.d("DEBUG", "Collecting Debug Data");

            try {
                StringBuilder debugStr = new StringBuilder();

                // The loop stops at the completion marker or after 10 one-second polls in a row
                // with nothing received. A message containing "DEBUG:" resets the count; other
                // messages neither reset it nor add to it. For example, 10 empty polls end the
                // loop after about 10 s.
                while ((foundEnd == false) && (timeout < 10)) {
                    msgStr = eldInstance.debugDataQ.poll(1000, TimeUnit.MILLISECONDS);     // wait up to 1 second

                    if (msgStr != null) {
                        debugStr.append(msgStr);
                        if (msgStr.contains("DEBUG: output completed")) {
                            foundEnd = true;
                        }
                        if (msgStr.contains("DEBUG:")) {
                            timeout = 0;
                        }
                    } else {
                        ++timeout;
                    }
                }

                if (timeout >= 10) {
                    Log.d("DEBUG", "Debug receive timed out");
                }

                // If nothing arrived at all, no request is made, and the code still falls through
                // to the state reset below.
                if (debugStr.toString().equals("") == false) {
                    Log.d("DEBUG", "Preparing to send debug report");

                    String urlStr = fleetServer() + "/eld/debug.php";
                    URL url = new URL(urlStr);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setReadTimeout(10000 /* milliseconds */);
                    urlConnection.setConnectTimeout(15000 /* milliseconds */);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    try {

                        // Prepend version data
                        debugStr.insert(0, "App Name: " + getApplicationName(eldInstance.mAppContext) + "\r\n");
                        // Each line is inserted at position 0, so the finished report starts with
                        // the SDK line, then the API version line, then the app name line.
                        debugStr.insert(0, "API Version: " + GetApiVersion() + "\r\n");
                        debugStr.insert(0, "Android SDK: " + Build.VERSION.SDK_INT + "\r\n");

                        // The form fields are source (the device serial), data (the whole report)
                        // and action=upload.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("source", eldInstance.EldGetSerial())
                                .appendQueryParameter("data", debugStr.toString())
                                .appendQueryParameter("action", "upload");
                        String params = builder.build().getEncodedQuery();

                        assert params != null;
                        urlConnection.setFixedLengthStreamingMode(params.getBytes().length);

                        // Send query
                        PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                        out.print(params);
                        out.close();
                        Log.d("DEBUG", "Sending debug report");

                        urlConnection.connect();
                        int code = urlConnection.getResponseCode();

                        if (code == HttpURLConnection.HTTP_OK) {
                            Log.d("DEBUG", "Debug report logged successfully");
                        } else {
                            Log.d("DEBUG", "Error sending debug report" + code);
                        }

                    } finally {
                        urlConnection.disconnect();
                    }
                } else {
                    Log.d("DEBUG", "No data to send");
                }

                // onCharacteristicWrite puts no token back while in ELD_DEBUG. The completion of
                // the "DEBUG" write can be lost that way, so the queue is refilled here, or the
                // next sendPacket would wait forever.
                eldInstance.eldBleState = EldBleStates.ELD_NORMAL;
                writeSucceededQ.clear();
                writeSucceededQ.add("dummy");       // Prepare for the next write to the ELD
            } catch (Exception e) {
                Log.e("DEBUG", "Debug Exception");
                e.printStackTrace();
                eldInstance.eldBleState = EldBleStates.ELD_NORMAL;
                writeSucceededQ.clear();
                writeSucceededQ.add("dummy");       // Prepare for the next write to the ELD
            }
        }
    }

    /**
     * Asks the server whether newer firmware exists, sending the device MAC without colons and the
     * current firmware version with check=1. It reads at most 10 bytes of reply into
     * firmwareAvailable for CheckFirmwareUpdate to return.
     */
    private class EldFirmwareVersionChecker implements Runnable {

        @Override
        public void run() {
            byte[] data = new byte[20];

            try
            {
                String urlStr = fleetServer() + "/eld/get.php?mac=" + mEldDevice.getAddress().replace(":", "") +
                        "&firmware=" + GetFirmwareVersion() + "&check=1";
                URL url = new URL(urlStr);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                try
                {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    // A reply starting with '0' becomes "0", and anything else becomes the bytes
                    // read, decoded as UTF-8. An empty body makes read return -1 and new String
                    // throw, so firmwareAvailable ends up "" just as for any other exception.
                    int len = in.read(data, 0, 10);
                    if (data[0] == '0')
                    {
                        firmwareAvailable = "0";
                    }
                    else
                    {
                        firmwareAvailable = new String(data, 0, len, StandardCharsets.UTF_8);
                    }
                }
                finally
                {
                    urlConnection.disconnect();
                }

            }
            catch (Exception e)
            {
                firmwareAvailable = "";
            }
        }
    }

    /**
     * Sends firmware to the device as a state machine. It starts at CHECK_DOWNLOAD (wait for a
     * server download) or CHECK_LOCALFILE (open a given path), then runs INIT_UPDATE, then
     * SEND_FILE_BYTES in a loop, then FINALIZE_UPDATE and EXIT_UPDATE. Device replies come through
     * updateMessageQ, and packets go out through sendPacket.
     */
    private class EldFirmwareUpdater implements Runnable {
        String fileUri;
        EldManager eldInstance;
        EldFirmwareUpdateStates curState;
        BufferedInputStream is = null;
        InputStream fis = null;
        /**
         * The block number sent in header bytes 2 and 3 and incremented once per packet. A flash
         * error report rewinds it to the block the device names.
         */
        int addressWord = 0;
        /**
         * Holds one packet: sequence byte, size marker byte, two block-number bytes, then the
         * payload.
         */
        byte[] data;
        /**
         * The number of file bytes per packet. It is also the block size for rewinding: block n
         * starts at file offset n * transmitSize.
         */
        int transmitSize = 16;
        String msgStr;
        int pktCount = 0;
        /**
         * Counts CHECK_DOWNLOAD passes. Each pass waits up to 1 s, so more than 100 passes with no
         * message gives up after about 100 s.
         */
        int timeDelay = 0;
        long updateStartTime = 0;
        int updateErrorCount = 0;

        EldFirmwareUpdater(EldManager instance) {
            eldInstance = instance;
            curState = EldFirmwareUpdateStates.CHECK_DOWNLOAD;
            data = new byte[20];
        }

        EldFirmwareUpdater(EldManager instance, String firmwarepath) {
            eldInstance = instance;
            curState = EldFirmwareUpdateStates.CHECK_LOCALFILE;
            fileUri = firmwarepath;
            data = new byte[20];
        }

        // Rewind the file to the block reported by the ELD and resend from there
        void processFirmwareFlashError(String msg) throws IOException, InterruptedException {
            if (msg.contains("Flash: Error ")) {
                updateErrorCount++;
                int block = Integer.parseInt(msg.substring(13));
                assert is != null;
                is.reset();
                is.skip(transmitSize * block);
                addressWord = block;

                // Drop any queued messages
                while (msgStr != null) {
                    msgStr = eldInstance.updateMessageQ.poll(0, TimeUnit.MILLISECONDS);
                }
                curState = EldFirmwareUpdateStates.SEND_FILE_BYTES;
            }
        }

        /**
         * Any exception from closing the streams is logged and ignored. The write type and
         * eldBleState are restored in every case.
         */
        void updateCleanup() {
            try {
                assert is != null;
                is.close();
                fis.close();
            } catch (Exception e) {
                Log.i("ELD_FW_UPDATE", e.getMessage());
            }
            if (eldInstance.mNotifyCharacteristic != null) {
                // INIT_UPDATE switched the characteristic to write-without-response for the file
                // packets, so ordinary commands get acknowledged writes back here.
                eldInstance.mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            eldInstance.eldBleState = EldBleStates.ELD_NORMAL;
        }

        @Override
        public void run() {
            try {
                // Each pass handles the current state. The loop ends only through a return, either
                // from EXIT_UPDATE or from one of the abort branches.
                while (true) {
                    switch (curState) {
                        case CHECK_DOWNLOAD:
                        {
                            try {
                                // Each pass waits up to 1 s for a message and also asks for the
                                // current download status, so an "ERROR" status ends the update
                                // even while messages keep arriving.
                                msgStr = eldInstance.downloadStatusQ.poll(1000, TimeUnit.MILLISECONDS);
                                Log.i("ELD_FW_UPDATE", "download message: " + msgStr);
                                String downloadStatus = dm.CheckDownloadStatus(fwDownloadId);

                                // For example, at the 102nd pass timeDelay is 101, and if the poll
                                // returned nothing the update ends with an error and the manager
                                // returns to normal mode.
                                if (downloadStatus.contains("ERROR") || ((timeDelay > 100) && (msgStr == null))) {
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error downloading " + downloadStatus);
                                    eldBleState = EldBleStates.ELD_NORMAL;
                                    return;
                                }
                                timeDelay++;
                                fileUri = downloadStatus.replace("STATUS_SUCCESSFUL Filename:", "");
                            } catch (Exception e) {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                                mEldFirmwareUpdateCallback.onUpdateNotification("Status: Exception - Error downloading " + e.getMessage());
                                eldBleState = EldBleStates.ELD_NORMAL;
                                return;
                            }

                            if (msgStr != null) {
                                Log.i("ELD_FW_UPDATE", "download completed");
                                curState = EldFirmwareUpdateStates.INIT_UPDATE;
                                try {
                                    // The queued location has any "file:" text removed before it
                                    // is parsed and opened through the content resolver.
                                    Uri downloadUri = Uri.parse(msgStr.replace("file:", ""));
                                    fis = eldInstance.mAppContext.getContentResolver().openInputStream(downloadUri);
                                    assert fis != null;
                                    is = new BufferedInputStream(fis);
                                    // available() is taken as the file size. A value of 0 is
                                    // reported as "Already on latest release" and the update
                                    // stops.
                                    downloadFilesize = is.available();

                                    if (downloadFilesize == 0) {
                                        is.close();
                                        mEldFirmwareUpdateCallback.onUpdateNotification("Status: Already on latest release");
                                        eldBleState = EldBleStates.ELD_NORMAL;
                                        return;
                                    }

                                    // The read limit is the file size plus one packet, so reset()
                                    // in processFirmwareFlashError can still return to the start
                                    // after the whole file has been read.
                                    is.mark(downloadFilesize + transmitSize);
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                    Log.w("ELD_FW_UPDATE", e.getMessage());
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error processing downloaded file ");
                                    eldBleState = EldBleStates.ELD_NORMAL;
                                    return;
                                }
                            }
                            break;
                        }
                        case CHECK_LOCALFILE:
                        {
                            // A local path is turned into a file URI and opened the same way as a
                            // download, including the mark used for rewinds. The 3 s pause happens
                            // before INIT_UPDATE.
                            if (fileUri != null) {
                                curState = EldFirmwareUpdateStates.INIT_UPDATE;
                                try {
                                    Uri localUri = Uri.fromFile(new File(fileUri));
                                    Log.i("ELD_FW_UPDATE", "file uri: " + localUri);
                                    fis = eldInstance.mAppContext.getContentResolver().openInputStream(localUri);
                                    assert fis != null;
                                    is = new BufferedInputStream(fis);
                                    downloadFilesize = is.available();
                                    is.mark(downloadFilesize + transmitSize);
                                    Thread.sleep(3000);
                                } catch (Exception e) {
                                    Log.w("ELD_FW_UPDATE", e.getMessage());
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error processing local file ");
                                    eldBleState = EldBleStates.ELD_NORMAL;
                                    return;
                                }
                            }
                            break;
                        }
                        case INIT_UPDATE:
                        {
                            mEldFirmwareUpdateCallback.onUpdateNotification("Status: Initiating firmware update " + downloadFilesize);
                            updateStartTime = System.currentTimeMillis();
                            updateErrorCount = 0;
                            // STARTFLASH is sent while the characteristic still uses acknowledged
                            // writes; the no-response write type applies from the first file
                            // packet on.
                            bleWrite("STARTFLASH");
                            eldInstance.mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                            try {
                                // Waits with no time limit for the device's reply. That reply
                                // contains "Flash", so onCharacteristicChanged has already
                                // switched eldBleState to ELD_FIRMWARE_UPDATE before putting it in
                                // this queue.
                                msgStr = eldInstance.updateMessageQ.take().trim();
                                Log.i("ELD_FW_MSG", "[" + msgStr + "]");

                                // Only a "Flash: Ready" reply leads on to sending data, after a 5
                                // s pause. Any other reply ends the update, with a message chosen
                                // by whether a disconnect was seen.
                                if (msgStr.contains("Flash: Ready")) {
                                    Thread.sleep(5000);
                                    curState = EldFirmwareUpdateStates.SEND_FILE_BYTES;
                                } else {
                                    curState = EldFirmwareUpdateStates.EXIT_UPDATE;
                                    if (eldInstance.disconnectDetected) {
                                        mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error disconnect detected 1");
                                    } else {
                                        mEldFirmwareUpdateCallback.onUpdateNotification("Status: Update failed to start");
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }
                            break;
                        }
                        case SEND_FILE_BYTES:
                        {
                            // For example, with txSeqNo 7 and addressWord 0x0123 the header is 07
                            // FE 01 23. The 16 file bytes follow, and addressWord is 0x0124
                            // afterwards.
                            data[0] = txSeqNo++;
                            if (transmitSize == 16) {
                                data[1] = (byte) 0xFE;
                            } else if (transmitSize == 64) {
                                data[1] = (byte) 0xFD;
                            } else {
                                Log.e("ELD_FW_UPDATE", "invalid transmit size");
                            }
                            data[2] = (byte) (addressWord >> 8);
                            data[3] = (byte) addressWord++;

                            assert is != null;
                            // A short final read is padded with zeros: if 10 bytes come back,
                            // data[14..19] are zeroed. At end of stream read returns -1, and
                            // Math.max treats that as 0, so the whole payload is zeroed.
                            int count = is.read(data, 4, transmitSize);
                            Arrays.fill(data, 4 + Math.max(count, 0), 4 + transmitSize, (byte) 0);

                            StringBuilder s = new StringBuilder();
                            s.append(String.format("%02x %02x %02x%02x ", data[0], data[1], data[2], data[3]));
                            // With transmitSize 16 the loop runs for i = 4 and i = 12 and logs the
                            // payload as two groups of 8 bytes.
                            for (int i = 4; i < transmitSize; i += 8) {
                                s.append(String.format("%02x%02x%02x%02x%02x%02x%02x%02x ",
                                        data[i], data[i + 1], data[i + 2], data[i + 3],
                                        data[i + 4], data[i + 5], data[i + 6], data[i + 7]));
                            }
                            Log.i("ELD_FW_UPDATE", "SENDING: 0x" + s);

                            // No delay is added for file packets. sendPacket still waits for the
                            // previous write's token, which acknowledges each packet in turn; a
                            // "Failed" token or a refused write ends the update.
                            EldBleError err = sendPacket(data, 0);
                            if (err != EldBleError.SUCCESS) {
                                curState = EldFirmwareUpdateStates.EXIT_UPDATE;
                                if (eldInstance.disconnectDetected) {
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error disconnect detected 2");
                                } else {
                                    mEldFirmwareUpdateCallback.onUpdateNotification("Status: Update packet failed to send");
                                }
                                break;
                            }

                            try {
                                // A non-blocking check for an error report from the device. An
                                // error rewinds the stream, and the next pass resends from the
                                // block the device named.
                                msgStr = eldInstance.updateMessageQ.poll(0, TimeUnit.MILLISECONDS);
                                if (msgStr != null) {
                                    msgStr = msgStr.trim();
                                    Log.i("ELD_FW_MSG", "[" + msgStr + "]");
                                    if (msgStr.contains("Flash: Error ")) {
                                        processFirmwareFlashError(msgStr);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }

                            // With 16-byte packets, progress is reported every 1024 / 16 = 64
                            // packets. For example, after block 62 is sent addressWord is 63, (63
                            // + 1) % 64 == 0, and 64 * 16 = 1024 bytes is reported.
                            if (((addressWord + 1) % (1024 / transmitSize)) == 0) {
                                mEldFirmwareUpdateCallback.onUpdateNotification("Status: Bytes Uploaded: "
                                        + Integer.toString((addressWord + 1) * transmitSize, 10));
                            }

                            try {
                                assert is != null;
                                // Packets keep going while the buffered stream reports bytes left.
                                // At the end, the state moves to FINALIZE_UPDATE.
                                if (is.available() > 0) {
                                    curState = EldFirmwareUpdateStates.SEND_FILE_BYTES;
                                } else {
                                    curState = EldFirmwareUpdateStates.FINALIZE_UPDATE;
                                }
                            } catch (Exception e) {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }
                            break;
                        }
                        case FINALIZE_UPDATE:
                        {
                            Log.i("ELD_FW_UPDATE", "FINALIZE_UPDATE");
                            try {
                                // Allows 5 s for a late error report about the last blocks; such a
                                // report returns to SEND_FILE_BYTES instead of finishing.
                                msgStr = eldInstance.updateMessageQ.poll(5000, TimeUnit.MILLISECONDS);
                                if (msgStr != null) {
                                    msgStr = msgStr.trim();
                                    Log.i("ELD_FW_MSG", "[" + msgStr + "]");
                                    if (msgStr.contains("Flash: Error ")) {
                                        processFirmwareFlashError(msgStr);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }

                            bleWrite("ENDFLASH");

                            // ENDFLASH is also written straight to the characteristic
                            byte[] stringBytes = "ENDFLASH".getBytes();
                            // The direct copy is a separate packet with its own sequence number.
                            // Unlike bleWrite, it does not wait for a write token.
                            byte[] txData = new byte[1 + stringBytes.length];
                            System.arraycopy(stringBytes, 0, txData, 1, stringBytes.length);
                            txData[0] = txSeqNo++;
                            pktCount = 0;
                            eldInstance.mNotifyCharacteristic.setValue(txData);
                            if (eldInstance.mEldGatt != null) {
                                eldInstance.mEldGatt.writeCharacteristic(mNotifyCharacteristic);
                            }

                            try {
                                // Waits with no time limit for the device's final reply. If the
                                // connection drops, the interrupt from the GATT callback breaks
                                // this wait.
                                msgStr = eldInstance.updateMessageQ.take().trim();
                                Log.i("ELD_FW_MSG", "[" + msgStr + "]");
                            } catch (Exception e) {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }

                            // Only "Flash: Success" and "Flash: Error" produce a status for the
                            // caller; any other final reply goes straight to EXIT_UPDATE with only
                            // the timing log line.
                            if (msgStr.contains("Flash: Success")) {
                                mEldFirmwareUpdateCallback.onUpdateNotification("Status: Update successful");
                            } else if (msgStr.contains("Flash: Error")) {
                                mEldFirmwareUpdateCallback.onUpdateNotification("Status: Update failed");
                            }

                            Log.d("ELD_FW_UPDATE", "Update completed in " + (System.currentTimeMillis() - updateStartTime) / 1000
                                    + " seconds with " + updateErrorCount + " errors\r\n");
                            curState = EldFirmwareUpdateStates.EXIT_UPDATE;
                            break;
                        }
                        case EXIT_UPDATE:
                        {
                            Log.i("ELD_FW_UPDATE", "EXIT_UPDATE");
                            updateCleanup();
                            return;
                        }
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // An InterruptedException from a blocking queue call lands here, which is how the
                // disconnect interrupt stops the update. Any other runtime error is reported with
                // the same disconnect message.
                Log.w("ELD_FW_UPDATE", "Firmware update interrupted: " + e.getMessage());
                updateCleanup();
                curState = EldFirmwareUpdateStates.EXIT_UPDATE;
                mEldFirmwareUpdateCallback.onUpdateNotification("Status: Error disconnect detected 3");
                eldInstance.eldBleState = EldBleStates.ELD_NORMAL;
            }
        }
    }

    /**
     * Scans at low latency with results batched every 5 s, so they arrive through
     * onBatchScanResults. Only devices that advertise the fixed device name set in the filter are
     * reported.
     */
    private void startScan() {
        Log.d("BLECONNECTION", "startscan");
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(5000)
                .setUseHardwareBatchingIfSupported(false)
                .build();

        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder()
                .setDeviceName("SollaRia ELD")
                .build();

        filters.add(filter);

        bluetoothLeScanner.startScan(filters, scanSettings, mInstance.mLeScanCallback);
    }

    /**
     * Errors from the scanner are logged and ignored, so calling this when no scan is running is
     * harmless.
     */
    private void stopScan() {
        Log.d("BLECONNECTION", "stopScan");
        try {
            bluetoothLeScanner.stopScan(mInstance.mLeScanCallback);
        } catch (Exception e) {
            Log.e("BLECONNECTION","stopScan exception");
            e.printStackTrace();
        }
    }

    /**
     * A write first takes a token from writeSucceededQ, so at most one characteristic write is
     * outstanding at a time. A "Failed" token is replaced with a fresh one and the call returns
     * BLE_WRITE_ERROR without writing. When writeCharacteristic refuses the write, no callback
     * will put a token back, so one is added here. A null GATT returns ELD_NOT_CONNECTED without
     * taking a token.
     */
    private EldBleError sendPacket(byte[] data, int delay) {
        if (mEldGatt != null) {
            try {
                if(writeSucceededQ.size() == 0){
                    Log.v("sendPacket", "Write in progress, blocking until previous writeCharacteristic() succeeds");
                }
                String status = writeSucceededQ.take();
                // Only the firmware-update branch of onCharacteristicWrite puts a "Failed" token
                // in the queue, so this branch can happen only in that mode.
                if (status == "Failed") {
                    Log.e("sendPacket", "Previous write failed");
                    writeSucceededQ.add("dummy");
                    return EldBleError.BLE_WRITE_ERROR;
                }
            } catch (InterruptedException e) {
                Log.e("sendPacket", "writeSucceededQ.take() fail");
                e.printStackTrace();
            }

            if (delay > 0){
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Log.e("sendPacket", "Sleep exception");
                    e.printStackTrace();
                }
            }

            mNotifyCharacteristic.setValue(data);
            if (mEldGatt.writeCharacteristic(mNotifyCharacteristic)){
                return EldBleError.SUCCESS;
            }else{
                Log.w("sendPacket", "Write fail");
                writeSucceededQ.add("dummy");       // Prepare for the next write to the ELD
                return EldBleError.BLE_WRITE_ERROR;
            }
        }else{
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * Builds a packet of one sequence byte followed by the command text in the platform default
     * charset. For example, "W" with txSeqNo 5 becomes the two bytes 5 and 'W'. Every command is
     * sent 5 ms after its write token is taken.
     */
    private EldBleError bleWrite(String data) {
        Log.i("bleWrite", "sending [" + data + "]");

        byte[] stringbytes = data.getBytes();

        byte[] txData = new byte[1+stringbytes.length];
        System.arraycopy(stringbytes, 0, txData, 1, stringbytes.length);
        txData[0] = txSeqNo++;
        return sendPacket(txData, 5);
    }

    /**
     * Runs closeBle 100 ms later through a Handler bound to the calling thread's Looper. new
     * Handler() throws if the calling thread has no Looper.
     */
    private void delayedCloseBle(){

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                closeBle();
            }
        },100);
    }

    /**
     * Can be called repeatedly: with no GATT client it only logs. In every case it sets
     * managerState to MANAGER_DISCONNECTED and clears mEldGatt.
     */
    private void closeBle() {
        if (mEldGatt != null)
        {
            try {
                mEldGatt.close();
                Log.d("BLECONNECTION","gatt closed");
            } catch (Exception e) {
                Log.e("BLECONNECTION","gatt close failed");
                Log.e("BLECONNECTION","exception", e);
                e.printStackTrace();
            }
            mNotifyCharacteristic = null;
        }else{
            Log.d("BLECONNECTION","no gatt to close");
        }

        managerState = EldManagerStates.MANAGER_DISCONNECTED;
        mEldGatt = null;
    }

    public String GetApiVersion() {
        return apiVersion;
    }

    /**
     * The first call creates the instance. Later calls return it and ignore their arguments, so a
     * different context or key passed later has no effect.
     */
    public static EldManager GetEldManager(Context appContext, String apiKey) {
        if (mInstance == null) {
            mInstance = new EldManager(appContext, apiKey);
        }
        return mInstance;
    }

    /**
     * DebugTimer starts at 0 so the first RequestDebugData is not rate-limited. The adapter state
     * receiver is registered on the given context for as long as the instance lives.
     */
    private EldManager(Context appContext, String apiKey)
    {
        mAppContext = appContext;
        bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mNotifyCharacteristic = null;
        txSeqNo = 0;
        subscribedRecordTypes = EnumSet.noneOf(EldBroadcastTypes.class);
        dtcString = "";
        mDtcCallback = null;
        DebugTimer = 0;

        try {
            mAppContext.registerReceiver(bluetoothStateReceiver, bluetoothFilter);
            Log.d("BLECONNECTION", "Bluetooth state receiver registered");
        } catch (Exception e) {
            Log.w("BLECONNECTION", "Bluetooth state receiver already registered");
        }
    }

    /**
     * When Bluetooth is turned off during a connection, the receiver closes the local GATT state
     * itself and reports STATE_DISCONNECTED to the state-change callback. Turning Bluetooth on is
     * only logged.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch(state)
                {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d("BLECONNECTION", "Bluetooth disabled");

                        // Ensure that mEldBleStateChangeCallback is not null and that we're connected before
                        //  initiating closeBle()
                        if ((mEldBleStateChangeCallback != null) && (managerState == EldManagerStates.MANAGER_CONNECTED)) {
                            // Manually call onConnectionStateChange() and discard the current handle to the gatt
                            Log.d("BLECONNECTION", "Manually calling mEldBleStateChangeCallback and discarding connection");
                            closeBle();
                            mEldBleStateChangeCallback.onConnectionStateChange(BluetoothProfile.STATE_DISCONNECTED);
                        }
                        break;

                    case BluetoothAdapter.STATE_ON:
                        Log.d("BLECONNECTION", "Bluetooth enabled");
                        break;
                }

            }
        }
    };


    /**
     * The chosen device's MAC address with the colons removed, which gives twelve hex digits. It
     * throws NullPointerException until a scan or connect has set mEldDevice.
     */
    public String EldGetSerial() { return mEldDevice.getAddress().replace(":",""); }

    /**
     * Read from the latest data record, so it depends on the device having already sent one.
     */
    public String GetFirmwareVersion() { return EldLatestRecords.getInstance().getLastDataRecord().getFirmwareVersion(); }

    /**
     * The time in milliseconds of the last accepted debug request.
     */
    private long DebugTimer;
    /**
     * Allows one request per 15 s: a request 10 s after the last accepted one returns OTHER_ERROR,
     * and one at 16 s goes through. The timer is updated before the write, so a failed write still
     * starts a new 15 s window. On success the queue is cleared, debug mode is entered and
     * EldDebugSender starts collecting.
     */
    public EldBleError RequestDebugData() {
        EldBleError err;
        Log.i("DEBUG", "Request Debug Data");

        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null))
        {
            if((DebugTimer == 0) || (System.currentTimeMillis() > DebugTimer + 15000)) {
                DebugTimer = System.currentTimeMillis();
            }
            else {
                Log.i("DEBUG", "Wait to request debug data");
                return EldBleError.OTHER_ERROR;
            }

            err = bleWrite("DEBUG");
            if (err != EldBleError.SUCCESS) {
                return err;
            }
            debugDataQ.clear();
            eldBleState = EldBleStates.ELD_DEBUG;

            Thread debugUpdater = new Thread(new EldDebugSender(mInstance));

            try {
                debugUpdater.start();
            } catch (Exception e) {
                Log.e("DEBUG", "debugUpdater.start() failed");
            }

            return EldBleError.SUCCESS;

        }
        else{
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * The network check runs on its own thread, because Android does not allow network calls on
     * the main thread. join() still blocks the caller until the check ends, bounded only by the
     * connection's default timeouts. The result is "0", the server's reply text, or "" on failure.
     */
    public String CheckFirmwareUpdate() {
        Thread fwCheckThread = new Thread(new EldFirmwareVersionChecker());
        fwCheckThread.start();

        try {
            fwCheckThread.join();
        } catch (Exception e) {
            Log.e("ELD_FW_UPDATE", "fwCheckThread.join() failed");
        }

        return firmwareAvailable;
    }

    /**
     * Builds the download URL from the MAC, the current firmware and, if given, the requested
     * version. It starts the download, then starts the updater in CHECK_DOWNLOAD, which waits for
     * the file before flashing. SUCCESS means only that both steps began; progress and errors
     * arrive through updateCallback.
     */
    public EldBleError StartUpdate(EldFirmwareUpdateCallback updateCallback, @Nullable String firmwareVersion)
    {

        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            disconnectDetected = false;

            mEldFirmwareUpdateCallback = updateCallback;
            dm = new EldFirmwareDownload();
            Uri file_uri;

            if((firmwareVersion != null) && (firmwareVersion.length() > 0))
            {
                file_uri = Uri.parse(fleetServer() + "/eld/get.php?mac=" + mEldDevice.getAddress().replace(":", "") +
                            "&firmware=" + GetFirmwareVersion() + "&reqversion=" + firmwareVersion);
            }
            else
            {
                file_uri = Uri.parse(fleetServer() + "/eld/get.php?mac=" + mEldDevice.getAddress().replace(":", "") +
                            "&firmware=" + GetFirmwareVersion());
            }

            fwDownloadId = dm.DownloadData(file_uri, mInstance);
            mEldFirmwareUpdateCallback.onUpdateNotification("Status: Downloading firmware update file from server");

            updateThread = new Thread(new EldFirmwareUpdater(mInstance));

            updateThread.start();

            return EldBleError.SUCCESS;
        }else{
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * Flashes a file already on the device. The updater starts in CHECK_LOCALFILE and opens
     * filepath directly, with no server request.
     */
    public EldBleError StartUpdateLocal(EldFirmwareUpdateCallback updateCallback, String filepath)
    {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            disconnectDetected = false;

            mEldFirmwareUpdateCallback = updateCallback;
            updateThread = new Thread(new EldFirmwareUpdater(mInstance, filepath));
            updateThread.start();

            return EldBleError.SUCCESS;
        }else{
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * Takes effect from the next completed record. The same EnumSet.copyOf rule applies as in the
     * connect methods.
     */
    public void UpdateSubscribedRecordTypes(Set<EldBroadcastTypes> subscribedRecordTypes) {
        this.subscribedRecordTypes = EnumSet.copyOf(subscribedRecordTypes);
    }

    /**
     * Disconnects only if the RESET packet was handed to the stack; otherwise the write error is
     * returned and the link stays up.
     */
    public EldBleError ResetEld() {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {

            EldBleError err = bleWrite("RESET");
            if (err == EldBleError.SUCCESS) {
                DisconnectEld();
            }
            return err;
        }
        else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * The DTC callback is stored before the write, so it stays registered even if the "ENABLE,1"
     * write fails.
     */
    public EldBleError EnableDTCData(EldDtcCallback dtcCallback)
    {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            mDtcCallback = dtcCallback;
            return bleWrite("ENABLE,1");
        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * The fuel, Wi-Fi and parameter commands below share one pattern: check the connection, then
     * send "ENABLE,<n>" or "DISABLE,<n>".
     */
    public EldBleError EnableFuelData() {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            return bleWrite("ENABLE,0");
        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError EnableWiFi() {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            return bleWrite("ENABLE,2");
        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError DisableWiFi() {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            return bleWrite("DISABLE,2");
        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError EnableAdditionalParameters(EldParameterTypes paramType) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            // The parameter type's numeric value becomes the field after "ENABLE,".
            return bleWrite("ENABLE," + paramType.getValue());
        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError DisableAdditionalParameters(EldParameterTypes paramType) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            return bleWrite("DISABLE," + paramType.getValue());
        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError SetVin(String vin) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            // Up to 17 characters are accepted. A full 17-character VIN makes a 20-byte packet:
            // sequence byte, "S," and the VIN.
            if (vin.length() > 17) {
                return EldBleError.INVALID_LENGTH;
            }else{
                return bleWrite("S,"+vin);
            }

        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError SetRecordingInterval(int interval) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            // Values from 15000 to 3600000 inclusive are sent; anything outside that range returns
            // INVALID_VALUE without writing.
            if((interval < 15000) || (interval > 3600000))
            {
                return EldBleError.INVALID_VALUE;
            }
            else
            {
                return bleWrite("INTERVAL," + interval);
            }
        }
        else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError SetOdometer(int odometer) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            if(odometer < 0) {
                return EldBleError.INVALID_VALUE;
            }else {
                return bleWrite("SETODO," + odometer);
            }
        }else {
                return EldBleError.ELD_NOT_CONNECTED;
            }

    }

    public EldBleError SetEngineHours(int hours) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            if(hours < 0) {
                return EldBleError.INVALID_VALUE;
            }else {
                return bleWrite("SETHOURS," + hours);
            }
        }else{
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError SetTime(long time) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            if(time < 0) {
                return EldBleError.INVALID_VALUE;
            }else {
                return bleWrite("SETTIME," + time);
            }
        }else{
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * Requests only the oldest record in the device buffer, taken from the latest buffer record.
     */
    public EldBleError RequestRecord() {
        int firstSeq;
        firstSeq = EldLatestRecords.getInstance().getLastBufferRecord().getStartSeqNo();
        return RequestRecord(firstSeq);
    }

    public EldBleError RequestRecord(int seqNo) {
        return RequestRecord(seqNo, seqNo);
    }

    /**
     * The device buffer can wrap. When start <= end, both requested numbers must lie within
     * [start, end]. When start > end, only the gap between them is rejected: with a buffer from
     * 250 to 10, record 5 is accepted and record 100 returns RECORD_OUT_OF_RANGE. A start or end
     * of -1 means no buffer state is known yet.
     */
    public EldBleError RequestRecord(int startSeqNo, int endSeqNo) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            int bufStartSeq, bufEndSeq;
            EldLatestRecords last = EldLatestRecords.getInstance();

            bufStartSeq = last.getLastBufferRecord().getStartSeqNo();
            bufEndSeq = last.getLastBufferRecord().getEndSeqNo();

            if ((bufStartSeq == -1) || (bufEndSeq == -1)) {
                return EldBleError.RECORD_OUT_OF_RANGE;
            }

            if ((bufStartSeq <= bufEndSeq) && (((startSeqNo < bufStartSeq) || (startSeqNo > bufEndSeq)) ||
                    ((endSeqNo < bufStartSeq) || (endSeqNo > bufEndSeq)))) {
                return EldBleError.RECORD_OUT_OF_RANGE;
            }

            if ((bufStartSeq > bufEndSeq) && (((startSeqNo > bufEndSeq) && (startSeqNo < bufStartSeq)) ||
                    ((endSeqNo > bufEndSeq) && (endSeqNo < bufStartSeq)))) {
                return EldBleError.RECORD_OUT_OF_RANGE;
            }

            // Older firmware only accepts single-record requests

            String fw = GetFirmwareVersion();
            // Keeps only the digits, so "B3.85" becomes 385. A version string with no digits makes
            // parseInt throw NumberFormatException.
            int version = Integer.parseInt(fw.replaceAll("[^0-9]", ""));

            // Versions containing "B" take single requests below 390, and other versions below
            // 330. So "B3.85" gives 385 < 390 and each record is requested on its own.
            boolean singleRequestsOnly = (fw.contains("B") && (version < 390)) || (!fw.contains("B") && (version < 330));

            if(singleRequestsOnly){
                // No multi-record buffer request on old firmware versions, if more
                // than one seq requested, request each one individually

                EldBleError ret = EldBleError.SUCCESS;
                // Sends one packet per sequence number and stops at the first failure, returning
                // that error.
                for(int seq = startSeqNo; seq <= endSeqNo; seq++){
                    ret = bleWrite("REQUEST," + seq + "," + seq);

                    if(ret != EldBleError.SUCCESS){
                        Log.d("REQUEST", "Single request for sequence " + seq + " failed (" + ret +")");
                        break;
                    }
                }
                return ret;
            }else{
                // Request the range in one BLE packet
                return bleWrite("REQUEST," + startSeqNo + "," + endSeqNo);
            }

        } else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * Deletion must start at the oldest buffered record and end inside the buffer. With a buffer
     * from 100 to 200, deleting 100..150 is accepted, while 101..150 or 100..210 returns
     * RECORD_OUT_OF_RANGE. When the buffer wraps, only an end in the gap between end and start is
     * rejected.
     */
    public EldBleError DeleteRecord(int startSeqNo, int endSeqNo) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            int bufStartSeq, bufEndSeq;

            if ((startSeqNo < 0) || (endSeqNo < 0)) {
                return EldBleError.RECORD_OUT_OF_RANGE;
            }

            EldLatestRecords last = EldLatestRecords.getInstance();

            bufStartSeq = last.getLastBufferRecord().getStartSeqNo();
            bufEndSeq = last.getLastBufferRecord().getEndSeqNo();

            if (startSeqNo != bufStartSeq) {
                return EldBleError.RECORD_OUT_OF_RANGE;
            }

            if ((bufStartSeq <= bufEndSeq) && (endSeqNo > bufEndSeq)) {
                return EldBleError.RECORD_OUT_OF_RANGE;
            }

            if ((bufStartSeq > bufEndSeq) && (endSeqNo < bufStartSeq) && (endSeqNo > bufEndSeq)) {
                return EldBleError.RECORD_OUT_OF_RANGE;
            }

            return bleWrite("DELETE," + startSeqNo + "," + endSeqNo);

        } else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError ResetBleWatchdog() {
        Log.d("BLECONNECTION","Reset watchdog ["+ managerState +"]");
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            // A single "W" packet. managerState is logged before the check, so calls made while
            // disconnected still show up in the log.
            return bleWrite("W");
        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    public EldBleError SendSpecialString(String specialString) {
        if ((managerState == EldManagerStates.MANAGER_CONNECTED) && (mNotifyCharacteristic != null)) {
            // Up to 15 characters, so the largest packet is 1 + 8 + 15 = 24 bytes.
            if(specialString.length() > 15){
                return EldBleError.INVALID_LENGTH;
            }else {
                return bleWrite("SPECIAL," + specialString);
            }
        }else {
            return EldBleError.ELD_NOT_CONNECTED;
        }
    }

    /**
     * Does nothing unless a scan has already stored the adapter, Bluetooth is off, and the stored
     * context is an Activity. The result comes back to that Activity's onActivityResult under
     * reqCode.
     */
    public void EnableBluetooth(int reqCode) {
        if ((btAdapter != null) && (!btAdapter.isEnabled())) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).startActivityForResult(enableIntent, reqCode);
            }
        }
    }

    // Not static -- it needs an instance
    public EldBleError ScanForElds(EldBleScanCallback scanCallback) {

        // Runs a scan whose batch result is delivered as a list. Any state other than
        // MANAGER_DISCONNECTED, including a scan already running, returns ELD_CONNECTED. A null
        // adapter does not stop the scan from starting.
        Log.d("BLECONNECTION","ScanForElds ["+ managerState +"]");
        if(managerState != EldManagerStates.MANAGER_DISCONNECTED){
            return EldBleError.ELD_CONNECTED;
        }

        final BluetoothManager btManager = (BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE);
        assert btManager != null;
        btAdapter = btManager.getAdapter();

        if ((btAdapter != null) && !btAdapter.isEnabled()) {
            return EldBleError.BLUETOOTH_NOT_ENABLED;
        }

        mEldBleScanCallback = scanCallback;

        managerState = EldManagerStates.MANAGER_SCANNING_LIST;

        // A fresh list is made here, so a device id from an earlier scan cannot be used for
        // connecting while this scan runs.
        deviceList = new ArrayList<EldScanObject>();
        startScan();

        return EldBleError.SUCCESS;
    }

    public EldBleError ScanForEld(EldBleScanCallback scanCallback) {

        // Like ScanForElds, but the first device of the first non-empty batch is remembered in
        // mEldDevice and reported by itself.
        Log.d("BLECONNECTION","ScanForEld ["+ managerState +"]");

        if(managerState != EldManagerStates.MANAGER_DISCONNECTED){
            return EldBleError.ELD_CONNECTED;
        }

        final BluetoothManager btManager = (BluetoothManager) mAppContext.getSystemService(Context.BLUETOOTH_SERVICE);
        assert btManager != null;

        btAdapter = btManager.getAdapter();

        if ((btAdapter != null) && !btAdapter.isEnabled()) {
            return EldBleError.BLUETOOTH_NOT_ENABLED;
        }

        mEldBleScanCallback = scanCallback;

        managerState = EldManagerStates.MANAGER_SCANNING;

        startScan();

        return EldBleError.SUCCESS;
    }

    /**
     * Callbacks and subscriptions are stored before the null check. autoConnect is false, and
     * TRANSPORT_LE is forced on API 23 and above. SUCCESS means only that the connect attempt
     * began: managerState stays MANAGER_DISCONNECTED until onConnectionStateChange reports the
     * link.
     */
    public EldBleError ConnectToEld(EldBleDataCallback dataCallback, Set<EldBroadcastTypes> subscribedRecordTypes,
                                    EldBleConnectionStateChangeCallback stateChangeCallback, BluetoothDevice device) {
        Log.d("BLECONNECTION","ConnectToEld (0) ["+ managerState +"]");

        if (managerState == EldManagerStates.MANAGER_DISCONNECTED) {
            mInstance.mEldBleStateChangeCallback = stateChangeCallback;
            mInstance.mEldBleDataCallback = dataCallback;
            this.subscribedRecordTypes = EnumSet.copyOf(subscribedRecordTypes);
            if (device == null) {
                return EldBleError.INVALID_VALUE;
            }
            mInstance.mEldDevice = device;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mInstance.mEldGatt = mInstance.mEldDevice.connectGatt(mInstance.mAppContext, false, btleGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mInstance.mEldGatt = mInstance.mEldDevice.connectGatt(mInstance.mAppContext, false, btleGattCallback);
            }
            return EldBleError.SUCCESS;
        }else{
            return EldBleError.ELD_CONNECTED;
        }

    }

    public EldBleError ConnectToEld(EldBleDataCallback dataCallback, Set<EldBroadcastTypes> subscribedRecordTypes,
                                    EldBleConnectionStateChangeCallback stateChangeCallback, String deviceId) {

        Log.d("BLECONNECTION","ConnectToEld (1) ["+ managerState +"]");
        if (managerState == EldManagerStates.MANAGER_DISCONNECTED) {
            EldScanObject specifiedDevice = null;
            mInstance.mEldBleStateChangeCallback = stateChangeCallback;
            mInstance.mEldBleDataCallback = dataCallback;
            this.subscribedRecordTypes = EnumSet.copyOf(subscribedRecordTypes);
            // Device ids in deviceList are MAC addresses without colons, so deviceId must be given
            // in that form. A miss returns INVALID_VALUE.
            for (EldScanObject so : deviceList) {
                if (so.getDeviceId().equals(deviceId)) {
                    specifiedDevice = so;
                    break;
                }
            }
            if (specifiedDevice == null) {
                return EldBleError.INVALID_VALUE;
            }
            mInstance.mEldDevice = specifiedDevice.getDevice();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mInstance.mEldGatt =
                        mInstance.mEldDevice.connectGatt(mInstance.mAppContext, false, btleGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mInstance.mEldGatt = mInstance.mEldDevice.connectGatt(mInstance.mAppContext, false, btleGattCallback);
            }

            return EldBleError.SUCCESS;
        }else {
            return EldBleError.ELD_CONNECTED;
        }
    }

    public EldBleError ConnectToEld(EldBleDataCallback dataCallback, Set<EldBroadcastTypes> subscribedRecordTypes,
                                    EldBleConnectionStateChangeCallback stateChangeCallback)
    {
        // Reconnects to mEldDevice, as set by a single-device scan, an earlier connect, or
        // onScanResult. It returns INVALID_VALUE if no device has been chosen.
        Log.d("BLECONNECTION","ConnectToEld (2) ["+ managerState +"]");
        if (managerState == EldManagerStates.MANAGER_DISCONNECTED)
        {
            mEldBleStateChangeCallback = stateChangeCallback;
            mEldBleDataCallback = dataCallback;
            this.subscribedRecordTypes = EnumSet.copyOf(subscribedRecordTypes);
            if (mEldDevice == null) {
                return EldBleError.INVALID_VALUE;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mInstance.mEldGatt = mInstance.mEldDevice.connectGatt(mInstance.mAppContext, false, btleGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mInstance.mEldGatt = mInstance.mEldDevice.connectGatt(mInstance.mAppContext, false, btleGattCallback);
            }

            return EldBleError.SUCCESS;

        }
        else
        {
            return EldBleError.ELD_CONNECTED;
        }
    }

    /**
     * With a discovered characteristic, this turns off notifications, removes the bond and starts
     * a disconnect. With no GATT client, it stops any scan and resets the state right away. It
     * returns ELD_NOT_CONNECTED if already idle, or OTHER_ERROR if a scan or other state was
     * active. In the connected paths the client is closed 100 ms later; an exception closes it at
     * once and returns OTHER_ERROR.
     */
    public EldBleError DisconnectEld() {

        Log.d("BLECONNECTION","DisconnectEld ["+ managerState +"]");
        try {
            if ((mNotifyCharacteristic != null) && (mEldGatt != null)) {
                Log.d("BLECONNECTION","mNotifyCharacteristic != null && mEldGatt != null");
                mEldGatt.setCharacteristicNotification(mNotifyCharacteristic, false);

                try {
                    // removeBond is not public BluetoothDevice API, so it is reached by
                    // reflection. Any failure is logged and the disconnect goes ahead.
                    Method m = mEldGatt.getDevice().getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(mEldGatt.getDevice(), (Object[]) null);
                } catch (Exception e) {
                    Log.e("BLECONNECTION","Remove bond failed");
                    Log.e("BLECONNECTION","exception", e);
                    e.printStackTrace();
                }

                mEldGatt.disconnect();

            } else if (mEldGatt == null) {
                Log.d("BLECONNECTION","mNotifyCharacteristic == NULL "+"mEldGatt == NULL" +" (" + (mNotifyCharacteristic == null) +" "+ (mEldGatt == null) +")");
                stopScan();
                closeBle();

                if (managerState == EldManagerStates.MANAGER_DISCONNECTED) {
                    return EldBleError.ELD_NOT_CONNECTED;
                } else {
                    return EldBleError.OTHER_ERROR;
                }
            } else {
                Log.d("BLECONNECTION", "mEldGatt != null");
                mEldGatt.disconnect();
            }
        }
        catch (Exception e) {
            Log.e("BLECONNECTION","Disconnection failed, resetting internal state");
            Log.e("BLECONNECTION","exception", e);
            e.printStackTrace();
            closeBle();
            return EldBleError.OTHER_ERROR;
        }
        // The disconnect request gets 100 ms before the GATT client is closed and mEldGatt
        // cleared.
        delayedCloseBle();


        return EldBleError.SUCCESS;
    }

    private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {

        // Puts back the token that sendPacket waits for. In firmware-update mode it records
        // "Success" or "Failed". In normal mode a failed write is retried with the same
        // characteristic, and a token is added only when the retry cannot be queued. In debug mode
        // nothing is added.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status){
            try {
                if (eldBleState == EldBleStates.ELD_FIRMWARE_UPDATE) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        writeSucceededQ.add("Success");
                    }
                    else {
                        writeSucceededQ.add("Failed");
                    }

                } else if (eldBleState == EldBleStates.ELD_NORMAL) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        writeSucceededQ.add("Success");
                    } else {
                        Log.d("sendPacket", "writeCharacteristic failed, trying again");
                        // A retry that is queued but fails again comes back here, so the retries
                        // continue until a write succeeds or the stack refuses one.
                        if (!mEldGatt.writeCharacteristic(characteristic)) {
                            writeSucceededQ.add("dummy");       // Prepare for the next write to the ELD
                        }
                    }
                }
            }catch (Exception e){
                Log.i("",e.getMessage());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic)
        {
            // Only packets from the characteristic found during service discovery are handled.
            // Each packet is one sequence byte followed by text.
            if (mNotifyCharacteristic != null && mNotifyCharacteristic == characteristic)
            {
                byte[] data = characteristic.getValue();           // Get the next BLE packet

                int currSeqNo = data[0] & 255;

                // For example, after rxSeqNo 255 the expected next number is 0. If packet 3
                // follows packet 1, the half-built record is dropped and collecting starts again
                // with packet 3's text.
                if (((rxSeqNo + 1) % 256) != currSeqNo)            // sequential packet?
                {
                    partialString = "";
                }
                rxSeqNo = currSeqNo;
                byte[] withoutSeqNo = Arrays.copyOfRange(data, 1, data.length);     // remove seq_no
                // Decoded with the platform default charset. A multi-byte character split across
                // two packets would decode on its own in each.
                String textStr = new String(withoutSeqNo);
                partialString = partialString + textStr;

                // One record is taken per notification. Any text after the first CRLF stays in
                // partialString and is handled when the next packet arrives.
                if (partialString.contains("\r\n"))         // Record complete
                {
                    String fullRecord = partialString.substring(0,partialString.indexOf("\r\n")+2);

                    try
                    {
                        // Discard the full record already saved
                        partialString = partialString.substring(partialString.indexOf("\r\n")+2);
                    }
                    catch (Exception e)
                    {
                        partialString = "";
                    }
                    
                    // Need to switch to Flash mode before the Flash response
                    // can be processed
                    if (fullRecord.contains("Flash"))
                    {
                        // This mode stays in effect after the record: it is cleared only by the
                        // updater's cleanup or abort paths, or by EldDebugSender.
                        eldBleState = EldBleStates.ELD_FIRMWARE_UPDATE;
                    }
                    
                    switch (eldBleState)
                    {
                        case ELD_FIRMWARE_UPDATE:
                        {
                            try
                            {
                                updateMessageQ.add(fullRecord);
                            }
                            catch (Exception e)
                            {
                                Log.w("ELD_FW_UPDATE", e.getMessage());
                            }
                            break;
                        }
                        case ELD_NORMAL:
                        {
                            // The callbacks below then receive the latest record of the identified
                            // type from EldLatestRecords, and only if that type is subscribed.
                            EldBroadcastTypes recType = ProcessEldData.IdentifyBroadcastType(fullRecord);

                            switch(recType)
                            {
                                case ELD_BUFFER_RECORD:
                                    if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_BUFFER_RECORD))
                                    {
                                        mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLastBufferRecord(), EldBroadcastTypes.ELD_BUFFER_RECORD);
                                    }
                                    break;

                                case ELD_DATA_RECORD:
                                    if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_DATA_RECORD))
                                    {
                                        mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLastDataRecord(), EldBroadcastTypes.ELD_DATA_RECORD);
                                    }
                                    break;

                                case ELD_FUEL_RECORD:
                                    if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_FUEL_RECORD))
                                    {
                                        mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestFuelDataRec(), EldBroadcastTypes.ELD_FUEL_RECORD);
                                    }
                                    break;

                                case ELD_CACHED_RECORD:
                                    if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_CACHED_RECORD))
                                    {
                                        mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLastCachedDataRec(), EldBroadcastTypes.ELD_CACHED_RECORD);
                                    }
                                    break;

                                case ELD_DIAGNOSTIC_RECORD:
                                    // A repeat of the last diagnostic record is ignored. A new one
                                    // is either sent raw to the data callback, if
                                    // ELD_RAW_DIAGNOSTIC_RECORD is subscribed, or uploaded by
                                    // ProcessDTCString.
                                    if(!fullRecord.equals(dtcString))
                                    {
                                        dtcString = fullRecord;

                                        if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD))
                                        {
                                            mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestRawDiagnosticRecord(), EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD);
                                        }
                                        else
                                        {  // No subscriber to ELD_RAW_DIAGNOSTIC_RECORD, so upload to DTC database

                                            ProcessDTCString(mInstance, fullRecord);
                                        }
                                    }
                                    break;
                                case ELD_DRIVER_BEHAVIOR_RECORD:
                                    if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD))
                                    {
                                        mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestDriverBehaviorRec(), EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD);
                                    }
                                    break;

                                case ELD_ENGINE_PARAMETERS_RECORD:
                                    if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD))
                                    {
                                        mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestEngineParametersRec(), EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD);
                                    }
                                    break;

                                case ELD_TRANSMISSION_PARAMETERS_RECORD:
                                    if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD))
                                    {
                                        mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestTransmissionParametersRec(), EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD);
                                    }
                                    break;

                                case ELD_EMISSIONS_PARAMETERS_RECORD:
                                    if (subscribedRecordTypes.contains(EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD))
                                    {
                                        mEldBleDataCallback.OnDataRecord(EldLatestRecords.getInstance().getLatestEmissionsParametersRec(), EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD);
                                    }
                                    break;
                            }
                            break;
                        }
                        case ELD_DEBUG:
                            try {
                                // A full debug queue of 20 records makes add throw; that record is
                                // lost and only a warning is logged.
                                debugDataQ.add(fullRecord);
                            }
                            catch (Exception e)
                            {
                                Log.w("DEBUG", e.getMessage());
                            }
                            break;
                        case ELD_UNKNOWN:
                        {
                            Log.w("DATA", "unknown state");
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
            // managerState becomes MANAGER_CONNECTED before services are discovered, so commands
            // still return ELD_NOT_CONNECTED until onServicesDiscovered sets the characteristic.
            // The token queue is reset so the first write does not block.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                managerState = EldManagerStates.MANAGER_CONNECTED;
                mEldGatt.discoverServices();
                writeSucceededQ.clear();
                writeSucceededQ.add("dummy");       // Prepare for the first write to the ELD
                Log.d("BLECONNECTION","onConnectionStateChange connect");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The interrupt stops any firmware update waiting on a queue. Notifications are
                // turned off before closeBle clears the characteristic and the GATT client.
                disconnectDetected = true;
                Log.d("BLECONNECTION","onConnectionStateChange disconnect");
                if (updateThread != null) {
                    updateThread.interrupt();
                }

                if (mNotifyCharacteristic != null) {
                    mEldGatt.setCharacteristicNotification(mNotifyCharacteristic, false);
                }

                closeBle();
            }else{
                Log.d("BLECONNECTION", "onConnectionStateChange other: " + newState);
            }

            // Every state change, including ones other than connected and disconnected, is passed
            // on to the caller's callback.
            if (mEldBleStateChangeCallback != null)
                mEldBleStateChangeCallback.onConnectionStateChange(newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Every notify-capable characteristic in every service is handled, and the last one
            // found stays in mNotifyCharacteristic. The discovery status is not checked.
            List<BluetoothGattService> services = mEldGatt.getServices();

            for (BluetoothGattService service : services)
            {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                for (BluetoothGattCharacteristic characteristic : characteristics)
                {
                    if ((characteristic.getProperties() &  BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    {
                        mNotifyCharacteristic = characteristic;
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

                        for (BluetoothGattDescriptor descriptor : descriptors)
                        {
                            // Each descriptor of the characteristic gets
                            // ENABLE_NOTIFICATION_VALUE. When writeDescriptor refuses, usually
                            // because another GATT operation is still pending, it is tried once
                            // more right away and the second result is ignored.
                            mEldGatt.setCharacteristicNotification(characteristic, true);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean writeResult = mEldGatt.writeDescriptor(descriptor);
                            if (!writeResult)
                                mEldGatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }
    };

    private ScanCallback mLeScanCallback = new ScanCallback() {

        // Stops the scan 100 ms later through a Handler on the callback's thread, after the result
        // has been handled.
        private void delayedStopScan(){

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    stopScan();
                }
            },100);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d("BLECONNECTION", "onScanResult (" + result.toString() + ") ["+ managerState +"]");

            assert result.getScanRecord() != null;
            if (result.getScanRecord().getDeviceName() != null) {
                mEldDevice = result.getDevice();
            }

            stopScan();
            managerState = EldManagerStates.MANAGER_DISCONNECTED;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d("BLECONNECTION", "onBatchScanResults (empty = "+ results.isEmpty() +") ["+ managerState +"]");

            if (!results.isEmpty()) {
                // Every result in the batch is listed with its colon-free address, RSSI and
                // device, in the reverse of EldScanObject's natural order. The state is set back
                // to idle before the callback runs, so the callback can call ConnectToEld, which
                // accepts only MANAGER_DISCONNECTED.
                if (managerState == EldManagerStates.MANAGER_SCANNING_LIST) {
                    deviceList = new ArrayList<>();
                    for (ScanResult res: results) {
                        deviceList.add(new EldScanObject(
                                res.getDevice().getAddress().replaceAll(":", ""),
                                res.getRssi(),res.getDevice()));
                    }
                    Collections.sort(deviceList, Collections.reverseOrder());

                    delayedStopScan();
                    managerState = EldManagerStates.MANAGER_DISCONNECTED;
                    mEldBleScanCallback.onScanResult(deviceList);

                } else if (managerState == EldManagerStates.MANAGER_SCANNING){
                    // Uses the first result in the batch, in the order the scanner delivered it,
                    // and remembers that device for ConnectToEld without a device argument.
                    ScanResult result = results.get(0);
                    mEldDevice = result.getDevice();
                    delayedStopScan();

                    EldScanObject scanObject = new EldScanObject(
                            result.getDevice().getAddress().replaceAll(":", ""),
                            result.getRssi(),result.getDevice());

                    managerState = EldManagerStates.MANAGER_DISCONNECTED;
                    mEldBleScanCallback.onScanResult(scanObject);
                }
            }else{
                // An empty 5 s batch is reported as null through the overload matching the scan
                // mode. The scan is then stopped in either case.
                if (managerState == EldManagerStates.MANAGER_SCANNING_LIST) {
                    managerState = EldManagerStates.MANAGER_DISCONNECTED;
                    mEldBleScanCallback.onScanResult((ArrayList<EldScanObject>)null);
                } else if (managerState == EldManagerStates.MANAGER_SCANNING) {
                    managerState = EldManagerStates.MANAGER_DISCONNECTED;
                    mEldBleScanCallback.onScanResult((EldScanObject) null);
                }
                delayedStopScan();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

            // A failed scan is reported as null through the overload matching the waiting scan
            // mode; in other states the failure is ignored.
            if (managerState == EldManagerStates.MANAGER_SCANNING_LIST
                    || managerState == EldManagerStates.MANAGER_SCANNING) {

                if (managerState == EldManagerStates.MANAGER_SCANNING_LIST)
                    mEldBleScanCallback.onScanResult((ArrayList<EldScanObject>)null);
                else
                    mEldBleScanCallback.onScanResult((EldScanObject) null);
                delayedStopScan();
                managerState = EldManagerStates.MANAGER_DISCONNECTED;
            }
        }
    };
}
