/*
 * Runs EldManager against a FleetServerStandIn, whose base URL reaches the manager through the
 * eld.fleet.server system property; the property is set before each test and cleared after. The
 * tests cover trouble codes uploaded to the server and answered through EldDtcCallback, and a
 * server that cannot be reached. They also check that raw diagnostics go to the app when
 * subscribed, the debug report upload, and the firmware version check.
 */
package com.sollaria.eldblelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollaria.eldblelib.stubs.EldStandIn;
import com.sollaria.eldblelib.stubs.FleetServerStandIn;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EldManagerServerTest extends EldTestBase {
    /**
     * The expected answer for the ELD's default trouble codes, tagged with its serial as source.
     * Each code is the spn, fmi and occurrences of one "Diagnostic: 110:0:3,639:14:1" entry.
     */
    private static final String CODES_JSON = "{\"source\":\"" + SERIAL + "\",\"dtcs\":["
            + "{\"spn\":110,\"fmi\":0,\"occurrences\":3},{\"spn\":639,\"fmi\":14,\"occurrences\":1}]}\n";

    private FleetServerStandIn server;
    private final List<String> dtcAnswers = Collections.synchronizedList(new ArrayList<>());
    private final EldDtcCallback dtcCallback = new EldDtcCallback() {
        @Override
        public void onDtcDetected(String status, String jsonString) {
            dtcAnswers.add(status + " " + jsonString);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new FleetServerStandIn();
        // JUnit runs the base class's @Before first, so the manager already exists when this is
        // set. The manager must therefore read the property when it sends, not when it is built.
        System.setProperty("eld.fleet.server", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("eld.fleet.server");
    }

    @Test
    public void newDiagnosticsAreSentToTheFleetServerOnce() throws Exception {
        EldStandIn eld = connect();
        assertEquals(EldBleError.SUCCESS, manager.EnableDTCData(dtcCallback));
        waitFor(() -> dtcAnswers.size() == 1);
        assertEquals("Status: OK " + CODES_JSON, dtcAnswers.get(0));

        // One round passes with unchanged codes, which must not add an upload. Clearing the codes
        // then does add one, making two in all.
        eld.passTime(1000);
        eld.setTroubleCodes("");
        eld.passTime(1000);
        waitFor(() -> dtcAnswers.size() == 2);
        assertEquals("Status: OK {\"source\":\"" + SERIAL + "\",\"dtcs\":[]}\n", dtcAnswers.get(1));
        assertEquals(2, server.getDiagnosticsReceived().size());
    }

    @Test
    public void anUnreachableServerGivesHttpError() throws Exception {
        // Port 0 takes a free port, and closing the socket at the end of the try leaves nothing
        // listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("eld.fleet.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        connect();
        manager.EnableDTCData(dtcCallback);
        waitFor(() -> dtcAnswers.size() == 1);
        // The text ends in the space the callback adds, so the JSON part of the answer is empty.
        assertEquals("Status: Http error ", dtcAnswers.get(0));
    }

    @Test
    public void subscribedRawDiagnosticsGoToTheAppAndNotTheServer() throws Exception {
        // With raw diagnostics subscribed, they reach dataCallback instead, and neither the server
        // nor dtcCallback hears of them.
        connect(EldBroadcastTypes.ELD_RAW_DIAGNOSTIC_RECORD);
        manager.EnableDTCData(dtcCallback);
        waitFor(() -> !receivedOf(EldRawDiagnosticRecord.class).isEmpty());
        assertTrue(server.getDiagnosticsReceived().isEmpty());
        assertTrue(dtcAnswers.isEmpty());
    }

    @Test
    public void debugReportReachesTheFleetServerOnceIn15Seconds() throws Exception {
        connect();
        assertEquals(EldBleError.SUCCESS, manager.RequestDebugData());
        // A second request straight after the first answers OTHER_ERROR.
        assertEquals(EldBleError.OTHER_ERROR, manager.RequestDebugData());
        waitFor(() -> server.getDebugReport(SERIAL) != null);
        String report = server.getDebugReport(SERIAL);
        // The header carries SDK level, API version and the label set in startApp. The ELD's debug
        // lines follow, ending with "output completed".
        assertTrue(report, report.startsWith("Android SDK: 35\r\nAPI Version: 1.2.10\r\nApp Name: Fleet Logbook\r\n"
                + "DEBUG: firmware 412\r\n"));
        assertTrue(report, report.endsWith("DEBUG: output completed\r\n"));
    }

    @Test
    public void firmwareCheckAnswersZeroOrTheNewerVersion() throws Exception {
        connect();
        // A server firmware equal to the ELD's 412 gives "0". Adding 415 makes the check answer
        // "415".
        server.addFirmware("412", new byte[16]);
        assertEquals("0", manager.CheckFirmwareUpdate());
        server.addFirmware("415", new byte[16]);
        assertEquals("415", manager.CheckFirmwareUpdate());
    }
}
