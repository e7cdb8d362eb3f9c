package com.belnozo.device.configuration;

import java.util.ArrayList;

public class ProfileRuleType
{
	/**
	 * Generated name for this rule
	 */
	public String name;
	/**
	 * package name (and process name) of the application(s) to bind to
	 */
	public String packageName;
	/**
	 * Profile to be applied
	 */
	public String profile;
	/**
	 * Class names of the applications linked to package; '*' means 'any class'.
	 */
	public ArrayList<String> classes;

	@Override
	public String toString() {
		return null;
	}
}
