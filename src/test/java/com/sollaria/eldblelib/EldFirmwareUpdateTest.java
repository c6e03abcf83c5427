package com.sollaria.eldblelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollaria.eldblelib.stubs.DownloadServiceStandIn;
import com.sollaria.eldblelib.stubs.EldStandIn;
import com.sollaria.eldblelib.stubs.FleetServerStandIn;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class EldFirmwareUpdateTest extends EldTestBase {
    private FleetServerStandIn server;
    private DownloadServiceStandIn downloads;
    /**
     * Uploaded as two 1024-byte steps, as the expected statuses "Bytes Uploaded: 1024" then "2048"
     * show.
     */
    private final byte[] image = new byte[2048];
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());
    private final EldFirmwareUpdateCallback updateCallback = new EldFirmwareUpdateCallback() {
        @Override
        public void onUpdateNotification(String status) {
            statuses.add(status);
        }
    };

    @Before
    public void startServices() throws Exception {
        // The fixed seed 7 yields the same image on every run, so a mismatch in the flashed bytes
        // can be reproduced.
        new Random(7).nextBytes(image);
        server = new FleetServerStandIn();
        System.setProperty("eld.fleet.server", server.getBaseUrl());
        downloads = new DownloadServiceStandIn(context);
    }

    @After
    public void stopServices() {
        downloads.stop();
        server.stop();
        System.clearProperty("eld.fleet.server");
    }

    private void waitForLastStatus(String last) throws InterruptedException {
        // Requires at least two statuses, so a lone first status never ends the wait. The prefix
        // match lets a trailing detail such as "reason <n>" after "STATUS_FAILED ERROR" still
        // count.
        waitFor(() -> statuses.size() > 1 && statuses.get(statuses.size() - 1).startsWith(last));
    }

    private String localFirmware() throws Exception {
        File file = File.createTempFile("eld-firmware", ".bin");
        // Removed when the JVM exits, so repeated runs leave no images behind.
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        return file.getPath();
    }

    @Test
    public void startUpdateFlashesTheNewestFirmwareFromTheServer() throws Exception {
        EldStandIn eld = connect();
        // Two releases are offered. Only the 2048-byte image under "415" matches the final array
        // check, so flashing "413" (32 zero bytes) would fail the test.
        server.addFirmware("413", new byte[32]);
        server.addFirmware("415", image);
        assertEquals(EldBleError.SUCCESS, manager.StartUpdate(updateCallback, null));
        waitForLastStatus("Status: Update successful");
        // Shows the exact order: download, start with the file size of 2048, two block updates,
        // then success.
        assertEquals(Arrays.asList("Status: Downloading firmware update file from server",
                "Status: Initiating firmware update 2048", "Status: Bytes Uploaded: 1024",
                "Status: Bytes Uploaded: 2048", "Status: Update successful"), statuses);
        assertArrayEquals(image, eld.getFirmwareImage());
    }

    @Test
    public void startUpdateLocalFlashesTheFile() throws Exception {
        EldStandIn eld = connect();
        assertEquals(EldBleError.SUCCESS, manager.StartUpdateLocal(updateCallback, localFirmware()));
        waitForLastStatus("Status: Update successful");
        assertEquals("Status: Initiating firmware update 2048", statuses.get(0));
        assertArrayEquals(image, eld.getFirmwareImage());
    }

    @Test
    public void aBlockTheEldReportsLostIsSentAgain() throws Exception {
        EldStandIn eld = connect();
        eld.loseFlashBlockOnce(40);
        manager.StartUpdateLocal(updateCallback, localFirmware());
        waitForLastStatus("Status: Update successful");
        // The logged "[Flash: Error 40]" shows the ELD reported the loss. The image comparison
        // that follows shows the missing data was sent again.
        assertTrue(ShadowLog.getLogsForTag("ELD_FW_MSG").stream().anyMatch(l -> l.msg.equals("[Flash: Error 40]")));
        assertArrayEquals(image, eld.getFirmwareImage());
    }

    @Test
    public void anEldLostDuringTheUpdateIsReported() throws Exception {
        EldStandIn eld = connect();
        manager.StartUpdateLocal(updateCallback, localFirmware());
        // Waiting for "[Flash: Ready]" puts the dropped connection after the start handshake,
        // while the blocks are being sent.
        waitFor(() -> ShadowLog.getLogsForTag("ELD_FW_MSG").stream().anyMatch(l -> l.msg.equals("[Flash: Ready]")));
        eld.dropConnection();
        waitForLastStatus("Status: Error disconnect detected");
    }

    @Test
    public void nothingNewerOnTheServerIsAlreadyTheLatestRelease() throws Exception {
        connect();
        server.addFirmware("412", image);
        manager.StartUpdate(updateCallback, null);
        waitForLastStatus("Status: Already on latest release");
    }

    @Test
    public void aFailedDownloadIsReported() throws Exception {
        connect();
        server.addFirmware("415", image);
        // Asks for "999", which was never added to the server, so the download ends as
        // STATUS_FAILED and the status carries CheckDownloadStatus's error text.
        manager.StartUpdate(updateCallback, "999");
        waitForLastStatus("Status: Error downloading STATUS_FAILED ERROR");
    }
}
