package com.sollaria.eldblelib;

/**
 * The additional parameter broadcasts that EnableAdditionalParameters and
 * DisableAdditionalParameters turn on and off. The value is the number sent as
 * "ENABLE,&lt;n&gt;" / "DISABLE,&lt;n&gt;"; 0, 1 and 2 (fuel, diagnostics, Wi-Fi) have methods of
 * their own.
 */
public enum EldParameterTypes {
    /**
     * "Driver:" broadcasts, EldDriverBehaviorRecord
     */
    ELD_DRIVER_BEHAVIOR_PARAMETERS(3),
    /**
     * "Engine:" broadcasts, EldEngineRecord
     */
    ELD_ENGINE_PARAMETERS(4),
    /**
     * "Transmission:" broadcasts, EldTransmissionRecord
     */
    ELD_TRANSMISSION_PARAMETERS(5),
    /**
     * "Emissions:" broadcasts, EldEmissionsRecord
     */
    ELD_EMISSIONS_PARAMETERS(6);

    /**
     * This is the number sent to the ELD, not the ordinal: ELD_DRIVER_BEHAVIOR_PARAMETERS has
     * ordinal 0 but value 3. Use getValue(), and keep values unique and clear of 0–2.
     */
    private final int value;

    EldParameterTypes(int value) {
        this.value = value;
    }

    /**
     * @return the number the ELD knows this parameter kind by
     */
    public int getValue() {
        return value;
    }
}
