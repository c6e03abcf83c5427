package com.sollaria.eldblelib;

/**
 * The possible states for the "torque converter lockup status" of the EldTransmissionRecord class
 */
public enum EldTransmissionTorqueConverterLockupStates {
	/**
	 * Decoding maps wire codes to these constants by explicit switch cases, not by ordinal, so
	 * reordering does not change parsing.
	 */
	TORQUECNV_LOCKUP_DISENGAGED,
	TORQUECNV_LOCKUP_ENGAGED,
	TORQUECNV_LOCKUP_ERROR,
	TORQUECNV_LOCKUP_NA,
	/**
	 * Used both for unknown codes and for values that could not be read.
	 */
	TORQUECNV_LOCKUP_INVALID
}
