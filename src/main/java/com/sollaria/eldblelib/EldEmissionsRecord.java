package com.sollaria.eldblelib;

/**
 * Parsed form of an emissions broadcast. Numeric fields use -1.0 and enum fields use their
 * *_INVALID constant to mean "not valid".
 */
public class EldEmissionsRecord extends EldBroadcast {

    /**
     * When not valid, it will be set to -1.0
     * units of parts per million (PPM)
     */
    private double NOxInlet;

    /**
     * When not valid, it will be set to -1.0
     * units of parts per million (PPM)
     */
    private double NOxOutlet;

    /**
     * When not valid, it will be set to -1.0
     * units of %
     */
    private double ashLoad;

    /**
     * When not valid, it will be set to -1.0
     * units of %
     */
    private double DpfSootLoad;

    /**
     * When not valid, it will be set to DPFREGEN_INVALID
     */
    private EldEmissionsDpfRegenStates DpfRegenStatus;

    /**
     * When not valid, it will be set to -1.0
     * units of kilopascals (kPa)
     */
    private double DpfDifferentialPressure;

    /**
     * When not valid, it will be set to -1.0
     * units of %
     */
    private double EgrValvePosition;

    /**
     * When not valid, it will be set to -1.0
     * units of kilopascals (kPa)
     */
    private double afterTreatmentFuelPressure;

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     */
    private double engineExhaustTemperature;

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     */
    private double exhaustTemperature1;

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     */
    private double exhaustTemperature2;

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     */
    private double exhaustTemperature3;

    /**
     * When not valid, it will be set to -1.0
     * units of %
     */
    private double defFluidLevel;

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     */
    private double defTankTemperature;

    /**
     * When not valid, it will be set to SCRINDUCEMENT_INVALID
     */
    private EldEmissionsScrInducementFaultStates scrInducementFaultStatus;



    /**
     * Starts every field at its sentinel. Any field added to the class must also be added here.
     */
    EldEmissionsRecord() {
        this.NOxInlet = -1.0;
        this.NOxOutlet = -1.0;
        this.ashLoad = -1.0;
        this.DpfSootLoad = -1.0;
        this.DpfRegenStatus = EldEmissionsDpfRegenStates.DPFREGEN_INVALID;
        this.DpfDifferentialPressure = -1.0;
        this.EgrValvePosition = -1.0;
        this.afterTreatmentFuelPressure = -1.0;
        this.engineExhaustTemperature = -1.0;
        this.exhaustTemperature1 = -1.0;
        this.exhaustTemperature2 = -1.0;
        this.exhaustTemperature3 = -1.0;
        this.defFluidLevel = -1.0;
        this.defTankTemperature = -1.0;
        this.scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_INVALID;
    }

    /**
     * Parses a comma-separated payload by position: 0 NOx in, 1 NOx out, 2 ash, 3 soot, 4 regen, 5
     * DPF pressure, 6 EGR, 7 aftertreatment fuel pressure, 8 engine exhaust temp, 9–11 exhaust
     * temps 1–3, 12 DEF level, 13 DEF temp, 14 SCR inducement. Changing the order shifts all later
     * indices.
     */
    EldEmissionsRecord(String broadcastData) {
        super(broadcastData);
        // Parsing happens only for the emissions record type reported by the base class.
        if (getRecType() == EldBroadcastTypes.ELD_EMISSIONS_PARAMETERS_RECORD) {
            // Every "Emissions:" occurrence is removed, then whitespace is trimmed. Example:
            // "Emissions:12.0,8.5,..." becomes "12.0,8.5,...".
            String sEmissionsData = broadcastData.replace("Emissions:", "").trim();
            // A limit of -1 keeps trailing empty strings, so an empty final field stays in place
            // and maps to its sentinel.
            String[] dataList = sEmissionsData.split(",", -1);

            try {
                // An empty or non-numeric value gives -1.0 through NumberFormatException.
                NOxInlet = Double.parseDouble(dataList[0]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                NOxInlet = -1.0;
            }

            try {
                NOxOutlet = Double.parseDouble(dataList[1]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                NOxOutlet = -1.0;
            }

            try {
                ashLoad = Double.parseDouble(dataList[2]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                ashLoad = -1.0;
            }

            try {
                DpfSootLoad = Double.parseDouble(dataList[3]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                DpfSootLoad = -1.0;
            }

            try {
                // The value is parsed as a decimal integer. Note that code 0 maps to ACTIVE and
                // code 1 to PASSIVE, following the enum's declared order.
                switch (Integer.parseInt(dataList[4])) {
                    case 0x00:  //0x00
                        DpfRegenStatus = EldEmissionsDpfRegenStates.DPFREGEN_ACTIVE;
                        break;
                    case 0x01:  //0x01
                        DpfRegenStatus = EldEmissionsDpfRegenStates.DPFREGEN_PASSIVE;
                        break;
                    case 0x02:  //0x02
                        DpfRegenStatus = EldEmissionsDpfRegenStates.DPFREGEN_NOT_ACTIVE;
                        break;
                    case 0x03:  //0x03
                        DpfRegenStatus = EldEmissionsDpfRegenStates.DPFREGEN_NA;
                        break;
                    // A value that parses but is out of range (anything other than 0–3) becomes
                    // DPFREGEN_INVALID.
                    default:
                        DpfRegenStatus = EldEmissionsDpfRegenStates.DPFREGEN_INVALID;
                        break;
                }
            } catch (Exception e) {
                DpfRegenStatus = EldEmissionsDpfRegenStates.DPFREGEN_INVALID;
            }

            try {
                DpfDifferentialPressure = Double.parseDouble(dataList[5]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                DpfDifferentialPressure = -1.0;
            }

            try {
                EgrValvePosition = Double.parseDouble(dataList[6]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                EgrValvePosition = -1.0;
            }

            try {
                afterTreatmentFuelPressure = Double.parseDouble(dataList[7]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                afterTreatmentFuelPressure = -1.0;
            }

            try {
                // For temperatures, -1.0 °C is a possible real value, yet it reads the same as the
                // sentinel.
                engineExhaustTemperature = Double.parseDouble(dataList[8]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                engineExhaustTemperature = -1.0;
            }

            try {
                exhaustTemperature1 = Double.parseDouble(dataList[9]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                exhaustTemperature1 = -1.0;
            }

            try {
                exhaustTemperature2 = Double.parseDouble(dataList[10]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                exhaustTemperature2 = -1.0;
            }

            try {
                exhaustTemperature3 = Double.parseDouble(dataList[11]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                exhaustTemperature3 = -1.0;
            }

            try {
                defFluidLevel = Double.parseDouble(dataList[12]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                defFluidLevel = -1.0;
            }

            try {
                defTankTemperature = Double.parseDouble(dataList[13]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                defTankTemperature = -1.0;
            }

            try {
                // Codes 0–7 follow the enum order. Code 6 is the temporary override state and code
                // 7 is not available.
                switch (Integer.parseInt(dataList[14])) {
                    case 0x00:  //0x00
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_INACTIVE;
                        break;
                    case 0x01:  //0x01
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_LEVEL1;
                        break;
                    case 0x02:  //0x02
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_LEVEL2;
                        break;
                    case 0x03:  //0x03
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_LEVEL3;
                        break;
                    case 0x04:  //0x04
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_LEVEL4;
                        break;
                    case 0x05:  //0x05
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_LEVEL5;
                        break;
                    case 0x06:  //0x06
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_TEMPORARY_OVERRIDE;
                        break;
                    case 0x07:  //0x07
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_NA;
                        break;
                    // Any integer outside 0–7 becomes SCRINDUCEMENT_INVALID.
                    default:
                        scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_INVALID;
                        break;
                }
            } catch (Exception e) {
                scrInducementFaultStatus = EldEmissionsScrInducementFaultStates.SCRINDUCEMENT_INVALID;
            }
        }
    }

    /**
     * When not valid, it will be set to -1.0
     * units of parts per million (PPM)
     * @return Nitrogen oxides inlet information in PPM
     */
    public double getNOxInlet() {
        // Returns -1.0 when the value was missing or unparsable.
        return NOxInlet;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of parts per million (PPM)
     * @return Nitrogen oxides outlet information in PPM
     */
    public double getNOxOutlet() {
        return NOxOutlet;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of %
     * @return ash load percentage
     */
    public double getAshLoad() {
        return ashLoad;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of %
     * @return diesel particulate filter (DPF) load percentage
     */
    public double getDpfSootLoad() {
        return DpfSootLoad;
    }

    /**
     * When not valid, it will be set to DPFREGEN_INVALID
     * @return diesel particulate filter (DPF) regeneration status
     */
    public EldEmissionsDpfRegenStates getDpfRegenStatus() {
        // Returns DPFREGEN_INVALID for unmapped or unparsable input.
        return DpfRegenStatus;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of kilopascals (kPa)
     * @return diesel particulate filter (DPF) pressure in kPa
     */
    public double getDpfDifferentialPressure() {
        return DpfDifferentialPressure;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of %
     * @return exhaust gas recirculation (EGR) position valve percentage
     */
    public double getEgrValvePosition() {
        return EgrValvePosition;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of kilopascals (kPa)
     * @return After treatment fuel pressure in kPa
     */
    public double getAfterTreatmentFuelPressure() {
        return afterTreatmentFuelPressure;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     * @return engine exhaust temperature in degrees Celsius (C)
     */
    public double getEngineExhaustTemperature() {
        return engineExhaustTemperature;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     * @return exhaust temperature 1 in degrees Celsius (C)
     */
    public double getExhaustTemperature1() {
        return exhaustTemperature1;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     * @return exhaust temperature 2 in degrees Celsius (C)
     */
    public double getExhaustTemperature2() {
        return exhaustTemperature2;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     * @return exhaust temperature 3 in degrees Celsius (C)
     */
    public double getExhaustTemperature3() {
        return exhaustTemperature3;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of %
     * @return diesel exhaust fluid (DEF) tank level in percentage
     */
    public double getDefFluidLevel() {
        return defFluidLevel;
    }

    /**
     * When not valid, it will be set to -1.0
     * units of celsius (C)
     * @return diesel exhaust fluid (DEF) tank temperature in degrees Celsius (C)
     */
    public double getDefTankTemperature() {
        return defTankTemperature;
    }

    /**
     * When not valid, it will be set to SCRINDUCEMENT_INVALID
     * @return SCR (Selective catalytic reduction) inducement status
     */
    public EldEmissionsScrInducementFaultStates getScrInducementFaultStatus() {
        return scrInducementFaultStatus;
    }
}
