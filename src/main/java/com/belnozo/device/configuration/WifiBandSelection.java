package com.belnozo.device.configuration;

/**
 * Choose what Wi-Fi bands to enable.
 */
public enum WifiBandSelection {
	/**
	 * All wireless band enabled
	 */
	WIFI_BAND_BOTH_ENABLED,
	/**
	 * 2.4 GHz band only
	 */
	WIFI_BAND_24_GHZ,
	/**
	 * 5 GHz band only
	 */
	WIFI_BAND_5_GHZ;

	/**
	 * Convert a numeric value to WifiBandSelection instance
	 * @param ordinal WifiBandSelection value
	 * @return WifiBandSelection
	 */
	public static WifiBandSelection fromOrdinal(int ordinal) {
		return (ordinal >= 0 && ordinal < allValues.length) ? allValues[ordinal] : WIFI_BAND_BOTH_ENABLED;
	}

	private static WifiBandSelection[] allValues = values();
}
