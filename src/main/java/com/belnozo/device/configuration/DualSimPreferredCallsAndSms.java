package com.belnozo.device.configuration;

/**
 * Enumerates the SIM card that can be selected as the default SIM card for voice calls and SMS messages on dual SIM devices
 *
 */
public enum DualSimPreferredCallsAndSms {
    /**
     * Let the system ask the user for his preference when a call or SMS is initiated
     */
    ASK,
    /**
     * Always use SIM1 for voice calls and SMS messages
     */
    SIM1,
    /**
     * Always use SIM2 for voice calls and SMS messages
     */
    SIM2
}
