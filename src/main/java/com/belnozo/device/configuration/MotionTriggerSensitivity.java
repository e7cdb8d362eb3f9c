package com.belnozo.device.configuration;

/**
 * Motion sensor sensitivity.
 */
public enum MotionTriggerSensitivity {
	/**
	 * Light stick
	 */
	SENSITIVE,
	/**
	 * Medium stick
	 */
	INTERMEDIATE,
	/**
	 * Hard stick
	 */
	DULL;

	/**
	 * Convert a numeric value to MotionTriggerSensitivity instance
	 * @param ordinal MotionTriggerSensitivity value
	 * @return MotionTriggerSensitivity
	 */
	public static MotionTriggerSensitivity fromOrdinal(int ordinal) {
		return (ordinal >= 0 && ordinal < allValues.length) ? allValues[ordinal] : SENSITIVE;
	}

	private static MotionTriggerSensitivity[] allValues = values();
}
