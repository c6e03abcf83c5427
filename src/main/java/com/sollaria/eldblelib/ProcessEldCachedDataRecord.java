package com.sollaria.eldblelib;

/**
 * Helper class to act as utility methods for decoding broadcast strings about an ELD's
 * cached data records.
 */
class ProcessEldCachedDataRecord {

	/**
	 * Inspects a broadcast string of data and returns the type of message this could have been
	 * used to produce as well as updates the latest cached data records of the same type.
	 * @param eldData Raw data as received from the ELD
	 * @return A value from the EldCachedDataRecordTypes enumeration indicating the type of cached data record
	 */
	protected static EldCachedDataRecordTypes IdentifyCachedRecordType(String eldData) {
		// Check if this is a poweron cached data record
		if (eldData.indexOf("Record: Poweron") == 0) {
			// Every branch decodes the record and also stores it as the latest of its kind before
			// returning the type.
			EldCachedPoweronRecord dataRec = new EldCachedPoweronRecord(eldData);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_POWERON_RECORD;
		}
		// Check if this is a engineon (type two) cached data record
		else if (eldData.indexOf("Record: Engineon2") == 0) {
			// The second argument selects the record layout, 2 here and 1 for the unsuffixed
			// prefix.
			EldCachedEngineonRecord dataRec = new EldCachedEngineonRecord(eldData,2);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_ENGINEON_RECORD;
		}
		// Check if this is a engineon (type one) cached data record
		else if (eldData.indexOf("Record: Engineon") == 0) {
			EldCachedEngineonRecord dataRec = new EldCachedEngineonRecord(eldData,1);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_ENGINEON_RECORD;
		}
		// Check if this is a engineoff (type two) cached data record
		else if (eldData.indexOf("Record: Engineoff2") == 0) {
			EldCachedEngineoffRecord dataRec = new EldCachedEngineoffRecord(eldData, 2);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_ENGINEOFF_RECORD;
		}
		// Check if this is a engineoff (type one) cached data record
		else if (eldData.indexOf("Record: Engineoff") == 0) {
			EldCachedEngineoffRecord dataRec = new EldCachedEngineoffRecord(eldData, 1);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_ENGINEOFF_RECORD;
		}
		// Check if this is a periodic cached data record
		else if (eldData.indexOf("Record: Periodic") == 0) {
			EldCachedPeriodicRecord dataRec = new EldCachedPeriodicRecord(eldData);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_PERIODIC_RECORD;
		}
		// Check if this is a motionstart cached data record
		else if (eldData.indexOf("Record: Motionstart") == 0) {
			EldCachedMotionStartRecord dataRec = new EldCachedMotionStartRecord(eldData);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTART_RECORD;
		}
		// Check if this is a motionstop cached data record
		else if (eldData.indexOf("Record: Motionstop") == 0) {
			EldCachedMotionStopRecord dataRec = new EldCachedMotionStopRecord(eldData);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_MOTIONSTOP_RECORD;
		}
		// Check if this is a new VIN cached data record
		else if (eldData.indexOf("Record: Newvin") == 0) {
			EldCachedNewVinRecord dataRec = new EldCachedNewVinRecord(eldData);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_NEWVIN_RECORD;
		}
		// Check if this is a new time cached data record
		else if (eldData.indexOf("Record: Newtime") == 0) {
			EldCachedNewTimeRecord dataRec = new EldCachedNewTimeRecord(eldData);
			EldLatestRecords.getInstance().updateCachedDataRecord(dataRec);
			return EldCachedDataRecordTypes.ELD_CACHED_NEWTIME_RECORD;
		}
		// Wasn't recognized
		return EldCachedDataRecordTypes.ELD_CACHED_UNKNOWN;
	}
}
