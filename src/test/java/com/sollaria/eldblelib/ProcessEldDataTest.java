/*
 * Feeds broadcast strings straight to ProcessEldData.IdentifyBroadcastType and checks the type it
 * returns and the record it leaves in the EldLatestRecords singleton. It covers the broadcast
 * layouts and their field values, the stored-record kinds mapped to their classes, and the -1 or
 * INVALID values given to fields that are unreadable or missing. No manager or Bluetooth is
 * involved. Each check reads the record stored by the call just before it.
 */
package com.sollaria.eldblelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProcessEldDataTest {
    /**
     * Fetched once. IdentifyBroadcastType stores into the same instance, since nothing here resets
     * the singleton.
     */
    private final EldLatestRecords latest = EldLatestRecords.getInstance();

    @Test
    public void eachBroadcastIsStoredAsItsRecordWithItsLayoutsValues() {
        String data = "Data: 395B,1FUJGLDR5CLBP8834,120345,5321,1767225600,60000\r\n";
        // The firmware version is the first field after "Data:".
        assertEquals(EldBroadcastTypes.ELD_DATA_RECORD, ProcessEldData.IdentifyBroadcastType(data));
        assertEquals("395B", latest.getLastDataRecord().getFirmwareVersion());
        assertEquals(data, latest.getLastDataRecord().getBroadcastString());

        // Buffer fields are start and end sequence numbers. The wrapped pair 65500 to 20 is stored
        // as given.
        assertEquals(EldBroadcastTypes.ELD_BUFFER_RECORD, ProcessEldData.IdentifyBroadcastType("Buffer: 65500,20\r\n"));
        assertEquals(65500, latest.getLastBufferRecord().getStartSeqNo());
        assertEquals(20, latest.getLastBufferRecord().getEndSeqNo());

        String fuel = "Fuel: 62.5,21.3,18320.5\r\n";
        assertEquals(EldBroadcastTypes.ELD_FUEL_RECORD, ProcessEldData.IdentifyBroadcastType(fuel));
        assertEquals(fuel, latest.getLatestFuelDataRec().getBroadcastString());

        String diagnostic = "Diagnostic: 110:0:3,639:14:1\r\n";
        // A Diagnostic broadcast identifies as ELD_DIAGNOSTIC_RECORD but is stored as the latest
        // raw diagnostic record.
        assertEquals(EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD, ProcessEldData.IdentifyBroadcastType(diagnostic));
        assertEquals(diagnostic, latest.getLatestRawDiagnosticRecord().getBroadcastString());

        String engine = "Engine: 1450.5,88.0,310.0,42.0\r\n";
        assertEquals(EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD, ProcessEldData.IdentifyBroadcastType(engine));
        assertEquals(engine, latest.getLatestEngineParametersRec().getBroadcastString());

        // "Driver:" and "Emissions:" carry no space after the colon, unlike the other prefixes,
        // and still identify.
        assertEquals(EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD,
                ProcessEldData.IdentifyBroadcastType("Driver:88.5,1,35.0,36.0,0.0,1,-2.5,2,0,0,750.0\r\n"));
        EldDriverBehaviorRecord driver = latest.getLatestDriverBehaviorRec();
        assertEquals(88.5, driver.getCruiseSetSpeed_kph(), 0);
        // The second field, 1, gives CRUISE_HOLD. The eighth, 2, gives ABS_RESERVED. The last,
        // 750.0, is brake pressure.
        assertEquals(EldDriverCruiseStates.CRUISE_HOLD, driver.getCruiseStatus());
        assertEquals(EldDriverAbsStates.ABS_RESERVED, driver.getAbsStatus());
        assertEquals(750.0, driver.getBrakeSystemPressure_kpa(), 0);

        assertEquals(EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD,
                ProcessEldData.IdentifyBroadcastType("Transmission: 1200.5,10,9,80.0,1,85.0\r\n"));
        EldTransmissionRecord transmission = latest.getLatestTransmissionParametersRec();
        // Gear 10 and requested gear 9 are the second and third fields. The fifth, 1, gives
        // TORQUECNV_LOCKUP_ENGAGED.
        assertEquals(9, transmission.getRequestGearStatus());
        assertEquals(EldTransmissionTorqueConverterLockupStates.TORQUECNV_LOCKUP_ENGAGED,
                transmission.getTorqueConverterLockupStatus());

        assertEquals(EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD, ProcessEldData.IdentifyBroadcastType(
                "Emissions:12.0,8.5,20.0,35.0,2,1.5,10.0,450.0,400.0,380.0,350.0,300.0,75.0,30.0,6\r\n"));
        EldEmissionsRecord emissions = latest.getLatestEmissionsParametersRec();
        // The fifth field, 2, gives DPFREGEN_NOT_ACTIVE. The fourteenth, 30.0, is the DEF tank
        // temperature. The last, 6, gives SCRINDUCEMENT_TEMPORARY_OVERRIDE.
        assertEquals(EldEmissionsDpfRegenStates.DPFREGEN_NOT_ACTIVE, emissions.getDpfRegenStatus());
        assertEquals(30.0, emissions.getDefTankTemperature(), 0);
        assertEquals(EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_TEMPORARY_OVERRIDE,
                emissions.getScrInducementFaultStatus());

        assertEquals(EldBroadcastTypes.ELD_UNKNOWN, ProcessEldData.IdentifyBroadcastType("Flash: Ready\r\n"));
    }

    @Test
    public void eachStoredRecordKindIsStoredAsItsClass() {
        // Engineon2 and Engineoff2 map to the same classes as Engineon and Engineoff. All ten
        // kinds must keep ELD_CACHED_RECORD as record type and the full text.
        Object[][] kinds = {{"Poweron", EldCachedPoweronRecord.class}, {"Engineon", EldCachedEngineonRecord.class},
                {"Engineon2", EldCachedEngineonRecord.class}, {"Engineoff", EldCachedEngineoffRecord.class},
                {"Engineoff2", EldCachedEngineoffRecord.class}, {"Periodic", EldCachedPeriodicRecord.class},
                {"Motionstart", EldCachedMotionStartRecord.class}, {"Motionstop", EldCachedMotionStopRecord.class},
                {"Newvin", EldCachedNewVinRecord.class}, {"Newtime", EldCachedNewTimeRecord.class}};
        for (Object[] kind : kinds) {
            String text = "Record: " + kind[0] + ",7,1767225600,120345,5321\r\n";
            assertEquals(EldBroadcastTypes.ELD_CACHED_RECORD, ProcessEldData.IdentifyBroadcastType(text));
            EldCachedDataRecord rec = latest.getLastCachedDataRec();
            // assertSame on the Class object demands that exact class, not a subclass.
            assertSame(kind[1], rec.getClass());
            assertEquals(EldBroadcastTypes.ELD_CACHED_RECORD, rec.getRecType());
            assertEquals(text, rec.getBroadcastString());
        }
        EldCachedDataRecord last = latest.getLastCachedDataRec();
        // IdentifyCachedRecordType only names the kind. An unknown kind gives ELD_CACHED_UNKNOWN
        // and must leave the last stored record untouched.
        assertEquals(EldCachedDataRecordTypes.ELD_CACHED_UNKNOWN,
                ProcessEldCachedDataRecord.IdentifyCachedRecordType("Record: Tamper,8\r\n"));
        assertSame(last, latest.getLastCachedDataRec());
    }

    @Test
    public void unreadableFieldsGiveTheirSentinels() {
        // One unreadable field sets both sequence numbers to -1, not just the bad one.
        ProcessEldData.IdentifyBroadcastType("Buffer: 12,x\r\n");
        assertEquals(-1, latest.getLastBufferRecord().getStartSeqNo());
        assertEquals(-1, latest.getLastBufferRecord().getEndSeqNo());

        // Empty or non-numeric numbers read as -1.0. The codes 8 for cruise, 4 for seat belt and x
        // for ABS read as their INVALID values.
        ProcessEldData.IdentifyBroadcastType("Driver:,8,35.0,36.0,0.0,4,-2.5,x,0,0,\r\n");
        EldDriverBehaviorRecord driver = latest.getLatestDriverBehaviorRec();
        assertEquals(-1.0, driver.getCruiseSetSpeed_kph(), 0);
        assertEquals(EldDriverCruiseStates.CRUISE_INVALID, driver.getCruiseStatus());
        assertEquals(EldDriverSeatBeltStates.BELT_INVALID, driver.getSeatBeltStatus());
        assertEquals(EldDriverAbsStates.ABS_INVALID, driver.getAbsStatus());
        assertEquals(-1.0, driver.getBrakeSystemPressure_kpa(), 0);

        // A truncated broadcast leaves its missing fields at their sentinels
        ProcessEldData.IdentifyBroadcastType("Driver:88.5,1\r\n");
        assertEquals(-1.0, latest.getLatestDriverBehaviorRec().getBrakeSystemPressure_kpa(), 0);
        ProcessEldData.IdentifyBroadcastType("Transmission: 1200.5\r\n");
        assertEquals(-1, latest.getLatestTransmissionParametersRec().getGearStatus());
        ProcessEldData.IdentifyBroadcastType("Emissions:12.0\r\n");
        assertEquals(-1.0, latest.getLatestEmissionsParametersRec().getDefTankTemperature(), 0);
        // A data record built from text that is not a data broadcast has an empty firmware
        // version, not null.
        assertTrue(new EldDataRecord("Buffer: 1,2").getFirmwareVersion().isEmpty());
    }
}
