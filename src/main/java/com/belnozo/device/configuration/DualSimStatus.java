package com.belnozo.device.configuration;

/**
 * Retrieves the status of the SIM card slots on dual SIM Datalogic devices
 *
 */
public enum DualSimStatus {
    /**
     * No SIM card is present
     */
    NONE,
    /**
     * Only SIM1 is present
     */
    SIM1,
    /**
     * Only SIM2 is present
     */
    SIM2,
    /**
     * Both SIM1 and SIM2 are present
     */
    BOTH
}
