package com.belnozo.device.configuration;

/**
 * Auto scan settings.
 */
public enum AutoScanTriggerRange {

	/**
	 * the auto scan trigger has a near range.
	 */
	NEAR_RANGE,

	/**
	 * the auto scan trigger has an intermediate range.
	 */
	INTERMEDIATE_RANGE,

	/**
	 * the auto scan trigger has a far range.
	 */
	FAR_RANGE;

	/**
	 * Convert a numeric value to AutoScanTriggerRange instance
	 * @param ordinal AutoScanTriggerRange value
	 * @return AutoScanTriggerRange
	 */
	public static AutoScanTriggerRange fromOrdinal(int ordinal) {
		return (ordinal >= 0 && ordinal < allValues.length) ? allValues[ordinal] : NEAR_RANGE;
	}

	private static AutoScanTriggerRange[] allValues = values();
}
