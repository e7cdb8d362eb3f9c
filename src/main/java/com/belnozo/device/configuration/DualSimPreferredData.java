package com.belnozo.device.configuration;

/**
 * Enumerates the SIM card that can be selected as the preferred SIM card for data transfer on dual SIM devices
 *
 */
public enum DualSimPreferredData {
    /**
     * Let the system ask the user for his preference
     */
    SELECTION,
    /**
     * Always use SIM1 for data transfer
     */
    SIM1,
    /**
     * Always use SIM2 for data transfer
     */
    SIM2
}
