package com.sollaria.eldblelib;

/**
 * Transmission parameters decoded from a "Transmission:" broadcast: output shaft RPM, gear
 * status, requested gear, torque converter lockup status and oil temperatures.
 */
public class EldTransmissionRecord extends EldBroadcast {
	/**
	 * Each numeric field holds -1 when the value was missing or unparsable, so callers must check
	 * for -1 before use.
	 */
	private double         outputShaftRpm;
	public  double getOutputShaftRpm() { return outputShaftRpm; }
	private int            gearStatus;
	public  int getGearStatus() { return gearStatus; }
	private int            requestGearStatus;
	public  int getRequestGearStatus() { return requestGearStatus; }
	private double         transmissionOilTemp_c;
	public  double getTransmissionOilTemp_c() { return transmissionOilTemp_c; }
	private EldTransmissionTorqueConverterLockupStates torqueConverterLockupStatus;
	public  EldTransmissionTorqueConverterLockupStates getTorqueConverterLockupStatus() { return torqueConverterLockupStatus; }
	private double torqueConverterOilOutletTemp_c;
	public  double getTorqueConverterOilOutletTemp_c() { return torqueConverterOilOutletTemp_c; }

	/**
	 * Empty constructor
	 */
	EldTransmissionRecord() {
		// Default values are the not-valid values, all fields must be initialized here
		outputShaftRpm = -1;
		// Gear values are passed through as sent, with no range check; only -1 marks a missing
		// value.
		gearStatus = -1;
		requestGearStatus = -1;
		transmissionOilTemp_c = -1;
		torqueConverterLockupStatus = EldTransmissionTorqueConverterLockupStates.TORQUECNV_LOCKUP_INVALID;
		torqueConverterOilOutletTemp_c = -1;
	}

	/**
	 * Constructor with some properties set after creating the base class
	 * @param broadcastData parameter is unprocessed broadcast data as received from ELD
	 */
	EldTransmissionRecord(String broadcastData) {
		// The base class sets the record type from the raw string; fields are decoded only when it
		// is a transmission broadcast.
		super(broadcastData);
		if (getRecType() == EldBroadcastTypes.ELD_TRANSMISSION_PARAMETERS_RECORD) {
			// The limit of -1 keeps trailing empty fields, so an empty last value becomes "" and
			// fails to parse (giving -1) rather than being dropped. Example: "Transmission:
			// 1200.5,3,4,80,1," gives six fields, the last one empty.
			String[] dataList = broadcastData.replace("Transmission:","").trim().split(",", -1);

			try {
				// Fields are positional: 0 shaft RPM, 1 gear, 2 requested gear, 3 oil temp, 4
				// lockup code, 5 converter outlet temp.
				outputShaftRpm = Double.parseDouble(dataList[0]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
				// Failed to parse, set non-valid entry
				outputShaftRpm = -1;
			}

			try {
				gearStatus = Integer.parseInt(dataList[1]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
				// Failed to parse, set non-valid entry
				gearStatus = -1;
			}

			try {
				requestGearStatus = Integer.parseInt(dataList[2]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
				// Failed to parse, set non-valid entry
				requestGearStatus = -1;
			}

			try {
				transmissionOilTemp_c = Double.parseDouble(dataList[3]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
				// Failed to parse, set non-valid entry
				transmissionOilTemp_c = -1;
			}

			try {
				// Wire codes 0 to 3 are mapped explicitly, and any other integer falls to INVALID.
				switch (Integer.parseInt(dataList[4])) {
					case 0:
						torqueConverterLockupStatus =  EldTransmissionTorqueConverterLockupStates.TORQUECNV_LOCKUP_DISENGAGED;
						break;
					case 1:
						torqueConverterLockupStatus =  EldTransmissionTorqueConverterLockupStates.TORQUECNV_LOCKUP_ENGAGED;
						break;
					case 2:
						torqueConverterLockupStatus =  EldTransmissionTorqueConverterLockupStates.TORQUECNV_LOCKUP_ERROR;
						break;
					case 3:
						torqueConverterLockupStatus =  EldTransmissionTorqueConverterLockupStates.TORQUECNV_LOCKUP_NA;
						break;
					default:
						torqueConverterLockupStatus =  EldTransmissionTorqueConverterLockupStates.TORQUECNV_LOCKUP_INVALID;
						break;
				}
			} catch (Exception e) {
				// Failed to translate, set non-valid entry
				torqueConverterLockupStatus =  EldTransmissionTorqueConverterLockupStates.TORQUECNV_LOCKUP_INVALID;
			}

			try {
				torqueConverterOilOutletTemp_c = Double.parseDouble(dataList[5]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
				// Failed to parse, set non-valid entry
				torqueConverterOilOutletTemp_c = -1;
			}


		}
	}
}
