package com.belnozo.device.configuration;

/**
 * Options for the behaviour of the device when off and charging
 */
public enum OffChargingModePolicy {
    /**
     * The device should always remain powered off
     */
    ALWAYS_POWER_OFF,
    /**
     * The device should turn on once the battery level reaches the charge startup threshold
     */
    ALWAYS_POWER_ON_ON_THRESHOLD,
    /**
     * The device should turn on once the battery level reaches the charge startup threshold
     * and the charger is connected to a full dock
     */
    ALWAYS_POWER_ON_ON_THRESHOLD_WHILE_IN_CRADLE
}
