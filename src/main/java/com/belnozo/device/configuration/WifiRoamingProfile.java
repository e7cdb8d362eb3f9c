package com.belnozo.device.configuration;

/**
 * Wi-Fi roaming policy.
 */
public enum WifiRoamingProfile {
	/**
	 * Relaxed configuration
	 */
	SLOW,
	/**
	 * Datalogic recommended rates
	 */
	STANDARD,
	/**
	 * Switch networks frequently
	 */
	AGGRESSIVE,
	/**
	 * Access to roaming fine-tuning, specific registry variables should be set
	 */
	CUSTOM
}
