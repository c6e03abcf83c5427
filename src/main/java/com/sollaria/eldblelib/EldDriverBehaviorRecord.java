package com.sollaria.eldblelib;

/**
 * Parsed form of a driver-behaviour broadcast. Every field has a sentinel for "not valid": -1.0
 * for numbers and the matching *_INVALID constant for enums, so callers can test each value on its
 * own.
 */
public class EldDriverBehaviorRecord extends EldBroadcast {

    /**
     * When not valid, it will be set to -1.0
     */
    private double cruiseSetSpeed_kph;

    /**
     * When not valid, it will be set to CRUISE_INVALID
     */
    private EldDriverCruiseStates cruiseStatus;

    /**
     * When not valid, it will be set to -1.0
     */
    private double throttlePosition_pct;

    /**
     * When not valid, it will be set to -1.0
     */
    private double acceleratorPosition_pct;

    /**
     * When not valid, it will be set to -1.0
     */
    private double brakePosition_pct;

    /**
     * When not valid, it will be set to BELT_INVALID
     */
    private EldDriverSeatBeltStates seatBeltStatus;

    /**
     * When not valid, it will be set to -1.0
     */
    private double steeringWheelAngle_deg;

    /**
     * When not valid, it will be set to ABS_INVALID
     */
    private EldDriverAbsStates absStatus;

    /**
     * When not valid, it will be set to TRACTION_INVALID
     */
    private EldDriverTractionStates tractionStatus;

    /**
     * When not valid, it will be set to STABILITY_INVALID
     */
    private EldDriverStabilityStates stabilityStatus;

    /**
     * When not valid, it will be set to -1.0
     */
    private double brakeSystemPressure_kpa;



    /**
     * Builds a record with every field at its sentinel. Keep this list in step with the field
     * list, so that a new field also starts out as "not valid".
     */
    EldDriverBehaviorRecord() {
        this.cruiseSetSpeed_kph = -1.0;
        this.cruiseStatus = EldDriverCruiseStates.CRUISE_INVALID;
        this.throttlePosition_pct = -1.0;
        this.acceleratorPosition_pct = -1.0;
        this.brakePosition_pct = -1.0;
        this.seatBeltStatus = EldDriverSeatBeltStates.BELT_INVALID;
        this.steeringWheelAngle_deg = -1.0;
        this.absStatus = EldDriverAbsStates.ABS_INVALID;
        this.tractionStatus = EldDriverTractionStates.TRACTION_INVALID;
        this.stabilityStatus = EldDriverStabilityStates.STABILITY_INVALID;
        this.brakeSystemPressure_kpa = -1.0;
    }

    /**
     * Parses a comma-separated payload. Field order is fixed by position: 0 set speed, 1 cruise, 2
     * throttle, 3 accelerator, 4 brake, 5 belt, 6 steering, 7 ABS, 8 traction, 9 stability, 10
     * brake pressure. Inserting or reordering a field shifts every later index.
     */
    EldDriverBehaviorRecord(String broadcastData) {
        super(broadcastData);
        // Fields are filled only when the base class reports this record type. Data of any other
        // type is not parsed here.
        if (getRecType() == EldBroadcastTypes.ELD_DRIVER_BEHAVIOR_RECORD) {
            // replace() removes every "Driver:" in the string, not just a leading one. trim() then
            // drops the surrounding whitespace. Example: "Driver:88.5,1,..." becomes "88.5,1,...".
            String sDriverData = broadcastData.replace("Driver:", "").trim();
            // A limit of -1 keeps trailing empty fields. For example, "1,2," splits into
            // ["1","2",""] rather than ["1","2"], so an empty last value stays at its index and
            // parses to the sentinel.
            String[] dataList = sDriverData.split(",", -1);

            try {
                // An empty or non-numeric value throws NumberFormatException and falls back to
                // -1.0. A real reading of -1.0 looks the same as the sentinel.
                cruiseSetSpeed_kph = Double.parseDouble(dataList[0]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                cruiseSetSpeed_kph = -1.0;
            }

            try {
                // The code is read as decimal text. "1" maps to HOLD, but "0x01" fails parseInt
                // and becomes CRUISE_INVALID.
                switch (Integer.parseInt(dataList[1])) {
                    case 0x00:  //0x00
                        cruiseStatus = EldDriverCruiseStates.CRUISE_OFF;
                        break;
                    case 0x01:  //0x01
                        cruiseStatus = EldDriverCruiseStates.CRUISE_HOLD;
                        break;
                    case 0x02:  //0x02
                        cruiseStatus = EldDriverCruiseStates.CRUISE_ACCELERATE;
                        break;
                    case 0x03:  //0x03
                        cruiseStatus = EldDriverCruiseStates.CRUISE_DECELERATE;
                        break;
                    case 0x04:  //0x04
                        cruiseStatus = EldDriverCruiseStates.CRUISE_RESUME;
                        break;
                    case 0x05:  //0x05
                        cruiseStatus = EldDriverCruiseStates.CRUISE_SET;
                        break;
                    case 0x06:  //0x06
                        cruiseStatus = EldDriverCruiseStates.CRUISE_ACCELERATOR_OVERRIDE;
                        break;
                    case 0x07:  //0x07
                        cruiseStatus = EldDriverCruiseStates.CRUISE_NA;
                        break;
                    // A number that parses but has no mapping, such as 8 or -1, is kept apart from
                    // a parse failure only in the enum docs. Both end up as CRUISE_INVALID.
                    default:
                        cruiseStatus = EldDriverCruiseStates.CRUISE_INVALID;
                        break;
                }
            } catch (Exception e) {
                cruiseStatus = EldDriverCruiseStates.CRUISE_INVALID;
            }

            try {
                throttlePosition_pct = Double.parseDouble(dataList[2]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                throttlePosition_pct = -1.0;
            }

            try {
                acceleratorPosition_pct = Double.parseDouble(dataList[3]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                acceleratorPosition_pct = -1.0;
            }

            try {
                brakePosition_pct = Double.parseDouble(dataList[4]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                brakePosition_pct = -1.0;
            }

            try {
                // Codes 0–3 map in enum declaration order. Any other value, and any failure, gives
                // BELT_INVALID.
                switch (Integer.parseInt(dataList[5])) {
                    case 0x00:  //0x00
                        seatBeltStatus = EldDriverSeatBeltStates.BELT_UNLOCKED;
                        break;
                    case 0x01:  //0x01
                        seatBeltStatus = EldDriverSeatBeltStates.BELT_LOCKED;
                        break;
                    case 0x02:  //0x02
                        seatBeltStatus = EldDriverSeatBeltStates.BELT_UNKNOWN;
                        break;
                    case 0x03:  //0x03
                        seatBeltStatus = EldDriverSeatBeltStates.BELT_NA;
                        break;
                    default:
                        seatBeltStatus = EldDriverSeatBeltStates.BELT_INVALID;
                        break;
                }
            } catch (Exception e) {
                seatBeltStatus = EldDriverSeatBeltStates.BELT_INVALID;
            }

            try {
                // The -1.0 sentinel lies inside the plausible angle range, so -1.0 degrees cannot
                // be told apart from "not valid".
                steeringWheelAngle_deg = Double.parseDouble(dataList[6]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                steeringWheelAngle_deg = -1.0;
            }

            try {
                // ABS code 2 maps to ABS_RESERVED, which is a separate state from ABS_INVALID.
                switch (Integer.parseInt(dataList[7])) {
                    case 0x00:  //0x00
                        absStatus = EldDriverAbsStates.ABS_PASSIVE;
                        break;
                    case 0x01:  //0x01
                        absStatus = EldDriverAbsStates.ABS_ACTIVE;
                        break;
                    case 0x02:  //0x02
                        absStatus = EldDriverAbsStates.ABS_RESERVED;
                        break;
                    case 0x03:  //0x03
                        absStatus = EldDriverAbsStates.ABS_NA;
                        break;
                    default:
                        absStatus = EldDriverAbsStates.ABS_INVALID;
                        break;
                }
            } catch (Exception e) {
                absStatus = EldDriverAbsStates.ABS_INVALID;
            }

            try {
                // Traction code 2 is a reported error state, which is distinct from
                // TRACTION_INVALID (unparsable or unmapped).
                switch (Integer.parseInt(dataList[8])) {
                    case 0x00:  //0x00
                        tractionStatus = EldDriverTractionStates.TRACTION_OFF;
                        break;
                    case 0x01:  //0x01
                        tractionStatus = EldDriverTractionStates.TRACTION_ON;
                        break;
                    case 0x02:  //0x02
                        tractionStatus = EldDriverTractionStates.TRACTION_ERROR;
                        break;
                    case 0x03:  //0x03
                        tractionStatus = EldDriverTractionStates.TRACTION_NA;
                        break;
                    default:
                        tractionStatus = EldDriverTractionStates.TRACTION_INVALID;
                        break;
                }
            } catch (Exception e) {
                tractionStatus = EldDriverTractionStates.TRACTION_INVALID;
            }

            try {
                // This uses the same 0–3 layout as ABS, with 2 as STABILITY_RESERVED.
                switch (Integer.parseInt(dataList[9])) {
                    case 0x00:  //0x00
                        stabilityStatus = EldDriverStabilityStates.STABILITY_PASSIVE;
                        break;
                    case 0x01:  //0x01
                        stabilityStatus = EldDriverStabilityStates.STABILITY_ACTIVE;
                        break;
                    case 0x02:  //0x02
                        stabilityStatus = EldDriverStabilityStates.STABILITY_RESERVED;
                        break;
                    case 0x03:  //0x03
                        stabilityStatus = EldDriverStabilityStates.STABILITY_NA;
                        break;
                    default:
                        stabilityStatus = EldDriverStabilityStates.STABILITY_INVALID;
                        break;
                }
            } catch (Exception e) {
                stabilityStatus = EldDriverStabilityStates.STABILITY_INVALID;
            }

            try {
                // This is the last expected field, index 10. Any extra fields after it are
                // ignored.
                brakeSystemPressure_kpa = Double.parseDouble(dataList[10]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                brakeSystemPressure_kpa = -1.0;
            }
        }
    }

    /**
     * When not valid, it will be set to -1.0
     * @return cruise set speed in kph
     */
    public double getCruiseSetSpeed_kph() {
        // Returns -1.0 when the value was missing or unparsable.
        return cruiseSetSpeed_kph;
    }

    /**
     * When not valid, it will be set to CRUISE_INVALID
     * @return cruise control status
     */
    public EldDriverCruiseStates getCruiseStatus() {
        // Never null after the no-argument constructor or after a successful type match.
        return cruiseStatus;
    }

    /**
     * When not valid, it will be set to -1.0
     * @return throttle position in %
     */
    public double getThrottlePosition_pct() {
        return throttlePosition_pct;
    }

    /**
     * When not valid, it will be set to -1.0
     * @return accelerator position in %
     */
    public double getAcceleratorPosition_pct() {
        return acceleratorPosition_pct;
    }

    /**
     * When not valid, it will be set to -1.0
     * @return brake position in %
     */
    public double getBrakePosition_pct() {
        return brakePosition_pct;
    }

    /**
     * When not valid, it will be set to BELT_INVALID
     * @return seat belt status
     */
    public EldDriverSeatBeltStates getSeatBeltStatus() {
        return seatBeltStatus;
    }

    /**
     * When not valid, it will be set to -1.0
     * @return steering wheel angle in degs
     */
    public double getSteeringWheelAngle_deg() {
        return steeringWheelAngle_deg;
    }

    /**
     * When not valid, it will be set to ABS_INVALID
     * @return abs status
     */
    public EldDriverAbsStates getAbsStatus() {
        return absStatus;
    }

    /**
     * When not valid, it will be set to TRACTION_INVALID
     * @return traction status
     */
    public EldDriverTractionStates getTractionStatus() {
        return tractionStatus;
    }

    /**
     * When not valid, it will be set to STABILITY_INVALID
     * @return stability status
     */
    public EldDriverStabilityStates getStabilityStatus() {
        return stabilityStatus;
    }

    /**
     * When not valid, it will be set to -1.0
     * @return brake system pressure in kpa
     */
    public double getBrakeSystemPressure_kpa() {
        return brakeSystemPressure_kpa;
    }
}
