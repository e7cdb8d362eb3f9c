package com.belnozo.device.configuration;

import com.belnozo.device.PersistenceType;

public class ProfileType
{
	/**
	 * Profile Name
	 */
	public String name;
	/**
	 * Profile Description
	 */
	public String description;
	/**
	 * Profile full version
	 */
	public String version;
	/**
	 * See [PersistenceType]
	 */
	public PersistenceType persistence;

	@Override
	public String toString() {
		return null;
	}
}
