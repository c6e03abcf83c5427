package com.sollaria.eldblelib;

/**
 * Processes data received from the ELD. It identifies the type of data, then passes the
 * data along to be decoded and stored in EldLatestRecords.
 */
class ProcessEldData {
	/**
	 * Inspects a broadcast string of data and returns the type of message this could have been
	 * used to produce as well as updates EldLatestRecords with the data.
	 * @param eldData Raw data as received from the ELD
	 * @return A value from the EldBroadcastTypes enumeration indicating the type of broadcast
	 */
	protected static EldBroadcastTypes IdentifyBroadcastType(String eldData) {
		// Check if this is a data broadcast
		if (eldData.indexOf("Data: ") == 0) {
			// Each recognised broadcast is decoded and stored as the latest record of its type
			// before the type is returned.
			EldDataRecord dataRec = new EldDataRecord(eldData);
			EldLatestRecords.getInstance().updateDataRecord(dataRec);
			return EldBroadcastTypes.ELD_DATA_RECORD;
		}
		// Check if this is a buffer broadcast
		else if (eldData.indexOf("Buffer: ") == 0) {
			EldBufferRecord bufRec = new EldBufferRecord(eldData);
			EldLatestRecords.getInstance().updateBufferRecord(bufRec);
			return EldBroadcastTypes.ELD_BUFFER_RECORD;
		}
		// Check if this is a cached record broadcast
		else if (eldData.indexOf("Record: ") == 0) {
			// The cached-record type result is discarded. Any "Record: " string reports
			// ELD_CACHED_RECORD, even if the cached type was unknown and nothing was stored.
			ProcessEldCachedDataRecord.IdentifyCachedRecordType(eldData);
			return EldBroadcastTypes.ELD_CACHED_RECORD;
		}
		// Check if this is a fuel broadcast
		else if (eldData.indexOf("Fuel: ") == 0) {
			EldFuelRecord fuelRec = new EldFuelRecord(eldData);
			EldLatestRecords.getInstance().updateFuelDataRecord(fuelRec);
			return EldBroadcastTypes.ELD_FUEL_RECORD;
		}
		// Check if this is a raw diagnostic record broadcast
		else if (eldData.indexOf("Diagnostic:") == 0) {
			EldRawDiagnosticRecord diagRec = new EldRawDiagnosticRecord(eldData);
			EldLatestRecords.getInstance().updateDiagnosticRecord(diagRec);
			return EldBroadcastTypes.ELD_DIAGNOSTIC_RECORD;
		}
		// Check if this is a driver behavior record broadcast
		else if (eldData.indexOf("Driver:") == 0) {
			EldDriverBehaviorRecord driverRec = new EldDriverBehaviorRecord(eldData);
			EldLatestRecords.getInstance().updateEldDriverBehaviorRecord(driverRec);
			return EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD;
		}
		// Check if this is an engine parameters record broadcast
		else if (eldData.indexOf("Engine:") == 0) {
			EldEngineRecord engineRec = new EldEngineRecord(eldData);
			EldLatestRecords.getInstance().updateEldEngineParametersRecord(engineRec);
			return EldBroadcastTypes.ELD_ENGINE_PARAMETERS_RECORD;
		}
		// Check if this is a transmission parameters record broadcast
		else if (eldData.indexOf("Transmission:") == 0) {
			EldTransmissionRecord transRec = new EldTransmissionRecord(eldData);
			EldLatestRecords.getInstance().updateEldTransmissionParametersRecord(transRec);
			return EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD;
		}
		// Check if this is an emissions parameters record broadcast
		else if (eldData.indexOf("Emissions:") == 0) {
			EldEmissionsRecord emissionsRec = new EldEmissionsRecord(eldData);
			EldLatestRecords.getInstance().updateEldEmissionsParametersRecord(emissionsRec);
			return EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD;
		}
		// Wasn't recognized
		return EldBroadcastTypes.ELD_UNKNOWN;
	}
}
